/*
 * Supplies the bindings for a WebObjects component that renders a ticket-update email to a client.
 * It builds icon and button URLs from the ticket preference's protocol and host, mailto links that
 * let the reader act on the ticket by email with a coded subject, a greeting chosen by ticket
 * state, and name-and-email strings. Per-render values (preference, permission, hidden-asset
 * dictionary, translation dictionary) are filled lazily from aJobTicket and cleared at the start
 * of each appendToResponse, so aJobTicket must be set before rendering. Subclasses override
 * isHtmlMessage and isTechTemplate, which decide escaping, note formatting and whether email
 * addresses are shown.
 */
package com.bravelin.whd;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOMessage;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSTimestampFormatter;

import org.apache.log4j.Logger;

public class TicketUpdateClientMessage extends WOComponent {
	/**
	 * Shared with subclasses; TicketUpdateClientMessageHTML logs through it when constructed.
	 */
	protected static Logger _logger = LoggerUtils.getLogger(TicketUpdateClientMessage.class);

	public EOEditingContext ec;

	public JobTicket	aJobTicket;
	public TicketAttachment aTicketAttachment;
	public boolean partialDocument;
	public NSTimestampFormatter formatter;

	public static final String EMAIL_ICONS_CONTEXT = "/helpdesk/email_icons/";
	public static final String CLIENT_INFO_ICON = "info_icon.gif";
	public static final String TICKET_INFO_ICON = "wrench.gif";
	public static final String NOTES_ICON = "stickies.gif";
	public static final String ADD_NOTE_BUTTON = "add_note.gif";
	public static final String ADD_HIDDEN_NOTE_BUTTON = "add_hidden_note.gif";
	public static final String DELETE_BUTTON = "delete.gif";
	public static final String CANCEL_TICKET_BUTTON = "cancel.gif";
	public static final String YES_BUTTON = "/helpdesk/client/yes_button.gif";
	public static final String NO_BUTTON = "/helpdesk/client/no_button.gif";
	
	/**
	 * Prefix that beginAndEndMessage writes before the ticket id when ticket replies are allowed.
	 */
	public static final String BEGIN_AND_END_MESSAGE = "TlCKET #";

	public TicketNote	aNote;
	
	public String cancelTicketEmailAddress;
	public String addressForAddingNote;
	
	/**
	 * This field and the three below hold values for one render only; appendToResponse resets them
	 * so a reused component instance never shows a previous ticket's settings.
	 */
	private Preference _preference;
	private TicketPermission _ticketPermission;
	private NSDictionary _hiddenAssetDictionary;
	private NSDictionary _translationDict;

	/**
	 * Created once per component and kept across renders, unlike the per-render caches above.
	 */
	private Tech _dummyTech;

	/**
	 * False for client templates; TicketUpdateTechMessage returns true, which makes
	 * _userNameAndEmail append the email for every user.
	 */
	public boolean isTechTemplate() {
		return false;
	}
	
	public Preference preference() {
		if ( _preference == null ) {
			_preference = aJobTicket.preference();
		}
		return _preference;
	}
	
	public TicketPermission ticketPermission() {
		if ( _ticketPermission == null ) {
			_ticketPermission = preference().ticketPermission();
		}
		return _ticketPermission;
	}
	
	/**
	 * Depends on ticketPermission(), which depends on preference(), so the first call fills all
	 * three caches in a chain.
	 */
	public NSDictionary hiddenAssetDictionary() {
		if ( _hiddenAssetDictionary == null ) {
			boolean hideNoAttributes = false;
			// The following line ensures that the hidden asset attributes for the asset
			//   are always displayed (except for attributes that may be hidden by the ticket permissions)
			
			_hiddenAssetDictionary = ticketPermission().generateIsHiddenDictionary(hideNoAttributes);
		}
		return _hiddenAssetDictionary;
	}
	
	/**
	 * Uses the reporting client's last-login dictionary, or with no reporting client the default
	 * locale's dictionary (locale null) with substitutions applied. Callers treat a null lookup
	 * result as "use the preference text instead".
	 */
	public NSDictionary translationDict() {
		if ( _translationDict == null ) {
			Client client = aJobTicket.clientReporter();
			if ( client != null ) {
				_translationDict = client.translationDictionaryFromLastLogin();
			}
			else {
				_translationDict = LocalizationUtils.translationDictionaryForLocale(null).dictWithSubstitutions();
			}
		}
		return _translationDict;
	}

	/**
	 * The caches must be cleared before super.appendToResponse evaluates the template bindings,
	 * otherwise they would still hold values from the previous ticket.
	 */
	public void appendToResponse(final WOResponse aResponse, final WOContext aContext) {
		_preference = null;
		_ticketPermission = null;
		_hiddenAssetDictionary = null;
		_translationDict = null;

		super.appendToResponse(aResponse, aContext);
	}

	public TicketUpdateClientMessage(final WOContext context) {
		super(context);

		// Dates in the template are shown as month/day/two-digit year.
		formatter = new NSTimestampFormatter("%m/%d/%y");
		
	}

	/**
	 * False for plain text; the HTML subclasses return true, which turns on escaping in
	 * _userNameAndEmail and HTML formatting of tech notes.
	 */
	public boolean isHtmlMessage() {
		return false;
	}
	
	public String urlForTicketLogin() {
		return aJobTicket.urlForTicketLogin();
	}

	public String hrefForEmailIcon() {
		return aJobTicket.preference().emailIconUrl();
	}

	/**
	 * Builds protocol + "://" + host + EMAIL_ICONS_CONTEXT + file name; the button methods below
	 * repeat this pattern with their own file names.
	 */
	public String hrefForClientInfoIcon() {
		return aJobTicket.preference().httpProtocolString() +"://"+
		aJobTicket.preference().hostAddress()+ EMAIL_ICONS_CONTEXT
		+ CLIENT_INFO_ICON;
	}
	
	public String hrefForTicketInfoIcon() {
		return aJobTicket.preference().httpProtocolString() +"://"+
		aJobTicket.preference().hostAddress()+ EMAIL_ICONS_CONTEXT
		+ TICKET_INFO_ICON;
	}
	
	public String hrefForNotesIcon() {
		return aJobTicket.preference().httpProtocolString() +"://"+
		aJobTicket.preference().hostAddress()+ EMAIL_ICONS_CONTEXT
		+ NOTES_ICON;
	}

	public String hrefForAddNoteButton() {
		return aJobTicket.preference().httpProtocolString() +"://"+
		aJobTicket.preference().hostAddress()+ EMAIL_ICONS_CONTEXT
		+ ADD_NOTE_BUTTON;
	}

	public String hrefForAddHiddenNoteButton() {
		return aJobTicket.preference().httpProtocolString() +"://"+
		aJobTicket.preference().hostAddress() + EMAIL_ICONS_CONTEXT
		+ ADD_HIDDEN_NOTE_BUTTON;
	}

	public String hrefForDeleteButton() {
		return aJobTicket.preference().httpProtocolString() + "://"
		+ aJobTicket.preference().hostAddress() + EMAIL_ICONS_CONTEXT
		+ DELETE_BUTTON;
	}

	public String hrefForCancelTicketButton() {
		return aJobTicket.preference().httpProtocolString() + "://"
		+ aJobTicket.preference().hostAddress() + EMAIL_ICONS_CONTEXT
		+ CANCEL_TICKET_BUTTON;
	}

	/**
	 * YES_BUTTON and NO_BUTTON already begin with a slash and carry their own directory, so
	 * EMAIL_ICONS_CONTEXT is not added here.
	 */
	public String hrefForYesIcon() {
		return aJobTicket.preference().httpProtocolString() +"://"+
		aJobTicket.preference().hostAddress()+ YES_BUTTON;
	}
	
	/**
	 * Adds resolve=y to the login URL with '&'; hrefForIssueIsNotResolved and hrefForSurvey follow
	 * the same pattern with resolve=n and survey=y.
	 */
	public String hrefForIssueIsResolved() {
		return urlForTicketLogin() + "&resolve=y";
	}
	
	public String hrefForSurvey() {
		return urlForTicketLogin() + "&survey=y";
	}
	
	public String hrefForNoIcon() {
		return aJobTicket.preference().httpProtocolString() +"://"+
		aJobTicket.preference().hostAddress()+ NO_BUTTON;
	}

	public String hrefForIssueIsNotResolved() {
		return urlForTicketLogin() + "&resolve=n";
	}
	
	public void setAJobTicket(JobTicket newAJobTicket) {
		aJobTicket = newAJobTicket;
	}

	/**
	 * Never returns null: with no reporting client it returns a new empty Client, so callers such
	 * as clientFirstInitial can call methods on the result directly.
	 */
	public Client client() {
		Client client = aJobTicket.clientReporter();
		if(client == null) {
			client = new Client();
		}

		return client;
	}

	public Tech tech() {
		return aJobTicket.clientTech();
	}
	
	public Tech dummyTech() {
		if ( _dummyTech == null ) {
			_dummyTech = new Tech();
		}
		return _dummyTech;
	}

	/**
	 * Returns "" for a null user. Otherwise it starts with the full name, escaped in HTML
	 * messages, and appends the email for tech templates, for Clients, or for Techs when the
	 * preference allows tech emails in client messages. Plain text gives "Name <email>"; HTML
	 * gives the escaped name, then &lt;, a mailto link and &gt;.
	 */
	private String _userNameAndEmail( HelpdeskUser aUser ) {
		String nameAndEmail = "";
		if ( aUser != null ) {
			nameAndEmail = aUser.fullName();
			if ( isHtmlMessage() ) {
				nameAndEmail = _escapeHtml(nameAndEmail);
			}
			if ( this.isTechTemplate()
					|| aUser instanceof Client
					|| (aUser instanceof Tech && preference().showTechEmailInClientMessageBoolean()) ) {
				if ( isHtmlMessage() ) {
					nameAndEmail = nameAndEmail + " &lt;<a href=\"mailto:" +
						_escapeHtmlAttribute(aUser.email()) + "\">" + _escapeHtml(aUser.email()) + "</a>&gt;";
				}
				else {
					nameAndEmail = nameAndEmail + " <" + aUser.email() + ">";
				}
			}
		}
		return nameAndEmail;
	}

	/**
	 * Null-tolerant wrappers, because the name or email passed in may be null.
	 */
	private static String _escapeHtml( String value ) {
		return value == null ? null : WOMessage.stringByEscapingHTMLString(value);
	}

	private static String _escapeHtmlAttribute( String value ) {
		return value == null ? null : WOMessage.stringByEscapingHTMLAttributeValue(value);
	}

	protected String faqFormattedTechNote( TechNote aTechNote ) {
		String text;
		if ( isHtmlMessage() ) {
			text = aTechNote.faqFormattedNoteTextForHtml();
		}
		else {
			text = aTechNote.faqFormattedNoteTextForPlainText();
		}
		return text;
	}
	
	/**
	 * Client notes are shown as stored and tech notes are FAQ-formatted; a null aNote or any other
	 * note type yields null.
	 */
	public String aNoteText() {
		String text = null;
		if ( aNote instanceof ClientNote ) {
			text = aNote.noteText();
		}
		else if ( aNote instanceof TechNote ) {
			text = faqFormattedTechNote((TechNote)aNote);
		}
		return text;
	}

	public String clientFullNameAndEmail() {
		return _userNameAndEmail(client());
	}

	/**
	 * Returns null when the ticket has no client tech, unlike clientFullNameAndEmail, whose user
	 * is never null.
	 */
	public String techFullNameAndEmail() {
		if ( tech() != null ) {
			return _userNameAndEmail( tech() );
		}
		else {
			return null;
		}
	}

	public String techGeneratorFullNameAndEmail() {
		return _userNameAndEmail( aJobTicket.clientLoggedBy() );
	}

	/**
	 * Prefers a translated add-note body; otherwise it fills the preference template with ticket
	 * tags and URL-encodes it with %20 for spaces. In the subject %3a stands for ':' and %20 for a
	 * space, so it reads "Ticket:<id> Action:Update".
	 */
	public String hrefForAddingClientNote() {
		String msgBody = (String) this.translationDict().objectForKey("email.msg.clientEmailAddNoteMessage");
		if ( msgBody == null ) {
			msgBody = preference().replaceTagsForTicket(
					preference().clientEmailAddNoteMessage(),
					aJobTicket,
					this.isHtmlMessage());
			msgBody = MDSUtils.urlEncodeWithPercent20ForSpaces(msgBody);
		}
		// The address is also kept in this public field, where the template can bind to it.
		addressForAddingNote =
			"mailto:" + emailTicketAddress() +
			"?Subject=Ticket%3a" +
			aJobTicket.jobTicketId() +
			"%20Action%3a" +
			"Update" +
			"&body=" + msgBody;
		return addressForAddingNote;
	}
	
	/**
	 * Same construction as hrefForAddingClientNote, using the cancel message and Action Cancel,
	 * and stored in cancelTicketEmailAddress.
	 */
	public String hrefForCancelingTicket() {
		String msgBody = (String) this.translationDict().objectForKey("email.msg.clientEmailCancelTktMessage");
		if ( msgBody == null ) {
			msgBody = preference().replaceTagsForTicket(
					preference().clientEmailCancelTktMessage(),
					aJobTicket,
					isHtmlMessage());
			msgBody = MDSUtils.urlEncodeWithPercent20ForSpaces(msgBody);
		}
		cancelTicketEmailAddress =
			"mailto:" + this.emailTicketAddress() +
			"?Subject=Ticket%3a" +
			aJobTicket.jobTicketId() +
			"%20Action%3a" +
			"Cancel" +
			"&body=" + msgBody;
		return cancelTicketEmailAddress;
	}
	
	/**
	 * Otherwise it falls back to the preference account's address: when the problem type is an
	 * email report type, has no tech group, or the group's account has no tickets address.
	 */
	public String emailTicketAddress() {
		// use the tech group's ticket email address if the ticket was not reported by email
		if (!aJobTicket.problemtype().isEmailReportType() && aJobTicket.problemtype().techgroup() != null &&
				aJobTicket.problemtype().techgroup().emailAccount().mailTicketsEmail() != null) {
			return aJobTicket.problemtype().techgroup().emailAccount().mailTicketsEmail();
		}
		else {
			return preference().emailAccount().mailTicketsEmail();
		}
	}

	/**
	 * Returns "" unless allowTicketReplies equals Integer 1; then it returns the prefix followed
	 * by the id, so id 42 gives the prefix then "42".
	 */
	public String beginAndEndMessage() {
		Preference preference = aJobTicket.preference();
		String beginAndEndMessage = "";

		if( (new Integer(1)).equals(preference.allowTicketReplies()) ) {
			beginAndEndMessage = beginAndEndMessage + BEGIN_AND_END_MESSAGE + aJobTicket.jobTicketId();
		}
		return beginAndEndMessage;
	}

	/**
	 * States are tested in this order: open, resolved, neither closed nor cancelled, then the rest
	 * (closed or cancelled). Each branch uses a translated greeting if one exists, else the
	 * matching preference greeting with ticket tags replaced.
	 */
	public String ticketGreeting() {
		Preference preference = aJobTicket.preference();
		String ticketGreeting = "";
		
		NSDictionary translationDict = this.translationDict();
		
		if (aJobTicket.isOpen()) {
			String otherTranslation = 
				(String) translationDict.objectForKey("email.msg.emailGreetingOpenTicket");
			if ( otherTranslation != null ) {
				ticketGreeting = otherTranslation;
			}
			else {
				ticketGreeting = preference.replaceTagsForTicket( 
						preference.emailGreetingOpenTicket(),
						aJobTicket,
						isHtmlMessage());
			}
		} else if (aJobTicket.isResolved()) {
			String otherTranslation = 
				(String) translationDict.objectForKey("email.msg.emailGreetingResolvedTicket");
			if ( otherTranslation != null ) {
				ticketGreeting = otherTranslation;
			}
			else {
				ticketGreeting = preference.replaceTagsForTicket( 
						preference.emailGreetingResolvedTicket(),
						aJobTicket,
						isHtmlMessage());
			}
		} else if (!aJobTicket.isClosed() && !aJobTicket.isCancelled()) {
			String otherTranslation = 
				(String) translationDict.objectForKey("email.msg.emailGreetingOtherTicket");
			if ( otherTranslation != null ) {
				ticketGreeting = otherTranslation;
			}
			else {
				ticketGreeting = preference.replaceTagsForTicket( 
						preference.emailGreetingOtherTicket(),
						aJobTicket,
						isHtmlMessage());
			}
		}
		else {
			String otherTranslation = 
				(String) translationDict.objectForKey("email.msg.emailGreetingClosedTicket");
			if ( otherTranslation != null ) {
				ticketGreeting = otherTranslation;
			}
			else {
				ticketGreeting = preference.replaceTagsForTicket(
						preference.emailGreetingClosedTicket(),
						aJobTicket,
						isHtmlMessage());
			}
		}

		return ticketGreeting;
	}

	/**
	 * Returns null, not an empty array, unless the preference's ticketAttachments flag equals
	 * Integer 1, so the template must handle null.
	 */
	public NSArray attachments() {
		NSArray attachments = null;
		if ( (new Integer(1)).equals(aJobTicket.preference().ticketAttachments()) ) {
			attachments = aJobTicket.ticketAttachments();
		}
		return attachments;
	}
	
	/**
	 * True for resolved tickets, and for any ticket whose survey can still be taken.
	 */
	public boolean showFeedbackSection() {
		return aJobTicket.isResolved() || aJobTicket.isSurveyTakeable();
	}
}
