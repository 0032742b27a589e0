/*
 * Edits the session's preference record and saves it through this component's editing context. The
 * session's preference is replaced with aPreference only after a successful save. A failed save
 * logs the error, shows a message and leaves the session unchanged.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;

public class TechPref extends DetailComponent {
    public TechPref(WOContext context) {
        super(context);
    }

    
    public boolean defaultAction;
    public boolean defaultAction(){
        return this.defaultAction;
    }
    
    public void setDefaultAction(boolean newDefaultAction){
        this.defaultAction = newDefaultAction;
        // Setting true hides the message and at once resets the flag to false, so it acts as a
        // one-shot trigger.
        if (this.defaultAction) {
            this.showMessage = false;
            this.defaultAction = false;
        }
    }
    
    public com.bravelin.whd.Preference aPreference;
    public com.bravelin.whd.Preference aPreference(){
        return this.aPreference;
    }
    
    public void setAPreference(com.bravelin.whd.Preference newAPreference){
        this.aPreference = newAPreference;
    }

    /**
     * The charset list is built once per component instance, when the instance is created.
     */
    public NSArray charsets = MDSUtils.availableCharsets();    

    public String aCharset;

    public DialogMessage dialogMessage;    

    public WOComponent saveChanges(){
        try {
            ec().saveChanges();
        } 
        catch (Exception ex) {
            _logger.error("ERROR while saving preferences: " + ex, ex);
            dialogMessage.displayErrorMessage("There was a problem saving the preferences: " + ex);
            return null;
        }
        
        ((com.bravelin.whd.Session)this.session()).setAPreference(this.aPreference);
        
        dialogMessage.displayInfoMessage("Preferences were saved successfully.");
        return null;
    }
}
