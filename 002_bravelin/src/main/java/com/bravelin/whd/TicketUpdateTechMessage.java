/*
 * Extends the client message for technicians. It turns each of the subscriber's status types into
 * a mailto link that updates the ticket with that status, and builds links for adding visible or
 * hidden notes and for deleting the ticket. The status types are fetched through editing context
 * ec with a subscriberId binding, so ec and aJobTicket must be set before rendering.
 * isTechTemplate returns true, so every name string includes the email address.
 */
package com.bravelin.whd;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSHtmlFormatter;
import com.bravelin.util.MDSUrlEncoderFormatter;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.MDSWhitespaceOnlyHtmlFormatter;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

public class TicketUpdateTechMessage extends TicketUpdateClientMessage {
	public NSArray statusTypesList;
	public StatusType statusType;
	public String addressForAddingNoteTech;
	public String aStatusTypeLink;
	
	public TicketUpdateTechMessage(WOContext context) {
        super(context);
    }

    /**
     * The link cache is cleared before super renders so the links are rebuilt for the current
     * ticket; statusTypesList is cleared after rendering so the next render fetches it again.
     */
    public void appendToResponse(final WOResponse aResponse, final WOContext aContext) {
        _statusTypeLinks = null;
        super.appendToResponse(aResponse, aContext);
        statusTypesList = null;
    }

	public boolean isTechTemplate() {
		return true;
	}
	
	/**
	 * Cached for one render. appendToResponse clears it and statusTypesList.
	 */
	private NSArray _statusTypeLinks = null;
	
	/**
	 * The link text is the raw status name, while the href carries the encoded name. Each link
	 * also overwrites addressForAddingNoteTech, which ends up holding the last status type's
	 * address.
	 */
	public NSArray statusTypeLinks() {
		if ( _statusTypeLinks == null ) {
			NSMutableArray links = new NSMutableArray();
			NSArray stList = statusTypesList();
			Enumeration enumeration = stList.objectEnumerator();
			while ( enumeration.hasMoreElements() ) {
				StatusType st = (StatusType) enumeration.nextElement();
				String link = "<a href=\"" + _hrefForAddingTechNoteWithStatusType(st, false) + "\">"
					+ st.statusTypeName() + "</a>";
				links.addObject(link);
			}
			_statusTypeLinks = links;
		}
		return _statusTypeLinks;
	}

	/**
	 * Runs the StatusTypes fetch specification on the StatusType entity, with subscriberId taken
	 * from the ticket preference; the result stays in the public field until appendToResponse
	 * clears it.
	 */
	public NSArray statusTypesList() {
		if ( statusTypesList == null ) {
			NSDictionary bindings = new NSDictionary(
					aJobTicket.preference().subscriberId(),
					"subscriberId");
			statusTypesList = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
					ec, "StatusType", "StatusTypes", bindings);
		}
		return statusTypesList;
	}
	
	/**
	 * Deletion is allowed when the ticket has no client tech; otherwise that tech's setting
	 * decides.
	 */
	public boolean allowTicketDelete() {
		boolean allow = true;
		if ( tech() != null ) {
			allow = tech().allowTechTicketDeleteBoolean();
		}
		return allow;
	}
	
	/**
	 * A null status or name leaves the Status part empty. For a status named "On Hold", the spaces
	 * survive urlEncode as a token and end up as On%20Hold in the subject.
	 */
	public String _hrefForAddingTechNoteWithStatusType( StatusType st, boolean hiddenNote ) {
		String stName = "";
		if ( st != null && st.statusTypeName() != null ) {
			stName = st.statusTypeName();
			stName = stName.replaceAll(" ", "__XX__"); // replace spaces with a placeholder token
			stName = MDSUtils.urlEncode(stName); // encode the URL, but not the spaces
			stName = stName.replaceAll("__XX__", "%20"); // replace the placeholder tokens with %20 . . .
		}
		// Decoded, the subject reads "Ticket:<id> Action:TechUpdate Hidden:YES|NO Status:<name>".
		addressForAddingNoteTech =
			"mailto:" + emailTicketAddress() +
			"?Subject=Ticket%3a" +
			aJobTicket.jobTicketId() +
			"%20Action%3a" +
			"TechUpdate" +
			"%20Hidden%3a" +
			(hiddenNote ? "YES" : "NO") +
			"%20Status%3a" +
			stName +
			"&body=REPLACE%20THIS%20TEXT%20WITH%20YOUR%20NOTE%20FOR%20TICKET%20" +
			aJobTicket.jobTicketId() +
			".%20Do%20not%20include%20your%20signature." +
			"%20You%20may%20update%20the%20ticket%20status%20by%20appending" +
			"%20the%20new%20status%20to%20the%20subject.";
		return addressForAddingNoteTech;
	}

    /**
     * Subject uses Action TechDelete. Unlike the note links, the address is not stored in a field.
     */
    public String hrefForDeletingTicket() {
        String address =
            "mailto:" + emailTicketAddress() +
            "?Subject=Ticket%3a" +
            aJobTicket.jobTicketId() +
            "%20Action%3a" +
            "TechDelete" +
            "&body=Send%20this%20message%20to%20delete%20Ticket%20" +
            aJobTicket.jobTicketId() +
            ".%20The%20message%20body%20will%20be%20ignored.";

        return address;
    }

    /**
     * No status and not hidden; hrefForAddingHiddenTechNote differs only by passing true, giving
     * Hidden:YES.
     */
    public String hrefForAddingTechNote() {
    	return _hrefForAddingTechNoteWithStatusType(null, false);
    }


    public String hrefForAddingHiddenTechNote() {
    	return _hrefForAddingTechNoteWithStatusType(null, true);
    }
    
    private MDSUrlEncoderFormatter _mdsUrlEncoderFormatter = null;
    
    /**
     * This formatter and the two below are created once per component and reused across renders,
     * unlike the per-render caches.
     */
    public MDSUrlEncoderFormatter urlEncoderFormatter() {
    	if ( _mdsUrlEncoderFormatter == null ) {
    		_mdsUrlEncoderFormatter = new MDSUrlEncoderFormatter();
    	}
    	return _mdsUrlEncoderFormatter;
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
