/*
 * Supplies defaults for an e-mail descriptor, so a subclass needs only the type string, the To
 * recipients and the client subject. Other subjects and template names fall back along chains. The
 * cc and tech subjects fall back to the client subject, and the SMS subject falls back to the tech
 * subject. Every template name leads back to "GenericMessage" unless overridden. Extra recipient
 * lists, bindings and post-processing default to empty or no-op, and the reply-to address comes
 * from the stored Preference.
 */
package com.bravelin.whd.util;

import com.bravelin.whd.Preference;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;

import javax.mail.internet.InternetAddress;

/**
 * Subclass this to give context to a message
 */
public abstract class AbstractEmailMessageDescriptor implements EmailMessageDescriptor {

	private Preference _preference;

	public AbstractEmailMessageDescriptor(Preference aPreference) {
		_preference = aPreference;
	}

	public abstract String emailTypeStr();

	public abstract HelpdeskEmailRecipients toRecipients();

	public HelpdeskEmailRecipients ccRecipients() {
		return HelpdeskEmailRecipients.EMPTY_RECIPIENTS;
	}

	public HelpdeskEmailRecipients bccRecipients() {
		return HelpdeskEmailRecipients.EMPTY_RECIPIENTS;
	}

	public HelpdeskEmailRecipients smsRecipients() {
		return HelpdeskEmailRecipients.EMPTY_RECIPIENTS;
	}

	public NSArray recipientsToShowButNotSendTo() {
		return  NSArray.EmptyArray;
	}

	public abstract String clientSubject();

	public String ccClientSubject() {
		return clientSubject();
	}

	public String techSubject() {
		return clientSubject();
	}

	public String techSmsSubject() {
		return techSubject();
	}

	/**
	 * Overriding only this method also changes the cc, tech and SMS template names, since their
	 * defaults delegate here.
	 */
	public String templateNameForClients() {
		return "GenericMessage";
	}

	public String templateNameForCcClients() {
		return templateNameForClients();
	}

	public String templateNameForTechs() {
		return templateNameForClients();
	}

	public String templateNameForSms() {
		return templateNameForTechs();
	}

	public String templateSuffixForText() {
		return "";
	}

	public String templateSuffixForHtml() {
		return "HTML";
	}

	public String templateSuffixForPlainHtml() {
		return "PlainHTML";
	}

	public Preference preference() {
		return _preference;
	}

	public NSDictionary templateBindings() {
		return NSDictionary.EmptyDictionary;
	}

	public InternetAddress replyToInternetAddress() {
		return preference().replyToInternetAddress();
	}

	/**
	 * Used, for example, by AbstractTicketEmailMessageDescriptor to save a history record of the sent e-mail.
	 *
	 * This default implementation does nothing.
	 */
	public void doPostProcessingForEmailResults(EmailResults emailResults) {
	}

}
