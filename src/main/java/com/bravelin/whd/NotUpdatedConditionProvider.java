package com.bravelin.whd;

import com.bravelin.util.MDSTimePeriod;
import com.bravelin.util.WorkCalendar;
import com.webobjects.foundation.NSTimestamp;

/**
 * Class that determines whether a ticket with a given priority type and alert level is overdue for an update.
 */

public class NotUpdatedConditionProvider implements ConditionProvider {

	private Condition _condition;
	
	public NotUpdatedConditionProvider(Condition condition) {
		_condition = condition;
	}
	
	/**
	 * Read from the condition's argument dictionary on every call. Null when there is no
	 * "timePeriod" entry.
	 */
	public MDSTimePeriod timePeriod() {
		return (MDSTimePeriod) _condition.argsDict().objectForKey("timePeriod");
	}
	
	public boolean isEnabled() {
		// A missing period and a "never" period both disable the condition. The null check must
		// precede isNever().
		return((timePeriod() != null) && (!timePeriod().isNever()));
	}

	public String messageForTicketAtTime(JobTicket aJobTicket, NSTimestamp time) {
		return(new StringBuffer().append("More than ").append(timePeriod()).append(" since last update.").toString());
	}

	/** Short user representation of the condition. */
	public String briefMessageForTicketAtTime(JobTicket aJobTicket, NSTimestamp time) {
		return "Needs update";
	}

	public String toString() {
		return new StringBuffer()
				.append("NotUpdatedCondition: [")
				.append(isEnabled() ? "Enabled" : "Disabled")
				.append("] Not updated after ")
				.append(timePeriod())
				.append(" (Priority type: ")
				.append(_condition.alert().priorityType().priorityTypeName())
				.append(" Alert level: ")
				.append(_condition.alert().level())
				.append(")").toString();
	}
	
	public String subjectLineForTicketAlert(JobTicket aJobTicket) {
		return(new StringBuffer().append("Level ")
				 .append(_condition.alert().level())
				 .append(" Alert: Ticket ")
				 .append(aJobTicket.jobTicketId())
				 .append(" not yet updated.").toString());
	}
	
	/**
	 * True for an open ticket once its last update, or its report date if it was never updated,
	 * plus the period in work time is at or before the given time. Any null argument gives false.
	 */
	public boolean isTrueForTicketAtTime(JobTicket aJobTicket, NSTimestamp time) {
		boolean conditionIsTrue = false;
		// Must have arguments to check against, the condition must be enabled, and the ticket must not be closed:
		if ((time != null) && (aJobTicket != null) && isEnabled() && (!aJobTicket.isClosedOrCancelled())) {
			// A new calendar per call, using the ticket's preference, so the period skips non-work
			// time as that preference defines it.
			WorkCalendar cal = aJobTicket.preference().newWorkCalendar();
			_condition.argsDict();
			// Tickets never updated are measured from their report date
			NSTimestamp lastUpdateTime = aJobTicket.lastUpdated();
			if (lastUpdateTime == null) {
				lastUpdateTime = aJobTicket.reportDate();
			}
			cal.setTime(lastUpdateTime);
			
			MDSTimePeriod timeLimit = timePeriod();
			
			if (timeLimit != null) {
				NSTimestamp thresholdTime = timeLimit.timeFromCalendarDate(cal);
				// Inclusive boundary: reaching the threshold exactly already counts as overdue.
				if (!time.before(thresholdTime)) {
					conditionIsTrue = true;
				}
			}
		}
		return conditionIsTrue;
	}

	public boolean supportsTechEmail() {
		return true;
	}

	public boolean supportsSupervisorEmail() {
		return true;
	}

	public boolean supportsGroupMgrEmail() {
		return true;
	}
}
