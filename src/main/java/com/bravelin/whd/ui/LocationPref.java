package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.whd.Preference;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;

public class LocationPref extends WOComponent
{

	public String componentName;
	public Preference aPreference;

	/**
	 * Public constructor
	 * 
	 * @param context The context
	 */
	public LocationPref(WOContext context) {
		super(context);
	}

	public DialogMessage dialogMessageObject = new DialogMessage();
	public EOEditingContext ec;

	public int selectedTabIndex;
	public String selectedTabName;

	/** Handles switching between the different preferences by reverting
	 * unsaved changes in the session's default editing context.
	 */
	public WOComponent switchTabsAction()
	{
		// Discards every unsaved change in the session's default editing context, including
		// changes made by other components that share it.
		this.session().defaultEditingContext().revert();
		return null;
	}
}
