/*
 * Renders the billing table's template into the response, then marks that response as a TSV
 * download. The public fields are never set in this class; they hold what the template reads while
 * it renders.
 */
package com.bravelin.whd.report.billing;

import com.bravelin.util.MDSPlugInComponent;
import com.bravelin.util.TSVFormatter;
import com.bravelin.whd.util.TSVResponseSetter;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;

/**
 * Generates a TSV download of the data displayed in the billing report table.
 */
public class BillingReportPlugInTSV extends MDSPlugInComponent
{
	public TSVFormatter tsvFormatter = new TSVFormatter();
	public BillingReportGenerator generator;
	public NSArray billingReportItems;
	public BillingReportGenerator.BillingReportItem aBillingReportItem;
	public String groupHeadingString;
	public String title;

	public BillingReportPlugInTSV(WOContext context)
	{
		super(context);
	}

	public void appendToResponse(WOResponse response, WOContext context)
	{
		super.appendToResponse(response, context);
		// The setter runs after super has rendered, so it acts on the finished response.
		new TSVResponseSetter("WHD_Billing.tsv").setResponse(response, context);
	}
}
