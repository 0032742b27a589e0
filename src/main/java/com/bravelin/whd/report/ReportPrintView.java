/*
 * A page component that shows one report's rendered component under a title and marks its response
 * as a print view. ReportList.printReportAction fills it through takeValueForKey, which reaches
 * setReportComponentInstance and setTitle. appendToResponse adds an isPrintView flag to the
 * response's userInfo before rendering, so code working with the response can tell this page
 * apart.
 */
package com.bravelin.whd.report;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;

import org.apache.log4j.Logger;

public class ReportPrintView extends WOComponent
{
    // Logging support
    protected static Logger _logger = LoggerUtils.getLogger (ReportPrintView.class);

    private static final String _DIALOG_MESSAGE_OBJECT_KEY  =   "dialogMessageObject";

    public ReportPrintView (WOContext context)
    {
        super (context);
    }

    public boolean synchronizesVariablesWithBindings () { return false; }

    public void appendToResponse (WOResponse aResponse, WOContext aContext)
    {
        NSDictionary userInfo = aResponse.userInfo();
        // userInfo may be null or immutable, so a mutable copy is made and any existing entries
        // are kept.
        NSMutableDictionary newUserInfo = (userInfo == null) ? new NSMutableDictionary() : userInfo.mutableClone();
        newUserInfo.setObjectForKey(Boolean.TRUE, "isPrintView");
        aResponse.setUserInfo(newUserInfo);
        super.appendToResponse (aResponse, aContext); 
    }

    public void takeValuesFromRequest (WORequest aRequest, WOContext aContext)
    {
        super.takeValuesFromRequest (aRequest, aContext); 
    }

    ////////////////////////////////////////////////
    // BEGIN BOUND PROPERTIES:
    
    // ---------------------------------------------------------------------
    //  dialogMessageObject Binding
    //  Type:   DialogMessage  In  Optional
    // ---------------------------------------------------------------------
    
    DialogMessage _dialogMessageObjectCache = null;
    public DialogMessage dialogMessageObject ()
    {
        if (_dialogMessageObjectCache == null) {
            _dialogMessageObjectCache = (DialogMessage)valueForBinding (_DIALOG_MESSAGE_OBJECT_KEY);
            if (_dialogMessageObjectCache == null)
                _dialogMessageObjectCache = new DialogMessage ();
        }
        return _dialogMessageObjectCache;
    }

    /**
     * Setting the component also stamps currentTime, so the page shows when the report was handed
     * over rather than when the page was built.
     */
    public void setReportComponentInstance(WOComponent reportComponentInstance) {
        _reportComponentInstance = reportComponentInstance;
        currentTime = new NSTimestamp();
    }

    public WOComponent reportComponentInstance() {
        return _reportComponentInstance;
    }

    private WOComponent _reportComponentInstance;
    public WOComponent reportComponentInstance;

    /**
     * Used as the title when none is set.
     */
    private String _title = "Print View";

    public void setTitle(String title) {
        _title = title;
    }

    public String title() {
        return _title;
    }

    /**
     * Set when the component is constructed and replaced each time a report component is set.
     */
    public NSTimestamp currentTime = new NSTimestamp();

}
