/*
 * Describes the email sent when a ticket's responsible party changes, including its type string,
 * the tech and SMS subjects and who receives it. Both subjects come from a custom label with the
 * basic ticket variables filled in, plus the names of the old and new parties. Recipients are
 * drawn from the previous tech, the ticket's current clientTech and that tech's supervisor, and
 * each is included only if its own email preference allows it.
 */
package com.bravelin.whd.util;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Tech;
import com.webobjects.foundation.NSMutableArray;

public class ReassignedEmailMessageDescriptor
	extends AbstractTicketEmailMessageDescriptor
{
	private JobTicket.ResponsibleParty _oldResponsibleParty;
	private JobTicket.ResponsibleParty _newResponsibleParty;
	private Tech _currentTech;

	public ReassignedEmailMessageDescriptor (JobTicket aJobTicket,
		Tech currentTech, JobTicket.ResponsibleParty oldResponsibleParty,
		JobTicket.ResponsibleParty newResponsibleParty)
	{
		super(aJobTicket.preference(), aJobTicket, currentTech);

		_currentTech = currentTech;

		_oldResponsibleParty = oldResponsibleParty;
		_newResponsibleParty = newResponsibleParty;
	}

	@Override
	public String emailTypeStr()
	{
		return "Reassigned-Ticket";
	}

	@Override
	public String clientSubject()
	{
		return null;
	}

	@Override
	public String techSubject()
	{
		return _techSubjectForLabelKey("email.msg.reassigned.subject.tech");
	}

	@Override
	public String techSmsSubject()
	{
		return _techSubjectForLabelKey("email.msg.reassigned.subject.sms");
	}

	private String _techSubjectForLabelKey(String key)
	{
		String subject;

		subject = EmailMessageDescriptorUtils.customLabelForKey(key);

		subject = EmailMessageDescriptorUtils.replaceBasicSubjectVars(
			subject, jobTicket());

		// Placeholder 5 receives the old party's name and placeholder 6 the new one's, with "None"
		// used when a party is null.
		subject = LocalizationUtils.replaceVar(subject, 5,
			_oldResponsibleParty == null ?
				"None" : _oldResponsibleParty.name());

		subject = LocalizationUtils.replaceVar(subject, 6,
			_newResponsibleParty == null ?
				"None" : _newResponsibleParty.name());

		return subject;
	}

	@Override
	public HelpdeskEmailRecipients toRecipients()
	{
		NSMutableArray toArray = new NSMutableArray();
		// The old tech comes from the old responsible party, while the new tech is read from the
		// ticket itself rather than from _newResponsibleParty.
		Tech oldTech = _oldResponsibleParty == null ?
				null : _oldResponsibleParty.techValue(),
			newTech = jobTicket().clientTech();
		Tech supervisor;

		/* Send to former tech, if email pref says so. */
		if ( oldTech != null &&
			oldTech.emailOnTicketReassignmentBoolean() )
		{
			toArray.addObject(oldTech);
		}

		if ( newTech != null ) {

			/* Send to new tech, if email pref says so. */
			if( newTech.emailOnTicketAssignmentBoolean() ) {
				toArray.addObject(newTech);
			}
			supervisor = newTech.supervisor();

			/* Send to new tech's supervisor, if existing email pref says so. */
			if ( supervisor != null && newTech.supervisor()
				.emailOnSupervisedTechReassignmentBoolean() )
			{
				toArray.addObject(supervisor);
			}
		}
		// The array is passed as helpdeskUsers with null address and editing context, so no
		// address lookup runs. If one tech fills two roles, such as old and new tech, addTech's
		// containsObject check keeps it only once.
		return new HelpdeskEmailRecipients(null, null, null, toArray);
	}

	@Override
	public HelpdeskEmailRecipients smsRecipients()
	{
		// SMS targets are the tech objects chosen by toRecipients, passed with the ticket's
		// priority type.
		return EmailMessageDescriptorUtils.smsTechsForPriority(
			toRecipients().techs(), jobTicket().prioritytype() );
	}
}
