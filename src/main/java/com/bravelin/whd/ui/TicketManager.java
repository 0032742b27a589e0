/*
 * Page component that only holds tab selection state; switching tabs sets isFirstView back to true
 * and re-renders the same page.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.ResettableComponent;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class TicketManager extends WOComponent {
	
	public int selectedTabIndex;
	public String selectedTabName;
    public ResettableComponent currentResettableComponent;

    
    public TicketManager(WOContext aContext) {
        super(aContext);
    }

    /**
     * Starts true and is set back to true on every tab switch.
     */
    public Boolean isFirstView = Boolean.TRUE;
	
	public WOComponent onTabSwitch() {
		isFirstView = Boolean.TRUE;
		return null;//Always return null to keep on this page.
	}
}
