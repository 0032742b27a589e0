package com.bravelin.whd.ui;

import com.bravelin.whd.Preference;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class HelpdeskPopUpButton extends WOComponent {

	/**
	 * Constructs a new HelpdeskPopUpButton.  This is
	 * a wrapper for a WOPopUpButton that allows
	 * us to load the preference for maxPopupItems.
	 *
	 * @param SC the current WOContext
	 */
	public HelpdeskPopUpButton(WOContext SC) {
		super(SC);
	}

	/** Disable using ivars to buffer requests and responses. */
	public boolean synchronizesVariablesWithBindings() { return false; }
	
	/** Returns the preference setting, or 35 if it
	 *  can't be found.
	 */
	public Number maxItems() {
		Number n = null;
		// Any failure resolving the key path, such as a missing session or preference, is
		// swallowed and treated as unset, so 35 is used.
		try { n = (Number) this.valueForKeyPath("session.aPreference.maxPopupItems"); }
		catch (Exception e) { }
		if (n == null) { n = new Integer(Preference.DEFAULT_MAX_POPUP_ITEMS); }
		return n;
	}
}
