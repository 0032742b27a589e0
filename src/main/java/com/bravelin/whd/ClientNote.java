/*
 * Persistent note written by a client on a job ticket, exposing its text, date, client and ticket
 * through stored key-value access. It fills the TicketNote role with fixed client-side answers:
 * never a tech note, never hidden, zero billing minutes. The creator is the client's last-first
 * name.
 */
package com.bravelin.whd;

import com.webobjects.foundation.NSTimestamp;

public class ClientNote extends MDSGenericRecord implements TicketNote {


	/**
	 * Both FAQ formatting methods return the stored note text unchanged, with no HTML or
	 * JavaScript processing.
	 */
	public String faqFormattedNoteTextForHtmlWithJavascript() {
		return noteText();
	}


	public String faqFormattedNoteTextForHtml() {
		return noteText();
	}


	public Number id() {
		return (Number) storedValueForKey("id");
	}

	public void setId(Number value) {
		takeStoredValueForKey(value, "id");
	}

	public Number jobTicketId() {
		return (Number) storedValueForKey("jobTicketId");
	}

	public void setJobTicketId(Number value) {
		takeStoredValueForKey(value, "jobTicketId");
	}

	public String noteText() {
		return (String) storedValueForKey("noteText");
	}

	public void setNoteText(String value) {
		takeStoredValueForKey(value, "noteText");
	}

	public NSTimestamp date() {
		return (NSTimestamp) storedValueForKey("date");
	}

	public void setDate(NSTimestamp value) {
		takeStoredValueForKey(value, "date");
	}

	public Number clientId() {
		return (Number) storedValueForKey("clientId");
	}

	public void setClientId(Number value) {
		takeStoredValueForKey(value, "clientId");
	}

	public JobTicket jobticket() {
		return (JobTicket) storedValueForKey("jobticket");
	}

	public void setJobticket(JobTicket value) {
		takeStoredValueForKey(value, "jobticket");
	}

	public Client client() {
		return (Client) storedValueForKey("client");
	}

	public void setClient(Client value) {
		takeStoredValueForKey(value, "client");
	}

	public boolean isTechNote() {
		return false;
	}

	public String creator() {
		// Returns an empty string when the note has no client, so callers never get null here.
		return (client() != null) ? client().lastFirst() : "";
	}

	public NSTimestamp creationDate() {
		return date();
	}

	public boolean isHidden() {
		return false;
	}

	public String hiddenSymbol() {
		// Always the visible icon, because isHidden always reports false for client notes.
		return "/helpdesk/client_note_visible.gif";
	}

	public Number billingMinutes() {
		// Client notes carry no billable time, so this is always zero.
		return new Integer(0);
	}

	public Object creatorObject() {
		return client();
	}
}
