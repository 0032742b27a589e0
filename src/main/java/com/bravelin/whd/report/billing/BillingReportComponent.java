package com.bravelin.whd.report.billing;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSPlugInComponent;
import com.bravelin.whd.Report;
import com.bravelin.whd.Session;
import com.bravelin.whd.report.ticket.CategoryFilterSetting;
import com.bravelin.whd.report.ticket.CategoryItem;
import com.bravelin.whd.report.ticket.CategoryResultsContainer;
import com.bravelin.whd.report.ticket.TicketCategoryResultsBuilder;
import com.bravelin.whd.report.ticket.TicketReport;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;

import org.apache.log4j.Logger;

/**
 * Renders the billing report results for its Report object.
 */
public class BillingReportComponent extends MDSPlugInComponent
{
    /**
     * Generic logger for this class
     */
    protected static Logger _logger =
        LoggerUtils.getLogger(BillingReportComponent.class);

    // Binding keys
    private static final String _EC_KEY = "ec";
    private static final String _DIALOG_MESSAGE_OBJECT_KEY =
        "dialogMessageObject";

    // Members private to instance
    private boolean _refreshReport;
    /**
     * _ecCache is cleared on every render, so the "ec" binding is read again each time. The dialog
     * message cache is never cleared.
     */
    private EOEditingContext /* INSTANCEVAR */ _ecCache = null;
    DialogMessage /* INSTANCEVAR */ _dialogMessageObjectCache = null;
    private Report _report;
    private TicketReport _ticketReport;
    public NSData anImage;

    public CategoryFilterSetting aFilterSetting;
    public CategoryItem aCategoryItem;

    public String errorMessage;
    
    private NSArray /* INSTANCEVAR */ _activeFilters;
    private CategoryResultsContainer _resultsContainer;


    /**
     * Constructor for the billing report component.
     *
     * @param r The report to render.
     * @param aContext The context of this component.
     */
    public BillingReportComponent(Report r, WOContext aContext)
    {
        super(aContext);
        _logger.debug("Constructing BillingReportComponent...");
        _report = r;
        _refreshReport = true;
    }


    /**
     * Bindings are read manually rather than synchronized.
     */
    public boolean synchronizesVariablesWithBindings()
    {
        // Bindings are never pushed or pulled automatically. ec() and dialogMessageObject() read
        // them on demand through valueForBinding.
        return false;
    }


    /**
     * Overridden to handle releasing objects each refresh of the page if
     * necessary.
     */
    public void appendToResponse(WOResponse aResponse, WOContext aContext)
    {
        // Reset unsaved objects
        _ecCache = null;
        
        // Rebuild transient objects that are not in the session default
        // ecs.
        _ticketReport = null;
        // The report wrapper and the results are rebuilt for each render. errorMessage is cleared
        // so an earlier builder failure does not carry over. _activeFilters is not reset here, so
        // it stays as first computed.
        _resultsContainer = null;
        errorMessage = null;
        
        // Init what's needed
        _initResultsContainer();
        // Results must be built before the template renders, since the template reads
        // resultsContainer() and errorMessage.
        super.appendToResponse(aResponse, aContext);
    }


    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext)
    {
        super.takeValuesFromRequest(aRequest, aContext);
    }
     
     
    /** 
     * Convenience method for retrieving the edit context from bindings.
     * If no edit context is provided and the ivar has not been set, this
     * method will fetch an editing context from the current WOSession
     * instance and cache it for speed.
     * 
     * @return instance of EOEditingContext
     */
    public EOEditingContext ec()
    {
        // Cache for speed & convenience
        if (_ecCache == null) {
            // The binding wins. The session default editing context is used only when no "ec"
            // binding is given.
            _ecCache = (EOEditingContext)valueForBinding(_EC_KEY);
            if (_ecCache == null) {
                _logger.debug("BillingReportComponent: No 'ec' binding provided; using session-default editing context.");
                _ecCache = session().defaultEditingContext();
            }
        }

        return _ecCache;
    }


    /**
     * Provides a DialogMessage instance depending on bindings.
     *
     * @return The DialogMessage instance provided via bindings or a fresh
     * one if no binding was established.
     */
    public DialogMessage dialogMessageObject()
    {
        // Once set, it is kept for the life of the component.
        if (_dialogMessageObjectCache == null) {
            _dialogMessageObjectCache =
                (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
            if (_dialogMessageObjectCache == null) {
                _dialogMessageObjectCache = new DialogMessage();
            }
        }

        return _dialogMessageObjectCache;
    }
    
    
    public Report report()
    {
        return _report;
    }
    
    
    public TicketReport ticketReport()
    {
        if (_ticketReport == null) {
            // The tech comes from the session, so session() must be the application's Session
            // subclass.
            _ticketReport = new BillingReport(report(),
                                           ((Session)session()).currentTech());
        }
        
        return _ticketReport;
    }
    
    
    public NSArray activeFilterSettings()
    {
        if (_activeFilters == null) {
            _activeFilters = ticketReport().initializedFilterSettings(
                             ((Session)session()).currentTech());
        }
        
        return _activeFilters;
    }
    
    
    public CategoryResultsContainer resultsContainer()
    {
        // This is null before the first render and after a NoItemsInCategoryException. In that
        // case errorMessage holds the reason.
        return _resultsContainer;
    }
    
    
    public void _initResultsContainer()
    {
        // Cleared first, so a failed build leaves null rather than the previous result.
        _resultsContainer = null;

        TicketCategoryResultsBuilder builder =
            new TicketCategoryResultsBuilder(ticketReport(),
                ((Session)session()).currentTech());
        
        try {
            _resultsContainer = builder.buildCategoryResults();
            _logger.debug("Results container: " + _resultsContainer);

        } catch (TicketCategoryResultsBuilder.NoItemsInCategoryException e1) {
            // Only this exception is caught. Any other failure from the builder propagates out of
            // the render.
            errorMessage = e1.getMessage();
        }
    }
}
