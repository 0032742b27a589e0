/* Stand-in for WebObjects' com.webobjects.appserver._private.WOHyperlink: part of a plain host for this program, no HTTP server, no templates (see README). */
package com.webobjects.appserver._private;

import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOAssociation;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODynamicElement;
import com.webobjects.appserver.WOElement;
import com.webobjects.appserver.WORequest;
import com.webobjects.foundation.NSDictionary;

/** A link whose "action" binding runs when the request's sender is this element. */
public class WOHyperlink extends WODynamicElement {
    private final WOAssociation _action;

    public WOHyperlink(String name, NSDictionary associations, WOElement template) {
        super(name, associations, template);
        _action = (WOAssociation) associations.objectForKey("action");
    }

    public WOActionResults invokeAction(WORequest request, WOContext context) {
        if (_action == null || context.senderID() == null || !context.senderID().equals(context.elementID())) {
            return null;
        }
        context._setActionInvoked(true);
        WOActionResults results = (WOActionResults) _action.valueInComponent(context.component());
        return results == null ? context.page() : results;
    }
}
