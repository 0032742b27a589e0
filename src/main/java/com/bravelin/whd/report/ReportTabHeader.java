/*
 * WebObjects component with no Java logic beyond turning off automatic binding synchronization.
 */
package com.bravelin.whd.report;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class ReportTabHeader extends WOComponent {

    public ReportTabHeader(WOContext context) {
        super(context);
    }

    public boolean synchronizesVariablesWithBindings() { return false; }
}
