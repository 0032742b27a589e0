package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

/**
 * Component that only keeps which tab is selected, by index and name.
 */
public class FAQEditor extends WOComponent {
	/**
	 * Holds the index of the selected tab.
	 */
	public int selectedTabIndex;
	/**
	 * Holds the name of the selected tab.
	 */
	public String selectedTabName;

    public FAQEditor(WOContext context) {
        super(context);
    }
}
