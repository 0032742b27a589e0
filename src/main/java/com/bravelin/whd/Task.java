/*
 * Enterprise-object record for a scheduled task that creates help-desk job tickets from its
 * ordered task elements. New tasks default to repeating, starting now and not deleted, and
 * validateForSave names unnamed tasks and clears the new-object flag. runTask stamps the run date
 * and status, advances nextScheduledDate, saves, then creates a ticket from the first visible
 * element. createTicketForTaskElement fills a ticket from the subscriber's preference, an optional
 * asset, the client and the element, saves it, sends creation email, and recurses into the next
 * element. The outcome is kept in lastRunStatusFlag, 1 for success and 0 for failure.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.util.TicketModificationHandler;
import com.bravelin.whd.util.ClientCreationEmailMessageDescriptor;
import com.bravelin.whd.util.EmailMessageController;
import com.bravelin.whd.util.EmailResults;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/** 
 * Business logic for the Task object.
 */
public class Task extends MDSGenericRecord {

	protected static Logger _logger = LoggerUtils.getLogger(Task.class);
	
	/**
	 * Codes stored in scheduleType; scheduleTypeString shows any other code as Repeating.
	 */
	private static final int _REPEATING = 1;
	private static final int _RUN_ONCE_AND_DELETE = 2;
	
	/**
	 * Not a stored attribute: true from insertion until the first validateForSave, and false for
	 * fetched objects unless set.
	 */
	private boolean _isNew = false;
		
//===============================================================
// Delegate methods


	@Override
	public void awakeFromInsertion(EOEditingContext ec) {
		super.awakeFromInsertion(ec);
		// These defaults apply only on first insertion; fetched tasks keep their stored values.
		setScheduleType(new Integer(_REPEATING));
		setStartDate(new NSTimestamp());
		setDeleted(new Integer(0));
		_isNew = true;
	}

	public boolean isNew() {
		return _isNew;
	}
	
	public void setIsNew(boolean newIsNew) {
		_isNew = newIsNew;
	}
	
	@Override
	public void validateForSave() {
		super.validateForSave();
		if (this.name() == null) {
			this.setName("Undefined");
		}
		_isNew = false;
	}
	

//===============================================================
// Interface glue

	// Accessors

	public Number subscriberId() {
		return(Number)storedValueForKey("subscriberId");
	}

	public void setSubscriberId(Number value) {
		takeStoredValueForKey(value, "subscriberId");
	}

	public Number deleted() {
		return(Number)storedValueForKey("deleted");
	}

	public void setDeleted(Number value) {
		takeStoredValueForKey(value, "deleted");
	}

	public NSTimestamp lastRunDate() {
		// Falls back to startDate, which itself falls back to the current time, so this never
		// returns null.
		return storedValueForKey("lastRunDate") == null ? 
				startDate() : 
				(NSTimestamp)storedValueForKey("lastRunDate");
	}

	public void setLastRunDate(NSTimestamp value) {
		takeStoredValueForKey(value, "lastRunDate");
	}

	public NSTimestamp startDate() {
		// With no stored start date, each call builds a new current timestamp, so two calls can
		// return different times.
		return storedValueForKey("startDate") == null ? 
				new NSTimestamp() : // default start date is now()
				(NSTimestamp)storedValueForKey("startDate");
	}

	public void setStartDate(NSTimestamp value) {
		takeStoredValueForKey(value, "startDate");
	}

	public String name() {
		return(String)storedValueForKey("name");
	}

	public void setName(String value) {
		takeStoredValueForKey(value, "name");
	}

	public Number scheduled() {
		return(Number)storedValueForKey("scheduled");
	}

	public void setScheduled(Number value) {
		takeStoredValueForKey(value, "scheduled");
	}

	public void setTech(Tech value) {
		takeStoredValueForKey(value, "tech");
	}

	public Tech tech() {
		return(Tech)storedValueForKey("tech");
	}

	public Number intervalValue() {
		return(Number)storedValueForKey("intervalValue");
	}

	public void setIntervalValue(Number value) {
		takeStoredValueForKey(value, "intervalValue");
	}

	public MDSTimePeriod scheduledIntervalPeriod() {
		// Built fresh on each call from intervalValue and intervalUnit, including intervalUnit's
		// fallback to scheduleUnit.
		return new MDSTimePeriod((Integer)intervalValue(), (Integer)intervalUnit());
	}
	
	public void setScheduledIntervalPeriod(MDSTimePeriod value) {
		// Splits the period back into the two stored fields read by scheduledIntervalPeriod.
		setIntervalValue(value.amount());
		setIntervalUnit(value.unit());
	}
	
	public NSArray taskelements() {
		return (NSArray)storedValueForKey("taskelements");
	}

	public void setTaskelements(NSArray value) {
		takeStoredValueForKey(value, "taskelements");
	}

	/**
	 * Hides elements whose deleted equals Integer 1 (null or 0 stay visible) and sorts the rest by
	 * ascending displayOrder; runTask treats index 0 as the first element.
	 */
	public NSMutableArray visibleTaskElements() {
		NSMutableArray visibleElements = new NSMutableArray();
		Enumeration enumerator = taskelements().objectEnumerator();
		while (enumerator.hasMoreElements()) {
			TaskElement aTaskElement = (TaskElement)enumerator.nextElement();
			if (!new Integer(1).equals(aTaskElement.deleted())) {
				visibleElements.addObject(aTaskElement);
			}
		}
		EOSortOrdering order = EOSortOrdering.sortOrderingWithKey("displayOrder", EOSortOrdering.CompareAscending);
		NSArray orderings = new NSArray(order);
		EOSortOrdering.sortArrayUsingKeyOrderArray( visibleElements, orderings );
		
		return visibleElements;
	}

	public void addToTaskelements(TaskElement object) {
		// Edits the stored relationship array in place after notifying the editing context,
		// relying on the stored array being mutable.
		NSMutableArray array = (NSMutableArray)taskelements();
		willChange();
		array.addObject(object);
	}

	public void removeFromTaskelements(TaskElement object) {
		NSMutableArray array = (NSMutableArray)taskelements();
		willChange();
		array.removeObject(object);
	}

// Helper Methods 
	
	public String scheduledYesNo() {
		// Null and 0 both read as not scheduled; any other value gives "Yes".
		return 	scheduled() == null || scheduled().intValue() == 0 ? "No" : "Yes";
	}

	public void setScheduleUnit(String value) {
		takeStoredValueForKey(value, "scheduleUnit");
	}

	public String scheduleUnit() {
		return(String)storedValueForKey("scheduleUnit");
	}

	public Number intervalUnit() {
		// A stored intervalUnit always wins. Only when it is null do "Days", "Months" and "Years"
		// in scheduleUnit map to period units; any other text falls through and returns the null
		// stored value.
		if ((Number)storedValueForKey("intervalUnit") == null && 
				scheduleUnit() != null) {
			// fall back to the legacy scheduleUnit field when no interval unit is stored
			if (scheduleUnit().equals("Days")) {
				return MDSTimePeriod.DAYS;
			}
			if (scheduleUnit().equals("Months")) {
				return MDSTimePeriod.MONTHS;
			}
			if (scheduleUnit().equals("Years")) {
				return MDSTimePeriod.YEARS;
			}
			
		}
		return(Number)storedValueForKey("intervalUnit");
	}

	public void setIntervalUnit(Number value) {
		takeStoredValueForKey(value, "intervalUnit");
	}

	public NSTimestamp nextScheduledDate() {
		return (NSTimestamp)storedValueForKey("nextScheduledDate");
	}
	
	public void setNextScheduledDate(NSTimestamp value) {
		takeStoredValueForKey(value, "nextScheduledDate");
	}
	
	public void scheduleNextRunDate() {
		// While the start date is in the future or later than the last run, the next run is the
		// start date itself. Otherwise it is one interval period taken from a work calendar for
		// lastRunDate in the subscriber's default business zone; for example, a 7-day interval
		// after a run on day 10 gives day 17.
		if (startDate().after(new NSTimestamp()) ||
				(lastRunDate() != null &&
				startDate().after(lastRunDate()))
		) {
			setNextScheduledDate(startDate());
			return;
		}
		
		setNextScheduledDate(scheduledIntervalPeriod().timeFromCalendarDate(subscriber().preference().defaultBusinessZone().
				newWorkCalendarForTimestamp(lastRunDate()) ));		
	}
	
	/*
	 * Runs the task: records the run date and status, advances the next scheduled
	 * date, and creates a ticket starting from the first visible task element.
	 */
	public void runTask(boolean manualTrigger, Tech aTech) {
		
		Preference aPreference = subscriber().preference();
		EOEditingContext ec = editingContext();

		
		
		Tech techRunner = 
			aTech == null ? tech() : aTech;

		// Success is assumed up front; the save and ticket-creation failure paths below overwrite
		// it with 0.
		setLastRunStatusFlag(new Integer(1)); // mark the status as 1 for successful trigger
		setLastRunDate(new NSTimestamp());
		
		// advance the next run date past the current run date
		if (new Integer(1).equals(scheduled()) && (scheduleType().equals(new Integer(_REPEATING)) || manualTrigger)) {
			while (!lastRunDate().before(nextScheduledDate()) )  {
				scheduleNextRunDate();
			}
		}	

		
		try {
			// The run date is saved before any ticket is created, so it persists even if ticket
			// creation fails. On failure, revert drops the unsaved run-date and schedule changes,
			// and the failure flag set next is written by the finally save.
			ec.saveChanges();
		} catch (Exception ex) {
			_logger.error("Error saving task last run date");
			ec.revert();
			setLastRunStatusFlag(new Integer(0));
		} finally {
			// save anyway
			ec.saveChanges();
		}
		
		try {
			// An empty visible list throws here; the catch logs it and records failure.
			TaskElement firstElement = (TaskElement)visibleTaskElements().objectAtIndex(0); 
			createTicketForTaskElement(firstElement, client(), techRunner);
		} catch (Exception ex) {
			_logger.error("error creating tickets for task: " + ex);
			setLastRunStatusFlag(new Integer(0));
		} finally {
			// An automatic run of a run-once task is soft-deleted whether or not its ticket was
			// created; manual runs keep the task.
			if (!manualTrigger && scheduleType().equals(new Integer(_RUN_ONCE_AND_DELETE))) {
				setDeleted(new Integer(1));
			}
			ec.saveChanges();
		}
		
	}
	
	/**
	 * Creates, saves and emails one ticket for the element, then follows the element chain. A save
	 * failure is rethrown unchecked, which stops the chain and lets runTask record failure.
	 */
	public void createTicketForTaskElement(TaskElement aTaskElement, Client aClient, Tech techRunner) {
		
		EOEditingContext ec = this.editingContext();
		Preference aPreference = subscriber().preference();
		JobTicket aJobTicket;
		EmailResults emailResults = null;
		
		// The ticket is inserted before its fields are set, so its relationships are made within
		// this editing context.
		ec.insertObject(aJobTicket = new JobTicket());
		aJobTicket.setDeleted(new Integer(0));
		aJobTicket.setUpdatedFlag(new Integer(1));
		
		// pass from preference
		aJobTicket.setSubscriber(aPreference.subscriber());
		aJobTicket.setSubscriberId(aPreference.subscriberId());
		aJobTicket.setProblemtype(aTaskElement.problemtype());
		aJobTicket.setSubject(aTaskElement.subject());
		aJobTicket.setClientReporter(aClient);
		aJobTicket.setTaskelement(aTaskElement);
		aJobTicket.setReportDate(new NSTimestamp());
		aJobTicket.setQuestionText(aTaskElement.problemDetail());
		aJobTicket.setLastReminderDate(new NSTimestamp());
		aJobTicket.setUseDueDateOverride(false);
		
		// Created before location, tech and custom fields are filled, and used just before saving
		// to apply pre-save updates for a newly created ticket.
		TicketModificationHandler ticketModificationHandler = new TicketModificationHandler(ec, aJobTicket, techRunner);
				
		// See if there is an Asset Number
		Asset aAsset = null;
		if (aTaskElement.assetNumber() != null) {
			NSMutableDictionary assetDict = new NSMutableDictionary();
			
			assetDict.setObjectForKey(aPreference.subscriberId(), "subscriberId");
			assetDict.setObjectForKey(aTaskElement.assetNumber(), "assetNumber");
			
			try {
				// The asset is fetched by subscriberId and assetNumber. Any fetch or relationship
				// error is only logged and creation continues, with aAsset keeping whatever the
				// fetch returned.
				aAsset = (Asset)MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(ec, "Asset", "Assets", assetDict);
				aJobTicket.addObjectToBothSidesOfRelationshipWithKey(aAsset, "assets");
			} catch (Exception ex) {
				_logger.error("Problem setting task element asset in job ticket: " + ex);
			}
			
		} // end if aTaskElement.assetNumber != null

		// figure out the location
		if (aAsset != null && aAsset.location() != null) {
		    aJobTicket.setLocation(aAsset.location()); // use location from asset 
		} else if (aJobTicket.clientReporter() != null && aJobTicket.clientReporter().location() != null) {
		    aJobTicket.setLocation(aJobTicket.clientReporter().location()); // or use location from client 
		} else  {
		    aJobTicket.setLocation(aTaskElement.location()); // or use location from task element
		}
		
		// Determine whether service time is enabled, based on location attribute
		if (aJobTicket.location() != null && aJobTicket.location().hasTimeBlocksAndServiceTimeEnabled()) {
			aJobTicket.setServiceTimeEnabled(new Integer(1));
		} else {
			aJobTicket.setServiceTimeEnabled(new Integer(0));
		}
				
	    // Figure out the room
		if (aAsset != null && aAsset.room() != null) {
		    aJobTicket.setRoom(aAsset.room().roomName()); // use room from asset
		} else if (aJobTicket.clientReporter() != null && aJobTicket.clientReporter().room() != null) {
		    aJobTicket.setRoom(aJobTicket.clientReporter().room().roomName()); // or use room from client
		} else if (aTaskElement.room() != null) {
			aJobTicket.setRoom(aTaskElement.room().roomName()); // or use manually specified room
		}
		
	    // Figure out the department
		if (aAsset != null && aAsset.department() != null) {
		    aJobTicket.setDepartment(aAsset.department()); // use department from asset 
		} else if (aJobTicket.clientReporter() != null && aJobTicket.clientReporter().department() != null) {
		    aJobTicket.setDepartment(aJobTicket.clientReporter().department()); // or use department from client
		} else  {
		    aJobTicket.setDepartment(aTaskElement.department()); // or use department from task element
		}

	
		
		aJobTicket.setStatustype(aPreference.statusTypeOpen());
		aJobTicket.setPrioritytype(aTaskElement.prioritytype());
		
		// A nextElementOption of 0 marks this ticket's taskElementComplete as 1 and, after saving,
		// also triggers the next element's ticket below.
		if (new Integer(0).equals(aTaskElement.nextElementOption())) {
			aJobTicket.setTaskElementComplete(new Integer(1));
		} 
		// The element's tech is used if available, otherwise its backup if one exists, which can
		// leave the ticket without a tech. With no element tech, assignJob decides.
		if (aTaskElement.tech() != null) {
			if (aTaskElement.tech().isAvailable()) {
				aJobTicket.setClientTech(aTaskElement.tech());
			} else {
				if (aTaskElement.tech().backupTech() != null) {
					aJobTicket.setClientTech(aTaskElement.tech().backupTech());
				}
			}
		} else {
			aJobTicket.assignJob();
		}
		// The ticket is logged by the runner if given, otherwise by the task's own tech.
		aJobTicket.setUserLoggedBy((techRunner != null ? techRunner : aTaskElement.task().tech()));
				
		this._applyCustomFieldValuesToTicket(aJobTicket, aTaskElement);

		
		HistoryEntry aHistoryEntry;
		
		ec.insertObject(aHistoryEntry = new HistoryEntry());
		aHistoryEntry.setJobticket(aJobTicket);
		aHistoryEntry.setDate(new NSTimestamp());
		aHistoryEntry.setEntryText("Ticket created from task " + name());
		aHistoryEntry.setTech(techRunner);
		
		// and save changes
		try {
			// Illegal-change errors are only logged, and the save still proceeds.
			ticketModificationHandler.performPreSaveTicketUpdating(null, null, true);
		} catch (TicketModificationHandler.IllegalTicketChangeException e) {
			_logger.error(e);
		}
			                                            

		try {
			// On failure the context is reverted, the task is marked failed, and the exception is
			// rethrown so callers stop processing.
			ec.saveChanges();
		} catch (Exception ex) {
			_logger.error("Error saving ticket for task element: " + ex);
			ec.revert();
			setLastRunStatusFlag(new Integer(0));
			throw new RuntimeException(ex);
		}
		
		try {			
			// Email errors are logged only; the saved ticket stands.
			emailResults = EmailMessageController.sendMessagesForDescriptor(
					new ClientCreationEmailMessageDescriptor(aJobTicket, null, null), 
					aPreference);							
		} catch (Exception ex) {
			_logger.error("error sending email: " + ex, ex);
		}

		// Now, if necessary create one for next task element
		if (new Integer(0).equals(aTaskElement.nextElementOption())) {
			TaskElement nextElement = aTaskElement.getNextElement();
			if (nextElement != null) {
				createTicketForTaskElement(nextElement, aJobTicket.clientReporter(), techRunner);
			}
		}
	}
	
	// Copies the task element's custom field values onto the matching ticket custom fields
	private void _applyCustomFieldValuesToTicket(JobTicket aJobTicket, TaskElement aTaskElement) {
		// Ticket custom fields are matched to element values by definition id; fields with no
		// value in the dictionary are left as they are.
		NSDictionary customFieldsDict = aTaskElement.customFieldsDict();
		NSArray ticketCustomFields = aJobTicket.customFieldHandler().customFieldsPaddedHeavy();
		Enumeration cfEnum = ticketCustomFields.objectEnumerator();
		while (cfEnum.hasMoreElements()) {
			CustomField aTicketCustomField = (CustomField)cfEnum.nextElement();
			Object taskElementCF = customFieldsDict.objectForKey(aTicketCustomField.definition().id());
			if (taskElementCF != null) {
				aTicketCustomField.setValue(taskElementCF);
			}
		}
	}

	// Relationships

	public Subscriber subscriber() {
		return(Subscriber)storedValueForKey("subscriber");
	}

	public void setSubscriber(Subscriber value) {
		takeStoredValueForKey(value, "subscriber");
	}

	public Client client() {
		return(Client)storedValueForKey("client");
	}

	public void setClient(Client value) {
		takeStoredValueForKey(value, "client");
	}

	public Number lastRunStatusFlag() {
		return(Number)storedValueForKey("lastRunStatusFlag");
	}

	public void setLastRunStatusFlag(Number value) {
		takeStoredValueForKey(value, "lastRunStatusFlag");
	}

	/**
	 * Null gives "Never Run", 1 gives "Success", and any other value gives "Failure".
	 */
	public String lastRunStatusString() {
		if (lastRunStatusFlag() == null) {
			return "Never Run";
		} else {
			return new Integer(1).equals(lastRunStatusFlag()) ? "Success" : "Failure";
		}
	}
	
	public Number scheduleType() {
		// A null schedule type reads as repeating, which matches the insertion default.
		return((Number)storedValueForKey("scheduleType") == null ? 
				new Integer(_REPEATING) : 
				(Number)storedValueForKey("scheduleType"));
	}

	public void setScheduleType(Number value) {
		takeStoredValueForKey(value, "scheduleType");
	}
	
	public String scheduleTypeString() {
		switch (scheduleType().intValue()) { 
			case _REPEATING: 
				return "Repeating";
			case _RUN_ONCE_AND_DELETE: 
				return "Run Once and Delete";
			default:
				return "Repeating";
		}
	}
	
	public boolean isRepeating() {
		return new Integer(_REPEATING).equals(scheduleType());
	}
	
	public Number shared() {
		// A null shared value reads as 0.
		return((Number)storedValueForKey("shared") == null ?
				new Integer(0) :
				(Number)storedValueForKey("shared"));
	}

	public void setShared(Number value) {
		takeStoredValueForKey(value, "shared");
	}
	
}
