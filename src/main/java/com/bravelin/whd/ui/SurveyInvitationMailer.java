package com.bravelin.whd.ui;

import com.bravelin.util.MDSProgressStatus;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.Survey;
import com.bravelin.whd.util.EmailResults;
import com.bravelin.whd.util.SurveyInvitationCreator;
import com.bravelin.whd.util.SurveyInvitationDescriptor;
import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;

import javax.mail.MessagingException;

/**
 * The survey selector layer of ClientSearch: mails an invitation to the chosen survey to the
 * clients of the search ("clients" binding), then returns to the list through the parent's
 * surveyInvitationMailerCancelAction.
 */
public class SurveyInvitationMailer extends WOComponent {

	public Survey selectedSurvey;

	public EmailResults emailResults;

	public SurveyInvitationMailer(WOContext context) {
		super(context);
	}

	/** The clients are read through the binding each time. */
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	public NSArray clients() {
		return (NSArray) valueForBinding("clients");
	}

	public WOComponent sendInvitations() throws MessagingException {
		Preference aPreference = ((Session) session()).aPreference();
		emailResults = SurveyInvitationCreator.sendSurveyInvitations(aPreference,
				new SurveyInvitationDescriptor(aPreference, clients(), selectedSurvey),
				new MDSProgressStatus("Sending survey invitations...", 0, 0), NSDictionary.EmptyDictionary);
		return null;
	}

	public WOActionResults cancel() {
		return performParentAction("surveyInvitationMailerCancelAction");
	}
}
