/*
 * Builds the page title from the session preference's default title, or
 * Preference.DEFAULT_PAGE_TITLE when the session has none, and appends the optional title binding
 * after a dash.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

public class PageTitleComponent
	extends MDSDynamicBindingsComponent {

		private static String _TITLE_KEY
			= "title";

	public PageTitleComponent(WOContext context) {
		super(context);
	}

	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		super.appendToResponse(aResponse, aContext);
	}

	public String title() {
		Preference aPreference
			= ((Session) session()).aPreference();
		String title;
		if (aPreference == null) {
			title
				= Preference.DEFAULT_PAGE_TITLE;
		} else {
			title
				= aPreference.defaultPageTitle();
		}
		String titleBinding
			= (String) valueForBinding(_TITLE_KEY);
		// Example: default "Support" with binding "Tickets" gives "Support - Tickets".
		if (titleBinding != null) {
			title += " - " + titleBinding;
		}
		return title;
	}

}
