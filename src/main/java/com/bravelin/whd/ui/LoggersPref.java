package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.whd.Preference;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;

/**
 * Wrapping component for actual display of log4j settings in the LoggerLevels component.
 */
public class LoggersPref extends WOComponent {

	public Preference aPreference;
	public DialogMessage dialogMessage;
	public EOEditingContext ec;
	
	public LoggersPref(WOContext context) {
		super(context);
	}
}
