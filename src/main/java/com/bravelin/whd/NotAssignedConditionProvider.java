/*
 * Evaluates an alert condition that fires when a job ticket stays unassigned beyond a time period.
 * The wrapped Condition supplies that period as an MDSTimePeriod under "timePeriod" in its
 * argsDict and supplies the alert used for level and priority text. The condition is enabled only
 * when the period exists and is not "never". Evaluation starts a work calendar at the ticket's
 * report date and compares the given time with the threshold that the period derives from that
 * calendar.
 */
package com.bravelin.whd;

import com.bravelin.util.MDSTimePeriod;
import com.bravelin.util.WorkCalendar;
import com.webobjects.foundation.NSTimestamp;

public class NotAssignedConditionProvider implements ConditionProvider {

	private Condition _condition;
	public NotAssignedConditionProvider(Condition condition) {
		super();
		_condition = condition;
	}
	public MDSTimePeriod timePeriod() {
		return (MDSTimePeriod)_condition.argsDict().objectForKey("timePeriod");
	}

	public boolean isEnabled() {
		// Enabled only when a time period is set and it is not the "never" period.
		return (timePeriod() != null) && (!timePeriod().isNever());
	}

	public String messageForTicketAtTime(JobTicket aJobTicket, NSTimestamp time) {
		return new StringBuffer().append("Not yet assigned after more than ")
		.append(timePeriod()).append(".").toString();
	}

	/**
	 * Of the three email targets, only group managers are notified for this condition.
	 */
	public boolean supportsGroupMgrEmail() {
		return true;
	}
	public boolean supportsSupervisorEmail() {
		return false;
	}
	public boolean supportsTechEmail() {
		return false;
	}
	public String briefMessageForTicketAtTime(JobTicket aJobTicket,
			NSTimestamp time) {
		return "Not assigned";
	}
	public String toString() {
		// Requires the condition's alert and its priority type to be non-null, or building the
		// text throws.
		return new StringBuffer()
		.append("NotAssignedCondition: [").append((isEnabled() ? "Enabled" : "Disabled")).append("]")
		.append(" Not assigned after ").append(timePeriod())
		.append(" (Priority type: ").append(_condition.alert().priorityType().priorityTypeName())
		.append(" Alert level: ").append(_condition.alert().level()).append(")").toString();
	}
	
	public String subjectLineForTicketAlert(JobTicket aJobTicket) {
		return new StringBuffer().append("Level ").append(_condition.alert().level())
		.append(" Alert: Ticket ").append(aJobTicket.jobTicketId())
		.append(" not yet assigned.").toString();
	}

	public boolean isTrueForTicketAtTime(JobTicket aJobTicket, NSTimestamp time) {
        boolean conditionIsTrue = false;
        // Requires a time and a ticket, an enabled condition, and a ticket that is neither
        // assigned nor closed or cancelled; otherwise the result is false.
        if (time != null && aJobTicket != null && isEnabled() && !aJobTicket.isAssigned() && !aJobTicket.isClosedOrCancelled() ) {
            WorkCalendar cal = aJobTicket.preference().newWorkCalendar();
            _condition.argsDict();
            // The calendar comes from the ticket's own preference and is set to the report date,
            // so the threshold is measured from when the ticket was reported.
            cal.setTime(aJobTicket.reportDate());
            MDSTimePeriod timeLimit = timePeriod();
            if (timeLimit != null) {
                NSTimestamp thresholdTime = timeLimit.timeFromCalendarDate(cal);
                // The condition fires at the threshold itself, not just after it: a time equal to
                // thresholdTime is not before it.
                if (!time.before(thresholdTime)) {
                    conditionIsTrue = true;
                }
            }
        }
        return conditionIsTrue;
	}
}
