package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

/**
 * Logout user
 * 
 * 1. destroy web session <br />
 * 2. return user to login page <br />
 * 3. clear login and password cookies <br />
 *
 */

public class LogoutPage extends WOComponent {
	
	public Preference preference;
	public String appUrl;

	public LogoutPage(WOContext context) {
        super(context);
    }

	public Main returnToLogin() {
		return (Main) pageWithName("Main");
	}
	
	public String loginUrlString() {
		// The session must hold a preference; a null login URL falls back to the default
		// direct-action URL.
		appUrl = ((Session)(session())).aPreference().loginUrl();
	    if (appUrl != null) {
	        return appUrl;
	    } else {
	        return MDSUtils.directActionURLForActionNamed("", null, null, "", null);
	    }
	}
	
	public void appendToResponse(WOResponse aResponse,WOContext aContext) {
		// The login-id cookie is kept only when a preference is set and allows it; the password
		// cookie is always cleared.
		if (preference == null || ! preference.allowLoginIdCookieBoolean())
			CookieAuthenticator.clearLoginIdCookie(aResponse);
		CookieAuthenticator.clearPasswordCookie(aResponse);
	    super.appendToResponse(aResponse,aContext);
	    // a logged-out tech no longer holds the active session
	    if (session() != null && ((Session)(session())).currentUser() instanceof Tech) {
	    	((Application)application()).setActiveSessionId(null);
		}
	    // The session ends only after the page has rendered, so rendering can still use it.
	    session().terminate();
	}
}
