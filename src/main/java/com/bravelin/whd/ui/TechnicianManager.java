/*
 * Page component that only holds the selected tab's index and name in public fields for its
 * template.
 */
package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class TechnicianManager extends WOComponent {
	
	public int selectedTabIndex;
	public String selectedTabName;
	
	/** 
	 *Standard constructor
	 */
	public TechnicianManager(WOContext aContext) {
		super(aContext);
	}
}
