/*
 * Page component with no logic of its own; MobileMain returns it after a successful login.
 */
package com.bravelin.whd.mobile;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class MobileHome extends WOComponent {
    public MobileHome(WOContext aContext) {
        super(aContext);
    }
}
