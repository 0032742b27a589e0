/*
 * New-ticket flavour of the tech update descriptor: it passes its arguments straight to the parent
 * and overrides only the type string and the four subject methods.
 */
package com.bravelin.whd.util;

import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Tech;

/**
 * This is the New-Ticket variant of the tech update descriptor: the same recipients, with the
 * new-ticket type and subjects.
 */
public class TechCreationEmailMessageDescriptor extends TechUpdateEmailMessageDescriptor {

	public TechCreationEmailMessageDescriptor(JobTicket aJobTicket, Tech currentUser, String clientSecondaryAddr) {
		super(aJobTicket, currentUser, clientSecondaryAddr);
	}

	/**
	 * Such as 'New-Ticket', 'New-Resolution', etc.
	 */
	public String emailTypeStr() {
		return "New-Ticket";
	}

	public String techSubject() {
		// Each subject starts from a custom label under its own newTicket key, then gets the
		// ticket's basic variables filled in by replaceBasicSubjectVars.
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
		// Clients on copy get the same subject as the client.
		return clientSubject();
	}
}
