/*
 * Builds the To: recipients for an update email about a job ticket made by a tech. toRecipients
 * builds and caches a HelpdeskEmailRecipients from the list that _toRecipientsForTechOrOtherUpdate
 * assembles. That list is driven by four flags, read from the override settings when present and
 * from the ticket otherwise. Recipients are added in a fixed order (client reporter and admin
 * contacts, assigned tech, level techs, group manager) through addUniqueObjectsToArray.
 */
package com.bravelin.whd.util;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Tech;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import org.apache.log4j.Logger;

/**
 * Update email message descriptor for updates made by a tech.
 */
public class TechUpdateEmailMessageDescriptor extends UpdateEmailMessageDescriptor {
    private static Logger _logger = LoggerUtils.getLogger(TechUpdateEmailMessageDescriptor.class);

    /**
    * Constructor using the ticket's default recipient settings.
    */
    public TechUpdateEmailMessageDescriptor(JobTicket aJobTicket, Tech currentUser, String clientSecondaryAddr) {
        super(aJobTicket, currentUser, clientSecondaryAddr);
    }

    /**
    * Constructor for overriding the recipients.
    */
    public TechUpdateEmailMessageDescriptor(JobTicket aJobTicket, Tech currentUser, String clientSecondaryAddr, 
                                            boolean overrideRecipients,
                                            EmailRecipientSettings emailRecipientsOverride, 
                                            NSArray recipientsToShowButNotSendTo) {
        super(aJobTicket, currentUser, clientSecondaryAddr, overrideRecipients, emailRecipientsOverride, 
              recipientsToShowButNotSendTo);
    }

    /**
     * Cache for toRecipients; stays null until the first successful call.
     */
    private HelpdeskEmailRecipients _toRecipients = null;
    
    /** Returns the To: recipients for the update. Initialized as needed.
		@return    recipients for the update.
	*/
    @Override
    public HelpdeskEmailRecipients toRecipients() {
        // Built only once, so later changes to the ticket's flags or contacts are not picked up by
        // this instance.
        if (_toRecipients == null) {
            NSMutableArray toArray = new NSMutableArray();
            toArray.addObjectsFromArray(_toRecipientsForTechOrOtherUpdate());
            // Only the last argument carries addresses; the first three are passed as null.
            _toRecipients = new HelpdeskEmailRecipients(null, null, null, toArray);
            // The client secondary address is attached after construction rather than passed to
            // the constructor.
            _toRecipients.setClientSecondaryAddr(clientSecondaryAddress());
        }
        return _toRecipients;
    }

    /** Logic for determining To: recipients for other updates.
         @return  NSArray of recipients for a tech update.
    */
    private NSArray _toRecipientsForTechOrOtherUpdate() {
        NSMutableArray toArray = new NSMutableArray();
        // The email daemon may not override recipients. The exception escapes through toRecipients
        // before the cache is set, so every retry throws again.
        if (isRequestFromDaemon() && (emailRecipientsOverride() != null)) {
            throw new RuntimeException("INTERNAL ERROR: Attempt to override recipients by the email daemon");
        }
        // Distinguish between the normal case where we use the defaults and the override case
        EmailRecipientSettings _emailRecipientsOverride = emailRecipientsOverride();
        // Each flag comes wholly from the override when one exists. For example, an override with
        // sendClientEmail false leaves the client out even when the ticket's
        // sendClientEmailBoolean is true.
        boolean sendToClient = (_emailRecipientsOverride != null) ? _emailRecipientsOverride.sendClientEmail : jobTicket().sendClientEmailBoolean();
        boolean sendToTech = (_emailRecipientsOverride != null) ? _emailRecipientsOverride.sendTechEmail : jobTicket().sendTechEmailBoolean();
        boolean sendToLevelTechs = (_emailRecipientsOverride != null) ? _emailRecipientsOverride.sendLevelTechEmail : jobTicket().sendLevelTechEmailBoolean();
        boolean sendToGroupMgr = (_emailRecipientsOverride != null) ? _emailRecipientsOverride.sendGroupMgrEmail : jobTicket().sendGroupMgrEmailBoolean();
        
        if (sendToClient) {
            // Hiding the update from the client wins over the client flag: neither the reporter
            // nor the admin contacts are added.
            if (!hideUpdateFromClient()) {
                // Guarded so that a ticket with no client reporter still adds its admin contacts.
                if (jobTicket().clientReporter() != null) {
                    MDSUtils.addUniqueObjectsToArray(new NSArray(jobTicket().clientReporter()), toArray);
                }
                NSMutableArray clients = EmailMessageDescriptorUtils.adminContactsGettingEmailForUpdatesOfTicket(jobTicket());
                MDSUtils.addUniqueObjectsToArray(clients, toArray);
            }
        }
        
        if (sendToTech) {
            // Comparing this count with the one logged after the tech is added shows whether the
            // tech was already in the list.
            _logger.debug("TechUpdateEmailMessageDescriptor.toRecipientsForTechOrOtherUpdate(): toArray.count before adding tech = " 
                            + toArray.count());
            if (jobTicket().clientTech() != null) {
                MDSUtils.addUniqueObjectsToArray(new NSArray(jobTicket().clientTech()), toArray);
            }
            _logger.debug("TechUpdateEmailMessageDescriptor.toRecipientsForTechOrOtherUpdate(): toArray.count after adding tech = " 
                            + toArray.count());
        }
        if (sendToLevelTechs) {
            // Level techs are added only when the ticket has a tech group level, even if the flag
            // is set.
            if (jobTicket().hasTechGroupLevel()) {
                MDSUtils.addUniqueObjectsToArray(jobTicket().filteredTechGroupLevelTechs(), toArray);
            }
        }
        
        if (sendToGroupMgr) {
            if (jobTicket().groupManager() != null) {
                MDSUtils.addUniqueObjectsToArray(new NSArray(jobTicket().groupManager()), toArray);
            }
        }
        _logger.debug("TechUpdateEmailMessageDescriptor.toRecipientsForTechOrOtherUpdate(): toArray.count = " 
                    + toArray.count());
        // May be empty when every flag is false or every candidate is missing; toRecipients wraps
        // it all the same.
        return toArray;
    }

}
