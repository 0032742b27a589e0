package com.bravelin.whd.ui;

import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;

/**
 * Generates a TSV containing the data displayed in the BillingReport component.
 *
 */
public class BillingReportTSV extends TSVComponent {

    public NSArray billingReportItems;
    public BillingReport.BillingReportItem aBillingReportItem;
    public String groupHeadingString;
    public String title;

    public BillingReportTSV(WOContext context) {
        super(context);
        setFilename("WHD_Billing.tsv");
    }
    
}
