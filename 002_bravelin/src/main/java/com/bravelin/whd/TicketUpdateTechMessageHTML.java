/*
 * A tech update message rendered as HTML, because isHtmlMessage returns true here.
 */
package com.bravelin.whd;

import com.webobjects.appserver.WOContext;

public class TicketUpdateTechMessageHTML extends TicketUpdateTechMessage {
	public Boolean formatForCalendar;
	
	public TicketUpdateTechMessageHTML(WOContext context) {
        super(context);
		formatForCalendar = null;
    }
	
	public boolean isHtmlMessage() {
		return true;
	}
}
