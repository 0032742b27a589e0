/*
 * Empty WebObjects component whose constructor only hands its context to WOComponent.
 */
package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class TestComponent extends WOComponent {
    
	public TestComponent (WOContext context) {
        super(context);
    }
    
}
