/*
 * Picks the creation-notification descriptor for a new ticket according to who created it and
 * passes it, with the ticket's preference, to EmailMessageController, returning the results it
 * reports.
 */
package com.bravelin.whd;

import com.bravelin.whd.util.ClientCreationEmailMessageDescriptor;
import com.bravelin.whd.util.EmailMessageController;
import com.bravelin.whd.util.EmailResults;
import com.bravelin.whd.util.TechCreationEmailMessageDescriptor;

public class EmailNotificationManager {

    public static EmailResults sendCreationNotificationsForTicket(JobTicket aJobTicket, HelpdeskUser executor) {

        EmailResults results = new EmailResults();
        // isClientUser decides the cast: a client executor gets
        // ClientCreationEmailMessageDescriptor, any other gets TechCreationEmailMessageDescriptor,
        // so a non-client executor that is not a Tech throws ClassCastException, and a null
        // executor throws NullPointerException.
        if (executor.isClientUser()) {
            results = EmailMessageController.sendMessagesForDescriptor(new ClientCreationEmailMessageDescriptor(aJobTicket, (Client) executor, null), aJobTicket.preference());
        } else {
            results = EmailMessageController.sendMessagesForDescriptor(new TechCreationEmailMessageDescriptor(aJobTicket, (Tech) executor, null), aJobTicket.preference());
        }
        return results;
    }

    public static void sendUpdateNotificationsForTicket(JobTicket ticket, HelpdeskUser executor) {

        if (executor.isClientUser()) {

        }

    }

    public static void sendEscalationNotificationsForTicket(JobTicket ticket, HelpdeskUser executor, JobTicket.ResponsibleParty oldParty, JobTicket.ResponsibleParty newParty) {

    }

    public static void sendReassignmentNotificationsForTicket(JobTicket ticket, HelpdeskUser executor, JobTicket.ResponsibleParty oldParty, JobTicket.ResponsibleParty newParty) {

    }

    public static void sendDeletionNotificationsForTiket(JobTicket ticket, HelpdeskUser executor) {

    }

}
