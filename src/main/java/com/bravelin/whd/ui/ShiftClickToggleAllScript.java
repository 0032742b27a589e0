/*
 * Component whose Java side only passes the context on to WOComponent.
 */
package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class ShiftClickToggleAllScript extends WOComponent {
	
    public ShiftClickToggleAllScript(WOContext context) {
        super(context);
    }
    
}
