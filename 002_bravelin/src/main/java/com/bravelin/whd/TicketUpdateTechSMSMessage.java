/*
 * Supplies short values for an SMS tech notification: the client's first initial, and the ticket
 * subject and question text trimmed of whitespace, with null turned into "".
 */
package com.bravelin.whd;

import com.webobjects.appserver.WOContext;

public class TicketUpdateTechSMSMessage extends TicketUpdateClientMessage {
	public String clientFirstInitial;
	public String trimmedSubject;
	public String trimmedQuestionText;
	
    public TicketUpdateTechSMSMessage(WOContext context) {
        super(context);
    }
    
    /**
     * With no first name, it returns the value stored by an earlier call, which is null until a
     * first name has been seen.
     */
    public String clientFirstInitial() {
    	if (client().firstName() == null || client().firstName().length() < 1) {
    		return clientFirstInitial;
    	}	else {
    		clientFirstInitial = client().firstName().substring(0, 1);
    	}
    	
    	return clientFirstInitial;
    }
    
    public String trimmedSubject() {
    	if (aJobTicket.subject() == null) {
    		trimmedSubject = "";
    	} else {
    	trimmedSubject = aJobTicket.subject().trim();
    	}
    	
    	return trimmedSubject;
    }
    
    public String trimmedQuestionText() {
    	if (aJobTicket.questionText() == null) {
    		trimmedQuestionText = "";
    	} else {
    	trimmedQuestionText = aJobTicket.questionText().trim();
    	}
    	
    	return trimmedQuestionText;
    }
}
