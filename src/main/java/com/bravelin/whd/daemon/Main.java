/*
 * A WebObjects page component that checks the saved database connection on every awake, clears
 * message, and keeps the result for isValidConnection() until the next awake.
 */
package com.bravelin.whd.daemon;

import com.bravelin.util.MDSDatabaseConnectionDescriptors;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class Main extends WOComponent {

	public String message = null;
    private boolean isValidConnection = false;

	public Main(WOContext context) {
            super(context);
	}
	
	public void awake() {
		new MDSDatabaseConnectionDescriptors();
		isValidConnection = MDSDatabaseConnectionDescriptors.isValidDBConnection();
		message = null;
	}

    public boolean isValidConnection() {
        return isValidConnection;
    }

}
