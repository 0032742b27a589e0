/*
 * Marks the tech update message as HTML and lets a loop over statusTypeLinks tell when it has
 * reached the final link.
 */
package com.bravelin.whd;

import com.webobjects.appserver.WOContext;

public class TicketUpdateTechMessageHTML extends TicketUpdateTechMessage {
    
	public TicketUpdateTechMessageHTML(WOContext context) {
		super(context);
	}
	public boolean isHtmlMessage() {return true;}
	
	
	public int statusTypeLinkIndex;
	public boolean aStatusTypeLinkIsLastItem(){
		// With 3 links, index 2 gives 3 == 2 + 1, so it is true.
		return statusTypeLinks().count() == (statusTypeLinkIndex + 1);
	}
	public Boolean formatForCalendar = null;

}
