/*
 * Edits a composite report's list of sub-reports on a report tab. It lists the current sub-report
 * dictionaries, offers reports of the same subscriber to add, and runs an inline editor whose new
 * or changed dictionary is written back into the CompositeReport's list on save. Editing works on
 * a copy of the chosen dictionary while remembering the original, so cancelling leaves the list
 * untouched and saving swaps the original for the copy. Derived lists are cached in fields: each
 * render clears some of them, and opening the editor clears others.
 */
package com.bravelin.whd.report.composite;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.RowColorGenerator;
import com.bravelin.whd.Report;
import com.bravelin.whd.Session;
import com.bravelin.whd.report.ReportTabComponent;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class CompositeReportDetailsTab extends ReportTabComponent
{
    //  Static
    protected static Logger _logger = LoggerUtils.getLogger(CompositeReportDetailsTab.class);

    //  Constructors
    public CompositeReportDetailsTab(WOContext context)
    {
        super(context);
    }

    //  WOC overrides
    public boolean synchronizesVariablesWithBindings()
    {
        return false;
    }
    
    @Override
    public void appendToResponse(WOResponse response, WOContext context)
    {
        // Each render starts from a fresh CompositeReport and rebuilt lists, so changes made by
        // actions appear. _availableReports and the display-order list survive until the editor is
        // opened again.
        _compositeReport = null;
        _sortedSubReportDicts = null;
        _allReports = null;
        _unselectedReportsRemaining = null;
        // Row colouring is reset here at the start of each render.
        subReportsRowColorGenerator.reset();
        super.appendToResponse(response, context);
    }

    @Override
    public void takeValuesFromRequest(WORequest request, WOContext context) {
        super.takeValuesFromRequest(request, context);
    }

    // Accessors

    public boolean showEditor;
    /**
     * Read by editSubReportAction as the dictionary to edit.
     */
    public NSMutableDictionary aSubReportDict;
    /**
     * The dictionary being edited: either a new one from newSubReportAction or a mutable copy from
     * editSubReportAction.
     */
    public NSMutableDictionary selectedSubReportDict;
    public Report aReport;
    private CompositeReport _compositeReport;
    private NSArray _sortedSubReportDicts;
    public RowColorGenerator subReportsRowColorGenerator = new RowColorGenerator();
    private NSArray _allReports;
    private NSArray _availableReports;
    private NSArray _unselectedReportsRemaining;
    private NSArray _subReportDictsForDisplayOrderComponent = null;

    //  Support
    private NSDictionary _originalSelectedSubReportDict;

    // Helpers
    public String tabLabel()
    {
        return "Report Details";
    }

    //  Derived Accessors
    //  CompositeReport
    public CompositeReport compositeReport()
    {
        _logger.debug("CompositeReportDetailsTab.compositeReport()...");
        if (_compositeReport == null) {
            _logger.debug("  Creating new CompositeReport...");
            // Rebuilt after each render reset, for the session's current tech.
            _compositeReport = new CompositeReport(report(), ((Session)session()).currentTech());
        }
        return _compositeReport;
    }

    //  Sub-Reports
    public NSMutableArray subReportDicts()
    {
        NSMutableArray result = compositeReport().subReportDicts();
        _logger.debug("CompositeReportDetailsTab.subReportsDict() = " + result);
        return result;
    }
    
    public NSArray sortedSubReportDicts()
    {
        if (_sortedSubReportDicts == null) {
            _sortedSubReportDicts = compositeReport().sortedSubReportDicts();
        }
        return _sortedSubReportDicts;
    }
    
    public NSArray allReports()
    {
        if (_allReports == null) {
            _allReports = new NSMutableArray();
            // The "Reports" fetch specification is bound by subscriberId, so only reports of this
            // report's subscriber come back.
            NSDictionary bindings = new NSDictionary(report().subscriber().id(),
                                                     "subscriberId");
            // Fetch all reports of the subscriber
            NSMutableArray reports =
                EOUtilities.objectsWithFetchSpecificationAndBindings(report().editingContext(),
                                                                     "Report",
                                                                     "Reports",
                                                                     bindings).mutableClone();
            // Don't report a report on itself
            reports.removeObject(report());
            // The composite itself has just been removed, so it cannot be chosen as its own
            // sub-report. Names are sorted ignoring case, so "beta" and "Alpha" become "Alpha",
            // "beta".
            _allReports = EOSortOrdering.sortedArrayUsingKeyOrderArray(reports, new NSArray(new EOSortOrdering("name",
                                                                                             EOSortOrdering.CompareCaseInsensitiveAscending)));
        }
        return _allReports;
    }

    // Available reports adapts depending on if we are editing (_originalSelectedSubReportDict isn't nil) or creating a new report (_originalSelectedSubReportDict == nil)
    private boolean _reportIsOriginalSelectedSubReport(Report r)
    {
        boolean result = false;
        // Compares by equals with the report in the remembered original dictionary; for a new
        // entry there is no original, so the result is false.
        if ((_originalSelectedSubReportDict != null) &&
            _originalSelectedSubReportDict.objectForKey(CompositeReport.REPORT_KEY).equals(r)) {
            result = true;
        }
        return result;
    }

    /**
     * Starts from all reports, removes each report already used by a sub-report dictionary, then
     * keeps only reports visible to the current tech. With forComposite true, the report of the
     * dictionary being edited survives both steps so it stays selectable. For example, with
     * reports A, B and C, sub-reports using A and B, A being edited and C visible, true gives A
     * and C while false gives C.
     */
    private NSArray _availableReports(boolean forComposite) {
        // Works on a copy because allReports() is cached and must keep all its entries.
        NSMutableArray availableReports = allReports().mutableClone();
        // valueForKey on the array collects each dictionary's report, in list order.
        Enumeration selectedReportsE =
            ((NSArray)subReportDicts().valueForKey(CompositeReport.REPORT_KEY)).objectEnumerator();
        while (selectedReportsE.hasMoreElements()) {
            Report selectedReport = (Report)selectedReportsE.nextElement();
            if (forComposite && _reportIsOriginalSelectedSubReport(selectedReport)) {
                continue;
            }
            availableReports.removeObject(selectedReport);
        }
        NSMutableArray filteredAvailableReports = new NSMutableArray();
        Enumeration availableReportsE = availableReports.objectEnumerator();
        while (availableReportsE.hasMoreElements()) {
            Report nextReport = (Report)availableReportsE.nextElement();
            if (forComposite && _reportIsOriginalSelectedSubReport(nextReport)) {
                filteredAvailableReports.addObject(nextReport);
            }
            else if (nextReport.isVisibleToUser(((Session)session()).currentTech())) {
                filteredAvailableReports.addObject(nextReport);
            }
        }
        return filteredAvailableReports;
    }

    public NSArray availableReports()
    {
        // Cached until _prepareSelectionEditor clears it; the render reset leaves it alone.
        if (_availableReports == null) {
            _availableReports = _availableReports(true);
        }
        return _availableReports;
    }

    public NSArray unselectedReportsRemaining()
    {
        // Cleared on every render, so it follows additions and removals made by the actions.
        if (_unselectedReportsRemaining == null) {
            _unselectedReportsRemaining = _availableReports(false);
        }
        return _unselectedReportsRemaining;
    }

    //  Subreport Dicts for display order
    public NSArray subReportDictsForDisplayOrderComponent()
    {
        if (_subReportDictsForDisplayOrderComponent == null) {
            NSMutableArray array = new NSMutableArray();
            // The edited dictionary goes first, followed by the other dictionaries.
            array.addObject(selectedSubReportDict);
            Enumeration subReportDictsE = subReportDicts().objectEnumerator();
            while (subReportDictsE.hasMoreElements()) {
                NSMutableDictionary subReportDict = (NSMutableDictionary)subReportDictsE.nextElement();
                // Skips the entry with the same report as the edited one, so when editing, the
                // copy stands in for its original. A new entry with no report yet matches nothing,
                // so all existing dictionaries follow it.
                if (!subReportDict.objectForKey(CompositeReport.REPORT_KEY).equals(selectedSubReportDict.objectForKey(CompositeReport.REPORT_KEY))) {
                    array.addObject(subReportDict);
                }
            }
            _subReportDictsForDisplayOrderComponent = array;
        }
        return _subReportDictsForDisplayOrderComponent;
    }
    
    // Controller Actions
    @Override
    public WOComponent switchedTab()
    {
        // Leaving the tab closes the editor without adding the pending dictionary.
        _takeDownSelectionEditor();
        return super.switchedTab();
    }

    @Override
    public WOComponent cancelAction()
    {
        _takeDownSelectionEditor();
        return super.cancelAction();
    }
    
    @Override
    public WOComponent saveAction()
    {
        // An open editor's dictionary is put into the list first, so the tab save includes it.
        if (showEditor)
            saveSubReportAction();
        return super.saveAction();
    }
    
    // Sub Report Actions
    public WOComponent newSubReportAction()
    {
        _originalSelectedSubReportDict = null;
        selectedSubReportDict = new NSMutableDictionary();
        // Marker read by saveSubReportAction to add the dictionary instead of replacing one.
        selectedSubReportDict.setObjectForKey(Boolean.TRUE, "isNew");
        // Places the new entry after the current ones; for example, three existing entries give
        // displayOrder 4.
        selectedSubReportDict.setObjectForKey(new Integer(subReportDicts().count() + 1), CompositeReport.DISPLAY_ORDER_KEY);
        _logger.debug("CompositeReportDetailsTab.saveSubReportAction(): selectedSubReportDict = " + selectedSubReportDict);
        _prepareSelectionEditor();
        return null;
    }
    
    public WOComponent editSubReportAction()
    {
        // The original is remembered so save and delete can remove it by equality and its report
        // stays offered as a choice.
        _originalSelectedSubReportDict = aSubReportDict;
        // Edits happen on a copy, so cancelling leaves the listed dictionary as it was.
        selectedSubReportDict = aSubReportDict.mutableClone();
        _prepareSelectionEditor();
        return null;
    }
    
    public WOComponent cancelSubReportAction()
    {
        _takeDownSelectionEditor();
        return null;
    }
    
    public WOComponent saveSubReportAction()
    {
        _logger.debug("CompositeReportDetailsTab.saveSubReportAction(): isNew = " + (selectedSubReportDict.objectForKey("isNew") != null));
        _logger.debug("CompositeReportDetailsTab.saveSubReportAction(): selectedSubReportDict = " + selectedSubReportDict);
        if (selectedSubReportDict.objectForKey("isNew") != null) {
            // Removes the marker so it is not stored with the entry.
            selectedSubReportDict.removeObjectForKey("isNew");
            _logger.debug("Adding new sub report dict...");
            subReportDicts().addObject(selectedSubReportDict);
            _logger.debug("After adding: " + subReportDicts());
        } else {
            // Removes the unchanged original, matched by equals, and then adds the edited copy.
            // List order need not be kept because display sorts by displayOrder.
            subReportDicts().removeObject(_originalSelectedSubReportDict);
            subReportDicts().addObject(selectedSubReportDict);
       }
        _logger.debug("CompositeReportDetailsTab.saveSubReportAction(): subReportDicts = " + subReportDicts());
        _takeDownSelectionEditor();
        return null;
    }
    
    public WOComponent deleteSubReportAction()
    {
        // Only an entry opened through editSubReportAction can be deleted; for a new entry nothing
        // is removed and the editor just closes.
        if ((_originalSelectedSubReportDict != null) &&
            subReportDicts().containsObject(_originalSelectedSubReportDict)) {
            subReportDicts().removeObject(_originalSelectedSubReportDict);
        }
        _takeDownSelectionEditor();
        return null;
    }
    
    private void _prepareSelectionEditor()
    {
        // Clear caches
        _subReportDictsForDisplayOrderComponent = null;
        // These lists depend on which dictionary is being edited, and allReports is fetched again
        // as well.
        _availableReports = null;
        _allReports = null;
        // Run Editor
        showEditor = true;
    }
    
    private void _takeDownSelectionEditor()
    {
        showEditor = false;
    }
}
