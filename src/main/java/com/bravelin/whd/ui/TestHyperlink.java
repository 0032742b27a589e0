/*
 * Subclass of WOHyperlink that adds debug logging when an action is invoked and otherwise leaves
 * all behaviour to the parent element.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOElement;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver._private.WOHyperlink;
import com.webobjects.foundation.NSDictionary;

import org.apache.log4j.Logger;

public class TestHyperlink extends WOHyperlink {
    
    /**
     * Instance field, so getLogger runs once for every element created.
     */
    private Logger _logger = LoggerUtils.getLogger(TestHyperlink.class);
    
    public TestHyperlink(String string, NSDictionary nsdictionary, WOElement woelement) {
        super(string, nsdictionary, woelement);
    }
    
    
    //  Logs the context's elementID and senderID before invoking the action.
    public WOActionResults invokeAction(WORequest request, WOContext context) {
        _logger.debug ("TestHyperlink.invokeAction(): context.elementID = " + 
        context.elementID() + ", context.senderID = " + context.senderID());
        // The parent's result comes back unchanged, so the link still fires its bound action after
        // logging.
        return super.invokeAction(request, context);
    }
}
