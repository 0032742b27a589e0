/*
 * A WebObjects component whose only code passes its context to WOComponent.
 */
package com.bravelin.whd;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class EmailStyleSheet extends WOComponent {

    public EmailStyleSheet(WOContext context) {
        super(context);
    }

}
