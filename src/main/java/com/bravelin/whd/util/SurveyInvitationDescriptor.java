package com.bravelin.whd.util;

import com.bravelin.whd.Preference;
import com.bravelin.whd.Survey;
import com.webobjects.foundation.NSArray;

import javax.mail.internet.InternetAddress;

/**
 * This class describes the email for the invitation for a survey to send to a set of users.
 */
public class SurveyInvitationDescriptor {

	/** Preferences used to pick the email template and the sender address */
	private Preference _aPreference;
	
	/** The list of clients that will receive the survey invitation */
	private HelpdeskEmailRecipients _toRecipients;

	/** The survey to send out as an email invitation */
	private Survey _survey;

	/**
	 * Public contructor for this value object class.
	 *
	 * @param aPreference the <code>Preference</code> object to be used for different settings (such as SMTP server or HTML template to be used).
	 * @param userList <code>NSArray</code> containing the set of recipients to be included on the <code>To:</code> field of the email.
	 * @param survey the <code>Survey</code> object to send out as an email invitation.
	 */
	public SurveyInvitationDescriptor(Preference aPreference, NSArray userList, Survey survey) {
		// The preference is read on every call. The HTML choice and the From address reflect its
		// state at send time, not at construction.
		_aPreference = aPreference;
		// Only the user list is supplied. Subject and sender come from the survey and the
		// preference instead.
		_toRecipients = new HelpdeskEmailRecipients(null, null, null, userList);
		_survey = survey;
	}
	
	/**
	 * Returns the recipients to receive the survey invitation.
	 *
	 * @return <code>HelpdeskEmailRecipients</code> containing the clients to be included on the <code>To:</code> field of the email.
	 */
	public HelpdeskEmailRecipients recipients() {
		return _toRecipients;
	}
	
	/**
	 * Returns the survey to send out as an email invitation.
	 *
	 * @return <code>Survey</code> survey to send out as an email invitation.
	 */
	public Survey survey() {
		return _survey;
	}

	/**
	 * Returns the subject to use with the email.
	 *
	 * @return <code>String</code> subject to use with the email.
	 */
	public String subject() {
		// The subject is read from the survey on each call, not copied at construction.
		return _survey.invitationSubject();
	}

	/**
	 * Returns the name (designator) of the plain text template to use for generating the email.
	 *
	 * @return <code>String</code> plain text template to use for generating the email.
	 */
	public String plainTextTemplateName() {
		return "SurveyInvitationMessage";
	}

	/**
	 * Returns the name (designator) of the HTML template to use for generating the email.
	 *
	 * @return <code>String</code> HTML template to use for generating the email (<code>null</code> means no HTML email).
	 */
	public String htmlTemplateName() {
		// The HTML name is the plain name plus "HTML", giving "SurveyInvitationMessageHTML". A
		// null result means no HTML part.
		return _aPreference.useHTMLEmailForClientsBoolean() ? plainTextTemplateName() + "HTML" : null;
	}

	/**
	 * Returns the <code>InternetAddress</code> to use for the <code>From:</code> field of the email.
	 *
	 * @return <code>InternetAddress</code> Internet address to use for <code>From:</code> field.
	 */
	public InternetAddress fromAddress() {
		return _aPreference.internetAddress();
	}
}
