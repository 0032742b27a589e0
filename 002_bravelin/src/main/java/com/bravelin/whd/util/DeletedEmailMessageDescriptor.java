/*
 * Describes the notifications sent when a ticket is deleted; these go only to techs, and clients
 * get no template and no subject. The email and SMS subjects name only the ticket id. The ticket's
 * responsible technicians are the email recipients and also the starting list for SMS, which is
 * then narrowed by ticket priority.
 */
package com.bravelin.whd.util;

import com.bravelin.whd.JobTicket;

public class DeletedEmailMessageDescriptor implements EmailMessageDescriptor {

    private static final String TEMPLATE_NAME_FOR_CLIENTS		= null;	// No messages
    private static final String TEMPLATE_NAME_FOR_CC_CLIENTS	= null;	// No messages
    private static final String TEMPLATE_NAME_FOR_TECHS			= "TicketUpdateTechMessage";
    private static final String TEMPLATE_NAME_FOR_SMS			= "TicketUpdateTechSMSMessage";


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

    public String clientSubjectForTicket( JobTicket aJobTicket ) {
        return null;		// No message
    }

    public String ccClientSubjectForTicket( JobTicket aJobTicket ) {
        return null;		// No message
    }

    public String techSubjectForTicket( JobTicket aJobTicket ) {
        // For ticket 42 this gives "Ticket 42 was deleted"; the SMS form below gives "Tkt 42
        // deleted".
        return new StringBuffer().append( "Ticket " ).append( aJobTicket.jobTicketId() ).append( " was deleted" ).toString();
    }

    public String techSmsSubjectForTicket( JobTicket aJobTicket ) {
        return new StringBuffer().append( "Tkt " ).append( aJobTicket.jobTicketId() ).append( " deleted" ).toString();
    }

    public HelpdeskEmailRecipients toRecipientsForTicket( JobTicket aJobTicket ) {
        // The recipients are the responsible technicians, placed in the fourth constructor
        // argument with the first three left null.
        return new HelpdeskEmailRecipients( null, null, null, aJobTicket.responsibleTechnicians() );
    }

    public HelpdeskEmailRecipients ccRecipientsForTicket( JobTicket aJobTicket ) {
        return HelpdeskEmailRecipients.EMPTY_RECIPIENTS;
    }

    /**
     *	Gets the sms notify techs for the ticket if the ticket priority qualifies
     */
    public HelpdeskEmailRecipients smsRecipientsForTicket( JobTicket aJobTicket ) {
        // Only the ticket's priority type filters the SMS list; unlike alerts, no alert level or
        // repeat setting is checked.
        return EmailMessageDescriptorUtils.smsTechsForPriority( aJobTicket.responsibleTechnicians(), aJobTicket.prioritytype() );
    }
}
