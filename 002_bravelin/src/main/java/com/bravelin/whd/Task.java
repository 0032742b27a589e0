/*
 * Stores a recurring task that turns its visible elements into job tickets when run. runTask marks
 * the run as successful and stamps the run date. For a scheduled task it also moves
 * nextScheduledDate forward, then saves. Next it builds one ticket per element, filled from the
 * subscriber's preference, the element, the task's client and the element's asset, with a history
 * entry. Each ticket is saved on its own and then emailed. lastRunStatusFlag holds the outcome: 1
 * for success, 0 for failure and null before any run, and lastRunStatusString turns it into text.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class Task extends MDSGenericRecord {
	static {
		// Sets the class-wide logger that runTask uses for every failure it records.
		_logger = LoggerUtils.getLogger(Task.class);
	}
	
	public Number subscriberId() {
		return (Number)storedValueForKey("subscriberId");
	}
	public void setSubscriberId(Number value) {
		takeStoredValueForKey(value, "subscriberId");
	}

	public Number deleted() {
		return (Number)storedValueForKey("deleted");
	}
	public void setDeleted(Number value) {
		takeStoredValueForKey(value, "deleted");
	}

	public NSTimestamp lastRunDate() {
		return (NSTimestamp)storedValueForKey("lastRunDate");
	}
	public void setLastRunDate(NSTimestamp value) {
		takeStoredValueForKey(value, "lastRunDate");
	}

	public NSTimestamp startDate() {
		return (NSTimestamp)storedValueForKey("startDate");
	}
	public void setStartDate(NSTimestamp value) {
		takeStoredValueForKey(value, "startDate");
	}

	public String name() {
		return (String)storedValueForKey("name");
	}
	public void setName(String value) {
		takeStoredValueForKey(value, "name");
	}

	public Number scheduled() {
		return (Number)storedValueForKey("scheduled");
	}
	public void setScheduled(Number value) {
		takeStoredValueForKey(value, "scheduled");
	}

	public void setTech(Tech value) {
		takeStoredValueForKey(value, "tech");
	}
	public Tech tech() {
		return (Tech)storedValueForKey("tech");
	}

	public Number intervalValue() {
		return (Number)storedValueForKey("intervalValue");
	}
	public void setIntervalValue(Number value) {
		takeStoredValueForKey(value, "intervalValue");
	}

	public NSArray taskelements() {
		return (NSArray)storedValueForKey("taskelements");
	}
	public void setTaskelements(NSArray value) {
		takeStoredValueForKey(value, "taskelements");
	}

	/**
	 * Keeps each element whose deleted value is anything other than Integer 1, null included, in
	 * the stored order. runTask and TaskElement.getNextElement both rely on this list.
	 */
	public NSMutableArray visibleTaskElements() {
		NSMutableArray visibleElements = new NSMutableArray();
		for (Enumeration enumerator = this.taskelements().objectEnumerator(); enumerator.hasMoreElements();) {
			TaskElement aTaskElement = (TaskElement)enumerator.nextElement();
			if (!(new Integer(1).equals(aTaskElement.deleted()))) {
				visibleElements.addObject(aTaskElement);
			}
		}
		return visibleElements;
	}
	
	/**
	 * Casts the stored array to NSMutableArray and changes it in place. willChange() is called
	 * first so the editing context records the object as changed before the change.
	 */
	public void addToTaskelements(TaskElement object) {
		NSMutableArray array = (NSMutableArray)taskelements();
		willChange();
		array.addObject(object);		
	}
	public void removeFromTaskelements(TaskElement object) {
		NSMutableArray array = (NSMutableArray)taskelements();
		willChange();
		array.removeObject(object);		
	}

	/**
	 * A null or 0 value gives "No" and any other value gives "Yes". runTask reschedules only when
	 * the value equals Integer 1.
	 */
	public String scheduledYesNo() {
		return ((scheduled() != null) && (scheduled().intValue() != 0)) ? "Yes" : "No";
	}
	
	public void setScheduleUnit(String value) {
		takeStoredValueForKey(value, "scheduleUnit");
	}
	public String scheduleUnit() {
		return (String)storedValueForKey("scheduleUnit");
	}
	
	public NSTimestamp nextScheduledDate() {
		return (NSTimestamp)storedValueForKey("nextScheduledDate");
	}
	public void setNextScheduledDate(NSTimestamp value) {
		takeStoredValueForKey(value, "nextScheduledDate");
	}

	/**
	 * Adds intervalValue units of the matching scheduleUnit to lastRun; with Months and 3, for
	 * example, three is added to the month field. A unit other than Days, Months or Years leaves
	 * nextScheduledDate unchanged.
	 */
	public void scheduleNextRunDate(NSTimestamp lastRun) {
		// determine when the next run date should be
		// called after we've just run the task
		if (scheduleUnit().equals("Days")) {
			setNextScheduledDate(lastRun.timestampByAddingGregorianUnits(0,0,intervalValue().intValue(),0,0,0));
		}
		if (scheduleUnit().equals("Months")) {
			setNextScheduledDate(lastRun.timestampByAddingGregorianUnits(0,intervalValue().intValue(),0,0,0,0));
		}
		if (scheduleUnit().equals("Years")) {
			setNextScheduledDate(lastRun.timestampByAddingGregorianUnits(intervalValue().intValue(),0,0,0,0,0));
		}
	}

	public void runTask() {
		Preference aPreference = subscriber().preference();
		EOEditingContext ec = editingContext(); // get editing context
		// The flag starts as success; a failed save or an unexpected exception later sets it to 0.
		setLastRunStatusFlag(new Integer(1));
		setLastRunDate(new NSTimestamp());
		// if it's a scheduled run, set the next run date.
		if (new Integer(1).equals(scheduled())) {
			// The new date is built from the old nextScheduledDate, not from now, so it moves
			// forward one interval per run. With Days, interval 7 and a due date ten days ago, the
			// new date lands three days ago.
			if (lastRunDate().after(nextScheduledDate())) {
				scheduleNextRunDate(nextScheduledDate());
			}	
		}
		// save the run status and dates before creating tickets
		try {
			// Saves the run date and status before any ticket exists. If this save fails, the
			// changes are reverted, the flag is set to 0 and no tickets are made.
			ec.saveChanges();
		} catch (Exception ex) {
			_logger.error("Error saving task last run date");
			ec.revert();
			setLastRunStatusFlag(new Integer(0));
			return;
		} finally {
			ec.saveChanges();
		}
		// loop through the elements and create a job ticket for each
		try {
			for (Enumeration enumerator = this.visibleTaskElements().objectEnumerator(); enumerator.hasMoreElements();) {
				TaskElement aTaskElement = (TaskElement)enumerator.nextElement();
				JobTicket aJobTicket;
				aJobTicket = new JobTicket();
				ec.insertObject(aJobTicket);
				aJobTicket.setDeleted(new Integer(0));
				aJobTicket.setUpdatedFlag(new Integer(1));
				// The ticket's subscriber comes from the preference of the task's subscriber, not
				// from the task's own subscriber relationship.
				aJobTicket.setSubscriber(aPreference.subscriber());
				aJobTicket.setSubscriberId(aPreference.subscriberId());
				aJobTicket.setProblemtype(aTaskElement.problemtype());
				aJobTicket.setSubject(aTaskElement.subject());
				aJobTicket.setClientReporter(this.client());
				aJobTicket.setTaskelement(aTaskElement);
				
				aJobTicket.setReportDate(new NSTimestamp());
				aJobTicket.setQuestionText(aTaskElement.problemDetail());
				aJobTicket.setLastReminderDate(new NSTimestamp());
				
				aJobTicket.setUseDueDateOverride(false);
				// fill out department from client record 
				if (aJobTicket.clientReporter() != null) {
					// The client's department is the default; an asset with its own department
					// overrides it below.
					aJobTicket.setDepartment(aJobTicket.clientReporter().department());
				}
				// fill out model, and department from asset number
				if (aTaskElement.assetNumber() != null) {
					NSMutableDictionary assetDict = new NSMutableDictionary();
					assetDict.setObjectForKey(aPreference.subscriberId(), "subscriberId");
					assetDict.setObjectForKey(aTaskElement.assetNumber(), "assetNumber");
					try {
						// Fetches the Asset entity with the "Assets" specification, bound by
						// subscriberId and assetNumber. If this block throws, the error is logged
						// and the ticket is built without the asset's model or department.
						Asset aAsset = (Asset)MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(ec, "Asset", "Assets", assetDict);
						aJobTicket.setAsset(aAsset);
						aJobTicket.setModel(aAsset.model());
						if (aAsset.department() != null) {
							aJobTicket.setDepartment(aAsset.department());
						}							
					} catch (Exception ex) {
						_logger.error("Problem setting task element asset in job ticket: " + ex);
					}
				}
				// location
				if ((aJobTicket.asset() != null) && (aJobTicket.asset().location() != null)) {
					// Location comes from the asset first, then the client, then the element,
					// whose value may be null.
					aJobTicket.setLocation(aJobTicket.asset().location());
				} else if (( aJobTicket.clientReporter() != null) && (aJobTicket.clientReporter().location() != null)) {
					aJobTicket.setLocation(aJobTicket.clientReporter().location());
				} else {
					aJobTicket.setLocation(aTaskElement.location());
				}
				// room				
				if ((aJobTicket.asset() != null) && (aJobTicket.asset().room() != null)) {
					// The room is stored as its name string, with the same precedence; if none has
					// a room, the field stays unset.
					aJobTicket.setRoom(aJobTicket.asset().room().roomName());
				} else if (( aJobTicket.clientReporter() != null) && (aJobTicket.clientReporter().room() != null)) {
					aJobTicket.setRoom(aJobTicket.clientReporter().room().roomName());
				} else if ((aTaskElement.room() != null)) {
					aJobTicket.setRoom(aTaskElement.room().roomName());
				}
				
				aJobTicket.setStatustype(aPreference.statusTypeOpen());
				aJobTicket.setPrioritytype(aPreference.defaultPriority());
				// determine and set tech
				if (aTaskElement.tech() != null) {
					// A tech set on the element is used directly; otherwise the ticket's
					// assignJob() is called.
					aJobTicket.setClientTech(aTaskElement.tech());
				} else {
					aJobTicket.assignJob();
				}
				// client logged by
				aJobTicket.setClientLoggedBy(tech());
				// create history entry
				HistoryEntry aHistoryEntry = new HistoryEntry();
				// The entry goes into the same editing context, so it is saved together with its
				// ticket.
				ec.insertObject(aHistoryEntry);
				aHistoryEntry.setJobticket(aJobTicket);
				aHistoryEntry.setDate(new NSTimestamp());
				aHistoryEntry.setEntryText("Ticket created from Task: " + name());
				aHistoryEntry.setTech(tech());
				// save the object
				try {
					// Each ticket is saved on its own. A failed save is logged, reverted and marks
					// the run failed; the loop goes on with the next element and sends no email.
					ec.saveChanges();
				} catch (Exception ex) {
					_logger.error("Error saving ticket for task element: " + ex);
					ec.revert();
					setLastRunStatusFlag(new Integer(0));
					continue;
				}
				// send the ticket email
				Email email;
				email = new Email();
				try {
					// Email errors are only logged; they do not change lastRunStatusFlag and do
					// not stop the loop.
					aJobTicket.setHideUpdate(true);
					email.sendMessage(aJobTicket, ec, 2, aPreference,true);
				} catch (Exception ex) {
					_logger.error("error sending email: " + ex);					
				}
			}
		} catch (Exception ex) {
			// Catches exceptions from outside the per-ticket save, such as building a ticket. It
			// marks the run failed and stops creating tickets.
			_logger.error("error creating tickets for task: " + ex);
			setLastRunStatusFlag(new Integer(0));
			return;
		} finally {
			// This final save runs on every path out of the loop and persists the final
			// lastRunStatusFlag, including a 0 set after a ticket save failed.
			ec.saveChanges();
		}
		
	}
	
	public Subscriber subscriber() {
		return (Subscriber)storedValueForKey("subscriber");
	}

	public void setSubscriber(Subscriber value) {
		takeStoredValueForKey(value, "subscriber");
	}

	public Client client() {
		return (Client)storedValueForKey("client");
	}

	public void setClient(Client value) {
		takeStoredValueForKey(value, "client");
	}
	
	public Number lastRunStatusFlag() {
		return (Number)storedValueForKey("lastRunStatusFlag");
	}

	public void setLastRunStatusFlag(Number value) {
		takeStoredValueForKey(value, "lastRunStatusFlag");
	}
	
	/**
	 * Null reads as "Never Run", 1 as "Success", and any other value as "Failure".
	 */
	public String lastRunStatusString() {
		if (lastRunStatusFlag() == null) {
			return "Never Run";
		} else {
			return (new Integer(1).equals(lastRunStatusFlag())) ? "Success" : "Failure";
		}
	}	
	
	protected static Logger _logger;
}
