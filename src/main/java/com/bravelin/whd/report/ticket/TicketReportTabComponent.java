/*
 * Builds a TicketReport on demand from this tab's report and the session's current tech, and keeps
 * it until the next render. Saving checks the report's categories before the superclass save runs.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.whd.Session;
import com.bravelin.whd.report.ReportTabComponent;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

public class TicketReportTabComponent extends ReportTabComponent {

	private TicketReport _ticketReport;
	
	public TicketReportTabComponent(WOContext context) {
		super(context);
	}

	public TicketReport ticketReport() {
		if (_ticketReport == null) {
			_ticketReport = new TicketReport(report(), ((Session)session()).currentTech());
		}
		return _ticketReport;
	}
	
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		_logger.debug("TicketReportTabComponent.appendToResponse(): Component name = "+name());
		// Clearing the cache makes the next ticketReport() call rebuild it from the current report
		// and tech.
		_ticketReport = null;
		super.appendToResponse(aResponse, aContext);
	}
	
	public WOComponent saveAction() {
		
		Object reportTemplateFileData = null;
		
		ticketReport().validateCategories();
		
		return super.saveAction();
	}

	
}
