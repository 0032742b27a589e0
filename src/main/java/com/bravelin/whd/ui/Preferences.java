package com.bravelin.whd.ui;

import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.MultiECLockManager;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;

/**
 * Preferences page. It edits the session's Preference in its own editing context.
 */
public class Preferences extends WOComponent {
	
	public Preferences(WOContext context) {
		super(context);
	}

	// option to not sync with bindings. If set to true,
	// will restore variables to the
	// value at the beginning of the current update cycle when those variables
	// are changed.
	// setting to false allows the value to stay the latest value set.
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// clear cache
		_preference = null;

		super.appendToResponse(aResponse, aContext);
	}

	private EOEditingContext _ecCache = null;
	public EOEditingContext ec() {
		if (_ecCache == null) {
			// The context is registered with the session's lock manager.
			_ecCache = new MDSConflictResolvingEditingContext("preferencesEc");
			// tell the localSession to manage the ec
			((MultiECLockManager.Session)session()).ecLockManager().registerEditingContext(_ecCache);
			}
		return _ecCache;
	}

	private Preference _preference = null;
	
	// tab panel items
    public String selectedTabName;
    public int selectedTabIndex;

	// the preference stored in the session, as an instance in our editing context
	public Preference preferenceLocalInstance() {
		if (_preference == null) {
			// A local instance is used so that edits land in this page's editing context rather
			// than in the context that holds the session's object.
			_preference = (Preference)MDSUtils.localInstanceOfObject(ec(), ((Session)session()).aPreference());
		}
		return _preference;
	}

}
