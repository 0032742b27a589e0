package com.bravelin.whd.ui;

import com.webobjects.appserver.WOContext;

/**
 * HTML variant of the survey invitation mail, for clients who get HTML e-mail.
 */
public class SurveyInvitationMessageHTML extends SurveyInvitationMessage {

	public SurveyInvitationMessageHTML(WOContext context) {
		super(context);
	}
}
