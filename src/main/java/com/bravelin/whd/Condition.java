package com.bravelin.whd;

import com.bravelin.util.MDSDictionaryConverter;
import com.webobjects.eocontrol.EOCustomObject;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;
import com.webobjects.foundation.NSValidation;

import java.util.Enumeration;

/**
 * A condition of an alert.  Whether a ticket meets the condition, and how it is reported, is decided by a
 * provider that matches the condition type.
 */
public class Condition extends MDSGenericRecord {

	//
	// Condition types
	///////////////////////////////////////////////////////////////////////////////////////////////////////

	public static final int NOT_ASSIGNED	= 1;
	public static final int NOT_UPDATED		= 2;
	public static final int NOT_COMPLETED	= 3;


	/** The name shown for a condition type, e.g. in report categories. */
	public static String labelForConditionType(Integer conditionType) {
		switch (conditionType.intValue()) {
		case NOT_ASSIGNED:
			return "Not Assigned";
		case NOT_UPDATED:
			return "Not Updated";
		case NOT_COMPLETED:
			return "Not Completed";
		default:
			return "Unknown";
		}
	}


	//
	// Ancillary Objects
	///////////////////////////////////////////////////////////////////////////////////////////////////////

	private ConditionProvider _provider;

	/**
	 * Returns a prepared, usable provider for this condition.
	 */
	public ConditionProvider provider() {
		// The provider is built once per instance, on first use, and cached. Changing
		// conditionType afterwards does not replace it. A null conditionType fails on intValue(),
		// and any value other than 1, 2 or 3 throws.
		if (_provider == null) {
			// Instantiate the proper provider subclass
			switch (conditionType().intValue()) {
			case NOT_ASSIGNED:
				_provider = new NotAssignedConditionProvider(this);
				break;

			case NOT_UPDATED:
				_provider = new NotUpdatedConditionProvider(this);
				break;

			case NOT_COMPLETED:
				_provider = new NotCompletedConditionProvider(this);
				break;

			default:
				throw new RuntimeException("ERROR: Unsupported condition type '" + conditionType() + "'");
			}
		}
		return _provider;
	}


	//
	// Utilities
	///////////////////////////////////////////////////////////////////////////////////////////////////////

	public boolean gidEqualsGidForObject(EOCustomObject obj) {
		EOEditingContext ec;
		boolean isEqual = false;
		
		// Null and non-Condition objects compare unequal without consulting the editing context.
		if (obj != null && obj instanceof Condition) {
		    ec = editingContext();
		    // Identity is by global ID as seen through this object's editing context, not by field
		    // values.
		    isEqual = ec.globalIDForObject(this).equals(ec.globalIDForObject((Condition) obj));
		}
		
		return isEqual;
	}


	/**
	 * Retrieves the topmost, most important condition of the given job ticket at the specified time.
	 */
	public static Condition conditionOfTicketAtTime(JobTicket aJobTicket, NSTimestamp time) {
		Condition ticketCondition = null;

		// Null arguments, closed or cancelled tickets, and statuses with reminders turned off
		// always yield null.
		if (aJobTicket != null && time != null && !aJobTicket.isClosedOrCancelled()
				&& aJobTicket.statustype().reminderEnabledBoolean()) {
			// Grab the priority type of the ticket and use it to get its alerts
			NSArray alerts = aJobTicket.prioritytype().reverseSortedAlerts();

			// Loop through the alerts
			Enumeration alertsEnum = alerts.objectEnumerator();
			Enumeration conditionsEnum;
			Alert anAlert;
			Condition aCondition;
			// Alerts are walked in reverseSortedAlerts order and each alert's conditions in
			// reverseSortedConditions order. The first condition whose provider reports true is
			// returned, so these orders decide which condition wins.
			while (alertsEnum.hasMoreElements()) {
				anAlert = (Alert) alertsEnum.nextElement();

				// Loop through the conditions
				boolean foundConditionBoolean = false;
				conditionsEnum = anAlert.reverseSortedConditions().objectEnumerator();
				while (conditionsEnum.hasMoreElements()) {
					aCondition = (Condition) conditionsEnum.nextElement();

					if (aCondition.provider().isTrueForTicketAtTime(aJobTicket, time)) {
						// First matching condition wins; break out of the outermost loop as well.
						foundConditionBoolean = true;
						ticketCondition = aCondition;
						break;
					}
				}

				// The inner break only leaves the conditions loop, so this flag is needed to stop
				// the alerts loop too.
				if (foundConditionBoolean) {
					break;
				}
			}
		}

		return ticketCondition;
	}


	/**
	 * Compares this condition with the one in the given parameter and determines which is more important.  This is done
	 * by first checking the priority level of both conditions.  If the conditions are at the same priority level,
	 * their respective alert levels are compared, and if those match, then the displayOrders are tested as a tiebreaker.
	 * A null condition will itself be viewed as at the absolute bottom of the importance scale.
	 *
	 * @param condition The condition to compare against
	 *
	 * @return Boolean indicating whether or not this instance is more critical than the specified instance
	 */
	public boolean isMoreCriticalThanCondition(Condition condition) {
		int thisPriorityTypeLevel;
		int otherPriorityTypeLevel;
		int thisAlertLevel;
		int otherAlertLevel;
		int thisConditionLevel;
		int otherConditionLevel;
		// Each comparison is strict. For example, priority display order 2 against 1 wins
		// regardless of alert level. With equal priority and alert levels, condition display order
		// 5 against 4 wins. Fully equal conditions return false in both directions.
		boolean isMoreCritical = false;

		if (condition == null) {
			isMoreCritical = true;
		} else {
			// Both conditions need an alert with a priority type, a level and a display order. A
			// null in any of these throws on intValue().
			thisPriorityTypeLevel = alert().priorityType().displayOrder().intValue();
			thisAlertLevel = alert().level().intValue();
			thisConditionLevel = displayOrder().intValue();
			otherPriorityTypeLevel = condition.alert().priorityType().displayOrder().intValue();
			otherAlertLevel = condition.alert().level().intValue();
			otherConditionLevel = condition.displayOrder().intValue();

			// Compare the priority type levels first
			if (thisPriorityTypeLevel > otherPriorityTypeLevel) {
				isMoreCritical = true;
			}

			// If we had no luck so far, let's see if there's a tie
			else if (thisPriorityTypeLevel == otherPriorityTypeLevel) {
				// Compare the alert levels next
				if (thisAlertLevel > otherAlertLevel) {
					isMoreCritical = true;
				}

				// Again, let's see if we can get a tiebreaker
				else if (thisAlertLevel == otherAlertLevel) {
					// Compare the condition display orders last
					if (thisConditionLevel > otherConditionLevel) {
						isMoreCritical = true;
					}
				}
			}
		}

		return isMoreCritical;
	}


	/**
	 * Creates and returns an array of recipients according to the current configuration and the given ticket.
	 *
	 * @param aJobTicket The job ticket to build a recipients list for
	 *
	 * @return The NSArray containing the list of recipient objects
	 */
	public NSArray recipientsForTicket(JobTicket aJobTicket) {
		// Recipients are added in the order tech, supervisor, group manager. containsObject checks
		// keep the list free of duplicates. The result is empty when no flag is set or no
		// candidate exists. aJobTicket must not be null.
		NSMutableArray recipients = new NSMutableArray();

		// Check for a tech recipient
		if (notifyTechBoolean() && provider().supportsTechEmail()) {
			// Add the assigned tech, or the tech group manager if there is no tech
			if (aJobTicket.clientTech() != null) {
				// With no assigned tech, the group manager, if any, takes the tech's place.
				recipients.addObject(aJobTicket.clientTech());
			} else {
				if (aJobTicket.groupManager() != null) {
					recipients.addObject(aJobTicket.groupManager());
				}
			}
		}

		if (notifySupervisorBoolean() && provider().supportsSupervisorEmail()) {
			// Add the tech's supervisor if there is one
			if (aJobTicket.clientTech() != null && aJobTicket.clientTech().supervisor() != null) {
				// The supervisor is reached only through the assigned tech. With no tech, or a
				// tech without a supervisor, this falls back to the group manager, then to the
				// problem type's client.
				if (!recipients.containsObject(aJobTicket.clientTech().supervisor())) {
					recipients.addObject(aJobTicket.clientTech().supervisor());
				}
			} else {
				// No supervisor. Use the tech group manager
				if (aJobTicket.groupManager() != null) {
					if (!recipients.containsObject(aJobTicket.groupManager())) {
						recipients.addObject(aJobTicket.groupManager());
					}
				} else {
					// No supervisor and no group manager, so we fall to the problem type's default
					if (aJobTicket.problemtype().client() != null
							&& !recipients.containsObject(aJobTicket.problemtype().client())) {
						recipients.addObject(aJobTicket.problemtype().client());
					}
				}
			}
		}

		// Add the tech group manager as last resort
		if (notifyGroupMgrBoolean() && provider().supportsGroupMgrEmail() && aJobTicket.groupManager() != null) {
			// The group manager may already be present through the tech or supervisor fallback.
			if (!recipients.containsObject(aJobTicket.groupManager())) {
				recipients.addObject(aJobTicket.groupManager());
			}
		}

		return recipients;
	}


	public void validateForSave() throws NSValidation.ValidationException {
		super.validateForSave();

		// args are only re-encoded when argsDict() has loaded the dictionary; otherwise the stored
		// data is left as is. The snapshot is refreshed so the next argsDict() call does not
		// reload.
		if (_argsDict != null) {
			setArgs(MDSDictionaryConverter.dataForSerializableObject(_argsDict));
			// Update the snapshot to reflect the saved data
			_argsSnapshot = args();
		}
	}


	/**
	 * Transient cache of the decoded args, with the encoded data it was last synchronized against.
	 */
	private transient NSMutableDictionary _argsDict = null;
	private transient NSData _argsSnapshot = null;

	public NSMutableDictionary argsDict() {
		NSDictionary testValue = (NSDictionary) MDSDictionaryConverter.serializableObjectFromData(args());

		// Reload when nothing is cached or the stored args differ from the snapshot. The existing
		// dictionary is cleared and refilled from the stored data.
		if (_argsDict == null
				|| (args() != null && !args().equals(_argsSnapshot))) {
			// Check for synchronization.  The entity may have changed somehow
			_argsSnapshot = args();

			if (_argsDict == null) {
				// Dict was never initialized, so bring it into memory.
				_argsDict = new NSMutableDictionary();
			} else {
				_argsDict.removeAllObjects();
			}

			NSDictionary dictFromDb = (NSDictionary) MDSDictionaryConverter.serializableObjectFromData(args());
			_argsDict.addEntriesFromDictionary(dictFromDb);
		}
		// Called on every access because callers may mutate the returned dictionary directly. This
		// marks the object as changing so its args are re-encoded at save.
		willChange();
		return _argsDict;
	}


	//
	// Object Accessor Methods
	///////////////////////////////////////////////////////////////////////////////////////////////////////

	public String label() {
		return (String) storedValueForKey("label");
	}

	public void setLabel(String value) {
		takeStoredValueForKey(value, "label");
	}


	/**
	 * Simple accessor indicating whether this object is enabled.
	 */
	public boolean isEnabled() {
		// Delegates to the provider, so an unsupported condition type throws here too.
		return provider().isEnabled();
	}


	public Number conditionType() {
		return (Number) storedValueForKey("conditionType");
	}

	public void setConditionType(Number value) {
		takeStoredValueForKey(value, "conditionType");
	}


	public NSData args() {
		return (NSData) storedValueForKey("args");
	}

	public void setArgs(NSData value) {
		takeStoredValueForKey(value, "args");
	}


	public Number notifyTech() {
		return (Number) storedValueForKey("notifyTech");
	}

	public void setNotifyTech(Number value) {
		takeStoredValueForKey(value, "notifyTech");
	}

	public boolean notifyTechBoolean() {
		// Only an Integer equal to 1 counts as true. Null, 0, or a 1 held in another Number class
		// (Long, BigDecimal) reads as false.
		return new Integer(1).equals(notifyTech());
	}

	public void setNotifyTechBoolean(boolean value) {
		// Stored as 1 or 0.
		setNotifyTech(new Integer(value ? 1 : 0));
	}


	public Number notifySupervisor() {
		return (Number) storedValueForKey("notifySupervisor");
	}

	public void setNotifySupervisor(Number value) {
		takeStoredValueForKey(value, "notifySupervisor");
	}

	public boolean notifySupervisorBoolean() {
		return new Integer(1).equals(notifySupervisor());
	}

	public void setNotifySupervisorBoolean(boolean value) {
		setNotifySupervisor(new Integer(value ? 1 : 0));
	}


	public Number notifyGroupMgr() {
		return (Number) storedValueForKey("notifyGroupMgr");
	}

	public void setNotifyGroupMgr(Number value) {
		takeStoredValueForKey(value, "notifyGroupMgr");
	}

	public boolean notifyGroupMgrBoolean() {
		return new Integer(1).equals(notifyGroupMgr());
	}

	public void setNotifyGroupMgrBoolean(boolean value) {
		setNotifyGroupMgr(new Integer(value ? 1 : 0));
	}


	public Number displayOrder() {
		return (Number) storedValueForKey("displayOrder");
	}

	public void setDisplayOrder(Number value) {
		takeStoredValueForKey(value, "displayOrder");
	}


	public Alert alert() {
		return (Alert) storedValueForKey("alert");
	}

	public void setAlert(Alert value) {
		takeStoredValueForKey(value, "alert");
	}

}
