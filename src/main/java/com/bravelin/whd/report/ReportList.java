/*
 * A WebObjects component that lists a subscriber's reports in a paged display group and lets the
 * user edit, create, run, print or export them as PDF. listDG() builds the list lazily: it fetches
 * reports for the subscriber, optionally narrowed to the tech's chosen report group, drops reports
 * whose engine is hidden for the preference, and for non-admins also drops reports not visible to
 * the tech. appendToResponse clears the per-render caches behind ec() and localTech(), and it
 * drops the list whenever the editor is closed. The action methods set showReportEditor and
 * _willShowReport, and appendToResponse turns _willShowReport into showReport for a single render.
 */
package com.bravelin.whd.report;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.RowColorGenerator;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Report;
import com.bravelin.whd.ReportGroup;
import com.bravelin.whd.Session;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOObjectStore;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.util.Enumeration;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class ReportList extends WOComponent
{
    /**
     * Reset at the start of every render so alternating row colors restart from the first row each
     * time.
     */
    public RowColorGenerator rowColorGenerator = new RowColorGenerator();
    
    // Logging support
    protected static Logger    _logger  = LoggerUtils.getLogger(ReportList.class);

    /**
     * While this is true, saveAction saves only ec() and does not walk up to the parent editing
     * contexts.
     */
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

    private static final String     _EC_KEY                  =   "ec";
    private static final String     _DIALOG_MESSAGE_OBJECT_KEY  =   "dialogMessageObject";
    private static final String     _PREFERENCE_KEY  =  "preference";
    private static final String     _IS_FIRST_VIEW_KEY  =  "isFirstView";

    public ReportList (WOContext context)
    {
        super (context);
        _willShowReport = false;
    }

    /**
     * Returning false turns off automatic push and pull of bindings, so the binding accessors
     * below read valueForBinding on demand instead.
     */
    public boolean synchronizesVariablesWithBindings () { return false; }

    public void appendToResponse (WOResponse aResponse, WOContext aContext)
    {
        // Clearing these caches makes ec() and localTech() re-read the binding and the session on
        // each render; _preference and _dialogMessageObjectCache are not cleared here.
        _ecCache = null;
        _localTech = null;
        rowColorGenerator.reset();
        // With the editor closed, the list is discarded so listDG() refetches it, and the batch
        // index is saved first so the user stays on the same page. While the editor is open the
        // list is kept, so the selected report survives.
        if (!showReportEditor && _listDG != null) {
            _currentBatchIndex = _listDG.currentBatchIndex();
            _listDG = null;
            _reportGroupFilterList = null;
        }
        // onFirstView runs only when the isFirstView binding is TRUE, and the binding is set back
        // to FALSE when it is settable so this happens once.
        if (Boolean.TRUE.equals(valueForBinding(_IS_FIRST_VIEW_KEY))) {
            onFirstView();
            if (canSetValueForBinding(_IS_FIRST_VIEW_KEY))
                setValueForBinding(Boolean.FALSE, _IS_FIRST_VIEW_KEY);
        }
        // showReport takes the flag for this render only; the reset after super means a later
        // render without runReportAction hides the report again.
        showReport = _willShowReport;
        super.appendToResponse (aResponse, aContext); 
        _willShowReport = false;
    }

    public void takeValuesFromRequest (WORequest aRequest, WOContext aContext)
    {
        super.takeValuesFromRequest (aRequest, aContext); 
    }

    public void onFirstView() { _willShowReport = false;}

    ////////////////////////////////////////////////
    // BEGIN BOUND PROPERTIES:
    
    // ---------------------------------------------------------------------
    //  ec Binding
    //  Type:   EOEditingContext  In  Optional
    // ---------------------------------------------------------------------
    
    private EOEditingContext _ecCache = null;
    /**
     * Falls back to the session's default editing context when no ec binding is given, and caches
     * it until the next appendToResponse.
     */
    public EOEditingContext ec ()
    {
        if (_ecCache == null) {
            _ecCache = (EOEditingContext)valueForBinding (_EC_KEY);
            if (_ecCache == null) {
                _logger.debug("ReportList: No 'ec' binding provided; using session-default editing context.");
                _ecCache =  session().defaultEditingContext();
            }
        }
        return _ecCache;
    }

    // ---------------------------------------------------------------------
    //  dialogMessageObject Binding
    //  Type:   DialogMessage  In  Optional
    // ---------------------------------------------------------------------
    
    DialogMessage _dialogMessageObjectCache = null;
    /**
     * Without a binding, a private DialogMessage is created, so saveAction's messages go to that
     * object; the cache is kept for the life of the component.
     */
    public DialogMessage dialogMessageObject ()
    {
        if (_dialogMessageObjectCache == null) {
            _dialogMessageObjectCache = (DialogMessage)valueForBinding (_DIALOG_MESSAGE_OBJECT_KEY);
            if (_dialogMessageObjectCache == null)
                _dialogMessageObjectCache = new DialogMessage ();
        }
        return _dialogMessageObjectCache;
    }

    // ---------------------------------------------------------------------
    //  preference Binding
    //  Type:   Preference  In  Conditional
    // ---------------------------------------------------------------------

    private Preference _preference;
    /**
     * Falls back to the session's aPreference when the binding is null; the subscriber used by
     * every fetch comes from this value.
     */
    public Preference preference() {
        if (_preference == null) {
            _preference = (Preference)valueForBinding(_PREFERENCE_KEY);
            if (_preference==null) {
                _preference = ((Session)session()).aPreference();
            }
        }
        return _preference;
    }
    // END BOUND PROPERTIES:
    ////////////////////////////////////////////////

    // STORES VALUES FOR NON-BINDING PROPERTIES:

    public boolean editMode;
    
    public Report aReport;
    
    public  boolean showReportEditor;
    private WODisplayGroup _listDG = null;
    
    public  WOComponent reportComponentInstance;

    /**
     * Builds the display group once and reuses it until appendToResponse discards it. Reports come
     * from the "Reports" fetch specification, which is bound to subscriberId and optionally to
     * reportGroup, then pass through the visibility filters.
     */
    public WODisplayGroup listDG()
    {
        if(_listDG==null) {
            NSMutableDictionary bindings = new NSMutableDictionary(_subscriber().id(), "subscriberId");
            ReportGroup selectedReportGroup = localTech().reportGroupFilterPref();
            // The group filter applies only if the tech can still see the stored group; otherwise
            // every report for the subscriber is fetched.
            if ((selectedReportGroup != null) && (selectedReportGroup.isVisibleToUser(localTech()))) {
                // For the unassignment group the binding is NSKeyValueCoding.NullValue, so the
                // qualifier compares reportGroup with null rather than with a group object.
                if (selectedReportGroup.isUnassignmentGroupBoolean())
                    bindings.setObjectForKey(NSKeyValueCoding.NullValue, "reportGroup");
                else
                    bindings.setObjectForKey(selectedReportGroup, "reportGroup");                    
            }
            NSArray reports = EOUtilities.objectsWithFetchSpecificationAndBindings(ec(), "Report", "Reports", bindings);
            // Trim the list to "visible" reports:
            
            reports = _visibleReports(reports);
            
            // Admins skip the per-tech filter and see every report that the engine check kept.
            if (!localTech().isAdmin()) {
                reports = _reportsFilteredForTechGroupsAndLocationGroups(reports, localTech());
            }
                
            // Set the current user on each report

            for (Iterator repIter = reports.iterator(); repIter.hasNext(); ) {
                Report aReport = (Report)repIter.next();
                // Each report gets the local tech, which is the same object used for the
                // visibility checks.
                aReport.setCurrentUser(localTech());
            }
            
            _listDG = new WODisplayGroup();
            _listDG.setObjectArray(reports);
            // Sorted by name case-insensitively, 25 per batch; restoring the saved index keeps the
            // page across rebuilds, and the index starts at 1 for the first batch.
            _listDG.setSortOrderings(new NSArray( new EOSortOrdering("name", EOSortOrdering.CompareCaseInsensitiveAscending)));
            _listDG.setNumberOfObjectsPerBatch(25);
            _listDG.setCurrentBatchIndex(_currentBatchIndex);
            
        }
        
        return _listDG;
    }

    public WOComponent reportEditorComponent;
    
    public boolean showReport;
    private boolean _willShowReport;
    
    // Local instance of currentTech in ec():
    
     private Tech _localTech;
     /**
      * The session's current tech is brought into ec() so that its comparisons and relationships
      * with the fetched reports stay within one editing context.
      */
     public Tech localTech () {
         if (_localTech == null) {
             _localTech = (Tech)MDSUtils.localInstanceOfObject(ec(),
                     ((Session)session()).currentTech());
         }
         
         return _localTech;
     }
    
    public NSArray _reportGroupFilterList;
    
    public  ReportGroup aReportGroup;
    
    /**
     * Lists every report group of the subscriber, always keeping the unassignment group and
     * keeping the others only if visible to the tech. The cache is dropped together with the list
     * in appendToResponse.
     */
    public NSArray reportGroupFilterList()
    {
        if (_reportGroupFilterList == null) {
            NSArray reportGroups =
                EOUtilities.objectsWithFetchSpecificationAndBindings(ec(),
                "ReportGroup", "AllReportGroups", new NSDictionary(_subscriber().id(), "subscriberId"));
            NSMutableArray filteredReportGroupList = new NSMutableArray();
            Enumeration objEnum = reportGroups.objectEnumerator();
            while (objEnum.hasMoreElements()) {
                ReportGroup aReportGroup = (ReportGroup)objEnum.nextElement();
                if (aReportGroup.isUnassignmentGroupBoolean() || aReportGroup.isVisibleToUser(localTech())) {
                    filteredReportGroupList.addObject(aReportGroup);
                }
            }
            _reportGroupFilterList = filteredReportGroupList;
        }
        return _reportGroupFilterList;
    }

    /**
     * Returns null so the same page is redrawn with the message. On any exception the error is
     * logged and ec() is reverted to discard pending changes, and a failed revert is only logged.
     */
    public WOComponent saveAction () {
        String msg = "";
        try {
            ec().saveChanges();
            if (!_SAVE_CHANGES_TO_CURRENT_EC_ONLY) {
                // Save all parent ECs up to the parentObjectStore:
                EOEditingContext ec = ec();
                EOObjectStore parentObjectStore;
                // Each parent store that is itself an editing context is saved in turn, pushing
                // the changes upward until the store is no longer an editing context.
                while ((parentObjectStore = ec.parentObjectStore())instanceof EOEditingContext) {
                    ec = (EOEditingContext)parentObjectStore;
                    ec.saveChanges();
                }
            }
            msg="Changes have been saved.";
        } catch (Exception e) {
            msg="An error occurred while attempting to save changes: " +
                    MDSUtils.beautifiedMessageForThrowable(e);
            _logger.error("ReportList: "+msg, e);
            // Attempt to cover bases by invoking EC revert:
            try { ec().revert(); }
            catch (Exception e2) {
                // Ignore, but try to log how we failed:
                _logger.error("ReportList: An error occurred while attempting to revert editing context "+
                        "after save failure: " +
                        MDSUtils.beautifiedMessageForThrowable(e2), e2);
            }
        }
        dialogMessageObject().displayInfoMessage(msg);
        return null;
    }
    
    /**
     * Discards every unsaved change in ec(), including reports made by newAction.
     */
    public WOComponent cancelAction() {
        ec().revert();
        return null;
    }
    
    public WOComponent cancelReportEditing() {
        showReportEditor = false;
        return null;
    }

    public WOComponent deleteCallbackAction()
    {
        showReportEditor = false;
        return null;
    }

    public boolean isFirstEditorView = false;
    /**
     * aReport is the row the action was invoked on; selecting it in the display group gives the
     * editor the report to edit.
     */
    public WOComponent editAction()
    {
        listDG().setSelectedObject(aReport);
        isFirstEditorView = true;
        showReportEditor = true;
        _willShowReport = false;
        editMode = true;
        return null;
    }
    
    /**
     * The new report exists only in ec() until saveAction. Both the subscriber relationship and
     * the raw subscriberId are set, and the report is appended at the end of the list and selected
     * for the editor.
     */
    public WOComponent newAction()
    {
        Report report = (Report)EOUtilities.createAndInsertInstance(ec(), "Report");
        report.setDeleted(new Integer(0));
        report.setSubscriber(_subscriber());
        report.setSubscriberId(_subscriber().id());
        listDG().insertObjectAtIndex(report, listDG().allObjects().count());
        listDG().setSelectedObject(report);
        isFirstEditorView = true;
        showReportEditor = true;
        _willShowReport = false;        
        editMode = true;
        return null;
    }
    
    public WOComponent runReportAction()
    {
        // Saving first matters because the engine is given an adaptor channel, which works at the
        // database level and does not see changes still pending in ec().
        ec().saveChanges();
        
        _logger.debug("ReportList.runReportAction()...");
        ReportEngine engine = ReportRegistry.getDefaultInstance().reportEngineForReportId(
            aReport.reportTypeId());
        // If no engine is registered for the report type, nothing is shown and the page is redrawn
        // unchanged.
        if (engine != null) {
            _willShowReport = true;
            engine.init(aReport, MDSDatabaseUtils.adaptorChannelForOnlyModel());
            reportComponentInstance = engine.chartComponent(context());
        }
        return null;
    }
    
    /**
     * Returns a ReportPrintView page holding the engine's chart component and the report name as
     * title, or null to stay on this page when no engine exists.
     */
    public WOComponent printReportAction()
    {
        _logger.debug("ReportList.printReportAction()...");
        ec().saveChanges();
        
        WOComponent nextPage = null;
        ReportEngine engine = ReportRegistry.getDefaultInstance().createReportEngine(
            aReport.reportTypeId());
        if (engine != null) {
            engine.init(aReport, MDSDatabaseUtils.adaptorChannelForOnlyModel());
            WOComponent printViewComponent = pageWithName("ReportPrintView");
            printViewComponent.takeValueForKey(engine.chartComponent(context()), "reportComponentInstance");
            printViewComponent.takeValueForKey(aReport.name(), "title");
            
            nextPage = printViewComponent;
        }
        return nextPage;
    }

    public boolean reportSupportsPDF() { return true; }

    /**
     * Like printReportAction, but it wraps the engine's FO component in a PdfReportContainer page
     * that also receives the report.
     */
    public WOComponent actionGeneratePDF() {
        _logger.debug("ReportList.actionGeneratePDF()...");
        ec().saveChanges();

        WOComponent nextPage = null;
        ReportEngine engine = ReportRegistry.getDefaultInstance().createReportEngine(
            aReport.reportTypeId());
        if (engine != null) {
            engine.init(aReport, MDSDatabaseUtils.adaptorChannelForOnlyModel());
            WOComponent bodyComponent = engine.foComponent(context());
            nextPage = pageWithName("PdfReportContainer");
            NSMutableDictionary bindings = new NSMutableDictionary();
            bindings.setObjectForKey(bodyComponent, "bodyComponent");
            bindings.setObjectForKey(aReport, "report");
            MDSUtils.setComponentAssociations(nextPage, bindings);
        }
        return nextPage;
    }

    /**
     * Saving stores the tech's chosen report group filter, so the next render rebuilds the list
     * with it when the editor is closed.
     */
    public WOComponent updateReportGroupFilter()
    {
        ec().saveChanges();
        return null;
    }

    ////////////////////////////////////////////////////////////
    // ----[PRIVATE METHODS AND INSTANCE VARIABLES]------------
    
    private int _currentBatchIndex = 1;

    private Subscriber _subscriber() {
        return preference().subscriber();
    }
    
    /**
     * Reports without a descriptor are always kept. Any other report is kept only if its engine
     * exists and is visible for the preference, and a failed engine lookup is logged and drops
     * that report.
     */
    private NSArray _visibleReports(NSArray reports)
    {
        NSMutableArray visibleReports = new NSMutableArray();
        Enumeration objEnum = reports.objectEnumerator();
        while (objEnum.hasMoreElements()) {
            Report aReport = (Report)objEnum.nextElement();
            if (aReport.descriptor() == null) {
                visibleReports.addObject(aReport);
                continue;
            }
            try {
                ReportEngine engine = ReportRegistry.getDefaultInstance().reportEngineForReportId(aReport.reportTypeId());
                if (engine != null) {
                    if(engine.isVisibleForPreference(preference()))
                        visibleReports.addObject(aReport);
                }
            } catch(Exception e) {
                _logger.error(("Error while getting engine for report '"+aReport.name()+
                        "' with id "+aReport.reportTypeId()+" (ignored): ")+e, e);
            }
        }
        return visibleReports;
    }

   /**
    * Returns null, not an empty array, when either argument is null, and otherwise keeps the input
    * order.
    */
   private NSArray _reportsFilteredForTechGroupsAndLocationGroups(NSArray reports, Tech currentTech) {
        if ((reports != null) && (currentTech != null)) {
            NSMutableArray includedReports = new NSMutableArray();
            Enumeration objEnum = reports.objectEnumerator();
            while (objEnum.hasMoreElements()) {
                Report aReport = (Report)objEnum.nextElement();
                if (aReport.isVisibleToUser(currentTech)) {
                    includedReports.addObject(aReport);
                }

            }
            return includedReports;
        }
        
        return null;
}

}
