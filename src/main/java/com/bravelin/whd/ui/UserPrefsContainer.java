/*
 * Page component that only holds state: a dialog message object created for each instance, an
 * editing context, tab selection and a Preference, with no behavior of its own.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.whd.Preference;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;

public class UserPrefsContainer extends WOComponent {
    
	public DialogMessage dialogMessageObject = new DialogMessage();
	public EOEditingContext ec;
	public String selectedTabName;
	public int selectedTabIndex;
	
	//Page prefs
	public Preference aPreference;

	public UserPrefsContainer(WOContext context) {
        super(context);
    }
	
}
