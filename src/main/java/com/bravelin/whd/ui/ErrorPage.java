/*
 * Error page whose public fields hold the message, stack trace and display flags for its template.
 * The continue action picks a start page based on who is logged into the session.
 */
package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class ErrorPage extends WOComponent {
    public String errorMessage;
	public String failureToSendMessage;
	public String stackTrace;
	public boolean showStackTrace = false;
	public String headingMessage = "We're sorry, an unexpected error occurred: ";
	public boolean showBugReportStatus = true;
	public boolean showContinueButton = true;

    public ErrorPage(WOContext context) {
        super(context);
    }
	
	/**
	 * currentTech is checked before currentUser, so a session holding both goes to the Menubar
	 * home tab, not ClientTools.
	 */
	public WOComponent continueAction () {
		WOComponent nextPage = null;
		Menubar adminPage = null;
		
		if (session().valueForKey("currentTech") != null) {
			adminPage = (Menubar)pageWithName("Menubar");
			adminPage.selectedTabIndex = Menubar.HOME_INDEX;
			nextPage = adminPage;
		} else {
			if (session().valueForKey("currentUser") != null) {
				nextPage = pageWithName("ClientTools");
			} else {
				nextPage = pageWithName("Main");
			}
		}
		return nextPage;
	}
}
