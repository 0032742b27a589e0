/* Stand-in for WebObjects' com.webobjects.appserver.WOActionResults: part of a plain host for this program, no HTTP server, no templates (see README). */
package com.webobjects.appserver;

/** What an action returns: a page or a response. */
public interface WOActionResults {

    public WOResponse generateResponse();
}
