/*
 * Adds zeroItems to the DGBrowser widget, true only when total() is zero, for templates to test.
 */
package com.bravelin.whd.mobile;

import com.bravelin.widgets.DGBrowser;
import com.webobjects.appserver.WOContext;

public class MobileDGBrowser extends DGBrowser {

    public MobileDGBrowser(WOContext aContext) {
        super(aContext);
    }
    
    public boolean zeroItems() {
        return total() == 0;
    }
    
}
