/*
 * A subclass returned by the engine's foComponent. It adds only its own logger, so all sub-report
 * gathering and shared-set handling is inherited.
 */
package com.bravelin.whd.report.composite;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Report;
import com.webobjects.appserver.WOContext;

import org.apache.log4j.Logger;

public class CompositeReportPDF extends CompositeReportComponent
{
	//	Constants
	protected static Logger _logger = LoggerUtils.getLogger(CompositeReportPDF.class);

	public CompositeReportPDF(Report aReport, WOContext aContext)
	{
		super(aReport, aContext);
	}
	
}
