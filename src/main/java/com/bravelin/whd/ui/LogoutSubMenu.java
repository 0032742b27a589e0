/*
 * Offers the logout link for a signed-in technician. It labels the link with the current tech's
 * name and hands the session preference to LogoutPage, which uses it to decide whether the
 * login-id cookie is cleared.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

/**
 * Logout menu
 */

public class LogoutSubMenu extends WOComponent {

	public LogoutSubMenu(WOContext context) {
		super(context);
	}

	public WOComponent logout() {
		LogoutPage nextPage = (LogoutPage) pageWithName("LogoutPage");
		nextPage.preference = ((Session)(session())).aPreference();
		return nextPage;
	}

	public String logoutText() {
		return "Logout (" + ((Session)(session())).currentTech().firstInitialAndLastName() + ")";
	}
}
