/*
 * Error page component whose template shows headingMessage followed by errorMessage, both public
 * fields set by the caller.
 */
package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class DownloadErrorPage extends WOComponent {
    public DownloadErrorPage(WOContext context) {
        super(context);
    }
    
    public String errorMessage;
    public String headingMessage = "We're sorry, an unexpected error has occurred: ";

}
