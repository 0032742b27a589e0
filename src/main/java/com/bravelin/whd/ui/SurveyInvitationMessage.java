package com.bravelin.whd.ui;

import com.bravelin.whd.SurveyResponse;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

/**
 * The plain text survey invitation mail that SurveyInvitationDescriptor names: the survey's
 * invitation message with the link to the survey response (RemoteSurveyLink).
 */
public class SurveyInvitationMessage extends WOComponent {

	public SurveyResponse surveyResponse;

	public SurveyInvitationMessage(WOContext context) {
		super(context);
	}
}
