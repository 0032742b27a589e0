/*
 * Renders the client-facing ticket update email as a WebObjects component. appendToResponse pulls
 * the ticket, attachment and partialDocument bindings by hand when no ticket was set, then clears
 * every per-render cache and resets the row colour generator before the superclass renders.
 * Rendering then calls the accessors here, which build icon URLs from the preference's host
 * address, mailto links for adding a note or cancelling, greetings and note text chosen by ticket
 * state and message format, and note lists trimmed to a preference limit. The note caches depend
 * on each other: the remaining count is computed from both the full visible list and the trimmed
 * email list.
 */
package com.bravelin.whd;

import com.bravelin.util.EmbeddableResourcesManager;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.RowColorGenerator;
import com.bravelin.util.TagReplacementUtils;
import com.bravelin.whd.util.EmailMessageDescriptorUtils;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSRange;
import com.webobjects.foundation.NSTimestampFormatter;

import org.apache.log4j.Logger;

/**
 * Message template for the ticket update message sent to clients.
 */
public class TicketUpdateClientMessage extends HelpdeskUserMessageTemplate {

    static final long serialVersionUID = 1L;

    protected static Logger _logger = LoggerUtils.getLogger(TicketUpdateClientMessage.class);

    public JobTicket aJobTicket;

    // aTicketAttachment binding of TicketUpdateClientMessage:
    // (TicketAttachment)valueForBinding("aTicketAttachment")
    public TicketAttachment aTicketAttachment;

    public Asset aAsset;

    public String aRecipient;
    
    /**
     * Filled from the binding in appendToResponse only when aJobTicket was still null at that
     * point.
     */
    public boolean partialDocument = false;

    /**
     * Formats timestamps as two-digit month, day and year separated by slashes.
     */
    public NSTimestampFormatter formatter = new NSTimestampFormatter("%m/%d/%y");

    public static final String EMAIL_ICONS_CONTEXT = "/helpdesk/email_icons/";

    public static final String CLIENT_INFO_ICON = "info_icon.gif";

    public static final String TICKET_INFO_ICON = "wrench.gif";

    public static final String NOTES_ICON = "stickies.gif";

    public static final String ASSET_ICON = "asset_icon.gif";

    public static final String ADD_NOTE_BUTTON = "add_note.gif";

    public static final String ADD_HIDDEN_NOTE_BUTTON = "add_hidden_note.gif";

    public static final String DELETE_BUTTON = "delete.gif";

    public static final String CANCEL_TICKET_BUTTON = "cancel.gif";

    public static final String YES_BUTTON = "/helpdesk/client/yes_button.gif";

    public static final String NO_BUTTON = "/helpdesk/client/no_button.gif";

    /**
     * Put in front of the ticket id by beginAndEndMessage when ticket replies are allowed.
     */
    public static final String BEGIN_AND_END_MESSAGE = "TlCKET #";

    public TicketNote aNote;

    // These are needed to differentiate the Cancel messages from the Add note
    // messages.
    public String cancelTicketEmailAddress;

    public String addressForAddingNote;

    @Override
    public void init(
            Preference preference,
            EmbeddableResourcesManager embeddableResourcesManager,
            HelpdeskUser recipientHelpdeskUser,
            NSArray allRecipientAddresses) {

        super.init(
                preference,
                embeddableResourcesManager,
                recipientHelpdeskUser,
                allRecipientAddresses);
    }

    /**
     * Returning false turns off WebObjects' automatic copying between bindings and instance
     * variables, which is why appendToResponse reads the bindings itself.
     */
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    public boolean isTechTemplate() {

        return false;
    }

    /**
     * True only when the ticket has no assets (a null or empty array) and does have a model set.
     */
    public boolean usingModelOnly() {
        return (((aJobTicket.assets() == null || aJobTicket.assets().count() == 0) && (aJobTicket.model() != null)) ? true
                : false);
    }
    
	public RowColorGenerator rowColorGenerator = new RowColorGenerator();

	private TicketPermission		_ticketPermission;
	/**
	 * Fetched from the preference on first use and kept until appendToResponse clears it for the
	 * next render.
	 */
	public TicketPermission ticketPermission() {
		
		if( _ticketPermission == null) {

			_ticketPermission	= preference().ticketPermission();
		}

		return _ticketPermission;
	}
	
	private NSDictionary _hiddenAssetDictionary;
	
	/**
	 * Built once per render with hideNoAttributes set to false and reused until appendToResponse
	 * clears the cache.
	 */
	public NSDictionary hiddenAssetDictionary() {
		
		if( _hiddenAssetDictionary == null) {
			
			boolean hideNoAttributes;

			hideNoAttributes = false;
			
			_hiddenAssetDictionary  = 
				ticketPermission().generateIsHiddenDictionary(hideNoAttributes);
		}
		
		return _hiddenAssetDictionary;
	}
    
    @Override
    public void appendToResponse(WOResponse aResponse , WOContext aContext) {

        // This component does not synchronize with its bindings, so pull
        // them here when they were not set directly.
        if (aJobTicket == null) {

            // Bindings are read only when aJobTicket is still null, so values set directly through
            // setAJobTicket are not replaced by binding values.
            aJobTicket = (JobTicket)valueForBinding("aJobTicket");
            aTicketAttachment = (TicketAttachment)valueForBinding("aTicketAttachment");
            // Boolean.TRUE.equals gives false when the binding is missing or null, so
            // partialDocument defaults to a full document.
            partialDocument	= Boolean.TRUE.equals((Boolean)valueForBinding("partialDocument"));
        }

		// Clearing these caches makes a reused component instance recompute permissions and notes
		// for the current ticket instead of showing values from an earlier render.
		_ticketPermission			= null;
		_hiddenAssetDictionary		= null;
		_sortedNotesVisibleToClients= null;
		_remainingClientNotesCount	= null;
		_sortedEmailNotesForClients	= null;
		// Starting the colour generator from its initial state gives every render the same row
		// alternation.
		rowColorGenerator.reset();
        super.appendToResponse(aResponse , aContext);
    }

    public TicketUpdateClientMessage(WOContext context) {

        super(context);
    }

    // Simple key bindings
    public boolean isHtmlMessage() {

        // Always false here, so the name/email formatting, note formatting and tag replacement
        // below all take their plain-text branches.
        return false;
    }
 
    
  public String urlForTicketLogin() {
	  
	  return aJobTicket.urlForTicketLogin();
  }
   
    
    public String hrefForEmailIcon() {

    	return preference().emailIconUrl();
    }

   public String httpProtocolAndHostAddress() {
    	return preference().httpProtocolAndHostAddress();
    }

    
    
    /**
     * Each icon URL is the host address followed by /helpdesk/email_icons/ and the icon file name,
     * for example the host address plus /helpdesk/email_icons/info_icon.gif.
     */
    public String hrefForClientInfoIcon() {
        return  httpProtocolAndHostAddress()+EMAIL_ICONS_CONTEXT+CLIENT_INFO_ICON;
    }

    public String hrefForTicketInfoIcon() {
        return httpProtocolAndHostAddress()+EMAIL_ICONS_CONTEXT+TICKET_INFO_ICON;
    }

    public String hrefForNotesIcon() {
        return httpProtocolAndHostAddress()+EMAIL_ICONS_CONTEXT+NOTES_ICON;
    }

    public String hrefForAddNoteButton() {
    	//server absolute url
        return httpProtocolAndHostAddress()+EMAIL_ICONS_CONTEXT+ADD_NOTE_BUTTON;
    }

    public String hrefForAddHiddenNoteButton() {
    	//server absolute url
        return  httpProtocolAndHostAddress()+EMAIL_ICONS_CONTEXT+ADD_HIDDEN_NOTE_BUTTON;
    }

    public String hrefForDeleteButton() {
    	//server absolute url
        return  httpProtocolAndHostAddress() +EMAIL_ICONS_CONTEXT+DELETE_BUTTON;
    }

    public String hrefForCancelTicketButton() {
    	//server absolute url
        return  httpProtocolAndHostAddress()+EMAIL_ICONS_CONTEXT+CANCEL_TICKET_BUTTON;
    }

    public String hrefForYesIcon() {
        // The yes and no paths already start with /helpdesk/client/, so EMAIL_ICONS_CONTEXT is not
        // inserted here.
        return httpProtocolAndHostAddress()+YES_BUTTON;
    }

    public String hrefForIssueIsResolved() {
        // The flag is appended with an ampersand rather than a question mark, so it adds to the
        // query part of the ticket login URL.
        return urlForTicketLogin()+"&resolve=y";
    }

    public String hrefForSurvey() {
        return urlForTicketLogin()+"&survey=y";
    }

    public String hrefForNoIcon() {
        return httpProtocolAndHostAddress()+NO_BUTTON;
    }

    public String hrefForIssueIsNotResolved() {
        return urlForTicketLogin()+"&resolve=n";
    }


    public void setAJobTicket(JobTicket newAJobTicket) {
        aJobTicket = newAJobTicket;
    }

    public Client client() {
        // When the ticket has no reporting client, a new empty Client is returned so that name and
        // email lookups still have an object to work on.
        Client client = aJobTicket.clientReporter();
        if (client == null ) {
            client = new Client();
        }
        return client;
    }

    public Tech tech() {
        return aJobTicket.clientTech();
    }


    /**
     * A dummy Tech for general template getting out humanInfo
     * without having to do a test for it being a Tech.
     */
    private Tech _dummyTech;


    public Tech dummyTech() {
        // Created on first call and reused for the life of this component instance.
        if (_dummyTech == null ) {
            _dummyTech = new Tech();
        }
        return _dummyTech;
    }

    /**
     * Returns an empty string for a null user. Otherwise it starts with the full name and adds the
     * email for tech templates, for clients, and for techs when the preference allows it. Plain
     * text gives the name, a space and the email in angle brackets; HTML escapes the brackets and
     * wraps the address in a mailto anchor.
     */
    private String _userNameAndEmail(HelpdeskUser aUser) {

        String aString = "";

        if (aUser != null ) {
            aString = aUser.fullName();
            if (isTechTemplate()
                    ||
                    aUser instanceof Client
                    ||
                    (aUser instanceof Tech && preference().showTechEmailInClientMessageBoolean())
                    ) {

                if (isHtmlMessage()) {
                    aString = aString+" &lt;<a href=\"mailto:"+aUser.email()+"\">"+aUser.email()+"</a>&gt;";
                } else {
                    aString = aString+" <"+aUser.email()+">";
                }
            }
        }
        return aString;
    }

	/**
	 * Picks the HTML or the plain-text FAQ formatting of the tech note to match isHtmlMessage.
	 */
	protected String faqFormattedTechNote(TechNote aTechNote) {

		String	text;
		
		if( isHtmlMessage()) {

			text = aTechNote.faqFormattedNoteTextForHtml();
		}
		else {

			text = aTechNote.faqFormattedNoteTextForPlainText();
		}
		
		return text;
	}
    
    /**
     * Returns the text of aNote formatted for this message.
     * 
     * @return String
     */
    
    public String bbCodeFormattedNoteText() {
    	
    	// Stays null when aNote is null or is neither a ClientNote nor a TechNote. Client notes go
    	// through a BBCode formatter (HTML or text variant) and tech notes through FAQ formatting.
    	String	text;
    	
    	text	= null;
    	
        if( aNote instanceof ClientNote) {

        	if( isHtmlMessage()) {

        		text = bbCodeFormatter().format(aNote.noteText());
        	}
        	else {

        		text = bbCodeTextFormatter().format(aNote.noteText());
        	}
        }
        else if( aNote instanceof TechNote) {

        	text = faqFormattedTechNote((TechNote)aNote);
        }
        
        return text;
    }

    public String clientFullNameAndEmail() {

        return _userNameAndEmail(client());
    }

    public String techFullNameAndEmail() {

        // Returns null rather than an empty string when the ticket has no client tech.
        if (tech() != null) {
            return _userNameAndEmail(tech());
        }

        return null;
    }
    
    public String techGeneratorFullNameAndEmail() {

        return _userNameAndEmail(aJobTicket.userLoggedBy());
    }

    // ////////////////////////////////// Email //////////////////////////////////////
    public String hrefForAddingClientNote() {

    	    // A translation entry, when present, is used exactly as stored, with no tag
    	    // replacement and no URL encoding. Only the preference fallback gets its tags replaced
    	    // and its spaces encoded as %20.
    	    String msgBody = (String)translationDict().objectForKey("email.msg.clientEmailAddNoteMessage");

    	    if(msgBody == null){
    	    	 msgBody = TagReplacementUtils.replaceTagsForTicket(preference().clientEmailAddNoteMessage(),aJobTicket,isHtmlMessage(),preference());

    	    	    msgBody = MDSUtils.urlEncodeWithPercent20ForSpaces(msgBody);
    	    }


    	    // The subject decodes to the ticket label, a colon, the ticket id, then "
    	    // Action:Update"; for ticket 42 the encoded tail is %3a42%20Action%3aUpdate.
    	    addressForAddingNote = "mailto:" + emailTicketAddress() + "?"
    	            + "Subject="
    	            + MDSUtils.urlEncodeWithPercent20ForSpaces(EmailMessageDescriptorUtils.subjectTicketLabel())
    	            + "%3a" + aJobTicket.jobTicketId() + "%20Action%3a"
    	            + "Update" + "&body=" + msgBody;
    	    return addressForAddingNote;
    	}



    public String hrefForCancelingTicket() {

    	    // Uses the same translation-or-preference rule as the add-note link, with the cancel
    	    // message keys.
    	    String msgBody = (String)translationDict().objectForKey("email.msg.clientEmailCancelTktMessage");

    	    if(msgBody == null){
    	    	 msgBody = TagReplacementUtils.replaceTagsForTicket(preference().clientEmailCancelTktMessage(),aJobTicket,isHtmlMessage(),preference());

    	    	    msgBody = MDSUtils.urlEncodeWithPercent20ForSpaces(msgBody);
    	    }


        // Identical in layout to the add-note link except that the action word is Cancel, which is
        // how the two kinds of reply are told apart.
        cancelTicketEmailAddress = "mailto:"
                + emailTicketAddress()
                + "?"
                + "Subject="
                + MDSUtils.urlEncodeWithPercent20ForSpaces(EmailMessageDescriptorUtils.subjectTicketLabel())
                + "%3a"
                + aJobTicket.jobTicketId()
                + "%20Action%3a"
                + "Cancel" + "&body=" + msgBody;
        return cancelTicketEmailAddress;
    }


    /**
     * Returns the ticket email address to use: the tech group's address
     * when its email account is enabled and the problem type is not an
     * email report type, otherwise the default account's address.
     * 
     * @return String the ticket email address.
     */
    public String emailTicketAddress() {

        String prefNoTech = preference().emailAccount().mailTicketsEmail();
        String prefWithTech = null;

    	// With no problem type the method logs a warning with a stack trace and falls back to the
    	// default account address.
    	if(aJobTicket.problemtype() != null){

        TechGroup aGroup = aJobTicket.problemtype().techgroup();

        // The group address is used only when it is non-null and emailEnabled equals exactly 1; a
        // null or any other value keeps the default address.
        if (!aJobTicket.problemtype().isEmailReportType() && aGroup != null
                && aGroup.emailAccountCreatedIfNecessary().mailTicketsEmail() != null
                &&

                new Integer(1).equals(aGroup.emailAccountCreatedIfNecessary().emailEnabled())

        ) {

            prefWithTech = aJobTicket.problemtype().techgroup().emailAccountCreatedIfNecessary().mailTicketsEmail();
        }
    	}else{
    		 _logger.warn("TicketUpdateClientMessage.emailTicketAddress(): Null problem type for ticket "+aJobTicket.jobTicketId(), new Exception("STACK TRACE"));
    	}

    	return ((prefWithTech == null) ? prefNoTech : prefWithTech);

    }


    public String beginAndEndMessage() {

        String aString = "";

        // Returns an empty string unless allowTicketReplies equals 1; for ticket 42 it returns
        // BEGIN_AND_END_MESSAGE followed by 42.
        if (new Integer(1).equals(preference().allowTicketReplies())) {
            aString = aString+BEGIN_AND_END_MESSAGE+aJobTicket.jobTicketId();
        }

        return aString;
    }

    public String ticketGreeting() {

        Preference preference = preference();
        String aString = "";

        // Ticket states are tested in order (open, resolved, closed or cancelled, then anything
        // else), and only the first match sets the greeting. In each branch a translation entry
        // wins and is used without tag replacement.
        if (aJobTicket.isOpen()) {
        	
			String other = (String)translationDict().objectForKey("email.msg.emailGreetingOpenTicket");
			if(other != null) aString=other;
			else
            aString = TagReplacementUtils.replaceTagsForTicket(preference.emailGreetingOpenTicket(),aJobTicket,isHtmlMessage(),preference);
        } else if (aJobTicket.isResolved()) {
        	
    	String other = (String)translationDict().objectForKey("email.msg.emailGreetingResolvedTicket");
    	if(other != null) aString=other;
    	else
            aString = TagReplacementUtils.replaceTagsForTicket(preference.emailGreetingResolvedTicket(),aJobTicket,isHtmlMessage(),preference);
        } else if (aJobTicket.isClosed()|| aJobTicket.isCancelled()) {
        	
		    String other = (String)translationDict().objectForKey("email.msg.emailGreetingClosedTicket");
		    	if(other != null) aString = other;
		    	else	
            
        	aString = TagReplacementUtils.replaceTagsForTicket(preference.emailGreetingClosedTicket(),aJobTicket,isHtmlMessage(),preference);
        } else {
        	
	    	String other = (String)translationDict().objectForKey("email.msg.emailGreetingOtherTicket");
	    	if(other != null) aString = other;
	    	else
            
            	aString = TagReplacementUtils.replaceTagsForTicket(preference.emailGreetingOtherTicket(),aJobTicket,isHtmlMessage(),preference);
        }

        return aString;
    }

    public NSArray attachments() {

        NSArray attachments = null;

        // Returns null, not an empty array, unless the preference's ticketAttachments value equals
        // 1.
        if (new Integer(1).equals(preference().ticketAttachments())) {

            attachments = aJobTicket.ticketAttachmentsSortedByDate();
        }

        return attachments;
    }

    public boolean showFeedbackSection() {

        // The feedback section shows for resolved tickets and for any ticket whose survey can
        // still be taken.
        return aJobTicket.isResolved() || aJobTicket.isSurveyTakeable();
    }

	private NSArray _sortedNotesVisibleToClients;
	
	private NSArray _sortedNotesVisibleToClients() {

		// Fetched from the ticket once per render; both the trimmed email list and the remaining
		// count read this cached array.
		if( _sortedNotesVisibleToClients == null) {

	        _sortedNotesVisibleToClients = 
	        	aJobTicket.sortedNotesForClient();
		}
		
		return _sortedNotesVisibleToClients;
	}
	
	private NSArray _sortedEmailNotesForClients;
	
	public NSArray sortedEmailNotesForClients() {

		if( _sortedEmailNotesForClients == null) {

			_sortedEmailNotesForClients = _sortedNotesVisibleToClients();
					
			Number noteLimit 
			=
				preference().emailNoteLimitForClients();
			
			// A null limit means no trimming, so every client-visible note is included.
			if( noteLimit != null) {
				
				_sortedEmailNotesForClients =
					_mostRecentNotesFromNoteArray(
							_sortedEmailNotesForClients, 
							noteLimit.intValue());
			}
		}
		
		return _sortedEmailNotesForClients;
	}

	/**
	 * Trims the supplied array down to the given number of most
	 * recent notes, based on their order in the array.<br>
	 * 
	 * @param noteArray the original array; may be null, in which
	 * case null is returned.
	 * 
	 * @param numberOfMostRecentNotes the number of notes to keep.
	 * 
	 * @return the original array if it is null or holds fewer notes
	 * than numberOfMostRecentNotes; otherwise a subarray of that many
	 * notes, taken from the end of the array when
	 * preference.noteSortOrder() is 1 and from the start otherwise.
	 */
	
	protected NSArray _mostRecentNotesFromNoteArray(
			NSArray				noteArray,
			int					numberOfMostRecentNotes) {
		
		NSArray mostRecentNotes;
		
		// A limit equal to the array count still builds a subarray, which holds the whole array.
		// For example, five notes with a limit of 3 give range (2,3), the last three, when
		// noteSortOrder is 1, and range (0,3) otherwise.
		if( noteArray != null
				&&
			noteArray.count() >= numberOfMostRecentNotes) {
			
			NSRange range;
			
			if(new Integer(1).equals(preference().noteSortOrder())) {
				
				range =
					new NSRange(
						noteArray.count()-numberOfMostRecentNotes,
						numberOfMostRecentNotes);				
			}
			else {
				
				range =
					new NSRange(0, numberOfMostRecentNotes);
			}
			mostRecentNotes =
				noteArray.subarrayWithRange(range);
		}
		else {
			
			mostRecentNotes = noteArray;
		}
		
	    return mostRecentNotes;
	}

	
	
	/**
	 * The number of client-visible notes that are not included
	 * in the email.
	 */
	private Integer _remainingClientNotesCount;
	public Integer remainingClientNotesCount() {
	
		if( _remainingClientNotesCount == null) {
			
			NSArray allClientNotes =
				_sortedNotesVisibleToClients();

			NSArray emailClientNotes =
				sortedEmailNotesForClients();
			
			// Left null when there are no visible notes. Otherwise the value is the visible count
			// minus the emailed count, for example 5 visible notes with a limit of 3 give 2.
			if( allClientNotes != null) {
				
				_remainingClientNotesCount
				=
					new Integer(allClientNotes.count() - emailClientNotes.count());
			}
		}

		return _remainingClientNotesCount;
	}
	
    public boolean showAddNoteButton() {

        // Reads the ticket's own preference rather than preference(). All four conditions must
        // hold: action links on, account email enabled, ticket not deleted, and ticket neither
        // closed nor cancelled.
        return
        (new Integer (1).equals(aJobTicket.preference().emailActionLinks()) &&
         new Integer (1).equals(aJobTicket.preference().emailAccount().emailEnabled()) &&
         !new Integer (1).equals(aJobTicket.deleted()) &&
        		 !aJobTicket.isClosedOrCancelled());
    }

    /**
     * Returns whether the bottom row of the notes block of the template
     * contains anything, to determine if the row cells with that content
     * should be included.
     */

	public boolean noteBottomRowNotEmpty() {
		
		// A null remaining count is treated as zero.
		int
		remainingNotes =
			remainingClientNotesCount() == null? 
					0
					:
					remainingClientNotesCount().intValue();
		
		return showAddNoteButton() || remainingNotes > 0;
	}
    
    
    /**
     * Returns whether the ticket priority is to be shown 
     * in the email. 
     */
	
    public boolean priorityVisible() {
    	
    	// Priority is shown only when clientPrioritySelect on the ticket's preference equals 1.
    	return new Integer(1).equals(aJobTicket.preference().clientPrioritySelect());
    }
}
