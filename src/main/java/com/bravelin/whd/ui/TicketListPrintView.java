/*
 * Holds the display group, list panel, column selections and fetch-limit flag passed in by the
 * calling page, so its template can render a printable ticket list without fetching anything
 * itself.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.util.ColumnSelectionsHandler;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;

/**
 * Printable page of a ticket list, showing the list's tickets with the columns the tech chose.
 */
public class TicketListPrintView extends WOComponent {

	public WODisplayGroup ticketDG;
	public ListPanel listPanel;
	public ColumnSelectionsHandler columnSelectionsHandler;
	public boolean fetchLimitReached;

	public TicketListPrintView(WOContext context) {
		super(context);
	}

	/**
	 * Each setter stores the reference it is given, so the page prints whatever objects and
	 * selections the caller's display group and handler hold at render time.
	 */
	public void setTicketDG(WODisplayGroup newTicketDG) { ticketDG = newTicketDG; }
	public void setListPanel(ListPanel newListPanel) { listPanel = newListPanel; }
	public void setColumnSelectionsHandler(ColumnSelectionsHandler newColumnSelectionsHandler) { columnSelectionsHandler = newColumnSelectionsHandler; }
	public void setFetchLimitReached(boolean newFetchLimitReached) { fetchLimitReached = newFetchLimitReached; }
}
