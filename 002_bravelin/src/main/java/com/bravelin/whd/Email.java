/*
 * Builds and sends help-desk ticket notification e-mails over JavaMail, splitting recipients into
 * plain-text, HTML and SMS groups according to each tech's stored preference. Every sending method
 * opens a session and a connected transport from a Preference, renders named components through
 * ComponentEmailGenerator with the ticket and editing context as bindings, and closes the
 * transport in a finally block. Recipient lists live in instance fields that sendMessage fills,
 * trims of the current user's address, sends and then nulls, so calls on one instance share and
 * overwrite that state. Every message sent is also recorded in an EmailSystemComparer. When a
 * hosted or test install allows bug reports, sendMessage hands that comparer to
 * EmailMessageController, and the messages the two paths produce are compared.
 */
package com.bravelin.whd;

import com.bravelin.util.ComponentEmailGenerator;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSMailDelivery;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.util.EmailMessageController;
import com.bravelin.whd.util.EmailSystemComparer;
import com.bravelin.whd.util.EmailUtils;
import com.bravelin.whd.util.MDSMimeMessage;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;
import com.webobjects.foundation.NSTimestampFormatter;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;

import org.apache.log4j.Logger;

public class Email {
	protected static Logger _logger =
		LoggerUtils.getLogger(Email.class);
	
	public static final String ACTION_TECH_UPDATE = "TechUpdate";
	public static final String ACTION_CLIENT_UPDATE = "Update";
	public static final String ACTION_CLIENT_CANCEL = "Cancel";
	public static final String ACTION_TECH_DELETE = "TechDelete";
	
	/**
	 * Delivery modes for the switch in sendMessage: each value decides which recipient groups
	 * receive which templates. A value outside 1 to 6 matches no case, so only the trailing CC
	 * sends run.
	 */
	public static final int TECH_ONLY = 1;
	public static final int TECH_AND_CLIENT = 2;
	public static final int DELETE_TO_TECH_ONLY = 3;
	public static final int ALERT = 4;
	public static final int CLIENT = 5;
	public static final int TECH_REASSIGNED_TICKET = 6;
	
    /**
     * Plain-text tech recipients used only by sendEscalation; sendMessage and
     * sendTicketReassignmentMessage use sendToTechPlainText instead.
     */
    protected NSMutableArray 	sendToTech;			// tech.email
    /**
     * Overwritten on every call of sendMessage and sendTicketReassignmentMessage; the latter sets
     * it back to null when it finishes without an exception.
     */
    protected NSMutableArray 	sendToTechPlainText;  // tech emails that want to receive plain text, rather than HTML, emails
    /**
     * Also reused by sendEscalation, which replaces it before adding the ticket's tech and
     * supervisor.
     */
    protected NSMutableArray 	sendToTechHTML;       // tech emails that want to receive HTML, rather than plain text, emails
    /**
     * sendMessage rebuilds this only when the ticket has a reporter or a location supervisor;
     * otherwise it keeps whatever an earlier call or setSendToClient left.
     */
    protected NSMutableArray 	sendToClient;		// ticket.client.email
    /**
     * The three CC arrays are rebuilt together by
     * _divideCcAddressesAccordingToEmailTemplateNeeded. The two tech arrays are set to null once
     * they have been attached to a message, so the trailing CC step in sendMessage does not send
     * them a second time.
     */
    protected NSMutableArray    sendToCcTechPlainText;  // CC emails for techs that want to receive plain text, rather than HTML, emails
    protected NSMutableArray    sendToCcTechHtml;       // CC emails for techs that want to receive HTML, rather than plain text, emails
    protected NSMutableArray    sendToCcClient;         // CC emails that don't belong to techs in the system
    protected String			subject;			// subject
    protected NSMutableArray 	ccTo;				// cc addresses
    protected String 			from;				// from address
    protected String			techMessage;		// message for tech
    protected String 			clientMessage;		// message for client
    protected EOEditingContext editingContext;      
    protected String			roomName;
    protected String			locationName;
    protected String			assetNumber;
    /**
     * Month/day/two-digit-year pattern; callers can swap it through setFormatter.
     */
    protected NSTimestampFormatter formatter = new NSTimestampFormatter("%m/%d/%y");
    /**
     * Collects every message this instance sends so it can be compared with the other mail path;
     * sendMessage replaces it with a fresh comparer after each completed run.
     */
    private EmailSystemComparer _comparer;
    /**
     * When set, sendMessage sends the client update to this address instead of the reporter's
     * stored e-mail; it persists across calls on this instance until changed.
     */
    private String _clientEmailFromDaemon = null;
  
    public Email() {
        super();
        // The comparer starts empty, so the first comparison covers only messages sent by this
        // instance.
        _comparer = new EmailSystemComparer();
    }
    
    
    public String clientEmailFromDaemon() {
        return _clientEmailFromDaemon;
    }
    
    public void setClientEmailFromDaemon(String value) {
        _clientEmailFromDaemon = value;
    }
    
    
	/**
	 * Convenience method to send simple, plain-text e-mails
	 * 
	 * @param aPreference
	 * @throws MessagingException 
	 * @throws MailDeliveryException 
	 */
	public void composePlainTextEmail(
			String from, 
			String friendlyFrom,
			NSArray toAddresses,
			NSArray ccAddresses,
			String subject,
			String contentString,
			String charset,
			Preference aPreference) throws MDSMailDelivery.MailDeliveryException, MessagingException {

		// Declared outside the try so the finally block can close it; it stays null if session
		// setup or connecting throws, which the null check before close allows for.
		Transport mailTransport = null;
		try {
			// Each call builds its own session and connection, so one call sends one message over
			// one connection.
			Session mailSession = Email.newMailSessionForPreference(aPreference);
			mailTransport = Email.newConnectedMailTransportForSessionAndPreference(mailSession, aPreference);
			
			// No reply-to address and no extra headers are set, and the bulk-precedence choice
			// comes from the preference. Routing through sendMessageToAllRecipients also records
			// the message in _comparer.
			this.sendMessageToAllRecipients(
					mailTransport,
					MDSMailDelivery.composePlainTextEmail(
							from,
							friendlyFrom,
							null,	// replyTo
							toAddresses,
							ccAddresses,
							subject,
							contentString,
							charset,
							aPreference.hostAddress(),
							mailSession,
							aPreference.usePrecedenceBulkBoolean(),
							null	// headers
							));
		} finally {
			if (mailTransport != null) {
				mailTransport.close();
			}
		}
	}
	
	
	/**
	 * Convenience method to send simple, HTML e-mails
	 * 
	 * @param aPreference
	 * @throws MessagingException 
	 * @throws MailDeliveryException 
	 */
	public void composeHtmlEmail(
			String from, 
			String friendlyFrom,
			NSArray toAddresses,
			NSArray ccAddresses,
			String subject,
			String contentString,
			String charset,
			Preference aPreference) throws MDSMailDelivery.MailDeliveryException, MessagingException {

		Transport mailTransport = null;
		try {
			Session mailSession = Email.newMailSessionForPreference(aPreference);
			mailTransport = Email.newConnectedMailTransportForSessionAndPreference(mailSession, aPreference);
			
			// The same contentString is passed in both content arguments of the HTML composer; no
			// reply-to address or headers are set.
			this.sendMessageToAllRecipients(
					mailTransport,
					MDSMailDelivery.composeHtmlEmail(
							from,
							friendlyFrom,
							null,	// replyTo
							toAddresses,
							ccAddresses,
							subject,
							contentString,
							contentString,
							charset,
							aPreference.hostAddress(),
							mailSession,
							aPreference.usePrecedenceBulkBoolean(),
							null	// headers
							));
		} finally {
			if (mailTransport != null) {
				mailTransport.close();
			}
		}
	}
	
	
	/**
	 * Appends ' --> ' and a short quotation of the ticket to the current subject, so setSubject
	 * must already have been called. Subject 'Printer' and question 'Paper jam' give the quotation
	 * 'Printer: Paper jam'. The colon appears only when both parts are non-empty, and when both
	 * are empty the subject just gains ' --> '.
	 */
	private void appendTicketQuotationToSubject(JobTicket aJobTicket) {
		String subject = aJobTicket.subject();
		if (subject == null) {
			subject = "";
		}
		String questionText = aJobTicket.questionText();
		if (questionText == null) {
			questionText = "";
		}
		String quotation = subject;
		
		if (! MDSUtils.isEmptyOrNullString(subject) &&
			! MDSUtils.isEmptyOrNullString(questionText)) {
			quotation += ": ";
		}
		quotation += questionText;
		// Caps the quotation at 50 characters: 47 characters are kept and '...' is added. A
		// 60-character quotation therefore becomes its first 47 characters followed by the
		// ellipsis.
		if (quotation.length() > 50) {
			quotation = quotation.substring(0, 47) + "...";
		}
		this.setSubject(this.subject() + " --> " + quotation);
	}
	
	
    public void setEditingContext(EOEditingContext aValue) {
        editingContext = aValue;
    }

    /**
     * @return  the editingContext
     */
    public EOEditingContext editingContext() {
        return editingContext;
    }
    
	
    public void setSendToTech(NSMutableArray newSendToTech) {
        sendToTech = newSendToTech;
    }
    
    public NSMutableArray sendToTech() {
        return sendToTech;
    }
    
    public void setSendToClient(NSMutableArray newSendToClient) {
        sendToClient = newSendToClient;
    }
    
    public NSMutableArray sendToClient() {
        return sendToClient;
    }
    
    /**
     * @param newSubject
     */
    public void setSubject(String newSubject) {
        subject = newSubject;
    }
    
    /**
     * @return  the subject
     */
    public String subject() {
        return subject;
    }
    
    public void setCcTo(NSMutableArray newCcTo) {
        ccTo = newCcTo;
    }
    
    public NSMutableArray ccTo() {
        return ccTo;
    }
    
    /**
     * @param newFrom
     */
    public void setFrom(String newFrom) {
        from = newFrom;
    }
    
    /**
     * @return  the from address
     */
    public String from() {
        return from;
    }
    
    /**
     * @param newTechMessage
     */
    public void setTechMessage(String newTechMessage) {
        techMessage = newTechMessage;
    }
    
    /**
     * @return  the techMessage
     */
    public String techMessage() {
        return techMessage;
    }
    
    /**
     * @param newClientMessage
     */
    public void setClientMessage(String newClientMessage) {
        clientMessage = newClientMessage;
    }
    
    /**
     * @return  the clientMessage
     */
    public String clientMessage() {
        return clientMessage;
    }
    
    /**
     * Every send in this class passes through here, so each message is both delivered and recorded
     * in the comparer. The false flag is handed to EmailMessageController unchanged.
     */
    private void sendMessageToAllRecipients(Transport aTransport, MDSMimeMessage aMessage) throws MessagingException {
    	EmailMessageController.sendMessageToAllRecipients(aTransport, aMessage, false);
    	_comparer.addOldSystemMessage(aMessage);
    }
    
    
    /**
     * Notifies the ticket's assigned tech, and that tech's supervisor if there is one, that the
     * ticket was escalated. Each person is placed in the HTML list or in the plain-text sendToTech
     * list by their own preference, and each non-empty list gets one rendering of
     * TicketUpdateTechMessage. Clients, CC addresses and SMS are not involved, and the
     * receipt-confirmation exclusion is not applied.
     */
    public void sendEscalation(JobTicket aJobTicket, 
    			EOEditingContext ec,
                Preference aPreference) throws Exception {
        
        Transport mailTransport = null;

        try {
            Session mailSession = Email.newMailSessionForPreference(aPreference);
            mailTransport = Email.newConnectedMailTransportForSessionAndPreference(mailSession, aPreference);
            
            // The component template reads the ticket and the editing context from these binding
            // keys.
            NSMutableDictionary bindings = new NSMutableDictionary();
            bindings.setObjectForKey(aJobTicket, "aJobTicket");
            bindings.setObjectForKey(ec, "ec");
     
            boolean useHTMLEmail;
            
            // The sender is the preference's address; the display name and reply-to address are
            // passed separately to each send.
            setFrom(aPreference.email());
            Tech aTech = aJobTicket.clientTech();
            Tech supervisor = aTech.supervisor();
            
            // Techs
            setSubject("Ticket " + aJobTicket.jobTicketId() + " escalated to " + aTech.fullName());
            // The subject must be set first because the quotation is appended to it: 'Ticket 42
            // escalated to ' plus the tech's full name, then ' --> ' and the quotation.
            appendTicketQuotationToSubject(aJobTicket);

            // Both lists are replaced rather than cleared, so addresses from an earlier call on
            // this instance are not carried over.
            setSendToTech(new NSMutableArray());
            sendToTechHTML = new NSMutableArray();
            if (aTech.useHTMLEmailBoolean()) {
            	sendToTechHTML.addObject(aTech.email());
            } else {
            	sendToTech().addObject(aTech.email());
            }
            if (supervisor != null) {
            	if (supervisor.useHTMLEmailBoolean()) {
                	sendToTechHTML.addObject(supervisor.email());
                } else {
                	sendToTech().addObject(supervisor.email());
                }
            }
            // for "TicketUpdateTechMessage" components, useHTMLEmail selects the HTML or the plain text version of the email
            
            if (sendToTech().count() > 0) {
            	// plain text emails
            	useHTMLEmail = false;
            	// Plain text and HTML are sent separately because one rendered message carries
            	// only one of the two versions, chosen by useHTMLEmail.
            	sendMessageToAllRecipients(
                        mailTransport,
                        ComponentEmailGenerator.buildComponentEmailMessage("TicketUpdateTechMessage",
                                                                           bindings, 
                                                                           useHTMLEmail,
                                                                           from(),
                                                                           aPreference.emailAccountName(),
                                                                           aPreference.replyToAddress(),
                                                                           sendToTech(),
                                                                           subject(),
                                                                           aPreference.charset(),
                                                                           aPreference.hostAddress(),
                                                                           mailSession,
                                                                           aPreference.usePrecedenceBulkBoolean()));
            }
            if (sendToTechHTML.count() > 0) {
            	// formatted HTML emails
            	useHTMLEmail = true;
            	sendMessageToAllRecipients(
                        mailTransport,
                        ComponentEmailGenerator.buildComponentEmailMessage("TicketUpdateTechMessage",
                                                                           bindings, 
                                                                           useHTMLEmail,
                                                                           from(),
                                                                           aPreference.emailAccountName(),
                                                                           aPreference.replyToAddress(),
                                                                           sendToTechHTML,
                                                                           subject(),
                                                                           aPreference.charset(),
                                                                           aPreference.hostAddress(),
                                                                           mailSession,
                                                                           aPreference.usePrecedenceBulkBoolean()));
            }
        } finally {
            if (mailTransport != null) {
                mailTransport.close();
            }
        }
    }
    
    /**
     * Picks tech SMS addresses for an alert. A tech qualifies when SMS is enabled (value 1), an
     * SMS address is set, the ticket's priority display order is at most the tech's threshold
     * order, repeat alerts are accepted if this is a repeat, and the alert level reaches the
     * tech's level threshold. Example: ticket priority order 2, tech threshold order 3, alert
     * level 3, tech level threshold 2, so the tech is added.
     */
    public static NSArray smsFilteredTechEmailsForTicketFromTechArray(JobTicket aJobTicket, NSArray techs, Condition curCondition, boolean isRepeat) {
    	NSMutableArray smsTechs = new NSMutableArray();
    	for (int i = 0; i < techs.count(); i++) {
    		Tech aTech = (Tech) techs.objectAtIndex(i);
    		// A missing tech threshold or ticket priority fails the check. With a threshold order
    		// of 3, ticket orders 1 to 3 pass and order 4 fails.
    		boolean priorityOk = aTech.smsThresholdPriority() != null &&
    							aJobTicket.prioritytype() != null &&
    							aJobTicket.prioritytype().displayOrder().intValue() <= aTech.smsThresholdPriority().displayOrder().intValue();
    		boolean alertLevelOk = true;
    		// The repeat clause only matters when isRepeat is true; first-time alerts skip the
    		// smsRepeatingAlerts check.
    		if (new Integer(1).equals(aTech.smsEnabled()) && priorityOk && !MDSUtils.isEmptyOrNullString(aTech.smsEmail()) && 
    				(!isRepeat || new Integer(1).equals(aTech.smsRepeatingAlerts()))) {
	    		// check threshold
    			if (curCondition.alert().level().intValue() >= aTech.smsThresholdAlertLevel().intValue()) {
    				smsTechs.addObject(aTech.smsEmail());
    			}
    		}
    	}
    	return smsTechs;
    }
    
    
    /**
     * The same filter as the alert version, without the alert-level and repeat checks. It is used
     * for ordinary ticket updates and for reassignments.
     */
    public static NSArray smsTechsForTicketFromTechArray(JobTicket aJobTicket, NSArray techs) {
    	NSMutableArray smsTechs = new NSMutableArray();
    	for (int i = 0; i < techs.count(); i++) {
    		Tech aTech = (Tech) techs.objectAtIndex(i);
    		boolean priorityOk = aTech.smsThresholdPriority() != null &&
								aJobTicket.prioritytype() != null &&
								aJobTicket.prioritytype().displayOrder().intValue() <= aTech.smsThresholdPriority().displayOrder().intValue();
    		if (new Integer(1).equals(aTech.smsEnabled()) && priorityOk && !MDSUtils.isEmptyOrNullString(aTech.smsEmail())) {
    			smsTechs.addObject(aTech.smsEmail());
    		}
    	}
    	return smsTechs;
    }
    
    
    /**
	 * Encapsulation of a call to a static EmailUtils method.
	 * 
	 * @param aPreference
	 */
	public static Session newMailSessionForPreference(Preference aPreference) {
		return EmailUtils.newMailSessionForPreference(aPreference);
	}
	
	
	/**
	 * Encapsulation of a call to a static EmailUtils method.
	 * 
	 * @param aSession
	 * @param aPreference
	 * @return                          a Transport connected to the mail server specified in aPreference
	 * @throws MessagingException
	 */
	public static Transport newConnectedMailTransportForSessionAndPreference(
			Session aSession, Preference aPreference) throws MessagingException {
		
		// The transport is returned already connected, so callers must close it; every caller in
		// this class does so in a finally block.
		return EmailUtils.newConnectedMailTransportForSessionAndPreference(aSession, aPreference);
	}
	
	
	/**
	 * Splits the ticket's CC addresses by whether each one belongs to a Tech record. Each address
	 * is looked up through the Tech entity's EmailSearch fetch, scoped by subscriber id. A match
	 * puts the full address into one tech list, chosen by the format flag passed in rather than by
	 * the matched tech's own preference. No match puts it into sendToCcClient. All three lists are
	 * replaced first, so earlier CC entries are dropped.
	 */
	private void _divideCcAddressesAccordingToEmailTemplateNeeded(EOEditingContext ec, Number subscriberId,
																 NSArray ccAddresses, boolean techUsesHtmlEmail) {
		
		/* cc addresses that belong to a tech in the system go to 'sendToCcTechPlainText' or 'sendToCcTechHtml',
		 * depending on techUsesHtmlEmail; all other cc addresses go to 'sendToCcClient'
		 */
		
		sendToCcTechPlainText = new NSMutableArray();
		sendToCcTechHtml = new NSMutableArray();
		sendToCcClient = new NSMutableArray();
		
		// One bindings dictionary serves every lookup; the email key is overwritten for each
		// address while subscriberId stays fixed.
		NSMutableDictionary bindings = new NSMutableDictionary();
        bindings.setObjectForKey(subscriberId, "subscriberId");

		for (Enumeration ccEnum = ccAddresses.objectEnumerator(); ccEnum.hasMoreElements();) {
			String anAddress = (String) ccEnum.nextElement();
            // Only the lookup uses the cropped value. A 60-character address is searched by its
            // first 50 characters but stored whole.
            bindings.setObjectForKey(MDSUtils.cropStringToLength(anAddress, 50), "email");
            NSArray techs = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Tech", "EmailSearch", bindings);
            // A null result and an empty result are both treated as "not a tech".
            if (techs != null && techs.count() > 0) {
            	// CC tech
            	if (! techUsesHtmlEmail) {
            		// bin in the plain text tech array
            		sendToCcTechPlainText.addObject(anAddress);
            	} else {
            		// bin in the HTML tech array
            		sendToCcTechHtml.addObject(anAddress);
            	}
            } else {
            	// assume CC client
            	sendToCcClient.addObject(anAddress);
            }
		}
	}
	
	
	/**
	 * Removes every copy of one address from a list in place, ignoring case. After a removal the
	 * index steps back so that the element which slid into that slot is also checked. With [a, A,
	 * b] and 'a', index 0 is removed twice, leaving [b]. A null address leaves the list untouched.
	 */
	private void _removeAddressToExcludeFromSendToArray(String anAddressToExclude, NSMutableArray sendToArray) {
		
		if (anAddressToExclude == null) {
			return;
		}
		if (sendToArray.count() > 0) {
			// Logged for any non-empty list, whether or not the address is actually present.
			_logger.debug("Send Confirmation of Receipt is disabled; not sending confirmation to address: " +
						 anAddressToExclude + "...");
			for (int i = 0; i < sendToArray.count(); i++) {
				String aSendToAddress = (String) sendToArray.objectAtIndex(i);
				if (anAddressToExclude.equalsIgnoreCase(aSendToAddress)) {
					sendToArray.removeObjectAtIndex(i);
					i--;
				}
			}
		}
	}
	
	
	/**
	 * Applies the single-address removal to each non-null, non-empty recipient field. The
	 * sendToTech field is not checked, and SMS lists are locals in the callers, so neither is
	 * trimmed here.
	 */
	private void _removeAddressToExcludeFromSendToArrays(String addressToExclude) {
		
		if (addressToExclude == null) {
			return;
		}
		if (sendToTechPlainText != null && sendToTechPlainText.count() > 0) {
			_logger.debug("Checking sendToTechPlainText . . .");
			this._removeAddressToExcludeFromSendToArray(addressToExclude, sendToTechPlainText);
		}
		if (sendToTechHTML != null && sendToTechHTML.count() > 0) {
			_logger.debug("Checking sendToTechHTML . . .");
			this._removeAddressToExcludeFromSendToArray(addressToExclude, sendToTechHTML);
		}
		if (sendToClient != null && sendToClient.count() > 0) {
			_logger.debug("Checking sendToClient . . .");
			this._removeAddressToExcludeFromSendToArray(addressToExclude, sendToClient);
		}
		if (sendToCcTechPlainText != null && sendToCcTechPlainText.count() > 0) {
			_logger.debug("Checking sendToCcTechPlainText . . .");
			this._removeAddressToExcludeFromSendToArray(addressToExclude, sendToCcTechPlainText);
		}
		if (sendToCcTechHtml != null && sendToCcTechHtml.count() > 0) {
			_logger.debug("Checking sendToCcTechHtml . . .");
			this._removeAddressToExcludeFromSendToArray(addressToExclude, sendToCcTechHtml);
		}
		if (sendToCcClient != null && sendToCcClient.count() > 0) {
			_logger.debug("Checking sendToCcClient . . .");
			this._removeAddressToExcludeFromSendToArray(addressToExclude, sendToCcClient);
		}
	}
	
	
	/**
	 * Sends reassignment notices to the given recipients, minus the excluded entries. The helper
	 * methods cast each element to Tech, so both arrays are expected to hold Tech objects, and
	 * exclusion through removeObjectsInArray matches by equality. Nothing is sent when the input
	 * is null or when nothing is left after exclusion.
	 */
	public void sendTicketReassignmentMessage(
			EOEditingContext ec, 
			JobTicket aJobTicket,
			Preference aPreference,
			String subject,
			NSArray sendToAddresses,
			NSArray addressesToExclude) throws Exception {
		
		if (sendToAddresses == null) {
			return;
		}
		// Works on a copy so the caller's array is left unchanged.
		NSMutableArray sendTo = (NSMutableArray) sendToAddresses.mutableClone();
		sendTo.removeObjectsInArray(addressesToExclude);
		if (sendTo.count() == 0) {
			return;
		}
		
		NSMutableDictionary bindings = new NSMutableDictionary();
		bindings.setObjectForKey(aJobTicket, "aJobTicket");
		bindings.setObjectForKey(ec, "ec");
		
		// A local sender address; the from field of this instance is not changed.
		String from = aPreference.email();
		
		// These overwrite any lists left by an earlier sendMessage on this instance; they are set
		// to null again after a successful run.
		sendToTechPlainText = getEmailsOfTechsWantingPlainText(sendTo);
		sendToTechHTML = getEmailsOfTechsWantingHTML(sendTo);
		// SMS recipients pass only the enabled, address and priority checks, with no alert-level
		// check.
		NSArray sendToTechSMS = smsTechsForTicketFromTechArray(aJobTicket, sendTo);
		
		Transport mailTransport = null;
		boolean techUsesHTMLEmail;
		
		try {
			_logger.debug("Sending ticket reassignment messages . . .");
			Session mailSession = Email.newMailSessionForPreference(aPreference);
			mailTransport = Email.newConnectedMailTransportForSessionAndPreference(mailSession, aPreference);

			if (sendToTechPlainText.count() > 0) {
				techUsesHTMLEmail = false;
				_logger.info("Sending ticket reassignment message for ticket " + aJobTicket.jobTicketId() + " to techs: " +
							stringArrayToString(sendToTechPlainText));
				// Passes null for CC, so the reassignment notice carries no CC recipients.
				sendMessageToAllRecipients(
						mailTransport,
						ComponentEmailGenerator.buildComponentEmailMessage("TicketUpdateTechMessage",
																		   bindings,
																		   techUsesHTMLEmail,
																		   from,
																		   aPreference.emailAccountName(),
																		   aPreference.replyToAddress(),
																		   sendToTechPlainText,
																		   null,
																		   subject,
																		   aPreference.charset(),
																		   aPreference.hostAddress(),
																		   mailSession,
																		   aPreference.usePrecedenceBulkBoolean()));
				// Clears any CC list left from an earlier call, since this method never sends it.
				sendToCcTechPlainText = null;
			}
			if (sendToTechHTML.count() > 0) {
				techUsesHTMLEmail = true;
				_logger.info("Sending ticket reassignment message for ticket " + aJobTicket.jobTicketId() + " to techs: " +
							stringArrayToString(sendToTechHTML));
				sendMessageToAllRecipients(
						mailTransport,
						ComponentEmailGenerator.buildComponentEmailMessage("TicketUpdateTechMessage",
																		   bindings,
																		   techUsesHTMLEmail,
																		   from,
																		   aPreference.emailAccountName(),
																		   aPreference.replyToAddress(),
																		   sendToTechHTML,
																		   null,
																		   subject, 
																		   aPreference.charset(),
																		   aPreference.hostAddress(),
																		   mailSession, 
																		   aPreference.usePrecedenceBulkBoolean()));
				sendToCcTechHtml = null;
			}
			// The SMS notice uses the full subject, not a short 'Tkt' form.
			if (sendToTechSMS.count() > 0) {
				techUsesHTMLEmail = false;
				_logger.info("Sending ticket reassignment SMS message for ticket " + aJobTicket.jobTicketId() + " to techs: "+ 
							stringArrayToString(sendToTechSMS));
				sendMessageToAllRecipients(
						mailTransport, 
						ComponentEmailGenerator.buildComponentEmailMessage("TicketUpdateTechSMSMessage",
																		   bindings,
																		   techUsesHTMLEmail,
																		   from, 
																		   aPreference.emailAccountName(), 
																		   aPreference.replyToAddress(), 
																		   sendToTechSMS,
																		   subject,
																		   aPreference.charset(),
																		   aPreference.hostAddress(),
																		   mailSession, 
																		   aPreference.usePrecedenceBulkBoolean()));
			}
		} catch (Exception ex) {
			// Logged and rethrown; the finally block still closes the transport, and the list
			// reset after the try runs only when no exception escaped.
			_logger.error("Problem sending the ticket reassignment e-mail message: " + ex, ex);
			throw ex;
		} finally {
			if (mailTransport != null) {
				mailTransport.close();
			}
		}
		sendToTechPlainText = null;
		sendToTechHTML = null;
	}
	
	
	/**
	 * Prefixes resolved tickets so the client is asked to respond: 'Ticket 42 Resolved' becomes
	 * 'Please Respond: Ticket 42 Resolved'. Any other ticket gets the subject unchanged.
	 */
	public String clientSubject(JobTicket aJobTicket) {
        return (aJobTicket.isResolved()) ?
               "Please Respond: " + this.subject() :
               this.subject();
	}
    
	
    public void sendMessage(JobTicket aJobTicket, 
    		                EOEditingContext ec, 
    		                int type,
    		                Preference aPreference,
    		                boolean hideUpdate) throws Exception {
        // With no current user, the receipt-confirmation exclusion never applies.
        sendMessage(aJobTicket, ec, type, aPreference, hideUpdate, null);
    }
    
    
    /**
     * The main notification path. It first fills every recipient field from the ticket:
     * responsible techs by format, the client reporter or daemon address, the location supervisor,
     * the CC split and the SMS list. It drops the current user when receipt confirmation is off
     * and builds the subject. It then opens one transport, lets type choose which groups get which
     * templates, sends leftover CC lists unless type is ALERT, closes the transport and may run
     * the comparison step.
     */
    public void sendMessage(JobTicket aJobTicket, 
    			EOEditingContext ec, 
    			int type,
                Preference aPreference,
                boolean hideUpdate,
                HelpdeskUser currentUser) throws Exception {
        
        Transport mailTransport = null;
        
        NSMutableDictionary bindings = new NSMutableDictionary();
        bindings.setObjectForKey(aJobTicket, "aJobTicket");
        bindings.setObjectForKey(ec, "ec");
        
        NSArray techArray;
        NSArray sendToTechSMS;
        
        // The client format comes from the ticket's own preference object, not from the
        // aPreference argument.
        boolean clientUsesHtmlEmail = aJobTicket.preference().useHTMLEmailForClientsBoolean();
        
        
        setFrom(aPreference.email());
        
        // Responsible technicians are the default tech recipients; only the ALERT branch replaces
        // them.
        techArray = aJobTicket.responsibleTechnicians();
        
        sendToTechPlainText = getEmailsOfTechsWantingPlainText(techArray);
		sendToTechHTML = getEmailsOfTechsWantingHTML(techArray);
	    
        if (aJobTicket.clientReporter() != null) {
        	setSendToClient(new NSMutableArray());
        	// The daemon-supplied address wins over the reporter's stored e-mail. A reporter with
        	// no e-mail and no daemon address leaves the list empty.
        	if (this.clientEmailFromDaemon() != null) {
        		sendToClient().addObject(this.clientEmailFromDaemon());
        	} else 	if (aJobTicket.clientReporter() != null &&
                    aJobTicket.clientReporter().email() != null) {
        		sendToClient().addObject(aJobTicket.clientReporter().email());
        	}
        }
        
        if (aJobTicket.location() != null &&
        	aJobTicket.location().supervisor() != null) {
        	// The list may not exist yet when the ticket has no reporter. It is created even if
        	// the supervisor is then not added because the location flag is off or the supervisor
        	// has no e-mail.
        	if (sendToClient() == null) {
        		setSendToClient(new NSMutableArray());
        	}
        	if (aJobTicket.location().sendSupervisorTktUpdatesBoolean() &&
        		aJobTicket.location().supervisor().email() != null) {
        		sendToClient().addObject(aJobTicket.location().supervisor().email());
        	}
        }
        
        // The CC split is redone only when the carbon-copy flag equals 1 and a CC string is
        // present.
        if (new Integer(1).equals(aJobTicket.sendCarbonCopy()) && 
        		aJobTicket.mailCcAddresses() != null && aJobTicket.mailCcAddresses() != "") {
        	NSArray ccAddresses = MDSUtils.parseEmailAddressesFromDelimitedString(aJobTicket.mailCcAddresses());
        	// need to see if any CC addresses is the e-mail address of a tech in the system
        	boolean techUsesHTMLEmail;
        	// A ticket with no assigned tech defaults the CC techs to HTML.
        	if (aJobTicket.clientTech() == null || aJobTicket.clientTech().useHTMLEmailBoolean()) {
        		techUsesHTMLEmail = true;
        	} else {
        		techUsesHTMLEmail = false;
        	}
        	_divideCcAddressesAccordingToEmailTemplateNeeded(ec, aPreference.subscriberId(), ccAddresses, techUsesHTMLEmail);
        }
        
        // This SMS list is a local, so the receipt-confirmation removal below does not affect it.
        sendToTechSMS = smsTechsForTicketFromTechArray(aJobTicket, techArray);
        
	    String smsSubject = "";
	    String smsMessage = "";
	    
	    // remove current user's e-mail address from send to list if Send Confirmation of Receipt flag is not enabled
	    if (aPreference.sendReceiptConfirmation().intValue() == 0 && currentUser != null) {
	    	this._removeAddressToExcludeFromSendToArrays(currentUser.email());
	    }
        
        if (aJobTicket.statustype() == null) {
        	_logger.error("Internal Error: aJobTicket.statustype() == null in Email.sendMessage()");
        }
        
        // Example: ticket 42 with status 'Open', not hidden and not closed, gives 'Ticket 42 Open
        // (Updated)', and then the quotation is appended. Closed tickets and hidden updates never
        // get '(Updated)'.
        this.setSubject("Ticket " + aJobTicket.jobTicketId() + " " + aJobTicket.statustype().statusTypeName());
        if (! hideUpdate && ! aJobTicket.isClosed()) {
        	this.setSubject(this.subject() + " (Updated)");
        }
        appendTicketQuotationToSubject(aJobTicket);
        
        // Picks the plain-text or HTML variant of each template; it is set again before every
        // send.
        boolean techUsesHTMLEmail = false;
        
        try {
        	Session mailSession = Email.newMailSessionForPreference(aPreference);
        	mailTransport = Email.newConnectedMailTransportForSessionAndPreference(mailSession, aPreference);
        	        	// In each branch, plain-text, HTML and SMS tech messages go out as
        	        	// separate messages. Only TECH_AND_CLIENT and CLIENT reach clients.
        	        	switch(type) {
        	case TECH_ONLY:
        	    // Techs
 	        	smsSubject = buildTechSMSMessageSubject(aJobTicket, hideUpdate);
        	
        		if (sendToTechPlainText.count() > 0) {
        			// plain text emails
        			techUsesHTMLEmail = false;
        		
        			
		        	// The plain-text CC techs are attached as CC on this message, and the field is
		        	// set to null just after so that the trailing CC step does not send to them
		        	// again. When there are no plain-text tech recipients, they are sent
		        	// separately in that step instead.
		        	sendMessageToAllRecipients(
		        			mailTransport,
		        			ComponentEmailGenerator.buildComponentEmailMessage("TicketUpdateTechMessage",
									bindings,
									techUsesHTMLEmail,
        							this.from(),
        							aPreference.emailAccountName(),
        							aPreference.replyToAddress(),
        							sendToTechPlainText,
        							this.sendToCcTechPlainText,
        							this.subject(),
        							aPreference.charset(),
        							aPreference.hostAddress(),
        							mailSession,
        							aPreference.usePrecedenceBulkBoolean()));
		        	_logger.info("Sending message for ticket " + aJobTicket.jobTicketId() + " to techs: "+ 
		        				stringArrayToString(sendToTechPlainText));
		        	if (sendToCcTechPlainText != null && sendToCcTechPlainText.count() > 0) {
			        	_logger.info("Sending CC to techs: "+ stringArrayToString(sendToCcTechPlainText));
			        }
		        	sendToCcTechPlainText = null;
            	}
        		
        		if (sendToTechHTML.count() > 0) {
        			// formatted HTML emails
        			techUsesHTMLEmail = true;
		        	// The HTML CC techs are attached here in the same way and then cleared.
		        	sendMessageToAllRecipients(
		        			mailTransport,
		        			ComponentEmailGenerator.buildComponentEmailMessage("TicketUpdateTechMessage",
									bindings,
									techUsesHTMLEmail,
        							this.from(),
        							aPreference.emailAccountName(),
        							aPreference.replyToAddress(),
        							sendToTechHTML,
        							this.sendToCcTechHtml,
        							this.subject(),
        							aPreference.charset(),
        							aPreference.hostAddress(),
        							mailSession,
        							aPreference.usePrecedenceBulkBoolean()));
        			_logger.info("Sending message for ticket " + aJobTicket.jobTicketId() + " to techs: "+ 
        					stringArrayToString(sendToTechHTML));
        			if (sendToCcTechHtml != null && sendToCcTechHtml.count() > 0) {
        				_logger.info("Sending CC to techs: "+ stringArrayToString(sendToCcTechHtml));
        			}
        			sendToCcTechHtml = null;
        		}
        		
        		if (sendToTechSMS.count() > 0) {
        			// sms (text message) emails
				    techUsesHTMLEmail = false;
        			sendMessageToAllRecipients(
            				mailTransport,
            				ComponentEmailGenerator.buildComponentEmailMessage("TicketUpdateTechSMSMessage",
									bindings,
									techUsesHTMLEmail,
            						this.from(), 
            						aPreference.emailAccountName(), 
            						aPreference.replyToAddress(), 
            						sendToTechSMS,
            						smsSubject,
            						aPreference.charset(),
            						aPreference.hostAddress(),
            						mailSession, 
            						aPreference.usePrecedenceBulkBoolean()));
        			_logger.info("Sending SMS message for ticket " + aJobTicket.jobTicketId() + " to techs: "+ 
		        				stringArrayToString(sendToTechSMS));
        		}
        		
	        	break;
	        	
        	// The tech sends mirror TECH_ONLY, except that logging happens before each send; the
        	// client message follows them.
        	case TECH_AND_CLIENT:
        		smsSubject = buildTechSMSMessageSubject(aJobTicket, hideUpdate);
        		
        		if (sendToTechPlainText.count() > 0) {
        			// plain text emails
        			_logger.info("Sending message for ticket " + aJobTicket.jobTicketId() + " to techs: "+ 
        					stringArrayToString(sendToTechPlainText));
        			if (sendToCcTechPlainText != null && sendToCcTechPlainText.count() > 0) {
	        			_logger.info("Sending CC to techs: "+ stringArrayToString(sendToCcTechPlainText));
	        		}
	        		techUsesHTMLEmail = false;
		        	sendMessageToAllRecipients(
		        			mailTransport,
		        			ComponentEmailGenerator.buildComponentEmailMessage("TicketUpdateTechMessage",
                                                                               bindings,
                                                                               techUsesHTMLEmail, // used for determining which email component to use
        							this.from(),
        							aPreference.emailAccountName(),
        							aPreference.replyToAddress(),
        							sendToTechPlainText,
        							sendToCcTechPlainText,
        							this.subject(),
        							aPreference.charset(),
        							aPreference.hostAddress(),
        							mailSession, 
        							aPreference.usePrecedenceBulkBoolean()));
		        	sendToCcTechPlainText = null;
            	}
        		
        		if (sendToTechHTML.count() > 0) {
        			_logger.info("Sending message for ticket " + aJobTicket.jobTicketId() + " to techs: "+ 
        					stringArrayToString(sendToTechHTML));
        			if (sendToCcTechHtml != null && sendToCcTechHtml.count() > 0) {
	        			_logger.info("Sending CC to techs: "+ stringArrayToString(sendToCcTechHtml));
	        		}
        			// formatted HTML emails
        			techUsesHTMLEmail = true;
		        	sendMessageToAllRecipients(
		        			mailTransport,
		        			ComponentEmailGenerator.buildComponentEmailMessage("TicketUpdateTechMessage",
                                                                               bindings,
                                                                               techUsesHTMLEmail, // used for determining which email component to use
        							this.from(),
        							aPreference.emailAccountName(),
        							aPreference.replyToAddress(),
        							sendToTechHTML,
        							sendToCcTechHtml,
        							this.subject(),
        							aPreference.charset(),
        							aPreference.hostAddress(),
        							mailSession, 
        							aPreference.usePrecedenceBulkBoolean()));
		        	sendToCcTechHtml = null;
            	}
            	
            	if (sendToTechSMS.count() > 0) {
        			_logger.info("Sending SMS message for ticket " + aJobTicket.jobTicketId() + " to techs: "+ 
		        				stringArrayToString(sendToTechSMS));
 					// sms (text message) emails
    				techUsesHTMLEmail = false;
        			sendMessageToAllRecipients(
            				mailTransport, 
            				ComponentEmailGenerator.buildComponentEmailMessage("TicketUpdateTechSMSMessage",
									bindings,
									techUsesHTMLEmail,
            						this.from(), 
            						aPreference.emailAccountName(), 
            						aPreference.replyToAddress(), 
            						sendToTechSMS,
            						smsSubject,
            						aPreference.charset(),
            						aPreference.hostAddress(),
            						mailSession,
            						aPreference.usePrecedenceBulkBoolean()));
            	}	
        	 	// Clients get TicketUpdateClientMessage in the format set by the ticket's
        	 	// preference, and resolved tickets get the 'Please Respond:' subject.
        	 	if(sendToClient() != null && sendToClient().count() > 0) {
		        	// Clients
			        _logger.info("Sending message for ticket " + aJobTicket.jobTicketId() + " to clients: "+ 
		        				stringArrayToString(sendToClient()));
		        	sendMessageToAllRecipients(
		        			mailTransport, 
		        			ComponentEmailGenerator.buildComponentEmailMessage("TicketUpdateClientMessage",
                                                                               bindings, 
                                                                               clientUsesHtmlEmail,
        							this.from(), 
        							aPreference.emailAccountName(), 
        							aPreference.replyToAddress(), 
        							sendToClient(),
        							clientSubject(aJobTicket),
        							aPreference.charset(),
        							aPreference.hostAddress(),
        							mailSession,
        							aPreference.usePrecedenceBulkBoolean()));
        			}
	        	break;
	        	
        	case DELETE_TO_TECH_ONLY:
        		// Delete notices use a fixed subject with no quotation, for example 'Ticket 42 was
        		// deleted', and the SMS subject 'Tkt 42 deleted'.
        		subject = "Ticket " + aJobTicket.jobTicketId() + " was deleted";
        		smsSubject = "Tkt " + aJobTicket.jobTicketId() + " deleted";
        		
            	this.setSubject(subject);
            	if (sendToTechPlainText.count() > 0) {
            		_logger.info("Sending deleted notification for ticket " + aJobTicket.jobTicketId() + " to " + 
            				" techs: " + stringArrayToString(sendToTechPlainText));
            		if (sendToCcTechPlainText != null && sendToCcTechPlainText.count() > 0) {
				        _logger.info("Sending CC to techs: "+ stringArrayToString(sendToCcTechPlainText));
				    }
            		techUsesHTMLEmail = false;
		        	sendMessageToAllRecipients(
		        			mailTransport,
		        			ComponentEmailGenerator.buildComponentEmailMessage("TicketUpdateTechMessage",
                                                                               bindings, 
                                                                               techUsesHTMLEmail,
        							this.from(),
        							aPreference.emailAccountName(),
        							aPreference.replyToAddress(), 
        							sendToTechPlainText,
        							sendToCcTechPlainText,
        							this.subject(),
        							aPreference.charset(),
        							aPreference.hostAddress(),
        							mailSession,
        							aPreference.usePrecedenceBulkBoolean()));
		        	sendToCcTechPlainText = null;
            	}
            	
            	if (sendToTechHTML.count() > 0) {
            		_logger.info("Sending deleted notification for ticket " + aJobTicket.jobTicketId() + " to " + 
    						" techs: " + stringArrayToString(sendToTechHTML));
    				if (sendToCcTechHtml != null && sendToCcTechHtml.count() > 0) {
				        _logger.info("Sending CC to techs: "+ stringArrayToString(sendToCcTechHtml));
				    }
    				techUsesHTMLEmail = true;
		        	sendMessageToAllRecipients(
		        			mailTransport,
		        			ComponentEmailGenerator.buildComponentEmailMessage("TicketUpdateTechMessage",
                                                                               bindings, 
                                                                               techUsesHTMLEmail,
        							this.from(),
        							aPreference.emailAccountName(),
        							aPreference.replyToAddress(), 
        							sendToTechHTML,
        							sendToCcTechHtml,
        							this.subject(),
        							aPreference.charset(),
        							aPreference.hostAddress(),
        							mailSession,
        							aPreference.usePrecedenceBulkBoolean()));
    				
		        	sendToCcTechHtml = null;
            	}
            	
            	if (sendToTechSMS.count() > 0) {
 					_logger.info("Sending SMS deleted notification for ticket " + aJobTicket.jobTicketId() + " to " + 
	        				" techs: " + stringArrayToString(sendToTechSMS));
 					// sms (text message) emails
    				techUsesHTMLEmail = false;
        			sendMessageToAllRecipients(
            				mailTransport, 
            				ComponentEmailGenerator.buildComponentEmailMessage("TicketUpdateTechSMSMessage",
									bindings,
									techUsesHTMLEmail,
            						this.from(), 
            						aPreference.emailAccountName(), 
            						aPreference.replyToAddress(), 
            						sendToTechSMS,
            						smsSubject,
            						aPreference.charset(),
            						aPreference.hostAddress(),
            						mailSession, 
            						aPreference.usePrecedenceBulkBoolean()));
            	}
            	
            	break;
            	
        	
        	case ALERT:
        		// call Condition for whom to send, based on time and aJobTicket
	        	boolean isRepeat = aJobTicket.needsAlertRepetitionFromAlertDaemon();
	        	Condition curCondition = Condition.conditionOfTicketAtTime(aJobTicket, new NSTimestamp());
	        	
	        	// When no condition applies at this moment nothing is sent. The finally block
	        	// still closes the transport, but the comparison step and the comparer reset after
	        	// the try are skipped.
	        	if (curCondition == null) {
	        		return;
	        	}
	        	
	        	// Example: a level 2 alert on ticket 42 gives the SMS subject 'Lvl 2 Alert: Tkt 42
	        	// ' plus the provider's brief message.
	        	smsSubject = "Lvl " + curCondition.alert().level() + " Alert: Tkt " + aJobTicket.jobTicketId() +
	        				" " + curCondition.provider().briefMessageForTicketAtTime(aJobTicket, new NSTimestamp());
	        	
	        	// Example: level 2, a repeat, ticket 42 gives 'Level 2 Alert (Repeat): Ticket 42 '
	        	// plus the brief message, and then the quotation.
	        	this.setSubject("Level " + curCondition.alert().level() + " Alert" + 
	        			(isRepeat ? " (Repeat)" : "") + ": Ticket " + aJobTicket.jobTicketId() + 
	        			" " + curCondition.provider().briefMessageForTicketAtTime(aJobTicket, new NSTimestamp()));
	        	appendTicketQuotationToSubject(aJobTicket);
	        	// Alert recipients come from the condition and replace the responsible-tech lists
	        	// built earlier, which is why the current-user removal is repeated below.
	        	techArray = curCondition.recipientsForTicket(aJobTicket);
	        	
	        	sendToTechPlainText = getEmailsOfTechsWantingPlainText(techArray);
	        	sendToTechHTML = getEmailsOfTechsWantingHTML(techArray);
	            
	        	// SMS here also applies the alert-level and repeat checks.
	        	sendToTechSMS = smsFilteredTechEmailsForTicketFromTechArray(aJobTicket, techArray, curCondition, isRepeat);
	        	// remove current user's e-mail address from send to list if Send Confirmation of Receipt flag is not enabled
			    if (aPreference.sendReceiptConfirmation().intValue() == 0 && currentUser != null) {
			    	_removeAddressToExcludeFromSendToArrays(currentUser.email());
			    }

	        	if (sendToTechPlainText.count() > 0) {
	        		_logger.info("Sending alert for ticket " + aJobTicket.jobTicketId() + " to techs: "+ 
	        					   stringArrayToString(sendToTechPlainText));
	        		// plain text emails
	        		techUsesHTMLEmail = false;
		        	// Alert sends take no CC argument, and the trailing CC step skips ALERT, so CC
		        	// recipients never receive alerts.
		        	sendMessageToAllRecipients(
		        			mailTransport,
		        			ComponentEmailGenerator.buildComponentEmailMessage("TicketUpdateTechMessage",
                                                                               bindings, 
                                                                               techUsesHTMLEmail,
        							this.from(),
        							aPreference.emailAccountName(),
        							aPreference.replyToAddress(),
        							sendToTechPlainText,
        							this.subject(),
        							aPreference.charset(),
        							aPreference.hostAddress(),
        							mailSession,
        							aPreference.usePrecedenceBulkBoolean()));
		        	
            	}
	        	if (sendToTechHTML.count() > 0) {
	        		_logger.info("Sending alert for ticket " + aJobTicket.jobTicketId() + " to techs: "+ 
        					   stringArrayToString(sendToTechHTML));
                	// formatted HTML emails
	        		techUsesHTMLEmail = true;
		        	sendMessageToAllRecipients(
		        			mailTransport,
		        			ComponentEmailGenerator.buildComponentEmailMessage("TicketUpdateTechMessage",
                                                                               bindings, 
                                                                               techUsesHTMLEmail,
        							this.from(),
        							aPreference.emailAccountName(),
        							aPreference.replyToAddress(),
        							sendToTechHTML,
        							this.subject(),
        							aPreference.charset(),
        							aPreference.hostAddress(),
        							mailSession,
        							aPreference.usePrecedenceBulkBoolean()));
		        	
            	}
	        	if(sendToTechSMS.count() > 0) {
	        		_logger.info("Sending SMS alert for ticket " + aJobTicket.jobTicketId() + " to techs: "+ 
	        				stringArrayToString(sendToTechSMS));
	        			// sms (text message) emails
	 	        		techUsesHTMLEmail = false;
	 		        	sendMessageToAllRecipients(
	 		        			mailTransport, 
	 		        			ComponentEmailGenerator.buildComponentEmailMessage("TicketUpdateTechSMSMessage",
                                                                                       bindings, 
                                                                                       techUsesHTMLEmail,
	 		        					this.from(), 
	 		        					aPreference.emailAccountName(), 
	 		        					aPreference.replyToAddress(), 
	 		        					sendToTechSMS,
	 		        					smsSubject,
	 		        					aPreference.charset(),
	 		        					aPreference.hostAddress(),
	 		        					mailSession, 
	 		        					aPreference.usePrecedenceBulkBoolean()));
	        			
	        	}
	        	break;
	        	
        	// Only the client list is used; tech recipients built earlier get nothing from this
        	// branch, though leftover CC lists are still sent afterwards.
        	case CLIENT:
        		// Clients
        		if(sendToClient() != null && sendToClient().count() > 0) {
        			_logger.info("Sending message for ticket " + aJobTicket.jobTicketId() + " to clients: "+ 
						stringArrayToString(sendToClient()));
		        	sendMessageToAllRecipients(
		        			mailTransport, 
		        			ComponentEmailGenerator.buildComponentEmailMessage("TicketUpdateClientMessage",
                                                                               bindings, 
                                                                               clientUsesHtmlEmail,
        							this.from(), 
        							aPreference.emailAccountName(), 
        							aPreference.replyToAddress(), 
        							sendToClient(),
        							clientSubject(aJobTicket),
        							aPreference.charset(),
        							aPreference.hostAddress(),
        							mailSession,
        							aPreference.usePrecedenceBulkBoolean()));
		        }
        		break;
        		
        	case TECH_REASSIGNED_TICKET:
	    		// A fixed subject, for example 'Ticket 42 reassigned', with no quotation; the SMS
	    		// subject is 'Tkt 42 reassigned'.
	    		subject = "Ticket " + aJobTicket.jobTicketId() + " reassigned";
	    		smsSubject = "Tkt " + aJobTicket.jobTicketId() + " reassigned";
	    		
	        	this.setSubject(subject);
	        	if (sendToTechPlainText.count() > 0) {
			        techUsesHTMLEmail = false;
		        	// The CC techs are attached and then cleared, just as in the other tech
		        	// branches.
		        	sendMessageToAllRecipients(
		        			mailTransport,
		        			ComponentEmailGenerator.buildComponentEmailMessage("TicketUpdateTechMessage",
                                                                               bindings, 
                                                                               techUsesHTMLEmail,
        							this.from(),
        							aPreference.emailAccountName(),
        							aPreference.replyToAddress(), 
        							sendToTechPlainText,
        							sendToCcTechPlainText,
        							this.subject(),
        							aPreference.charset(),
        							aPreference.hostAddress(),
        							mailSession,
        							aPreference.usePrecedenceBulkBoolean()));
		        	_logger.info("Sending reassigned message for ticket " + aJobTicket.jobTicketId() + " to techs: "+ 
	        				stringArrayToString(sendToTechPlainText));
		        	if (sendToCcTechPlainText != null && sendToCcTechPlainText.count() > 0) {
			        	_logger.info("Sending reassigned CC to techs: "+ stringArrayToString(sendToCcTechPlainText));
			        }
		        	sendToCcTechPlainText = null;
            	}
				if (sendToTechHTML.count() > 0) {
					techUsesHTMLEmail = true;
		        	sendMessageToAllRecipients(
		        			mailTransport,
		        			ComponentEmailGenerator.buildComponentEmailMessage("TicketUpdateTechMessage",
                                                                               bindings,
                                                                               techUsesHTMLEmail,
        							this.from(),
        							aPreference.emailAccountName(),
	        						aPreference.replyToAddress(),
	        						sendToTechHTML,
	        						sendToCcTechHtml,
	        						this.subject(),
	        						aPreference.charset(),
	        						aPreference.hostAddress(),
	        						mailSession,
	        						aPreference.usePrecedenceBulkBoolean()));
		        	_logger.info("Sending reassigned message for ticket " + aJobTicket.jobTicketId() + " to techs: "+ 
	        				stringArrayToString(sendToTechHTML));
		        	if (sendToCcTechHtml != null && sendToCcTechHtml.count() > 0) {
			        	_logger.info("Sending reassigned CC to techs: "+ stringArrayToString(sendToCcTechHtml));
			        }
		        	sendToCcTechHtml = null;
				}
	        	
	        	
	        	if (sendToTechSMS.count() > 0) {
	        		techUsesHTMLEmail = false;
		        	sendMessageToAllRecipients(
		        			mailTransport, 
		        			ComponentEmailGenerator.buildComponentEmailMessage("TicketUpdateTechSMSMessage",
                                                                               bindings, 
                                                                               techUsesHTMLEmail,
	        						this.from(), 
	        						aPreference.emailAccountName(), 
	        						aPreference.replyToAddress(), 
	        						sendToTechSMS,
	        						smsSubject,
	        						aPreference.charset(),
	        						aPreference.hostAddress(),
	        						mailSession, 
	        						aPreference.usePrecedenceBulkBoolean()));
					_logger.info("Sending reassigned SMS message for ticket " + aJobTicket.jobTicketId() + " to techs: "+ 
	    	        				stringArrayToString(sendToTechSMS));
	        	}
	        	
	        	break;
        	}
        	
        	// Sends CC lists that were not already attached to a tech message. Tech CC fields are
        	// set to null once attached, so they arrive here only when their format's tech list
        	// was empty, or when the branch never attaches CC, as in CLIENT. Each of these
        	// messages has no To recipients, only CC.
        	if (type != ALERT) {	// alerts are not sent to cc addresses
        		if (sendToCcTechPlainText != null && sendToCcTechPlainText.count() > 0) {
        			techUsesHTMLEmail = false;
    				sendMessageToAllRecipients(
				        	mailTransport,
				        	ComponentEmailGenerator.buildComponentEmailMessage("TicketUpdateTechMessage",
                                                                               bindings, 
                                                                               techUsesHTMLEmail,
								this.from(),
								aPreference.emailAccountName(),
								aPreference.replyToAddress(),
								null,
								sendToCcTechPlainText,
								this.subject(),
								aPreference.charset(),
								aPreference.hostAddress(),
			        			mailSession,
			        			aPreference.usePrecedenceBulkBoolean()));
    				_logger.info("Sending CC message for ticket " + aJobTicket.jobTicketId() + " to: "+ 
							stringArrayToString(sendToCcTechPlainText));
    				sendToCcTechPlainText = null;
    			}
				if (sendToCcTechHtml != null && sendToCcTechHtml.count() > 0) {
					techUsesHTMLEmail = true;
    				sendMessageToAllRecipients(
				        	mailTransport,
				        	ComponentEmailGenerator.buildComponentEmailMessage("TicketUpdateTechMessage",
                                                                               bindings, 
                                                                               techUsesHTMLEmail,
								this.from(),
								aPreference.emailAccountName(),
								aPreference.replyToAddress(),
								null,
								sendToCcTechHtml,
								this.subject(),
								aPreference.charset(),
								aPreference.hostAddress(),
			        			mailSession,
			        			aPreference.usePrecedenceBulkBoolean()));
    				_logger.info("Sending CC message for ticket " + aJobTicket.jobTicketId() + " to: "+ 
							stringArrayToString(sendToCcTechHtml));
    				sendToCcTechHtml = null;
    			}
				// Non-tech CC addresses get ClientCCMessage here, in the client format; this field
				// is not set to null after sending.
				if (sendToCcClient != null && sendToCcClient.count() > 0) {
    				sendMessageToAllRecipients(
				        	mailTransport,
				        	ComponentEmailGenerator.buildComponentEmailMessage("ClientCCMessage",
		        			                                               bindings, 
		        			                                               clientUsesHtmlEmail,
								this.from(),
								aPreference.emailAccountName(),
								aPreference.replyToAddress(),
								null,
								sendToCcClient,
								this.subject(),
								aPreference.charset(),
								aPreference.hostAddress(),
			        			mailSession,
			        			aPreference.usePrecedenceBulkBoolean()));
    				_logger.info("Sending CC message for ticket " + aJobTicket.jobTicketId() + " to: "+ 
							stringArrayToString(sendToCcClient));
    			}
	        }
        
        } catch (Exception ex) {
        	// Logged and rethrown once the finally block has closed the transport, so the
        	// comparison step below is skipped on failure.
        	_logger.error("Problem sending the e-mail message: " + ex, ex);
        	throw ex;
        } finally {
            if (mailTransport != null) {
                mailTransport.close();
            }
        }
        // The comparison runs only on hosted or test installs whose preference allows bug reports.
        // EmailMessageController sends the newer path's messages for the same ticket and type, and
        // the comparer reports how they differ from the messages recorded above.
        if ((AppProperties.isHosted() || AppProperties.isTestMode()) &&
        		aPreference != null && aPreference.allowBugReportsBoolean()) {
	        String exceptionStackTrace = null;
	        try {
		        // send the new system's messages
		        EmailMessageController.sendMessage(aJobTicket, ec, type,
		        		aPreference,
		        		currentUser, _comparer);
		        
	        } catch (Exception e) {
	        	// keep the stack trace for the discrepancy report
	        	ByteArrayOutputStream buf = new ByteArrayOutputStream();
	            // The writer is closed before the buffer is read so that the trace is flushed into
	            // it. An exception from the newer path is captured for the report rather than
	            // thrown, so the sends already made stand.
	            PrintWriter pw = new PrintWriter(buf);
		        e.printStackTrace(pw);
	        	pw.close();
		        exceptionStackTrace = buf.toString();
	        }
		    // e-mail discrepancies between the old and new systems
		    _comparer.emailDiscrepanciesIfPrefAllows(aPreference, aJobTicket, exceptionStackTrace);
        }
	    // Reset after every completed run so the next call starts empty. Messages recorded by the
	    // other send methods since the last reset are part of this run's comparison.
	    _comparer = new EmailSystemComparer();
    }
    
    
    /**
     * Short tech SMS subject: 'Tkt 42 Open', plus '*' when the update is not hidden, giving 'Tkt
     * 42 Open*'.
     */
    public String buildTechSMSMessageSubject(JobTicket aJobTicket, boolean hideUpdate) {
    	String subject = "Tkt " + aJobTicket.jobTicketId() + " " + aJobTicket.statustype().statusTypeName();
    	if (! hideUpdate) {
    		subject += "*";
    	}	
    	return subject;
    }
    
    /**
	 * Setter for the instance variable "formatter" (the date formatter)
	 * 
	 * @param newFormatter --		New formatter object to be used to format date objects for inclusion in e-mail messages.
	 */
	public void setFormatter(NSTimestampFormatter newFormatter) {
		this.formatter = newFormatter;
	}
	
	
	/**
	 * Getter for the instance variable "formatter". This method returns the NSTimestampFormatter used to format 
	 * date objects included in e-mail messages
	 * 
	 * @return	NSTimestampFormatter used to format date objects.
	 */
	public NSTimestampFormatter formatter() {
		return this.formatter;
	}
	
	
	/**
	 * Turns null into an empty string and returns any other string as it is.
	 */
	public static String blankIfNull(String str) {
		return (str == null) ? "" : str;
	}
    
	
	/*************************** convenience methods for determining who gets which type of e-mail ***************************/
	
	public static NSMutableArray getEmailsOfTechsWantingPlainText(NSArray techArray) {
		// Together with the HTML variant, this splits the techs so that each tech's address goes
		// to exactly one of the two lists, in input order and with duplicates kept.
		NSMutableArray emailsOfTechsWantingPlainText = new NSMutableArray();
		for (Enumeration techs = techArray.objectEnumerator(); techs.hasMoreElements(); ) {
			Tech aTech = (Tech) techs.nextElement();
			if (! aTech.useHTMLEmailBoolean()) {
				emailsOfTechsWantingPlainText.addObject(aTech.email());
			}
		}
		return emailsOfTechsWantingPlainText;
	}
	
	
	public static NSMutableArray getEmailsOfTechsWantingHTML(NSArray techArray) {
		// The complement of the plain-text list: techs whose preference asks for HTML.
		NSMutableArray emailsOfTechsWantingHTML = new NSMutableArray();
		for (Enumeration techs = techArray.objectEnumerator(); techs.hasMoreElements(); ) {
			Tech aTech = (Tech) techs.nextElement();
			if (aTech.useHTMLEmailBoolean()) {
				emailsOfTechsWantingHTML.addObject(aTech.email());
			}
		}
		return emailsOfTechsWantingHTML;
	}
	
	
	/*************************** general utility methods ***************************/
	
	public static String stringArrayToString(NSArray strings) {
		// Joins the entries with single spaces and no trailing space: ['one', 'two'] gives 'one
		// two', a single entry gives itself and an empty array gives ''. Only the log messages use
		// it.
		String str = "";
		int iCount = strings.count();
		for(int i = 0; i < iCount; i++) {
			str += (String)strings.objectAtIndex(i);
			if ((i + 1) < iCount) {
				str += " ";
			}
		}
		return str;
	}
}
