/*
 * Holds the shared state for the job-ticket preferences page: the preference record, an editing
 * context, the selected tab, and a dialog message object created afresh for each component
 * instance.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.whd.Preference;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;

public class JobTicketPrefsContainer extends WOComponent {

    public Preference aPreference;
    public EOEditingContext ec;
    public DialogMessage dialogMessageObject = new DialogMessage();
    public int selectedTabIndex;
    public String selectedTabName;

    public JobTicketPrefsContainer(WOContext context) {
        super(context);
    }

}
