/*
 * Subclass of the ticket list for mobile pages that adds a lazily read ticketListContainer
 * binding.
 */
package com.bravelin.whd.mobile;

import com.bravelin.whd.ui.TicketList;
import com.webobjects.appserver.WOContext;

public class MobileTicketList extends TicketList {
	private static final String _TICKET_LIST_CONTAINER_KEY = "ticketListContainer";

	public MobileTicketList(WOContext context) {
		super(context);
	}

	private String _ticketListContainer = null;

	public String ticketListContainer() {
		// The binding is read once and cached, but a null result is not cached, so the binding is
		// read again on the next call.
		if (_ticketListContainer == null) {
			_ticketListContainer = (String) valueForBinding(_TICKET_LIST_CONTAINER_KEY);
		}
		return _ticketListContainer;
	}
}
