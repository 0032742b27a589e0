/*
 * Button bar component whose run-report button is backed by the parent's runReportAction binding,
 * which is read on demand because bindings are not synchronized.
 */
package com.bravelin.whd.report;

import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class ReportTabButtons extends WOComponent {

    public ReportTabButtons(WOContext aContext) {
        super(aContext);
    }

    public boolean synchronizesVariablesWithBindings() {
        return false;
    }
    
    // binding:
    private final String _RUN_REPORT_ACTION_KEY = "runReportAction";
    /**
     * Lets the template show the run button only when the parent bound that action.
     */
    public boolean hasRunReportAction() { return hasBinding(_RUN_REPORT_ACTION_KEY); }
    public WOActionResults runReportAction() { return (WOActionResults) valueForBinding(_RUN_REPORT_ACTION_KEY); }
    
}
