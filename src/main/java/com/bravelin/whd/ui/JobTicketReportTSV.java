/*
 * Exports tickets as a tab-separated download named WHD_Tickets.tsv. The columns come from the
 * session tech's saved ticket column preferences, read through a ColumnSelectionsHandler. That
 * handler's caches are cleared at the start of every render. For each ticket,
 * ticketNotesToXmlString turns all of its notes into one TSV-ready string, with times shown in the
 * tech's business zone.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.ClientNote;
import com.bravelin.whd.CustomField;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechNote;
import com.bravelin.whd.importer.TicketNoteImportHandler;
import com.bravelin.whd.util.ColumnSelectionsHandler;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimestamp;
import com.webobjects.foundation.NSTimestampFormatter;

public class JobTicketReportTSV extends TSVComponent {
	public JobTicket aJobTicket;
	public boolean useDepartments;
	public NSTimestampFormatter dateTime;
	public NSTimestamp currentDate = new NSTimestamp();
	public Tech currentTech;
	public TechNote aTechNote;
	public ClientNote aClientNote;
	public WODisplayGroup ticketDG;
	public ColumnSelectionsHandler columnSelectionsHandler;

	public JobTicketReportTSV(WOContext context) {
		super(context);
		setFilename("WHD_Tickets.tsv");
		// Casts session() to Session and reads currentTech(), so building this component needs a
		// session with a current tech. The preferences are read under the key "ticketColumnPrefs".
		columnSelectionsHandler = new ColumnSelectionsHandler(CustomField.TICKET_TYPE, ((Session)session()).currentTech(), "ticketColumnPrefs", 2);
	}

	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Clears the cached column selections before rendering, so each export rebuilds them from
		// the current preferences instead of reusing an earlier render's results.
		columnSelectionsHandler.clearCaches();
		super.appendToResponse(aResponse, aContext);
	}

	public JobTicket aJobTicket() { return aJobTicket; }
	public void setAJobTicket(JobTicket newAJobTicket) { aJobTicket = newAJobTicket; }
	public WODisplayGroup ticketDG() { return ticketDG; }
	public void setTicketDG(WODisplayGroup newTicketDG) { ticketDG = newTicketDG; }
	public boolean useDepartments() { return useDepartments; }
	public void setUseDepartments(boolean newUseDepartments) { useDepartments = newUseDepartments; }
	public NSTimestampFormatter dateTime() { return dateTime; }
	public void setDateTime(NSTimestampFormatter newDateTime) { dateTime = newDateTime; }
	public void setCurrentTech(Tech newCurrentTech) { currentTech = newCurrentTech; }

	/**
	 * Times are formatted with the session tech's business zone, not the server default, before
	 * the notes are handed to the import handler's TSV formatter.
	 */
	public String ticketNotesToXmlString() {
		NSArray ticketNotes = aJobTicket().allTicketNotes();
		NSTimestampFormatter timeFormatter = ((Session)session()).currentTech().resolvedBusinessZone().dateTimeFormatter();
		return TicketNoteImportHandler.ticketNotesToTSVFormattedXmlString(ticketNotes, timeFormatter);
	}
}
