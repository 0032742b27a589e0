package com.bravelin.whd.ui;

import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

/**
 * AssetPref is a tool for modifying the preferences for the Asset application.
 */
public class AssetPref extends DetailComponent {
    /**
     * Instance variable to store the Preference record for the current Subscriber.
     */
    public Preference aPreference;
    
    public String selectedTabName;
    public int selectedTabIndex;
    
    public Tech aTech;
    
    /**
     * Public constructor.
     */
    public AssetPref (WOContext context) {
        super(context);
    }
    
    /**
     * Saves any changes made to the database without exiting.
     */
    public WOComponent saveChanges () {
        // On failure the session keeps its old preference object, and the error is shown instead.
        try {
            ec().saveChanges();
        } catch (Exception ex) {
            dialogMessageObject().displayErrorMessage("Problem saving the preferences: " + ex);
            return null;
        }
        dialogMessageObject().displayInfoMessage("Preferences have been updated successfully.");
        ((Session)session()).setAPreference(aPreference);
        return null;
    }
}
