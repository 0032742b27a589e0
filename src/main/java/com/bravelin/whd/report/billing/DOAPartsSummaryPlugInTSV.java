/*
 * Renders the template for the summary of parts dead on arrival, then marks the response as a TSV
 * download. The template reads the public fields, which this class itself never assigns.
 */
package com.bravelin.whd.report.billing;

import com.bravelin.util.MDSPlugInComponent;
import com.bravelin.util.TSVFormatter;
import com.bravelin.whd.util.TSVResponseSetter;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;

/**
 * Generates a TSV download of the billing report's summary of parts dead on arrival.
 */
public class DOAPartsSummaryPlugInTSV extends MDSPlugInComponent
{
	public TSVFormatter tsvFormatter = new TSVFormatter();
	public NSArray doaPartSummaryItems;
	public BillingReportGenerator.PartSummaryItem aPartSummaryItem;
	public String title;

	public DOAPartsSummaryPlugInTSV(WOContext context)
	{
		super(context);
	}

	public void appendToResponse(WOResponse response, WOContext context)
	{
		super.appendToResponse(response, context);
		// The setter comes after super.appendToResponse, so the body is already written when it
		// runs.
		new TSVResponseSetter("WHD_DOAParts.tsv").setResponse(response, context);
	}
}
