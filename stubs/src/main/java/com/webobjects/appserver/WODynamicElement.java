/* Stand-in for WebObjects' com.webobjects.appserver.WODynamicElement: part of a plain host for this program, no HTTP server, no templates (see README). */
package com.webobjects.appserver;

import com.webobjects.foundation.NSDictionary;

/** An element made from a name, its bindings (name -> WOAssociation) and the template it wraps. */
public abstract class WODynamicElement extends WOElement {

    public WODynamicElement(String name, NSDictionary associations, WOElement template) {
    }
}
