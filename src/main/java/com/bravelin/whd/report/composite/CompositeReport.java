/*
 * Keeps a composite report's list of sub-report dictionaries as an argument of the underlying
 * report, stored under "subReportDicts". Each dictionary holds a Report under "report" and a
 * position under "displayOrder". Every read creates the list if needed and drops entries whose
 * report is flagged deleted. The sorted and visibility-filtered views are built from that list,
 * and createReportEnginesForReports turns the resulting reports into initialized engines.
 */
package com.bravelin.whd.report.composite;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.bravelin.whd.report.AbstractReport;
import com.bravelin.whd.report.ReportEngine;
import com.bravelin.whd.report.ReportRegistry;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class CompositeReport extends AbstractReport
{
    //  Static
    private static Logger _logger = LoggerUtils.getLogger(CompositeReport.class);

    /**
     * Key under which each sub-report dictionary stores its Report; the component and the details
     * tab read it through this same constant.
     */
    public static final String REPORT_KEY = "report";
    /**
     * Key holding each dictionary's position; sortedSubReportDicts orders by these values
     * ascending.
     */
    public static final String DISPLAY_ORDER_KEY = "displayOrder";

    //  Constructors

    public CompositeReport(Report report, HelpdeskUser user)
    {
        super(report, user);
    }

    //  Transient accessors
    public NSMutableArray subReportDicts()
    {
        // Created and stored on first read, so callers get a mutable list rather than null.
        NSMutableArray result = (NSMutableArray)argForKey("subReportDicts");
        if (result == null) {
            result = new NSMutableArray();
            setArgForKey(result, "subReportDicts");
        }
        // Filters this array in place, so deleted sub-reports leave the array itself, not just
        // this result; every accessor below goes through here.
        _removeDeletedSubReportDicts(result);
        return result;
    }

    public void setSubReportDicts(NSMutableArray dicts)
    {
        setArgForKey(dicts, "subReportDicts");
    }

    public void addToSubReportDicts(NSDictionary dict)
    {
        // Going through subReportDicts() makes sure the list exists before the add.
        subReportDicts().addObject(dict);
    }

    public NSArray sortedSubReportDicts()
    {
        NSArray sortOrderings =
            new NSArray(new EOSortOrdering(DISPLAY_ORDER_KEY, EOSortOrdering.CompareAscending));

        // Returns a new sorted array and leaves the list's own order alone; for example, display
        // orders 3, 1, 2 come back as 1, 2, 3.
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(subReportDicts(), sortOrderings);
    }

    public NSArray sortedSubReports()
    {
        NSMutableArray subReports = new NSMutableArray();
        // Works on a mutable copy, so the visibility filter below cannot remove entries from the
        // stored list.
        NSMutableArray visibleSubReportDicts = sortedSubReportDicts().mutableClone();
        _removeUnaccessableSubReportDicts(visibleSubReportDicts);
        Enumeration subReportDictsE = visibleSubReportDicts.objectEnumerator();
        while (subReportDictsE.hasMoreElements()) {
            NSDictionary subReportDict = (NSDictionary)subReportDictsE.nextElement();
            Report subReport = (Report)subReportDict.objectForKey(REPORT_KEY);
            subReports.addObject(subReport);
        }
        return subReports;
    }

    //  Shared methods

    // Builds an initialized ReportEngine for each of the given reports
    public NSArray createReportEnginesForReports(NSArray reports)
    {
        // Each engine's type comes from the report's reportTypeId through the default registry,
        // and init gets the report plus the model's adaptor channel; the result keeps the input
        // order.
        NSMutableArray result = new NSMutableArray();
        Enumeration e = reports.objectEnumerator();
        while (e.hasMoreElements()) {
            Report report = (Report)e.nextElement();
            ReportEngine subReportEngine =
                ReportRegistry.getDefaultInstance().createReportEngine(report.reportTypeId());
            subReportEngine.init(report, MDSDatabaseUtils.adaptorChannelForOnlyModel());
            result.addObject(subReportEngine);
        }
        return result;
    }

    private void _removeDeletedSubReportDicts(NSMutableArray arrayOfSubReportDicts)
    {
        // Keeps dictionaries whose report's deleted flag is 0 or unset; for example, flags 0, nil
        // and 1 keep the first two. The array passed in is changed directly.
        EOQualifier.filterArrayWithQualifier(arrayOfSubReportDicts,
                                             EOQualifier.qualifierWithQualifierFormat(
                                                 "(report.deleted = 0) or (report.deleted = nil)",
                                                 null));
    }

    private void _removeUnaccessableSubReportDicts(NSMutableArray arrayOfSubReportDicts)
    {
        // Keep only sub-report dicts whose report is visible to the current user
        NSMutableArray visibleSubReportDicts = new NSMutableArray();
        Enumeration e = arrayOfSubReportDicts.objectEnumerator();
        while (e.hasMoreElements()) {
            NSDictionary subReportDict = (NSDictionary)e.nextElement();
            Report report = (Report)subReportDict.objectForKey(REPORT_KEY);
            // Visibility is checked against currentUser() on every call, so the same list can
            // yield different reports for different users.
            if (report.isVisibleToUser(currentUser())) {
                visibleSubReportDicts.addObject(subReportDict);
            }
        }
        // Replaces the contents rather than returning a new array, so the caller's own reference
        // sees the filtered result.
        arrayOfSubReportDicts.setArray(visibleSubReportDicts);
    }
}
