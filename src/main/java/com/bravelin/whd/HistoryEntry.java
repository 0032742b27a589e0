/*
 * Holds one saved history line of a job ticket: its text, date, optional type code and the user
 * who wrote it. Each accessor reads or writes the record's stored value under its key. The writer
 * is kept in one of two relationships, tech or client. setCreator picks the one that matches the
 * user's kind, and creator reads them back with the tech first.
 */
package com.bravelin.whd;

import com.webobjects.foundation.NSTimestamp;

public class HistoryEntry extends MDSGenericRecord
{
	// Kinds of entry; a plain note has no type.
	public static final Integer EMAIL = new Integer(1);
	public static final Integer EMAIL_WITH_ERROR = new Integer(2);
	public static final Integer TECH_ASSIGNMENT = new Integer(3);
	public static final Integer TECH_ESCALATION = new Integer(4);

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

	/**
	 * The ticket can be reached both through the raw jobTicketId key and through the jobticket
	 * relationship, and the setters here write those two keys separately.
	 */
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
        // When both tech and client are set, the tech wins; when neither is set the result is
        // null.
        HelpdeskUser creator = tech();
        if ( creator == null ) creator = client();
        return creator;
    }
	
    public Number type() {
        return (Number)storedValueForKey("type");
    }

    public void setType(Number value) {
        takeStoredValueForKey(value, "type");
    }

    /** Longer text shown under the entry, e.g. the recipients of an e-mail. */
    public void setDetailText(String value) {
        takeStoredValueForKey(value, "detailText");
    }

    /** Sets the tech or the client, by the user's kind; any other user leaves both unset. */
    public void setCreator(HelpdeskUser user) {
        // Tech is tested first. A null user fails both instanceof tests, and neither branch clears
        // the other relationship, so a tech or client set earlier stays in place.
        if (user instanceof Tech) {
            setTech((Tech)user);
        } else if (user instanceof Client) {
            setClient((Client)user);
        }
    }
}
