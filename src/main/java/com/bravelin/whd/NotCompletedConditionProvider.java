package com.bravelin.whd;

import com.bravelin.util.MDSTimePeriod;
import com.bravelin.util.WorkCalendar;
import com.webobjects.foundation.NSTimestamp;

/**
 * ConditionProvider class that flags tickets which are neither closed nor cancelled once the configured time
 * period, counted in work time from the ticket's report date, has passed.
 */

public class NotCompletedConditionProvider implements ConditionProvider {

	private Condition _condition;
	
	public NotCompletedConditionProvider(Condition condition) {
		_condition = condition;
	}
	
	/**
	 * Read from the condition's argument dictionary on every call, so a change to the "timePeriod"
	 * entry takes effect at once. Null when no such entry exists.
	 */
	public MDSTimePeriod timePeriod() {
		return (MDSTimePeriod) _condition.argsDict().objectForKey("timePeriod");
	}
	
	/* (non-Javadoc)
	 * @see com.bravelin.whd.ConditionProvider#isEnabled()
	 */
	public boolean isEnabled() {
		// The null check must come first, because isNever() is called on the same looked-up value.
		// A missing period and a "never" period both disable the condition.
		return((timePeriod() != null) && (!timePeriod().isNever()));
	}

	/* (non-Javadoc)
	 * @see com.bravelin.whd.ConditionProvider#messageForTicketAtTime(com.bravelin.whd.JobTicket, com.webobjects.foundation.NSTimestamp)
	 */
	public String messageForTicketAtTime(JobTicket aJobTicket, NSTimestamp time) {
		// The period is inserted by its own toString(), so its wording decides how the alert text
		// reads.
		return(new StringBuffer().append("Not yet completed after more than ").append(timePeriod()).append(".").toString());
	}

	/** Short user representation of the condition. */
	public String briefMessageForTicketAtTime(JobTicket aJobTicket, NSTimestamp time) {
		return "Not completed";
	}

	public String toString() {
		return new StringBuffer()
				.append("NotCompletedCondition: [")
				.append(isEnabled() ? "Enabled" : "Disabled")
				.append("] Not completed after ")
				.append(timePeriod())
				.append(" (Priority type: ")
				.append(_condition.alert().priorityType().priorityTypeName())
				.append(" Alert level: ")
				.append(_condition.alert().level())
				.append(")").toString();
	}
	
	/* (non-Javadoc)
	 * @see com.bravelin.whd.ConditionProvider#subjectLineForTicketAlert(com.bravelin.whd.JobTicket)
	 */
	public String subjectLineForTicketAlert(JobTicket aJobTicket) {
		return(new StringBuffer().append("Level ")
				 .append(_condition.alert().level())
				 .append(" Alert: Ticket ")
				 .append(aJobTicket.jobTicketId())
				 .append(" not yet completed.").toString());
	}
	
	public boolean isTrueForTicketAtTime(JobTicket aJobTicket, NSTimestamp time) {
		boolean conditionIsTrue = false;
		// Must have arguments to check against, the condition must be enabled, and the ticket must not be closed:
		if ((time != null) && (aJobTicket != null) && isEnabled() && (!aJobTicket.isClosedOrCancelled())) {
			// A fresh calendar from the ticket's preference, so the period is counted in that
			// preference's work time. Moving it with setTime affects no other ticket.
			WorkCalendar cal = aJobTicket.preference().newWorkCalendar();
			_condition.argsDict();
			// Counting starts at the report date. Later updates do not restart it.
			cal.setTime(aJobTicket.reportDate());
			
			MDSTimePeriod timeLimit = timePeriod();
			
			// The period is looked up again rather than reusing the value isEnabled() checked, so
			// it is null-checked again here.
			if (timeLimit != null) {
				NSTimestamp thresholdTime = timeLimit.timeFromCalendarDate(cal);
				// The boundary is inclusive: the condition holds from the exact threshold instant
				// onward, not only after it.
				if (!time.before(thresholdTime)) {
					conditionIsTrue = true;
				}
			}
		}
		return conditionIsTrue;
	}

	/* (non-Javadoc)
	 * @see com.bravelin.whd.ConditionProvider#supportsTechEmail()
	 */
	public boolean supportsTechEmail() {
		return true;
	}

	/* (non-Javadoc)
	 * @see com.bravelin.whd.ConditionProvider#supportsSupervisorEmail()
	 */
	public boolean supportsSupervisorEmail() {
		return true;
	}

	/* (non-Javadoc)
	 * @see com.bravelin.whd.ConditionProvider#supportsGroupMgrEmail()
	 */
	public boolean supportsGroupMgrEmail() {
		return true;
	}
}
