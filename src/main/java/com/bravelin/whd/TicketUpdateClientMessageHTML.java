/*
 * A client update message rendered as HTML. isHtmlMessage returns true, so names and emails are
 * escaped and tech notes use HTML FAQ formatting. The template gets HTML formatters that are
 * created lazily and kept for the component's lifetime. Each construction writes an info line
 * through the inherited logger.
 */
package com.bravelin.whd;

import com.bravelin.util.MDSHtmlFormatter;
import com.bravelin.util.MDSWhitespaceOnlyHtmlFormatter;
import com.webobjects.appserver.WOContext;

public class TicketUpdateClientMessageHTML extends TicketUpdateClientMessage {

	public TicketUpdateClientMessageHTML(WOContext context) {
		super(context);
		_logger.info("Creating Ticket Update Client Message . . .");
	}

	public boolean isHtmlMessage() {
		return true;
	}

	private MDSHtmlFormatter _mdsHtmlFormatter = null;

	public MDSHtmlFormatter htmlFormatter() {
		if ( _mdsHtmlFormatter == null ) {
			_mdsHtmlFormatter = new MDSHtmlFormatter();
		}
		return _mdsHtmlFormatter;
	}
	
	private MDSWhitespaceOnlyHtmlFormatter _mdsWhitespaceOnlyHtmlFormatter = null;

	public MDSWhitespaceOnlyHtmlFormatter whitespaceOnlyHtmlFormatter() {
		if ( _mdsWhitespaceOnlyHtmlFormatter == null ) {
			_mdsWhitespaceOnlyHtmlFormatter = new MDSWhitespaceOnlyHtmlFormatter();
		}
		return _mdsWhitespaceOnlyHtmlFormatter;
	}
}
