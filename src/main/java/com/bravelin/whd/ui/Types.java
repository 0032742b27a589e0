/*
 * A DetailComponent subclass that turns off automatic binding synchronization.
 */
package com.bravelin.whd.ui;

import com.webobjects.appserver.WOContext;

public class Types extends DetailComponent {

	public Types(WOContext context) {
		super(context);
	}

	/**
	 * With false, bindings must be read explicitly, e.g. valueForBinding.
	 */
	public boolean synchronizesVariablesWithBindings() { return false; }
}
