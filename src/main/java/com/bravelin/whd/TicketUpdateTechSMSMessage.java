/*
 * Supplies the SMS text for a ticket update, which the preference builds from the current ticket.
 */
package com.bravelin.whd;

import com.webobjects.appserver.WOContext;

public class TicketUpdateTechSMSMessage extends TicketUpdateClientMessage {

    public TicketUpdateTechSMSMessage(WOContext context) {
        super(context);
    }
    
    public String smsMessage() {
    	return preference().smsMessageForTicket(aJobTicket);
    }

}
