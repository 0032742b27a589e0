package com.bravelin.whd.util;

import com.bravelin.whd.JobTicket;
import com.webobjects.foundation.NSArray;

/**
 * Email message sent to the client who reported a ticket, reminding them
 * of the ticket and its current status.
 *
 */
public class ClientReminderDescriptor extends AbstractTicketEmailMessageDescriptor
	{

	/**
	 * <id> and <statusTypeName> are replaced in clientSubject.
	 */
	private static final String SUBJECT_FOR_EMAIL = "REMINDER: Ticket <id> <statusTypeName>";
	
	/**
	 * @param aJobTicket
	 */
	public ClientReminderDescriptor(JobTicket aJobTicket)
		{
		// No current user; the reminder is not tied to whoever triggers it.
		super(aJobTicket.preference(), aJobTicket, null);
		}

	/* (non-Javadoc)
	 * @see com.bravelin.whd.util.AbstractTicketEmailMessageDescriptor#emailTypeStr()
	 */
	public String emailTypeStr()
		{
		return "Reminder";
		}

	/* (non-Javadoc)
	 * @see com.bravelin.whd.util.AbstractTicketEmailMessageDescriptor#clientSubject()
	 */
	public String clientSubject()
		{
		// replace copies the inserted text literally, so '$' and '\' in it are not interpreted.
		String subject = SUBJECT_FOR_EMAIL.replace("<id>", jobTicket().jobTicketId().toString());
		subject = subject.replace("<statusTypeName>", jobTicket().statustype().statusTypeName());
		subject += EmailMessageDescriptorUtils.ticketQuotationForTicket(jobTicket());
		return subject;
		}

	/* (non-Javadoc)
	 * @see com.bravelin.whd.HelpdeskEmailMessageRecipientDescriptor#toRecipients()
	 */
	public HelpdeskEmailRecipients toRecipients()
		{
		NSArray clientArray = new NSArray(this.jobTicket().clientReporter());
		return new HelpdeskEmailRecipients(null, null, null, clientArray);
		}
	}
