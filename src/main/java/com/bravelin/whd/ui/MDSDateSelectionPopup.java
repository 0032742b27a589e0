/*
 * WebObjects component exposing two public strings, datetime and id, reachable through key-value
 * coding.
 */
package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class MDSDateSelectionPopup extends WOComponent {
    /**
     * WebObjects creates components with the current request context, handed straight to
     * WOComponent.
     */
    public MDSDateSelectionPopup(WOContext context) {
        super(context);
    }

    public String datetime;
    public String id;
    
}
