/*
 * Sets up a ticket report for PDF output with charts drawn as SVG, switched on in the constructor.
 * The request-cycle overrides only pass through to the superclass, and chartSvgString returns the
 * chart's bytes as text.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Report;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;

import org.apache.log4j.Logger;

public class TicketReportPDF extends TicketReportComponent {

    protected static Logger  _logger = LoggerUtils.getLogger(TicketReportPDF.class);
	
	public TicketReportPDF(Report report, WOContext context) {
		super(report, context);
		setUseSvgForCharts(true);
	}
	
	public void appendToResponse(WOResponse aResponse, WOContext context) {
		
		super.appendToResponse(aResponse, context);
		
	}

	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest, aContext);
	}	
	
	/** Returns the SVG document representing the chart for this report, as a String.
	 */
	public String chartSvgString() {
		// No charset is given, so the bytes are decoded with the platform default charset.
		String chartSvgData = new String(anImage.bytes());
		_logger.debug("chartSvgData = \n"+chartSvgData);
		return chartSvgData;
	}
	
}
