/*
 * Builds the PDF form of the billing report table. It uses the same bindings and generator as the
 * on-screen table, adds a title header colspan, and supplies a shading colour.
 */
package com.bravelin.whd.report.billing;

import com.bravelin.util.LoggerUtils;
import com.webobjects.appserver.WOContext;

import org.apache.log4j.Logger;

public class BillingReportTablePDF extends BillingReportTable
{
	private static Logger _logger = LoggerUtils.getLogger(BillingReportTablePDF.class);




	// ===========================================================================
	// Shaded and unshaded constants
	// ===========================================================================

	private static final String _SHADED_COLOR = "#e9e9e9";
	private static final String _UNSHADED_COLOR = "#fff";



	// ===========================================================================
	// lifecycle
	// ===========================================================================

	public BillingReportTablePDF(WOContext context)
	{
		super(context);
	}


	public int titleHeaderColSpan()
	{
		// Uses the same sum as columnCount in the parent, ten plus one per tax rate, so the title
		// spans every column.
		return 10 + generator().currentTaxRates().count();

	}

	public String shadingColor()
	{
		// Every call gives the shaded colour, whatever the row.
		return _SHADED_COLOR;
	}



}
