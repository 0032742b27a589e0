package com.bravelin.whd.util;

import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Tech;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * E-mail notification for a deleted ticket, sent to techs only.
 * <br><br>
 * "To" recipients:
 * <ul>
 * <li>The tech who deleted the ticket, if that tech is not among the
 * responsible party's e-mail techs.</li>
 * <li>The responsible party's e-mail techs, if the ticket is set to send tech e-mail.</li>
 * </ul>
 *
 */
public class DeleteToTechOnlyEmailMessageDescriptor extends AbstractTicketEmailMessageDescriptor
	{
	/**
	 * Passed to ccRecipientsForTicket so the cc list is built without the client-side entries.
	 */
	public static final boolean SEND_TO_CC_LIST_FOR_CLIENT = false;
	
	/**
	 * Current user
	 */
	private Tech _currentTech;
	
	/**
	 * @param aJobTicket
	 * @param currentTech
	 */
	public DeleteToTechOnlyEmailMessageDescriptor(JobTicket aJobTicket, Tech currentTech)
		{
		super(aJobTicket.preference(), aJobTicket, currentTech);
		// May be null, in which case only the responsible techs can be To recipients.
		_currentTech = currentTech;
		}

	/* (non-Javadoc)
	 * @see com.bravelin.whd.util.AbstractTicketEmailMessageDescriptor#emailTypeStr()
	 */
	public String emailTypeStr()
		{
		return "Deleted-Ticket Notification"; 
		}

	/* (non-Javadoc)
	 * @see com.bravelin.whd.util.AbstractTicketEmailMessageDescriptor#clientSubject()
	 */
	public String clientSubject()
		{
		// No client subject; cc recipients get the tech subject instead.
		return null;
		}

	/* (non-Javadoc)
	 * @see com.bravelin.whd.util.AbstractTicketEmailMessageDescriptor#ccClientSubject()
	 */
	public String ccClientSubject()
		{
		return techSubject();
		}

	/* (non-Javadoc)
	 * @see com.bravelin.whd.util.AbstractTicketEmailMessageDescriptor#techSubject()
	 */
	public String techSubject()
		{
		String subject = EmailMessageDescriptorUtils.customLabelForKey("email.msg.deleted.subject.tech");
		subject = EmailMessageDescriptorUtils.replaceBasicSubjectVars(subject, this.jobTicket());
		return subject;
		}

	/* (non-Javadoc)
	 * @see com.bravelin.whd.util.AbstractTicketEmailMessageDescriptor#techSmsSubject()
	 */
	public String techSmsSubject()
		{
		String subject = EmailMessageDescriptorUtils.customLabelForKey("email.msg.deleted.subject.sms");
		subject = EmailMessageDescriptorUtils.replaceBasicSubjectVars(subject, this.jobTicket());
		return subject;
		}

	/* (non-Javadoc)
	 * @see com.bravelin.whd.HelpdeskEmailMessageRecipientDescriptor#toRecipients()
	 */
	public HelpdeskEmailRecipients toRecipients()
		{
		NSMutableArray toArray = new NSMutableArray();
		// The ticket must have a responsible party, or this dereference fails.
		NSArray responsibleTechs = jobTicket().responsibleParty().emailTechs();

		if (_currentTech != null)
			{
			// If the deleting tech is a responsible tech and sendTechEmail is not 1, that tech
			// gets no To copy.
			if (!responsibleTechs.containsObject(_currentTech))
				toArray.addObject(_currentTech);
			}
			
		// If the ticket is set to send tech e-mail, add the responsible party's techs
		// to the recipient list.
		if (new Integer(1).equals(jobTicket().sendTechEmail()))
			toArray.addObjectsFromArray(responsibleTechs);
		
		// Unless sendTechEmail is exactly 1 (null included), this holds at most the deleting tech.
		return new HelpdeskEmailRecipients(null, null, null, toArray);
		}

	/* (non-Javadoc)
	 * @see com.bravelin.whd.HelpdeskEmailMessageRecipientDescriptor#ccRecipients()
	 */
	public HelpdeskEmailRecipients ccRecipients()
		{
		HelpdeskEmailRecipients ccRecip = EmailMessageDescriptorUtils.ccRecipientsForTicket(jobTicket(), SEND_TO_CC_LIST_FOR_CLIENT);
		// The deleting tech is removed from cc and bcc, so it is reached only through To, if at
		// all.
		ccRecip.removeUser(_currentTech);
		return ccRecip;
		}

	/* (non-Javadoc)
	 * @see com.bravelin.whd.HelpdeskEmailMessageRecipientDescriptor#bccRecipients()
	 */
	public HelpdeskEmailRecipients bccRecipients()
		{
		HelpdeskEmailRecipients bccRecip = EmailMessageDescriptorUtils.bccRecipientsForTicket(jobTicket());
		bccRecip.removeUser(_currentTech);
		return bccRecip;
		}

	/* (non-Javadoc)
	 * @see com.bravelin.whd.HelpdeskEmailMessageRecipientDescriptor#smsRecipients()
	 */
	public HelpdeskEmailRecipients smsRecipients()
		{
		// The To: techs, filtered per the ticket's priority.
		return EmailMessageDescriptorUtils.smsTechsForPriority(this.toRecipients().techs(), jobTicket().prioritytype());
		}

	}
