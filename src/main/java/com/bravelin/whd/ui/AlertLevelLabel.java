/*
 * Renders a three-piece label for the Alert bound as "anAlert". The left, middle and right CSS
 * class names are built by appending "Left", "Middle" or "Right" to the alert's cssBase.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Alert;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;

import org.apache.log4j.Logger;

public class AlertLevelLabel extends WOComponent {
    protected static Logger _logger = LoggerUtils.getLogger(AlertLevelLabel.class);
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
    private static final String _ALERT_KEY= "anAlert";

    public AlertLevelLabel(WOContext context) {
        super(context);
    }

    /**
     * Bindings are read explicitly rather than synchronized.
     *
     * @return Always false.
     */
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        super.appendToResponse(aResponse, aContext);
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    /**
     * Reads the binding on every call, so the three token methods each fetch it separately. A null
     * binding makes them throw NullPointerException.
     */
    public Alert anAlert() {
        return (Alert)valueForBinding(_ALERT_KEY);
    }

    /**
     * For a cssBase of "x", the three methods return "xLeft", "xMiddle" and "xRight".
     */
    public String alertTokenLeft() {
        return anAlert().cssBase() + "Left";
    }

    public String alertTokenMiddle() {
        return anAlert().cssBase() + "Middle";
    }

    public String alertTokenRight() {
        return anAlert().cssBase() + "Right";
    }
}
