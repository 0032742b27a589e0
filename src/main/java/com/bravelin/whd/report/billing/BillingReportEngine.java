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
        Report r;
        BillingReport tr;
        // Sample reports are created with no logged-in tech.
        HelpdeskUser tech = null;
        
        
        // Billing report by technician
        
        r = this.createAndInsertReportWithName(ec, "Billing report by technician", subscriber);
        r.setReportGroup(reportGroup);
        // The BillingReport wrapper is used only to set the major category and date attribute on
        // r. It is then dropped.
        tr = new BillingReport(r, tech);
        tr.setMajorCategory(new BillingReportTechCategory());
        // The date range is relative, starts at a from-period of zero months, and has rounding
        // enabled.
        r.setIsDateRangeRelativeBoolean(true);
        r.setIsDateRoundingEnabledBoolean(true);
        r.setFromTimePeriod(new MDSTimePeriod(new Integer(0), MDSTimePeriod.MONTHS));
        // Both samples use the same date attribute value.
        tr.setAttributeForDates(new Integer(TicketReport.DATE_UPDATED));
        
        // Billing report by location
        
        r = this.createAndInsertReportWithName(ec, "Billing report by location", subscriber);
        r.setReportGroup(reportGroup);
        tr = new BillingReport(r, tech);
        tr.setMajorCategory(new LocationCategory());
        r.setIsDateRangeRelativeBoolean(true);
        r.setIsDateRoundingEnabledBoolean(true);
        r.setFromTimePeriod(new MDSTimePeriod(new Integer(0), MDSTimePeriod.MONTHS));
        tr.setAttributeForDates(new Integer(TicketReport.DATE_UPDATED));

    }
}
