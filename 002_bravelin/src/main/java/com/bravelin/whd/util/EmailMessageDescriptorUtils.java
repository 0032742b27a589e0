package com.bravelin.whd.util;

import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.PriorityType;
import com.bravelin.whd.Tech;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 *  This class contains static utility methods that are commonly used by 
 *  custom email descriptor classes.
 */
public class EmailMessageDescriptorUtils {
    
    /**
     *  Returns the recipients that should be included as additional 
     *  recipients when the e-mail message goes out.
     */
    public static HelpdeskEmailRecipients ccRecipientsForTicket( JobTicket aJobTicket ) {
        HelpdeskEmailRecipients ccRecipients = HelpdeskEmailRecipients.EMPTY_RECIPIENTS;
        
        // Only the exact value 1 enables copies. Null or any other value returns the shared
        // EMPTY_RECIPIENTS.
        if ( (Integer.valueOf("1")).equals( aJobTicket.sendCarbonCopy() ) ) {
            ccRecipients = new HelpdeskEmailRecipients( 
                aJobTicket.editingContext(), aJobTicket.subscriberId(), aJobTicket.mailCcAddresses(), null 
            );
        }
        
        return ccRecipients;
    }
    
    /**
     *  Returns all the techs that have SMS enabled and should get an SMS
     *  message for the ticket's priority.
     */
    public static HelpdeskEmailRecipients smsTechsForPriority( NSArray techs, PriorityType priority ) {
        HelpdeskEmailRecipients smsTechs = new HelpdeskEmailRecipients();
        
        // A null priority returns an empty recipient set.
        if ( priority != null ) {
            for ( int i = 0; i < techs.count(); i++ ) {
                Tech aTech = (Tech) techs.objectAtIndex( i );
                if ( new Integer(1).equals( aTech.smsEnabled() ) ) {
                    // A lower displayOrder means a higher priority. For example, a threshold with
                    // displayOrder 2 admits priorities 1 and 2 but not 3. Techs with no threshold
                    // are skipped.
                    boolean withinThreshold = ( aTech.smsThresholdPriority() != null ) && 
                        (priority.displayOrder().intValue() <= aTech.smsThresholdPriority().displayOrder().intValue());    
                    
                    if ( withinThreshold && !MDSUtils.isEmptyOrNullString( aTech.smsEmail() ) ) {
                        smsTechs.addTech( aTech );
                    }
                }
            }
        }
        
        return smsTechs;
    }

    /**
     *  Returns an array containing the client who reported the ticket, if it exists, and the
     *  supervisor of the ticket's location, if that location specifies that the supervisor
     *  should get ticket updates.
     */
    public static NSMutableArray clientAndLocationSupervisorForTicket( JobTicket aJobTicket ) {
        NSMutableArray clients = new NSMutableArray();
        if ( aJobTicket.clientReporter() != null ) {
            clients.addObject( aJobTicket.clientReporter() );
        }
        
        Client supervisor = null;
        if ( aJobTicket.location() != null ) {
            supervisor = aJobTicket.location().supervisor();
        }
        // location() cannot be null here, because supervisor is set only when it is not.
        if (( supervisor != null ) && aJobTicket.location().sendSupervisorTktUpdatesBoolean() ) {
            clients.addObject( supervisor );
        }

        return clients;
    }
    
    public static String ticketQuotationForTicket( JobTicket aJobTicket ) {
        // Add ticket subject and questionText, if present, to subject, to provide some information
        // about the ticket.
        String ticketSubject = aJobTicket.subject();
        if ( ticketSubject == null ) { ticketSubject = ""; }
        
        String ticketQuestionText = aJobTicket.questionText();
        if ( ticketQuestionText == null ) { ticketQuestionText = ""; }
        
        String subjectLine = ticketSubject;
        
        if (!MDSUtils.isEmptyOrNullString( ticketSubject ) && !MDSUtils.isEmptyOrNullString( ticketQuestionText ) ) {
            subjectLine = subjectLine + ": ";
        }
        subjectLine = subjectLine + ticketQuestionText;

        // Truncate long quotations and mark them with an ellipsis
        int maxSubjectLength = 50;
        // Example: 60 characters are cut to 47 plus "...", 50 in total. The " --> " prefix is
        // added afterwards, so the result can reach 55 characters.
        if ( subjectLine.length() > maxSubjectLength ) {
            int numChars = (maxSubjectLength <= 3 ? 0 : maxSubjectLength - 3);
            subjectLine = subjectLine.substring( 0, numChars ) + "...";
        }

        // Applied even when subject and question are both empty, which gives just " --> ".
        subjectLine = " --> " + subjectLine;

        return subjectLine;
    }
    
    /**
     *  Given an e-mail address that should NOT be accepted and a destination array,
     *  removes it if present.
     */
    public static void removeAddressToExcludeFromSendToArray( 
        String anAddressToExclude, NSMutableArray sendToArray 
    ) {
        // Exit fast if nothing to do
        if ( anAddressToExclude == null ) { return; }

        if ( sendToArray.count() > 0 ) {
            for ( int i = 0; i < sendToArray.count(); i++ ) {
                String aSendToAddress = (String) sendToArray.objectAtIndex( i );
                // Removes every case-insensitive occurrence, not just the first. Null entries
                // never match.
                if ( anAddressToExclude.equalsIgnoreCase( aSendToAddress ) ) {
                    sendToArray.removeObjectAtIndex( i );
                    // Re-check this index, which now holds the next element
                    i--;
                }
            }
        }
    }
}
