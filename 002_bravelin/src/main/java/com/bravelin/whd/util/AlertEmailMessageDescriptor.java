/*
 * Builds the alert notifications for a ticket, which go only to techs and never to clients. Each
 * subject and recipient method looks up the ticket's Condition at the current time; its alert
 * level and provider supply the subject text, and its recipient list decides who is notified.
 * Email subjects carry a repeat marker and the ticket quotation, while SMS subjects use a shorter
 * form with neither. SMS recipients are the condition's recipients, narrowed by each tech's own
 * SMS settings.
 */
package com.bravelin.whd.util;

import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Condition;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Tech;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimestamp;

public class AlertEmailMessageDescriptor implements EmailMessageDescriptor {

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

    /**
     * Returning null here matches the null client template, so no client subject is produced.
     */
    public String clientSubjectForTicket( JobTicket aJobTicket ) {
        return null;		// No message
    }

    public String ccClientSubjectForTicket( JobTicket aJobTicket ) {
        return null;		// No message
    }

    public String techSubjectForTicket( JobTicket aJobTicket ) {
        // The repeat flag only adds the " (Repeat)" marker to the subject; the level and message
        // still come from the current condition.
        boolean isRepeat = aJobTicket.needsAlertRepetitionFromAlertDaemon();
        Condition curCondition = Condition.conditionOfTicketAtTime( aJobTicket, new NSTimestamp() );
        // For an alert of level 2 that is a repeat on ticket 123, this gives "Level 2 Alert
        // (Repeat): Ticket 123 " followed by the provider's brief message.
        String subject =
            new StringBuffer().append( "Level " ).
            append( curCondition.alert().level() ).
            append( " Alert" ).
            append( (isRepeat ? " (Repeat)" : "") ).
            append( ": Ticket " ).
            append( aJobTicket.jobTicketId() ).
            append( " " ).
            append( curCondition.provider().briefMessageForTicketAtTime( aJobTicket, new NSTimestamp() ) ).
            toString();

        // Append the ticket quotation
        subject = new StringBuffer().append( subject ).append( EmailMessageDescriptorUtils.ticketQuotationForTicket( aJobTicket ) ).toString();

        return subject;
    }

    /**
     * For level 2 on ticket 123 this yields "Lvl 2 Alert: Tkt 123 " plus the brief message, with
     * no repeat marker and no ticket quotation.
     */
    public String techSmsSubjectForTicket( JobTicket aJobTicket ) {
        boolean isRepeat = aJobTicket.needsAlertRepetitionFromAlertDaemon();
        Condition curCondition = Condition.conditionOfTicketAtTime( aJobTicket, new NSTimestamp() );
        String smsSubject =
            "Lvl "
            + curCondition.alert().level()
            + " Alert: "
            + "Tkt "
            + aJobTicket.jobTicketId()
            + " " + curCondition.provider().briefMessageForTicketAtTime( aJobTicket, new NSTimestamp() );
        return smsSubject;
    }

    public HelpdeskEmailRecipients toRecipientsForTicket( JobTicket aJobTicket ) {
        Condition curCondition = Condition.conditionOfTicketAtTime( aJobTicket, new NSTimestamp() );
        // The techs come from the condition that matches the ticket now, not from the ticket's
        // assigned techs.
        NSArray techArray = curCondition.recipientsForTicket( aJobTicket );
        // The whole recipient list goes in the fourth constructor argument; the first three are
        // left null.
        return new HelpdeskEmailRecipients( null, null, null, techArray );
    }

    public HelpdeskEmailRecipients ccRecipientsForTicket( JobTicket aJobTicket ) {
        return HelpdeskEmailRecipients.EMPTY_RECIPIENTS;
    }

    public HelpdeskEmailRecipients smsRecipientsForTicket( JobTicket aJobTicket ) {
        // SMS recipients start from the same condition recipients as the email, then each tech is
        // filtered by the checks below.
        Condition curCondition = Condition.conditionOfTicketAtTime( aJobTicket, new NSTimestamp() );
        NSArray techs = curCondition.recipientsForTicket( aJobTicket );
        boolean isRepeat = aJobTicket.needsAlertRepetitionFromAlertDaemon();

        HelpdeskEmailRecipients smsTechs = new HelpdeskEmailRecipients();

        for( int i = 0; i < techs.count(); i++ ) {
            Tech		aTech					= (Tech) techs.objectAtIndex( i );
            // Both priorities must be set; lower display orders pass, so a ticket with order 2
            // passes a tech threshold of order 3 but not a threshold of order 1.
            boolean		withinThreshold			= ( aTech.smsThresholdPriority() != null && aJobTicket.prioritytype() != null &&
                    aJobTicket.prioritytype().displayOrder().intValue() <= aTech.smsThresholdPriority().displayOrder().intValue() );
            boolean		passFilter				= true;

            // Every check must hold: SMS enabled (value 1), priority within threshold, a non-empty
            // SMS address, repeats allowed, and a high enough alert level. The && chain stops at
            // the first check that fails.
            if( // If sms enabled
                    new Integer( 1 ).equals( aTech.smsEnabled() ) &&
                    // and within priority threshold
                    withinThreshold &&
                    // and email set
                    !MDSUtils.isEmptyOrNullString( aTech.smsEmail() ) &&
                    // and (not a repeated update or (a repeated update and tech wants repeated sms messages))
                    ( !isRepeat || new Integer( 1 ).equals( aTech.smsRepeatingAlerts() ) ) &&
                    ( curCondition.alert().level().intValue() >= aTech.smsThresholdAlertLevel().intValue() )
            ) {
                smsTechs.addTech( aTech );
            }
        }

        return smsTechs;
    }
}
