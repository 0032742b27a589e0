package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.whd.AppProperties;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class GeneralPrefsContainer extends BillingPrefContainer {

    public DialogMessage dialogMessage = new DialogMessage();
    public String selectedTabName;
    public int selectedTabIndex;
    
    public GeneralPrefsContainer(WOContext context) {
        super(context);
    }

    /**
     * This action is triggered when the user clicks on a tab.
     */
    public WOComponent switchTabsAction() {
    	
		// Discard the unsaved changes in this page's editing context.
		ec().revert();
        return null;
    }

    public boolean isHostedOrDemo() {
        boolean isHostedOrDemo = false;
        if (AppProperties.isHosted() || AppProperties.isDemo()) {
            isHostedOrDemo = true;
        }
        return isHostedOrDemo;
    }
    
}
