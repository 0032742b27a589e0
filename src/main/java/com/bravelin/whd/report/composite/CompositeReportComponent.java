/*
 * Renders the sub-reports of one composite report. It builds a CompositeReport for the session's
 * current tech, turns its visible sub-reports into engines, and asks each engine for a component
 * through a named selector. A set of already handled reports is shared with nested composite
 * renders through the response's user info. A sub-report already produced in this response is
 * therefore skipped, which also ends recursion when composites nest back into each other. The
 * chart and fo component lists are cached per instance.
 */
package com.bravelin.whd.report.composite;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSPlugInComponent;
import com.bravelin.whd.Report;
import com.bravelin.whd.Session;
import com.bravelin.whd.report.ReportEngine;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSMutableSet;
import com.webobjects.foundation.NSSelector;
import com.webobjects.foundation.NSSet;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class CompositeReportComponent
    extends MDSPlugInComponent
{
	//	Constants
	protected static Logger _logger = LoggerUtils.getLogger(CompositeReportComponent.class);

    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
    private static final String _REPORTS_GENERATED_SO_FAR_KEY = "reportsGeneratedSoFar";
    
    public WOComponent aSubReportComponent;
    private boolean _refreshReport;
    DialogMessage _dialogMessageObjectCache = null;
    private Report _report;
    private CompositeReport _compositeReport;
	private NSArray _subReportChartComponents;
	private NSArray _subReportFoComponents;
    /**
     * Non-null only while appendToResponse runs; subReportComponents depends on it.
     */
    private NSMutableSet _reportsGeneratedSoFar;
    
    /* Constructors */
	
    public CompositeReportComponent(Report report, WOContext context)
    {
        super(context);

		_logger.debug("Constructing ComponentReportComponent...");
		
        _report = report;
        _refreshReport = true;
    }

    public boolean synchronizesVariablesWithBindings()
    {
    	// Bindings are not pushed into fields; dialogMessageObject pulls its binding when first
    	// asked.
    	return false;
    }
    
    @Override
    public void appendToResponse(WOResponse response, WOContext context)
    {
		//	The set of already generated reports is shared through the response's user info.
    	//	Only the render that finds no set there creates it and clears it again afterwards;
		//	nested renders reuse it.
    	NSDictionary currentUserInfo = response.userInfo();
		if (currentUserInfo == null) {
			currentUserInfo = new NSDictionary();
		}
    	_reportsGeneratedSoFar = (NSMutableSet)currentUserInfo.objectForKey(_REPORTS_GENERATED_SO_FAR_KEY);
		// True for the outermost render, when no enclosing composite has yet put a set into the
		// user info.
		boolean finalTime = (_reportsGeneratedSoFar == null);
    	if (finalTime) {
    		_reportsGeneratedSoFar = new NSMutableSet();
    		// A mutable copy of the user info, with the set added, replaces the response's
    		// dictionary.
    		NSMutableDictionary newUserInfo = currentUserInfo.mutableClone();
    		newUserInfo.setObjectForKey(_reportsGeneratedSoFar, _REPORTS_GENERATED_SO_FAR_KEY);
    		response.setUserInfo(newUserInfo);
    	}
    	super.appendToResponse(response, context);
    	if (finalTime) {
    		// Only the field is cleared; the set itself stays in the response's user info.
    		_reportsGeneratedSoFar = null;
    	}
    }
    
	@Override
	public void takeValuesFromRequest(WORequest request, WOContext context) {
		super.takeValuesFromRequest(request, context);
	}
	
    // Dialog Message Object
 
    public DialogMessage dialogMessageObject()
    {
		if (_dialogMessageObjectCache == null) {
			// The first call reads the binding; without a bound value a new DialogMessage is kept,
			// so later calls return that same object.
			_dialogMessageObjectCache = (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
			if (_dialogMessageObjectCache == null) {
				_dialogMessageObjectCache = new DialogMessage();
			}
		}
		return _dialogMessageObjectCache;
    }
    
    //  Report
    public Report report()
    {
        return _report;
    }

    //  CompositeReport
    public CompositeReport compositeReport()
    {
    	if (_compositeReport == null) {
    		// Built once per component instance, for the current tech of the session.
    		_compositeReport = new CompositeReport(report(), ((Session)session()).currentTech());
    	}
    	return _compositeReport;
    }
    
    //  Sub-Reports
    public NSArray subReportComponents(NSSelector selector)
    {
    	NSMutableArray result = new NSMutableArray();
    	NSArray subReports = compositeReport().sortedSubReports();
    	NSMutableArray subReportsToGenerate = new NSMutableArray();
    	Enumeration e = subReports.objectEnumerator();
    	while (e.hasMoreElements()) {
    		Report nextSubReport = (Report)e.nextElement();
    		// Reads the shared set, so this must run inside appendToResponse or it throws
    		// NullPointerException. For example, with sub-reports A, B and C and B already
    		// handled, only A and C get engines.
    		if (! _reportsGeneratedSoFar.containsObject(nextSubReport)) {
    			subReportsToGenerate.addObject(nextSubReport);
    		}
    	}
        Enumeration subReportEnginesE = compositeReport().createReportEnginesForReports(subReportsToGenerate).objectEnumerator();
        while (subReportEnginesE.hasMoreElements()) {
        	ReportEngine subReportEngine = (ReportEngine)subReportEnginesE.nextElement();
        	if (subReportEngine != null) {
        		try {
        			// The selector names an engine method taking a WOContext, such as
        			// chartComponent or foComponent; its results are added in display order.
        			result.addObject(selector.invoke(subReportEngine, new Object[] { context() }));
        		} catch (Exception ex) {
        			_logger.error("INTERNAL ERROR: " + ex, ex);
        			// A failure in the invoked method is logged and stops the render as a
        			// RuntimeException.
        			throw new RuntimeException("INTERNAL ERROR: " + ex, ex);
        		}
        	}
        }
        // Marks the reports handled here, so later calls during this response skip them.
        _reportsGeneratedSoFar.unionSet(new NSSet(subReportsToGenerate));
        return result;
    }
    
	public NSArray subReportChartComponents()
	{
		if (_subReportChartComponents == null) {
			// Cached for the life of this instance, so the shared set is consulted only on the
			// first call.
			_subReportChartComponents = subReportComponents(new NSSelector("chartComponent", new Class[] { WOContext.class } ));
		}
		return _subReportChartComponents;
	}
	
	public NSArray subReportFoComponents()
	{
		if (_subReportFoComponents == null) {
			_subReportFoComponents = subReportComponents(new NSSelector("foComponent", new Class[] { WOContext.class } ));
		}
		return _subReportFoComponents;
	}
}
