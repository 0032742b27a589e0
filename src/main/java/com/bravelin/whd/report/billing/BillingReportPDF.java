package com.bravelin.whd.report.billing;

import com.bravelin.whd.Report;
import com.webobjects.appserver.WOContext;

/**
 * PDF variant of the billing report with all report logic inherited. Only the component class,
 * and so its template, differs.
 */
public class BillingReportPDF extends BillingReportComponent
{
	public BillingReportPDF(Report aReport, WOContext aContext)
	{
		super(aReport, aContext);
	}
}
