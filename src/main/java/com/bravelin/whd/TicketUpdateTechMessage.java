package com.bravelin.whd;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSHtmlFormatter;
import com.bravelin.util.MDSUrlEncoderFormatter;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.MDSWhitespaceOnlyHtmlFormatter;
import com.bravelin.whd.util.EmailMessageDescriptorUtils;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

/**
 * Technician version of the ticket update email. Its links are mailto addresses whose subject
 * carries the ticket id and an action, so a reply acts on the ticket.
 */
public class TicketUpdateTechMessage extends TicketUpdateClientMessage {

    public NSArray statusTypesList;
    public StatusType statusType;
    public String addressForAddingNoteTech;
    public String aStatusTypeLink;

////////////////////////////
////////// INITIALIZATION
////////////////////////////
    public TicketUpdateTechMessage(WOContext context) {
        super(context);
    }
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    	//reset _allSortedNotes as aJobTicket may have changed
    	_allSortedNotes = null;
    	// These caches are built from the ticket's notes too, so they are cleared with
    	// _allSortedNotes before each render.
    	_sortedEmailNotesForTechs = null;
    	_remainingTechNotesCount = null;
    	_statusTypeLinks = null;
    	super.appendToResponse(aResponse, aContext);
    	statusTypesList = null;
    }
	
	public boolean isTechTemplate() {return true;}


////////////////////////////
////////// PAGE ELEMENTS
////////////////////////////
	private NSArray _statusTypeLinks = null;
	/**
	 * Each entry is a full HTML anchor, one per status type. The list is built once per render
	 * and is cleared in appendToResponse.
	 */
	public NSArray statusTypeLinks() {
		//Only create _statusTypeLinks array if it hasn't already been created for the current subscribed aJobTicket
		if (_statusTypeLinks == null) {
			NSMutableArray links = new NSMutableArray();
			NSArray stList = statusTypesList();
			Enumeration<?> objEnum = stList.objectEnumerator();
			while(objEnum.hasMoreElements()) {
				StatusType st = (StatusType)objEnum.nextElement();
				//Use false for the hidden tech note parameter because we want the status type to change through the e-mail message
				String link = "<a href=\"" + _hrefForAddingTechNoteWithStatusType(st, false) + "\">"+ st.statusTypeName() + "</a>";
				links.addObject(link);
			}
			_statusTypeLinks = links;
		}
		return _statusTypeLinks;
	}
	
	public NSArray statusTypesList() {
		if (statusTypesList == null) {
			// Only the status types of the ticket's own subscriber are fetched. The result is kept
			// in the public field, so a value already set there is used as is.
			NSDictionary bindings = new NSDictionary(aJobTicket.preference().subscriberId(), "subscriberId");
			statusTypesList = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(aJobTicket.editingContext(), "StatusType", "StatusTypes", bindings);
		}
		return statusTypesList; 
	}
	
	public boolean allowTicketDelete() {
		// With no tech, deleting is allowed. Only a tech whose delete flag is not true is refused.
		boolean allow = true;
		if (tech() != null) {
			if (tech().allowTechTicketDeleteBoolean() != true) {
				allow = false;
			}
		}
		return allow;
	}
	
	/**
	 * Builds a subject of the form "label:id Action:TechUpdate Hidden:.. Status:..", where %3a is
	 * ':' and %20 is a space. It also stores the result in addressForAddingNoteTech. A null status
	 * type or name leaves Status empty.
	 */
	public String _hrefForAddingTechNoteWithStatusType(StatusType st, boolean hiddenNote){
		// This here so that if we don't specify a StatusType, a blank value will be returned, instead of nothing
		String statusTypeName = "";
		//Empty string that will insert a blank for Status
		if ((st != null) && (st.statusTypeName() != null)) {
			statusTypeName = st.statusTypeName();
			//Special way to handle leaving whitespace chars in parameters
			statusTypeName = statusTypeName.replaceAll(" ", "__XX__");
			statusTypeName = MDSUtils.urlEncode(statusTypeName);
			statusTypeName = statusTypeName.replaceAll("__XX__","%20");
		}

		boolean billingEnabled = preference().billingEnabledBoolean();
		addressForAddingNoteTech = new StringBuilder()
										.append("mailto:")
										.append(emailTicketAddress())   
										.append("?Subject=")
										.append(MDSUtils.urlEncodeWithPercent20ForSpaces(EmailMessageDescriptorUtils.subjectTicketLabel()))
										.append("%3a").append(aJobTicket.jobTicketId())
										.append("%20Action%3a").append("TechUpdate")
										.append("%20Hidden%3a").append(hiddenNote ? "YES" : "NO")
										.append("%20Status%3a").append(statusTypeName)
										.append("%20EmailClient%3a").append(new Integer(1).equals(aJobTicket.sendClientEmail()) ? "YES" : "NO")
										.append("%20Reassign%3a") //Insert blank
										.append("%20MinutesWorked%3a") //Insert blank
										//Only add BillingRate to the message, if we have billing rates
										.append(billingEnabled ? "%20BillingRate%3a" : "")
										.toString();
		return addressForAddingNoteTech;
	}
	
	
	/**
	 * Delete link. "&body=" starts a second mailto field whose text tells the sender the body is
	 * ignored.
	 */
	public String hrefForDeletingTicket() {
		return new StringBuilder()
								.append("mailto:")
								.append(emailTicketAddress())
								.append("?Subject=")
								.append(MDSUtils.urlEncodeWithPercent20ForSpaces(EmailMessageDescriptorUtils.subjectTicketLabel()))
								.append("%3a")
								.append(aJobTicket.jobTicketId())
								.append("%20Action%3a").append("TechDelete")
								.append("&body=Send%20this%20message%20to%20delete%20Ticket%20")
								.append(aJobTicket.jobTicketId())
								.append(".%20The%20message%20body%20will%20be%20ignored.")
								.toString();
	}

	public String hrefForAddingTechNote() {
		return _hrefForAddingTechNoteWithStatusType(null, false);
	}
	
	public String hrefForAddingHiddenTechNote() {
		return _hrefForAddingTechNoteWithStatusType(null, true);
	}
	
	private MDSUrlEncoderFormatter _mdsUrlEncoderFormatter = null;
	public MDSUrlEncoderFormatter urlEncoderFormatter(){
		if(_mdsUrlEncoderFormatter == null)
			_mdsUrlEncoderFormatter = new MDSUrlEncoderFormatter();
		return _mdsUrlEncoderFormatter;
	}
	
	private MDSHtmlFormatter _mdsHtmlFormatter = null;
	public MDSHtmlFormatter htmlFormatter(){
		if(_mdsHtmlFormatter == null)
			_mdsHtmlFormatter = new MDSHtmlFormatter();
		return _mdsHtmlFormatter;
	}
	
	private MDSWhitespaceOnlyHtmlFormatter _mdsWhitespaceOnlyHtmlFormatter = null;
	public MDSWhitespaceOnlyHtmlFormatter whitespaceOnlyHtmlFormatter(){
		if(_mdsWhitespaceOnlyHtmlFormatter == null)
			_mdsWhitespaceOnlyHtmlFormatter = new MDSWhitespaceOnlyHtmlFormatter();
		return _mdsWhitespaceOnlyHtmlFormatter;
	}

	private NSArray _allSortedNotes = null;
	private NSArray _allSortedNotes(){
		if(_allSortedNotes == null){
			_allSortedNotes = aJobTicket.sortedNotes();
		}
		return _allSortedNotes;
	}
	
	private NSArray _sortedEmailNotesForTechs = null;
	/**
	 * Recomputed on every call even though the result is kept in a field. With no note limit in
	 * the preference, every note is returned.
	 */
	public NSArray sortedEmailNotesForTechs(){
		_sortedEmailNotesForTechs = aJobTicket.sortedNotes();
			Number noteLimit = preference().emailNoteLimitForTechs(); 
			if(noteLimit != null){
				_sortedEmailNotesForTechs = _mostRecentNotesFromNoteArray(_sortedEmailNotesForTechs, noteLimit.intValue());
		}
		return _sortedEmailNotesForTechs;
	}
	
	private Integer _remainingTechNotesCount = null;
	/**
	 * Number of notes left out of the email: all notes minus the emailed ones. It stays null when
	 * the ticket returns no notes array.
	 */
	public Integer remainingTechNotesCount(){
		if(_remainingTechNotesCount == null){
			NSArray allTechNotes = _allSortedNotes();
			NSArray emailTechNotes = sortedEmailNotesForTechs();
			if(allTechNotes != null)
				_remainingTechNotesCount = new Integer(allTechNotes.count() - emailTechNotes.count());
		}
		return _remainingTechNotesCount;
	}
	
	public boolean showActionLinks(){
		boolean showActionLinks = true;
		//Check to make sure Email Action Links are enabled
		showActionLinks = new Integer(1).equals(aJobTicket.preference().emailActionLinks());
		//Check to make sure the aJobTicket's subscriber account is fully enabled
		showActionLinks = showActionLinks && new Integer(1).equals(aJobTicket.preference().emailAccount().emailEnabled());
		//Check to make sure the ticket itself is not deleted
		showActionLinks = showActionLinks && new Integer(1).equals(aJobTicket.deleted()) == false;
		return showActionLinks;
	}
	
	public boolean noteBottomRowNotEmpty(){
		// A null count is read as zero.
		int remainingNotes = remainingTechNotesCount() == null ? 0 : remainingTechNotesCount().intValue();
		return showActionLinks() || remainingNotes > 0;
	}

}
