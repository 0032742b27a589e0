/*
 * Holds the page state for tabbed billing preferences: the component name, the selected tab, a
 * dialog message, the default-action flag and the preference being edited. Changing tabs discards
 * pending edits in the editing context.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.whd.Preference;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class BillingPrefContainer extends DetailComponent {

    public String componentName;
    public boolean defaultAction;
    public Preference aPreference;
    public DialogMessage dialogMessage = new DialogMessage();
    public String selectedTabName;
    public int selectedTabIndex;
    
    public BillingPrefContainer(WOContext context) {
        super(context);
    }

    public void setDefaultAction(boolean newDefaultAction) {
        defaultAction = newDefaultAction;
    }
    
    public void setAPreference(Preference newAPreference) {
        aPreference = newAPreference;
    }
    
    public WOComponent switchTabsAction() {
        //undo any unsaved changes before switching tabs
        ec().revert();
        // In WebObjects, returning null from an action keeps the current page, so this same
        // component renders again with the newly selected tab.
        return null;
    }
}
