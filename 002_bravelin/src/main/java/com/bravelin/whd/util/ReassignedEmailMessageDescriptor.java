/*
 * Describes the email sent when a ticket is reassigned. Only techs are written to, by normal email
 * and by SMS. The client and CC templates and subjects are null, and the CC recipients are the
 * shared empty set.
 */
package com.bravelin.whd.util;

import com.bravelin.whd.JobTicket;

public class ReassignedEmailMessageDescriptor implements EmailMessageDescriptor {
    
    private static final String TEMPLATE_NAME_FOR_TECHS = "TicketUpdateTechMessage";
    private static final String TEMPLATE_NAME_FOR_SMS = "TicketUpdateTechSMSMessage";
    
    private static final String TEMPLATE_NAME_FOR_CLIENTS = null;
    private static final String TEMPLATE_NAME_FOR_CC_CLIENTS = null;
    
    public String templateNameForClients() {
        return TEMPLATE_NAME_FOR_CLIENTS;
    }
    
    public String templateNameForCcClients() {
        return TEMPLATE_NAME_FOR_CC_CLIENTS;
    }

    public String templateNameForTechs() {
        return TEMPLATE_NAME_FOR_TECHS;
    }
    
    public String templateNameForSms() {
        return TEMPLATE_NAME_FOR_SMS;
    }
    
    public String clientSubjectForTicket(JobTicket aJobTicket) {
        return null;
    }
    
    public String ccClientSubjectForTicket(JobTicket aJobTicket) {
        return null;
    }
    
    public String techSubjectForTicket(JobTicket aJobTicket) {
        // For ticket 42 this gives "Ticket 42 reassigned"; the SMS form below shortens it to "Tkt
        // 42 reassigned".
        return "Ticket " + aJobTicket.jobTicketId() +
                " reassigned";
    }
    
    public String techSmsSubjectForTicket(JobTicket aJobTicket) {
        return "Tkt " + aJobTicket.jobTicketId() +
                " reassigned";
    }
    
    public HelpdeskEmailRecipients toRecipientsForTicket(JobTicket aJobTicket) {
        // Only the ticket's responsible technicians are added; with no address string, the null
        // editing context and subscriber id are never used.
        return new HelpdeskEmailRecipients(null, null, null, aJobTicket.responsibleTechnicians());
    }
    
    public HelpdeskEmailRecipients ccRecipientsForTicket(JobTicket aJobTicket) {
        return HelpdeskEmailRecipients.EMPTY_RECIPIENTS;
    }
    
    public HelpdeskEmailRecipients smsRecipientsForTicket(JobTicket aJobTicket) {
        // The choice of SMS recipients is left to EmailMessageDescriptorUtils, given the same
        // technicians and the ticket's priority type.
        return EmailMessageDescriptorUtils.smsTechsForPriority(aJobTicket.responsibleTechnicians(),
                    aJobTicket.prioritytype());
    }
}
