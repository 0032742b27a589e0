/*
 * Framework component with only a constructor and manual binding sync.
 */
package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class AlertListDisplay extends com.webobjects.appserver.WOComponent {
    public AlertListDisplay(WOContext context) {
        super(context);
    }

	/**
	 * False turns off automatic binding sync with the parent component.
	 */
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}
}
