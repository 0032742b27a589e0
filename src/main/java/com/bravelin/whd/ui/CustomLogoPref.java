/*
 * A preference panel that uploads a logo image for the bound Preference, clears the chosen file,
 * or restores the default logo. Uploads are refused in a demo session. If the preference has no
 * logo yet, a CustomLogo is inserted, linked and saved before the image data is set and saved
 * again. Messages go to the bound `DialogMessage`.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.CustomLogo;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSData;

import org.apache.log4j.Logger;

public class CustomLogoPref extends DetailComponent {
	
	public CustomLogoPref(WOContext context) { super(context); }
	
    public boolean defaultAction() { return defaultAction; }
    private boolean defaultAction;
    /**
     * Setting true turns off the inherited `editMode` and resets the flag at once, so it acts as a
     * one-shot trigger.
     */
    public void setDefaultAction(boolean newDefaultAction) {
    	defaultAction = newDefaultAction;
    	if (defaultAction) {
    		editMode = false;
    		defaultAction = false;
    	}
    }

	public Preference aPreference; 	// BINDING
	
	public NSData aFileContents;
	public String aFilePath;
	public DialogMessage dialogMessage; // BINDING

	protected static Logger _logger = LoggerUtils.getLogger(CustomLogoPref.class);
	
	
	public WOComponent uploadLogo() {
		if (((Session)session()).demoMode()) {
			dialogMessage.displayErrorMessage("Sorry, you cannot upload files in the online demo.");
			return null;

		} else if (aFileContents != null && aFileContents.length() > 0) {
			if (aPreference.customLogo() == null) {
				CustomLogo aCustomLogo = new CustomLogo();
				ec().insertObject(aCustomLogo);
				aPreference.addObjectToBothSidesOfRelationshipWithKey(aCustomLogo, "customLogo");
				// The new logo and its link to the preference are saved before the image data is
				// set.
				ec().saveChanges();
			}

			aPreference.customLogo().setImageData(aFileContents);
			try {
				// Only this second save is caught. A failure shows the exception text and returns
				// before the success message.
				ec().saveChanges();
			} catch (Exception ex) {
				dialogMessage.displayErrorMessage("Problem uploading logo: " + ex);
				return null;
			}
		}
		
		dialogMessage.displayInfoMessage("Preferences have been updated successfully.");
		return null;
	}
	
	public WOComponent clearFile() {
		aFileContents = null;
		return null;
	}

	public WOComponent restoreDefaultLogo() {
		// Unlinks the logo from both sides of the relationship and saves at once, with no message
		// shown.
		aPreference.removeObjectFromBothSidesOfRelationshipWithKey(aPreference.customLogo(), "customLogo");
		ec().saveChanges();
		return null;
	}
	
}
