/*
 * Hosts a client import screen whose importer is built from the session's preference and current
 * technician. Messages are forwarded to a bound dialog message object.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.whd.Session;
import com.bravelin.whd.importer.ClientImporter;
import com.bravelin.whd.importer.HelpDeskImporter;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

public class ClientImport extends DetailComponent {
	public DialogMessage dialogMessage;
	public HelpDeskImporter helpDeskImporter = null;

	public ClientImport(WOContext context) {
		super(context);
	}

	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// The importer is built on the first render only, and later renders of this instance reuse
		// it.
		if (helpDeskImporter == null) {
			helpDeskImporter = new ClientImporter(((Session)session()).aPreference(), ((Session)session()).currentTech());
		}
		super.appendToResponse(aResponse, aContext);
	}

	/**
	 * Always passes false for the button flag, whatever showButton is. Calling this with
	 * dialogMessage unset throws a NullPointerException.
	 */
	public void displayMessage(String message, int messageType, boolean showButton) {
		dialogMessage.displayMessage(message, messageType, false);
	}
}
