/* Stand-in for WebObjects' com.webobjects.appserver.WOElement: part of a plain host for this program, no HTTP server, no templates (see README). */
package com.webobjects.appserver;

/** The three phases of the request-response loop; each does nothing unless a subclass overrides it. */
public abstract class WOElement {

    public void takeValuesFromRequest(WORequest request, WOContext context) {
    }

    public WOActionResults invokeAction(WORequest request, WOContext context) {
        return null;
    }

    public void appendToResponse(WOResponse response, WOContext context) {
    }
}
