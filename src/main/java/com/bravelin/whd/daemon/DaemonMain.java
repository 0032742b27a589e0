/*
 * Page component that, on every request, re-checks whether the saved database connection is valid
 * and clears message, exposing the result through isValidConnection().
 */
package com.bravelin.whd.daemon;

import com.bravelin.util.MDSDatabaseConnectionDescriptors;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class DaemonMain extends WOComponent {

	public String message = null;
	private boolean isValidConnection = false;

	public DaemonMain(WOContext context) {
		super(context);
	}

	@Override
	public void awake() {
		new MDSDatabaseConnectionDescriptors();
		this.isValidConnection = MDSDatabaseConnectionDescriptors.isValidDBConnection();
		message = null;
	}

	public boolean isValidConnection() {
		return isValidConnection;
	}
}
