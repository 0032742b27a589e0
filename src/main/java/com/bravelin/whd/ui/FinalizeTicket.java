package com.bravelin.whd.ui;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

import org.apache.log4j.Logger;

/**
 * This page is generated after all required information has been provided.
 *
 */

public class FinalizeTicket extends WOComponent {

    /* Static class variables */

	protected static Logger _logger = LoggerUtils.getLogger(FinalizeTicket.class);

    /* Component binding variables */
	/** default action flag binding */
	public Boolean defaultAction;
        
    /** client the ticket was created for */
    public Client aClient;

	/** callback action binding */
	public String callBackAction;

    /* Instance methods */
    public FinalizeTicket(WOContext context) {
        super(context);
    }

	public Boolean defaultAction() {
		return defaultAction;
	}

	public void setDefaultAction(Boolean newDefaultAction) {
		defaultAction=newDefaultAction;
	}

    public Client aClient() {
        return aClient;
    }

    public void setAClient(Client newAClient) {
        aClient = newAClient;
    }

	public String callBackAction() {
		return callBackAction;
	}

	public void setCallBackAction(String newCallBackAction) {
		callBackAction = newCallBackAction;
	}

    /**
     * Returns the confirmation message for the new ticket, with the
     * ticket ID and, if an e-mail is sent, the client's e-mail address filled in.
     * @return String for the client.
     */
    public String emailConfirmationMessage() {
        String msg;

        // When the client's preference is NO_EMAIL_ON_CLIENT_UPDATES, the plain creation text is
        // used. Otherwise the e-mail text is used, with the client's address filled into
        // placeholder 2.
        if (Preference.NO_EMAIL_ON_CLIENT_UPDATES.equals(
            (aClient().preference().sendReceiptConfirmation()))) {
            msg = (String) ((Session) session()).translationDict().objectForKey(
                    "ft.msg.tktCreationConfirmation");
        } else { 
            msg = (String)((Session)session()).translationDict().objectForKey("ft.msg.emailConfirmation");
            msg = LocalizationUtils.replaceVar(msg, 2, aClient.email());
        }

        // The parent must answer "newTicketId". If it is null, the error is logged and
        // "unavailable" is shown in place of the ID.
        Number ticketId = (Number)parent().valueForKey("newTicketId");
        String ticketIdStr = null;
        if (ticketId == null) {
            ticketIdStr = "unavailable";
            _logger.error("INTERNAL ERROR: Could not get Ticket ID in FinalizeTicket.emailConfirmationMessage().");
        } else
            ticketIdStr = ticketId.toString();
        // Placeholder 1 receives the ticket ID in both message variants.
        msg = LocalizationUtils.replaceVar(msg, 1, ticketIdStr);

        return msg;
    }
}
