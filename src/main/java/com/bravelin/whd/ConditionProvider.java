package com.bravelin.whd;

import com.webobjects.foundation.NSTimestamp;

/**
 * Implemented per condition type. Condition.provider() picks the implementation and builds one
 * instance per condition. Condition.conditionOfTicketAtTime calls isTrueForTicketAtTime, and
 * recipientsForTicket checks the supports flags.
 */
public interface ConditionProvider {

	/**
	 * Returns boolean indicating whether or not this condition is invoked for the given ticket at the specified time.
	 */
	public boolean isTrueForTicketAtTime(JobTicket aJobTicket, NSTimestamp time);

	/**
	 * Returns a subject line for an alert on the given ticket.
	 */
	public String subjectLineForTicketAlert(JobTicket aJobTicket);

	/**
	 * Returns a thorough message body for the ticket and the specified time.
	 */
	public String messageForTicketAtTime(JobTicket aJobTicket, NSTimestamp time);

	/**
	 * Returns a brief message for the ticket and the specified time.
	 */
	public String briefMessageForTicketAtTime(JobTicket aJobTicket, NSTimestamp time);

	/**
	 * Returns boolean indicating whether or not this condition supports notifications to the tech.
	 */
	public boolean supportsTechEmail();

	/**
	 * Returns boolean indicating whether or not this condition supports notifications to the tech supervisor.
	 */
	public boolean supportsSupervisorEmail();

	/**
	 * Returns boolean indicating whether or not this condition supports notifications to the tech group manager.
	 */
	public boolean supportsGroupMgrEmail();

	/**
	 * Returns boolean indicating whether or not this condition is enabled (active).
	 */
	public boolean isEnabled();

}
