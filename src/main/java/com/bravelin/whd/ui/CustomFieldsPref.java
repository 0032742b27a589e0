/*
 * Edits a Preference through the detail page's editing context, saving it and handing it to the
 * session only when the save succeeds.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;


public class CustomFieldsPref extends DetailComponent {

/*	Instance Variable Declarations
	==============================  */

public Preference aPreference;
public boolean defaultAction;

/* Constructors/WOComponent overrides
   ================================= */
   
public CustomFieldsPref(WOContext context)
{
	super(context);
}

/* Accessors
   ---------	*/

public Preference aPreference()
{
	return aPreference;
}
public void setAPreference(Preference newAPreference)
{
	aPreference = newAPreference;
}

	/* Methods called from .wo file
	   ────────────────────────────  */
public WOComponent saveChanges()
{
	try {
		ec().saveChanges();
		// Refaulting after the save makes later reads of the saved objects fetch their stored
		// values again; if the save or the refault throws, the session's preference is left
		// unchanged.
		ec().refaultAllObjects();
	} catch (Exception ex) {
		displayMessage("Problem saving the preference: " + ex, 3, false);
		return null;
	}
	displayMessage("Preferences have been updated successfully.", 1, true);
	((Session)session()).setAPreference(aPreference);
	return null;
}

public boolean defaultAction() {
	return defaultAction;
}
public void setDefaultAction(boolean newDefaultAction)
{
	defaultAction = newDefaultAction;
	// Setting the default action hides the message and resets the flag
	if (defaultAction) {
		// Acts as a one-shot trigger: a true value hides the message and is reset at once, so
		// defaultAction() reads back false afterwards.
		showMessage = false;
		defaultAction = false;
	}
}
}
