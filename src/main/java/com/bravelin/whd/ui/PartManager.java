/*
 * Holds the selected tab index and name for a tab panel, with no behavior beyond construction.
 */
package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class PartManager extends WOComponent {
	
	public int selectedTabIndex;
	public String selectedTabName;

	public PartManager(WOContext context) {
        super(context);
    }
            
}
