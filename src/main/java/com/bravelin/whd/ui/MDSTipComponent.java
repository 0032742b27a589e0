/*
 * A component without logic of its own that turns off automatic binding synchronization, so values
 * move only through explicit binding calls.
 */
package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class MDSTipComponent extends WOComponent {

    public MDSTipComponent(WOContext context) {
        super(context);
    }
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }
}
