/*
 * WebObjects component without logic; returning false turns off automatic binding synchronization.
 */
package com.bravelin.whd;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class EmailStyleSheet extends WOComponent {
    public EmailStyleSheet(WOContext context) {
        super(context);
    }
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }
}
