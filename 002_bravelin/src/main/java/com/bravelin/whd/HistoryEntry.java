package com.bravelin.whd;

import com.webobjects.foundation.NSTimestamp;

/**
 * A history line on a job ticket, with a tech or a client as its creator.
 */
public class HistoryEntry extends MDSGenericRecord
{
	public Number id() {
		return (Number)storedValueForKey("id");
	}

	public void setId(Number value) {
		takeStoredValueForKey(value, "id");
	}

	public String entryText() {
		return (String)storedValueForKey("entryText");
	}

	public void setEntryText(String value) {
		takeStoredValueForKey(value, "entryText");
	}

	public Number jobTicketId() {
		return (Number)storedValueForKey("jobTicketId");
	}

	public void setJobTicketId(Number value) {
		takeStoredValueForKey(value, "jobTicketId");
	}

    public NSTimestamp date() {
      return (NSTimestamp)storedValueForKey("date");
    }

    public void setDate(NSTimestamp value) {
      takeStoredValueForKey(value, "date");
    }

    public Tech tech() {
      return (Tech)storedValueForKey("tech");
    }

    public void setTech(Tech value) {
      takeStoredValueForKey(value, "tech");
    }

    /**
     * Relationship key is "jobticket", next to the numeric jobTicketId key.
     */
    public JobTicket jobticket() {
      return (JobTicket)storedValueForKey("jobticket");
    }

    public void setJobticket(JobTicket value) {
      takeStoredValueForKey(value, "jobticket");
    }

    public Client client() {
      return (Client)storedValueForKey("client");
    }

    public void setClient(Client value) {
      takeStoredValueForKey(value, "client");
    }

    public HelpdeskUser creator() {
        // A tech takes precedence. The client is used only when no tech is set, and the result is
        // null when neither is set.
        HelpdeskUser creator = tech();
        if ( creator == null ) creator = client();
        return creator;
    }
	
}
