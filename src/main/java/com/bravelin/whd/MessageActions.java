/*
 * Direct actions that open message pages for a subscriber identified by the "id" form value, which
 * defaults to 1. viewClientMessagesAction() binds that subscriber's preference, plus an optional
 * snippet flag, into the public viewer. viewAction() stores the preference on the session,
 * resolves a tech from the "action" form value, and opens the tech message viewer. Lookup failures
 * end in a RuntimeException.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.license.ActionKey;
import com.bravelin.whd.ui.MessageViewer;
import com.bravelin.whd.ui.PublicMessageViewer;
import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WODirectAction;
import com.webobjects.appserver.WORequest;
import com.webobjects.eoaccess.EOObjectNotAvailableException;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

public class MessageActions extends WODirectAction {
	/** logging support */
	protected static Logger _logger = LoggerUtils.getLogger(MessageActions.class);

	public MessageActions(WORequest aRequest) {
		super(aRequest);
	}

	public WOActionResults viewClientMessagesAction() {
		// An existing session's editing context is reused; otherwise a fresh editing context is
		// made, so no session is created just to view client messages.
		EOEditingContext ec= existingSession() != null ? session().defaultEditingContext() : new MDSConflictResolvingEditingContext("viewClientMessagesEc");
		Preference preference = _preferenceFromRequest(ec, request());

		PublicMessageViewer messageViewer = (PublicMessageViewer) pageWithName("PublicMessageViewer");
		NSMutableDictionary bindings = new NSMutableDictionary();
		bindings.setObjectForKey(preference, "preference");
		// check for snippet mode
		String useRawStr = request().stringFormValueForKey("snippet");
		// Snippet mode is on for any value starting with "y" in any case, or exactly "1". For
		// example, "Yes" turns it on, while "true" and "0" leave it off.
		if (useRawStr != null && (useRawStr.toLowerCase().startsWith("y") || useRawStr.equals("1"))) {
			bindings.setObjectForKey(Boolean.TRUE, "isSnippet");
		}
		MDSUtils.setComponentAssociations(messageViewer, bindings);
		return messageViewer;
	}

	public WOActionResults viewAction() {
		Tech currentTech = null;
		// Calling session() creates a session if none exists yet.
		EOEditingContext ec = session().defaultEditingContext();
		try {
			Preference aPreference = _preferenceFromRequest(ec, request());
			Session session = (Session)session();
			session.setAPreference(aPreference);
			// now check for action
			ActionKey actionKey = new ActionKey((String)request().formValueForKey("action"), aPreference.licenseName());
			currentTech = _techForTechId(ec, actionKey.action());
			session.setCurrentTech(currentTech);
		} catch (Exception e) {
			currentTech = null;
			_logger.error("Unable to obtain tech from request:", e);
		}
		if (currentTech == null) {
			throw new RuntimeException("Unable to obtain tech from request");
		}

		MessageViewer nextPage = (MessageViewer) pageWithName("MessageViewer");
		// The viewer's message arrays are filled before the page is returned.
		nextPage.initNewAndAllMessagesArrays();
		return nextPage;
	}

	private Preference _preferenceFromRequest(EOEditingContext ec, WORequest request) {
		Preference aPreference = null;
		String subscriberIdStr = (String)request.formValueForKey("id");
		if (subscriberIdStr == null) {
			// default to the first account
			subscriberIdStr = "1";
		}
		Subscriber subscriber = null;
		try {
			// A non-numeric id makes the Integer constructor throw inside this try, so it is
			// reported the same way as a failed fetch.
			subscriber = (Subscriber)EOUtilities.objectMatchingKeyAndValue(ec, "Subscriber", "id", new Integer(subscriberIdStr));
		} catch (Exception e) {
			_logger.error("MessageActions._preferenceFromRequest(): Unable to locate subscriber having id="+subscriberIdStr+": "+e, e);
			throw new RuntimeException("ERROR: Unable to locate account for id="+subscriberIdStr+": "+ MDSUtils.beautifiedMessageForThrowable(e), e);
		}
		if (subscriber == null) {
			throw new RuntimeException("ERROR: No account could be found having id="+subscriberIdStr+".");
		}
		aPreference = subscriber.preference();
		if (aPreference == null) {
			throw new RuntimeException("INTERNAL ERROR: No preference object found for account with id=" + subscriberIdStr);
		}
		return aPreference;
	}

	private static Tech _techForTechId(EOEditingContext ec, int techId) {
		Tech tech = null;
		try {
			// Techs are matched on clientId, not on their primary key.
			tech = (Tech)EOUtilities.objectMatchingKeyAndValue(ec, "Tech", "clientId", new Integer(techId));
		} catch (EOUtilities.MoreThanOneException e) {
			tech = null;
			_logger.error("INTERNAL ERROR: More than one tech found for ID " + techId + ":", e);
		} catch (EOObjectNotAvailableException e) {
			tech = null;
			_logger.error("INTERNAL ERROR: Could not find tech for ID " + techId + ":", e);
		}
		return tech;
	}

}
