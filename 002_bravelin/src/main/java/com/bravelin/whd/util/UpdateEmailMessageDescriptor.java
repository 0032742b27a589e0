/*
 * Supplies the template names, subject lines and recipient sets that
 * TicketEmailFactory.createMessages uses to build the e-mails sent when a ticket is updated.
 * Subjects are built by replacing the placeholders in fixed patterns with the ticket id and status
 * type name and then appending markers. Client and CC-client subjects reuse the technician
 * subject. Recipients follow the ticket's send flags, and the CC and SMS selections are delegated
 * to EmailMessageDescriptorUtils.
 */
package com.bravelin.whd.util;

import com.bravelin.whd.JobTicket;
import com.webobjects.foundation.NSMutableArray;

public class UpdateEmailMessageDescriptor implements EmailMessageDescriptor { 

  /** Template name for client messages */
  private static final String TEMPLATE_NAME_FOR_CLIENTS = "TicketUpdateClientMessage";
  
  private static final String TEMPLATE_NAME_FOR_CC_CLIENTS = "ClientCCMessage";
  
  /** Template name for technician messages */
  private static final String TEMPLATE_NAME_FOR_TECHS = "TicketUpdateTechMessage";
  
  /** SMS template name */
  private static final String TEMPLATE_NAME_FOR_SMS = "TicketUpdateTechSMSMessage";
  
  /**
   * The subject line for the e-mail message. The pattern
   * <id> will be replaced by ticket number, and the pattern
   * <statusTypeName> will be replaced by the status type name.<br>
   */
  private static final String SUBJECT_FOR_EMAIL = "Ticket <id> <statusTypeName>";
  
  /**
   * The subject line for the SMS message. The pattern
   * <id> will be replaced by ticket number, and the pattern
   * <statusTypeName> will be replaced by the status type name.<br>
   */
  private static final String SUBJECT_FOR_SMS = "Tkt <id> <statusTypeName>";
  
  public String templateNameForClients() {
    return TEMPLATE_NAME_FOR_CLIENTS;
  }

  public String templateNameForCcClients() {
    return TEMPLATE_NAME_FOR_CC_CLIENTS;
  }

  /**
   * The factory uses this name for plain-text technician mail and this name plus "HTML" for HTML
   * technician mail.
   */
  public String templateNameForTechs() {
    return TEMPLATE_NAME_FOR_TECHS;    
  }

  public String templateNameForSms() {
    return TEMPLATE_NAME_FOR_SMS;
  }
  
  public String clientSubjectForTicket(JobTicket aJobTicket) {
    // A resolved ticket gets "Please Respond: " in front of the full technician subject. Any other
    // ticket uses the technician subject unchanged.
    return ((aJobTicket.isResolved()) ? 
        new StringBuffer().append("Please Respond: ").append(techSubjectForTicket(aJobTicket)).toString(): 
          techSubjectForTicket(aJobTicket));
  }
  
  public String ccClientSubjectForTicket(JobTicket aJobTicket) {
    return clientSubjectForTicket(aJobTicket);
  }
  
  public String techSubjectForTicket(JobTicket aJobTicket) {
    String subject = SUBJECT_FOR_EMAIL.replace("<id>", aJobTicket.jobTicketId().toString());
    subject = subject.replace("<statusTypeName>", aJobTicket.statustype().statusTypeName());
    // "(Updated)" is appended only when the update is not hidden and the ticket is not closed. For
    // example, id 42 with status name "Open" gives "Ticket 42 Open (Updated)", followed by the
    // quotation suffix.
    if (!aJobTicket.hideUpdate() && !aJobTicket.isClosed())
      subject = new StringBuffer().append(subject).append(" (Updated)").toString();
    subject = new StringBuffer().append(subject).append(
                     EmailMessageDescriptorUtils.ticketQuotationForTicket(aJobTicket)).toString();
    
    return subject;
  }

  public String techSmsSubjectForTicket(JobTicket aJobTicket) {
    String smsSubject = SUBJECT_FOR_SMS.replace("<id>", aJobTicket.jobTicketId().toString());
    smsSubject = smsSubject.replace("<statusTypeName>", aJobTicket.statustype().statusTypeName());
    // SMS subjects mark a visible update with a trailing "*", as in "Tkt 42 Open*", and do not
    // check whether the ticket is closed.
    if (!aJobTicket.hideUpdate())
      smsSubject = new StringBuffer().append(smsSubject).append("*").toString();
    return smsSubject;
  }
  
  public HelpdeskEmailRecipients toRecipientsForTicket(JobTicket aJobTicket) {
    NSMutableArray toArray = new NSMutableArray();
    // Only an Integer equal to 1 counts as set, so a null flag or any other value skips the
    // technicians.
    if (new Integer(1).equals(aJobTicket.sendTechEmail()))
      toArray.addObjectsFromArray(aJobTicket.responsibleTechnicians());

    if (new Integer(1).equals(aJobTicket.sendClientEmail())) {
      NSMutableArray clients = EmailMessageDescriptorUtils.clientAndLocationSupervisorForTicket(aJobTicket);
      toArray.addObjectsFromArray(clients);
    }
    
    // Technicians and clients share one array, passed as the last constructor argument, and the
    // other three arguments are null.
    return new HelpdeskEmailRecipients(null, null, null, toArray); 
  }

  public HelpdeskEmailRecipients ccRecipientsForTicket(JobTicket aJobTicket) {
    return EmailMessageDescriptorUtils.ccRecipientsForTicket(aJobTicket);
  }
  
  public HelpdeskEmailRecipients smsRecipientsForTicket(JobTicket aJobTicket) {
    // When tech e-mail is off, a default-constructed recipient set is returned instead of a
    // selection of SMS technicians by priority.
    if (new Integer(1).equals(aJobTicket.sendTechEmail()))
      return EmailMessageDescriptorUtils.smsTechsForPriority(aJobTicket.responsibleTechnicians(), aJobTicket.prioritytype());
    else
      return new HelpdeskEmailRecipients();
  }
}
