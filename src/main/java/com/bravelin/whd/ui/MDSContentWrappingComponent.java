/*
 * A component that can render its wrapped content as a string when that content is plain static
 * HTML. componentContentString() checks the child template and throws
 * ContentNotUsableStringException when the template holds anything else.
 */
package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOElement;
import com.webobjects.appserver.WOResponse;
import com.webobjects.appserver._private.WOHTMLBareString;

public class MDSContentWrappingComponent extends WOComponent {
    public static class ContentNotUsableStringException extends Exception {}


    public MDSContentWrappingComponent(WOContext context) {
        super(context);
    }

    /** Renders the wrapped content as a string; only plain HTML content can be rendered this way. */
    public String componentContentString() throws ContentNotUsableStringException {
        WOElement woelement = _childTemplate();
        String contentStr = "";
        if (woelement instanceof WOHTMLBareString) {
            WOResponse aResponse = new WOResponse();
            // A bare string element holds only fixed text, so it is written into a scratch
            // response with no context passed and then read back.
            woelement.appendToResponse(aResponse, null); 
            contentStr = aResponse.contentString();
        } else {
            throw new ContentNotUsableStringException();
        }
        return contentStr;
    }

    
}
