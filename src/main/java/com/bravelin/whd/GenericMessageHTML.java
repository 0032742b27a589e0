package com.bravelin.whd;

import com.webobjects.appserver.WOContext;

/**
 * HTML variant of the generic message: the mail factory asks for the template name plus "HTML"
 * when clients get HTML e-mail, as with TicketUpdateTechMessageHTML.
 */
public class GenericMessageHTML extends GenericMessage {

	public GenericMessageHTML(WOContext context) {
		super(context);
	}
}
