/* Stand-in for WebObjects' com.webobjects.appserver._private.WOHTMLBareString: part of a plain host for this program, no HTTP server, no templates (see README). */
package com.webobjects.appserver._private;

import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOElement;
import com.webobjects.appserver.WOResponse;

/** Static HTML: written to the response as it is. */
public class WOHTMLBareString extends WOElement {
    private final String _string;

    public WOHTMLBareString(String string) {
        _string = string;
    }

    public void appendToResponse(WOResponse response, WOContext context) {
        response.appendContentString(_string);
    }
}
