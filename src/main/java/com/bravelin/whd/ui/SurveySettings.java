/*
 * Settings page component that saves whatever has been edited in the session's default editing
 * context, then reports success through a dialog message object supplied by its parent's binding.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.whd.Survey;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;

public class SurveySettings extends WOComponent
{
    private static final String _DIALOG_MESSAGE_KEY = "dialogMessageObject";
    public EOEditingContext ec = session().defaultEditingContext();
    public Survey aDefaultSurvey;

    public SurveySettings(WOContext context)
    {
	super(context);
    }

    /**
     * Returning false turns off automatic binding sync, so dialogMessage reads the binding on
     * demand.
     */
    public boolean synchronizesVariablesWithBindings()
    {
	return false;
    }

    public DialogMessage dialogMessage()
    {
	return (DialogMessage)valueForBinding(_DIALOG_MESSAGE_KEY);
    }

    public WOComponent save()
    {
	ec.saveChanges();
	dialogMessage().displayInfoMessage("Settings have been saved.");
	return null;
    }
}
