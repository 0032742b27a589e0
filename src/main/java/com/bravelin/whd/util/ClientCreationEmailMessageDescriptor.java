/*
 * Specializes the client-update descriptor for a newly created ticket, with the "New-Ticket" type
 * string. Its subjects come from the newTicket label keys, filled with ticket variables. Its hooks
 * always send tech e-mail at every group level, and notify an assigned tech only when that tech
 * asks for assignment e-mail. Which clients receive mail depends on the preference for e-mailing
 * clients on ticket creation.
 */
package com.bravelin.whd.util;

import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroupLevel;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

public class ClientCreationEmailMessageDescriptor extends ClientUpdateEmailMessageDescriptor {

	public ClientCreationEmailMessageDescriptor(JobTicket aJobTicket, Client currentUser, String clientSecondaryAddr) {
		super(aJobTicket, currentUser, clientSecondaryAddr);
	}

	/**
	 * Forwards the recipient override and the show-but-not-send list unchanged to the parent.
	 */
	public ClientCreationEmailMessageDescriptor(JobTicket aJobTicket, Client currentUser, String clientSecondaryAddr, boolean overrideRecipients, EmailRecipientSettings emailRecipientsOverride, NSArray recipientsToShowButNotSendTo) {
		super(aJobTicket, currentUser, clientSecondaryAddr, overrideRecipients, emailRecipientsOverride, recipientsToShowButNotSendTo);
	}

	/**
	 * Such as 'New-Ticket', 'New-Resolution', etc.
	 */
	public String emailTypeStr() {
		return "New-Ticket";
	}

	public String techSubject() {
		String subject = EmailMessageDescriptorUtils.customLabelForKey("email.msg.newTicket.subject.tech");
		subject = EmailMessageDescriptorUtils.replaceBasicSubjectVars(subject, jobTicket());
		return subject;
	}

	public String techSmsSubject() {
		String subject = EmailMessageDescriptorUtils.customLabelForKey("email.msg.newTicket.subject.sms");
		subject = EmailMessageDescriptorUtils.replaceBasicSubjectVars(subject, jobTicket());
		return subject;
	}

	public String clientSubject() {
		String subject = EmailMessageDescriptorUtils.customLabelForKey("email.msg.newTicket.subject.client");
		subject = EmailMessageDescriptorUtils.replaceBasicSubjectVars(subject, jobTicket());
		return subject;
	}

	public String ccClientSubject() {
		return clientSubject();
	}

	protected boolean sendTechEmailOnClientUpdate(TechGroupLevel level) {
		return true;
	}

	protected boolean isAssignedTechRequestingEmail(Tech tech) {
		// A null tech yields false rather than an exception.
		return tech != null && tech.emailOnTicketAssignmentBoolean();
	}

	protected boolean isEmailToTechsRequiredForThisLevel(TechGroupLevel level) {
		return true;
	}

	protected NSArray toClientRecipientsForUpdateByClient(Client currentClient) {
		NSMutableArray toArray = new NSMutableArray();
		Preference preference = jobTicket().preference();
		// Only when this preference is set do the reporter, the admin contacts and a differing
		// current client join the list. The reporter check covers tickets that have no client
		// reporter.
		if (preference.isEmailSentToClientOnClientTicketCreation()) {
			if (jobTicket().clientReporter() != null) {
				MDSUtils.addUniqueObjectsToArray(new NSArray(jobTicket().clientReporter()), toArray);
				MDSUtils.addUniqueObjectsToArray(EmailMessageDescriptorUtils.adminContactsGettingEmailForUpdatesOfTicket(jobTicket()), toArray);
			}
			// The equals test keeps a current client who is also the reporter from being added a
			// second time.
			if (currentClient != null && !currentClient.equals(jobTicket().clientReporter())) {
				MDSUtils.addUniqueObjectsToArray(new NSArray(currentClient), toArray);
			}
		}
		// Send to clients given ticket update rights if anyone is updating a client's ticket.
		MDSUtils.addUniqueObjectsToArray(EmailMessageDescriptorUtils.adminContactsGettingEmailForUpdatesOfTicket(jobTicket()), toArray);
		return toArray;
	}

}
