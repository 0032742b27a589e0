/*
 * Billing preference editor that uploads, replaces or removes the billing logo image on the bound
 * preference and saves other pending edits. Each action commits through the shared editing
 * context, reports errors, and for save also success, through dialog messages, and returns null so
 * the same page redisplays. The preference is read from its binding on every call rather than
 * cached.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.BillingLogo;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSData;

public class BillingPref extends DetailComponent {

	public NSData aFileContents;
	public String aFilePath;
		
    public BillingPref(WOContext context) {
        super(context);
    }

    public boolean synchronizesVariablesWithBindings(){
    	return false;
    }
    
    
   public Preference aPreference() { 
        return (Preference)valueForBinding( "aPreference");
    }


	/** Billing actions */
    public WOComponent uploadLogo() {
    	// Demo sessions are refused before any upload data is touched.
    	if (((Session)session()).demoMode()) {
    		dialogMessageObject().displayErrorMessage("Sorry, you cannot upload files in the online demo.");
    		return null;
    	}
    	
		// A null or empty upload is ignored; the first upload creates, links and saves a new logo
		// record so the image can then be set on it.
		if (aFileContents != null && aFileContents.length() > 0) {
			if (aPreference().billingLogo() == null) {
				BillingLogo aBillingLogo = new BillingLogo();
				ec().insertObject(aBillingLogo);
				aPreference().addObjectToBothSidesOfRelationshipWithKey(aBillingLogo, "billingLogo");
				ec().saveChanges();
			}
			aPreference().billingLogo().setImageData(aFileContents);
			try {
				ec().saveChanges();
			} catch (Exception ex) {
				dialogMessageObject().displayErrorMessage("Problem uploading logo: " + ex);
				return null;
			}
		}
        return null;
    }


    public WOComponent clearFile(){
		_logger.debug("BillingPref.clearFile()...");
		// Drops any pending upload as well as the stored logo, which is unlinked from both sides
		// before deletion.
		aFileContents = null;
		
		BillingLogo aBillingLogo = aPreference().billingLogo();
		
		if (aBillingLogo != null) {
			aPreference().removeObjectFromBothSidesOfRelationshipWithKey(aBillingLogo, "billingLogo");
			ec().deleteObject(aBillingLogo);
			ec().saveChanges();
		}
		
   	
    	return null;
    }
    
    
    public WOComponent save(){
    	try {
			// Commits every pending change in the editing context, not only billing fields.
			ec().saveChanges();
		} catch (Exception ex) {
			dialogMessageObject().displayErrorMessage("Problem saving preferences: " + ex);
			return null;
		}

		dialogMessageObject().displayInfoMessage("Preferences updated successfully.");
    	return null;
    }
}
