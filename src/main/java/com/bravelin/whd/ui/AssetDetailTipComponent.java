/*
 * Carries no logic of its own, and bindings are never copied into fields automatically.
 */
package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class AssetDetailTipComponent extends WOComponent {

	public AssetDetailTipComponent(WOContext context) {
		super(context);
	}

	public boolean synchronizesVariablesWithBindings() { return false; }

}
