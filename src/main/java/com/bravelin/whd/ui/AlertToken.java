/*
 * Renders a three-piece token for the JobTicket bound as "aJobTicket". Each of its left, middle
 * and right CSS class names is the ticket's cssBase followed by a "Left", "Middle" or "Right"
 * suffix.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.JobTicket;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;

import org.apache.log4j.Logger;

public class AlertToken extends WOComponent {
    protected static Logger _logger = LoggerUtils.getLogger(AlertToken.class);
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
    private static final String _EC_KEY = "ec";
    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
    private static final String _JOB_TICKET_KEY= "aJobTicket";

    public AlertToken(WOContext context) {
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
     * Rereads the binding on every call rather than caching it. If the binding is unset, each
     * alertToken method throws NullPointerException.
     */
    public JobTicket aJobTicket() {
        return (JobTicket)valueForBinding(_JOB_TICKET_KEY);
    }

    /**
     * For a cssBase of "x", this gives "xLeft", and the middle and right methods give "xMiddle"
     * and "xRight".
     */
    public String alertTokenLeft() {
        return aJobTicket().cssBase() + "Left";
    }

    public String alertTokenMiddle() {
        return aJobTicket().cssBase() + "Middle";
    }

    public String alertTokenRight() {
        return aJobTicket().cssBase() + "Right";
    }
}
