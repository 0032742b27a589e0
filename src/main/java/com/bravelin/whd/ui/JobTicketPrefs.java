/*
 * Edits the job-ticket preference record. It starts from the session's preference and saves
 * through ec(). A save is refused until both the red and yellow status values are set, and after a
 * successful save the edited record is handed back to the session. Results and errors appear in
 * the bound dialog message.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Preference;
import com.bravelin.whd.PriorityType;
import com.bravelin.whd.Session;
import com.bravelin.whd.StatusType;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

import org.apache.log4j.Logger;

public class JobTicketPrefs extends DetailComponent {

    protected static Logger _logger = LoggerUtils.getLogger(JobTicketPrefs.class);

    public Preference aPreference;
    public PriorityType aPriorityType;
    public boolean defaultAction;
    public StatusType aStatusType;
    public DialogMessage dialogMessage;

    public JobTicketPrefs(WOContext context) {
        super(context);
        // Taken from the session at construction; setAPreference can replace it later.
        aPreference = ((Session) session()).aPreference();
    }

    public void setAPreference(Preference newAPreference) {
        aPreference = newAPreference;
    }

    public boolean defaultAction() {
        return defaultAction;
    }

    public void setDefaultAction(boolean newDefaultAction) {
        defaultAction = newDefaultAction;
    }

    public WOComponent saveChanges() {
        if (aPreference.statusRed() == null ||
            aPreference.statusYellow() == null) {
            dialogMessage.displayErrorMessage(
            "Both Red and Yellow status color values must be set.");
            return null;
        }
        // Any save exception is shown as an error and the session's preference is not updated.
        try {
            ec().saveChanges();
        } catch (Exception ex) {
            dialogMessage.displayErrorMessage("Problem saving the prefs: "+ex);
            return null;
        }
        // Update the session's preference in case any changes occurred.
        ((Session) session()).setAPreference(aPreference);
        dialogMessage.displayInfoMessage("Preferences were saved successfully.");
        return null;
    }

}
