package com.bravelin.whd.report.billing;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.bravelin.whd.report.ticket.TicketReport;

import org.apache.log4j.Logger;

/**
 * Ticket report used for billing.
 */
public class BillingReport extends TicketReport
{
    private static Logger _logger = LoggerUtils.getLogger(BillingReport.class);


    /**
     * Default constructor.
     * @param reportEOParentObject - The Report EO to which this object
     *        provides extended application-layer functionality.
     * @param loggedInTech - The User object representing a technician (support
     * rep or agent) that is currently logged in.
     */
    public BillingReport(Report reportEOParentObject, HelpdeskUser loggedInTech)
    {
        // Adds no behaviour of its own. A billing report is a TicketReport under its own type,
        // which the component and the engine in this package create.
        super(reportEOParentObject, loggedInTech);
    }
}
