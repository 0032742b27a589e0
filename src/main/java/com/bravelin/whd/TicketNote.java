/*
 * Common read view of a ticket note, so callers can list, date, attribute and render notes without
 * knowing the class behind them; TechNote implements it.
 */
package com.bravelin.whd;

import com.webobjects.foundation.NSTimestamp;

public interface TicketNote 
{
	public Number id();
	public String creator();
	public Number billingMinutes();
	public NSTimestamp date();
	public NSTimestamp creationDate();
	public String noteText();
	public Object creatorObject();
	public boolean isTechNote();
	public boolean isHidden();
	public String faqFormattedNoteTextForHtmlWithJavascript();
	public String faqFormattedNoteTextForHtml();
}
