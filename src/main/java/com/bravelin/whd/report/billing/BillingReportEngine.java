package com.bravelin.whd.report.billing;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Report;
import com.bravelin.whd.ReportGroup;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.report.AbstractReportEngine;
import com.bravelin.whd.report.ReportDescriptor;
import com.bravelin.whd.report.ticket.LocationCategory;
import com.bravelin.whd.report.ticket.TicketReport;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;

import org.apache.log4j.Logger;

/**
 * Plug-in entry point for BillingReport.
 */
public class BillingReportEngine extends AbstractReportEngine
{
    // Every class instantiates its own logger
    private Logger _logger = LoggerUtils.getLogger(BillingReportEngine.class);


    /**
     * Instantiates the chart component for the plug-in.
     *
     * @return A component instance that may be inserted into an HTML template.
     */
    public WOComponent chartComponent(WOContext aContext)
    {
        // A new component is created on every call, and none is reused.
        return new BillingReportComponent(this.report(), aContext);
    }
    
    
    /**
     * Instantiates the PDF rendering component for the plug-in.
     *
     * @return A component instance that may be inserted into an FO template.
     */
    public WOComponent foComponent(WOContext aContext)
    {
        return new BillingReportPDF(this.report(), aContext);
    }


    /**
     * Billing reports are offered only when the preference has billing enabled.
     */
    public boolean isVisibleForPreference(Preference aPreference)
    {
        return aPreference.billingEnabledBoolean();
    }
    
    public void createSampleReportsInReportGroupForSubscriber(ReportDescriptor reportDescriptor, 
                                                              EOEditingContext ec,
                                                              ReportGroup reportGroup, 
                                                              Subscriber subscriber)
    {
        Report report;
        BillingReport billingReport;
        // Sample reports are created with no logged-in tech.
        HelpdeskUser tech = null;
        
        
        // Billing report by technician
        
        report = this.createAndInsertReportWithName(ec, "Billing report by technician", subscriber);
        report.setReportGroup(reportGroup);
        // The BillingReport wrapper is used only to set the major category and date attribute on
        // report. It is then dropped.
        billingReport = new BillingReport(report, tech);
        billingReport.setMajorCategory(new BillingReportTechCategory());
        // The date range is relative, starts at a from-period of zero months, and has rounding
        // enabled.
        report.setIsDateRangeRelativeBoolean(true);
        report.setIsDateRoundingEnabledBoolean(true);
        report.setFromTimePeriod(new MDSTimePeriod(new Integer(0), MDSTimePeriod.MONTHS));
        // Both samples use the same date attribute value.
        billingReport.setAttributeForDates(new Integer(TicketReport.DATE_UPDATED));
        
        // Billing report by location
        
        report = this.createAndInsertReportWithName(ec, "Billing report by location", subscriber);
        report.setReportGroup(reportGroup);
        billingReport = new BillingReport(report, tech);
        billingReport.setMajorCategory(new LocationCategory());
        report.setIsDateRangeRelativeBoolean(true);
        report.setIsDateRoundingEnabledBoolean(true);
        report.setFromTimePeriod(new MDSTimePeriod(new Integer(0), MDSTimePeriod.MONTHS));
        billingReport.setAttributeForDates(new Integer(TicketReport.DATE_UPDATED));

    }
}
