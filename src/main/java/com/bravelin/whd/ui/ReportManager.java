/*
 * Tracks the selected report tab; switchedTabs sets isFirstView back to true so the tab just
 * chosen is treated as first viewed.
 */
package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class ReportManager extends WOComponent {
	public int selectedTabIndex;
	public String selectedTabName;

	public ReportManager(WOContext context) {
		super(context);
	}
	
	public boolean isFirstView = true;
	
	public WOComponent switchedTabs() {
		isFirstView = true;
		return null;
	}

}
