package com.bravelin.whd.util;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.Department;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Location;
import com.bravelin.whd.PriorityType;
import com.bravelin.whd.Tech;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Helpers shared by ticket email descriptors: subject labels and variables, recipient sets and
 * quote text.
 */
public class EmailMessageDescriptorUtils {
	private static Logger _logger = LoggerUtils.getLogger(EmailMessageDescriptorUtils.class);

	  
  public static final String TICKET_LABEL_PROPERTY = "lbl.ticket";
  public static final String TICKET_SHORT_LABEL_PROPERTY = "lbl.ticketAbbreviation";
  
  /**
   * Loaded on first use and not reloaded here. The label fields are public, so clearing one forces
   * a fresh lookup.
   */
  private static NSDictionary _translationDict;
  public static String _subjectTicketLabel;
  public static String _subjectTicketShortLabel;
  
  public static String customLabelForKey(String key) {
    if (_translationDict == null) {
      _logger.debug("EmailMessageDescriptorUtils.customLabelForKey(): getting defaultTranslationDictionary...");
      _translationDict = LocalizationUtils.defaultTranslationDictionary();
    }
    // Returns null for a key the dictionary does not have.
    return (String)_translationDict.objectForKey(key);
  }
  
  public static String subjectTicketLabel() {
    if (_subjectTicketLabel == null) {
      String lbl = customLabelForKey(TICKET_LABEL_PROPERTY);
      _logger.debug("EmailMessageDescriptorUtils.subjectTicketLabel(): Found '"+lbl+"' for "+TICKET_LABEL_PROPERTY);
      // A missing or empty translation falls back to "Ticket". The result is cached, fallback
      // included.
      if (MDSUtils.isEmptyOrNullString(lbl))
        lbl = "Ticket";
      _subjectTicketLabel = lbl;
    }
    return _subjectTicketLabel;
  }
  
  public static String subjectTicketShortLabel() {
    if (_subjectTicketShortLabel == null) {
      String lbl = customLabelForKey(TICKET_SHORT_LABEL_PROPERTY);
      _logger.debug("EmailMessageDescriptorUtils.subjectTicketLabel(): Found '"+lbl+"' for "+TICKET_SHORT_LABEL_PROPERTY);
      if (MDSUtils.isEmptyOrNullString(lbl))
        lbl = "Tkt";
      _subjectTicketShortLabel = lbl;
    }
    return _subjectTicketShortLabel;
  }
  
  
  /** replaces the subject vars common to all emails
   *  $1: job ticket id
   *  $2: job ticket status
   *  $3: ticket priority
   *  $4: ticket summary
   *  $7: job ticket client
   *  @param subject - String, the subject 
   *  @param aJobTicket - JobTicket, the job ticket
   *  @return String, the subject with the vars replaced
   */
  public static String replaceBasicSubjectVars(String subject, JobTicket aJobTicket) {
    // aJobTicket must not be null. Variables 5 and 6 are left in place for the caller to replace.
    if (subject == null)
      subject = "";
    subject = LocalizationUtils.replaceVar(subject,1,aJobTicket.jobTicketId());
    subject = LocalizationUtils.replaceVar(subject,2,aJobTicket.statustype() == null ? "" : aJobTicket.statustype().statusTypeName());
    subject = LocalizationUtils.replaceVar(subject,3,aJobTicket.prioritytype() == null ? "" : aJobTicket.prioritytype().priorityTypeName());
    // The summary goes through cutoffString with a limit of 50 to keep subjects short.
    subject = LocalizationUtils.replaceVar(subject,4,MDSUtils.cutoffString(aJobTicket.subjectAndDescription(),50));
    subject = LocalizationUtils.replaceVar(subject,7,aJobTicket.clientReporter() == null ? "" : aJobTicket.clientReporter().firstInitialAndLastName());
    return subject;
  }
  
  /** Returns the CC recipients for the specified ticket
   *  @param aJobTicket - JobTicket, the ticket
   *  @param sendToClientCcList - boolean, whether or not cc addresses for Client should be added in
   *  @return HelpdeskEmailRecipients object with the cc addresses
   */
  public static HelpdeskEmailRecipients ccRecipientsForTicket(JobTicket aJobTicket, boolean sendToClientCcList) {
    HelpdeskEmailRecipients ccRecipients = new HelpdeskEmailRecipients();
    // Flags are compared with Integer 1, so null or any other value counts as off.
    if (new Integer(1).equals(aJobTicket.sendCarbonCopy())) {
      ccRecipients.addRecipients(aJobTicket.editingContext(), aJobTicket.preference(), aJobTicket.ccAddressesForTech());
    }
    if (sendToClientCcList) {
      // Both lists are added to the same recipient set.
      ccRecipients.addRecipients(aJobTicket.editingContext(), aJobTicket.preference(), aJobTicket.ccAddressesForClient());
    }
    return ccRecipients;
  }
  
  /** Returns the BCC recipients for the specified ticket
   *  @param aJobTicket - JobTicket, the ticket
   *  @return HelpdeskEmailRecipients with the bcc addresses 
   */
  public static HelpdeskEmailRecipients bccRecipientsForTicket(JobTicket aJobTicket) {
    HelpdeskEmailRecipients bccRecipients = new HelpdeskEmailRecipients();
    if (new Integer(1).equals(aJobTicket.sendBccEmail())) {   
      bccRecipients.addRecipients(aJobTicket.editingContext(), aJobTicket.preference(), aJobTicket.bccAddresses());
    }
    return bccRecipients;
  }
  
  /** returns a flag indicating whether the client cc list should be used in the email send to addres
   *  only makes sense to do so if client cc list enabled AND send to client checked off AND
   *  user is a client or (tech and send to client is checked)
   *  @param currentUser - HelpdeskUser, the current user
   *  @param aJobTicket - JobTicket, the specified job ticket
   *  @return - boolean, indicating whether or not client cc list
   */
  public static boolean shouldSendToClientCcListGivenCurrentUserAndTicket(HelpdeskUser currentUser, JobTicket aJobTicket) {
    boolean sendToClientCcList = false;
    // All conditions must hold. A null currentUser never gets the client CC list, and a tech also
    // needs the ticket's send-to-client flag.
    if (new Integer(1).equals(aJobTicket.preference().clientCCEnabled())) {
      if (new Integer(1).equals(aJobTicket.sendToClientCcList())) {
        if (currentUser != null) {
          if (currentUser instanceof Client)
            sendToClientCcList = true;
          if (currentUser instanceof Tech) {
            if (new Integer(1).equals(aJobTicket.sendClientEmail()))
              sendToClientCcList = true;
          }
        }
      }
    } 
    return sendToClientCcList;
  }
  
  
  /** returns a HelpdeskEmailRecipients instance containing the array of techs eligible for sms email messages based on 
   *  the passed in priority and array of techs that have sms configured
   *  @param techs - NSArray, an array of all techs
   *  @param priority - the priority
   *  @return array of techs that should be sent an sms (short email) message
   */
  public static HelpdeskEmailRecipients smsTechsForPriority(NSArray techs, PriorityType priority) {
    HelpdeskEmailRecipients smsTechs = new HelpdeskEmailRecipients();
    // techs must not be null when priority is set. A null priority gives an empty set.
    if (priority != null) { //can't compare displayOrder if priority is null
      for (int i = 0; i < techs.count(); i++) {
        Tech aTech = (Tech)techs.objectAtIndex(i);
        if (new Integer(1).equals(aTech.smsEnabled())) {
          // A priority qualifies when its displayOrder is at or below the tech's threshold: a
          // threshold of 2 accepts 1 and 2 but not 3. A tech with no threshold never qualifies.
          boolean withinThreshold = aTech.smsThresholdPriority() == null ? false : priority.displayOrder().intValue() <= aTech.smsThresholdPriority().displayOrder().intValue();
          if (withinThreshold && !MDSUtils.isEmptyOrNullString(aTech.smsEmail())) {
            smsTechs.addTech(aTech);
          }
        }
      }
    }
    return smsTechs;
  }
  
  /** returns a collection of admin contacts for update emails for the specified ticket
   *  this list would be the admin contacts of the ticket's location and of the ticket's
   *  department, for those that send supervisor ticket updates
   *  @param aJobTicket - JobTicket, the specified ticket
   *  @return an array of Client objects
   */
  public static NSMutableArray adminContactsGettingEmailForUpdatesOfTicket(JobTicket aJobTicket) {
    // Location contacts come first, then department contacts. A contact on both lists appears
    // twice.
    NSMutableArray clients = new NSMutableArray();
    if (aJobTicket != null) {
      Location location = aJobTicket.location();
      if (location != null) {
        if (location.sendSupervisorTktUpdatesBoolean()) {
          Enumeration enumerator = location.adminContacts().objectEnumerator();
          while (enumerator.hasMoreElements()) {
            Client adminContact = (Client)enumerator.nextElement();
            if (adminContact != null)
              clients.addObject(adminContact);
          }
        }
      }
      
      Department department = aJobTicket.department();
      if (department != null) {
        if (department.sendSupervisorTktUpdatesBoolean()) {
          Enumeration enumerator = department.adminContacts().objectEnumerator();
          while (enumerator.hasMoreElements()) {
            Client adminContact = (Client)enumerator.nextElement();
            if (adminContact != null)
              clients.addObject(adminContact);
          }
        }
      }
    }
    return clients;
  }
  
  /** 
   * Generates a ticket quotation to be displayed while email action is being taken on the ticket.<br>
   * The quotation is generated from the ticket's subject & question - they are concatenated, separated by ":",
   * and shortened if the result length is over 50 characters. The quote starts with " --> " to help it
   * stand out in the email message
   * @param aJobTicket - JobTicket, the ticket
   * @return String, the quotation
   */
  public static String ticketQuotationForTicket(JobTicket aJobTicket) {
    String ticketSubject = aJobTicket.subject();
    if (ticketSubject == null)
      ticketSubject = "";
    String ticketQuestionText = aJobTicket.questionText();
    if (ticketQuestionText == null)
      ticketQuestionText = "";
    String subjectLine = ticketSubject;
    // The separator is added only when both parts are non-empty, so a single part has no dangling
    // ": ".
    if (!MDSUtils.isEmptyOrNullString(ticketSubject) && !MDSUtils.isEmptyOrNullString(ticketQuestionText))
      subjectLine += ": ";
    
    subjectLine += ticketQuestionText;
    // For example, 60 characters become the first 47 plus "...", 50 characters in all.
    if (subjectLine.length() > 50)
      subjectLine = subjectLine.substring(0,47)+"...";
    
    // The prefix is always added, even when subject and question are both empty.
    return " --> "+subjectLine;
  }
  
  /** takes an array of email address strings and removes the string that matches any existence of anAddressToExclude
   *  @param anAddressToExclude - String or null, an email address
   *  @param sendToArray - the array to take address from
   */
  public static void removeAddressToExcludeFromSendToArray(String anAddressToExclude, NSMutableArray sendToArray) {
    // Matching ignores case and removes every occurrence, not just the first.
    if (anAddressToExclude == null)
      return;
    if (sendToArray.count() > 0) {
      for (int i = 0; i < sendToArray.count(); i++) {
        String aSendToAddress = (String)sendToArray.objectAtIndex(i);
        if (anAddressToExclude.equalsIgnoreCase(aSendToAddress)) {
          sendToArray.removeObjectAtIndex(i);
          // Stepping back keeps the item that shifted into index i from being skipped.
          i--;
        }
      }
    }
  }

}
