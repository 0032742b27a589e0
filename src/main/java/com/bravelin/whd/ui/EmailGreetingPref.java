/*
 * Saves or discards edits made through the inherited editing context, and refuses changes in demo
 * mode. A default-action value of true forces the component out of edit mode.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class EmailGreetingPref extends DetailComponent {
	public Preference aPreference;
	public boolean defaultAction;

	  public DialogMessage dialogMessage  ;

	public EmailGreetingPref(WOContext context) {
        super(context);
    }

	  /**
	   * On a save failure the error is shown, and edit mode stays on with the unsaved changes kept
	   * in the editing context.
	   */
	  public WOComponent saveChanges() {
		    if ( ((Session)session()).demoMode() ) {
		      dialogMessage.displayErrorMessage( "Preferences cannot be changed in the online demo." );
		      ec().revert();
		    }
		    else {
		    	try {
		    		ec().saveChanges();
		    		dialogMessage.displayInfoMessage( "Preferences were updated successfully." );
		    		setEditMode( false );
		    	} catch ( Exception e ) {
		    		dialogMessage.displayErrorMessage( e );
		    	}
		    }

		    return null;
		  }

	@Override
	public boolean defaultAction() {
		return defaultAction;
	}

	@Override
	public void setDefaultAction(boolean newDefaultAction) {
		defaultAction = newDefaultAction;
		// A true value is consumed immediately: edit mode ends and defaultAction() returns false
		// afterwards.
		if ( defaultAction ) {
			editMode = false;
			defaultAction = false;
		}
	}
}
