/*
 * Turns one EmailMessageDescriptor into a list of javax.mail Messages, one per recipient or per
 * recipient group, through an MDSTemplateEmailFactory configured from Preference settings.
 * createMessages clones the descriptor's template bindings and adds the preference, a resources
 * manager and the list of visible recipients. It then removes to: addresses from cc:, and to: and
 * cc: addresses from bcc:. Messages are produced in this order: per-tech HTML, per-tech plain
 * text, SMS, per-client to:, per-client cc: and bcc:, and one for unrecognized addresses. Each
 * message goes through _createMessageAndAddToMessages, which skips empty address sets and records
 * failures in EmailResults instead of throwing. The single bindings dictionary is shared by every
 * message, and its "recipientHelpdeskUser" key is rebound before each one.
 */
package com.bravelin.whd.util;

import com.bravelin.util.EmbeddableResourcesManager;
import com.bravelin.util.EmbeddedResourceRegistry;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSTemplateEmailFactory;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.util.Collection;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

/**
 * Creates the e-mail messages described by an EmailMessageDescriptor.
 * 
 * @see com.bravelin.util.MDSTemplateEmailFactory
 */
public class HelpdeskEmailFactory {

    // Logger
    protected static Logger _logger = LoggerUtils.getLogger(HelpdeskEmailFactory.class);
    
    // INSTANCE VARIABLES
    private MDSTemplateEmailFactory _templateEmailFactory;

    /**
     * Read in createMessages for the resource URL, the from: address and the image and
     * HTML-for-clients settings.
     */
    private Preference _preference;

    /**
     * Designated constructor.
     * @param mailSession The application-scope Session object, used for sending e-mail, including embedded JAF, etc.
     * @param aPreference The Preference object, used in templates, among other things.
     */
    public HelpdeskEmailFactory(Session mailSession, Preference aPreference) {
        _preference = aPreference;
        // The bulk-precedence flag is true only when usePrecedenceBulk() equals Integer 1, so null
        // or any other value gives false; these settings are read once, at construction.
        _templateEmailFactory = new MDSTemplateEmailFactory(
            mailSession, aPreference.charset(), aPreference.contentTransferEncodingForPlainTextEmail(),
            aPreference.contentTransferEncodingForHtmlEmail(), aPreference.smtpHostAddress(),
            new Integer(1).equals(aPreference.usePrecedenceBulk()));
    }  // public HelpdeskEmailFactory(Session mailSession, Preference aPreference)
    
    /**
     * If any recipient list contains at least one value, creates a message using the options and adds it to the
     * specified NSMutableArray.  Any exception is recorded to the specified EmailResults.
     */
    private void _createMessageAndAddToMessages(String subject,
                                                String plainTextTemplateName,
                                                String htmlTemplateName,
                                                NSDictionary bindingsForTemplate,
                                                InternetAddress fromAddress,
                                                InternetAddress replyToAddress,
                                                NSArray toRecipientsAddresses,
                                                NSArray ccRecipientsAddresses,
                                                NSArray bccRecipientsAddresses,
                                                EmailResults emailResults,
                                                NSMutableArray messages,
                                                EmbeddedResourceRegistry resourceRegistry) {
        
        // Null lists become NSArray.EmptyArray, so the count checks and addObjectsFromArray calls
        // below never see null; callers rely on this by passing null for the address slots they
        // are not using.
        toRecipientsAddresses = toRecipientsAddresses == null ? NSArray.EmptyArray : toRecipientsAddresses;
        ccRecipientsAddresses = ccRecipientsAddresses == null ? NSArray.EmptyArray : ccRecipientsAddresses;
        bccRecipientsAddresses = bccRecipientsAddresses == null ? NSArray.EmptyArray : bccRecipientsAddresses;
        _logger.debug("HelpdeskEmailFactory._createMessageAndAddToMessages(): " +
            "toRecipientsAddresses = " + toRecipientsAddresses +
            " ccRecipientsAddresses = " + ccRecipientsAddresses +
            " bccRecipientsAddresses = " + bccRecipientsAddresses);
        
        try {
            // A message is built only when at least one list is nonempty; for example, with no
            // unrecognized addresses in any field, the final call in createMessages adds nothing
            // and records nothing.
            if (toRecipientsAddresses.count() > 0 || ccRecipientsAddresses.count() > 0 || bccRecipientsAddresses.count() > 0) {
                Message message = _templateEmailFactory.createMessage(subject, plainTextTemplateName, htmlTemplateName, 
                        bindingsForTemplate, fromAddress, replyToAddress, toRecipientsAddresses, ccRecipientsAddresses, 
                        bccRecipientsAddresses, resourceRegistry);
                // Messages are appended in call order, so the returned array follows the sequence
                // of loops in createMessages.
                messages.addObject(message);
            }
        } catch (Exception e) {
            // A single message covered all three lists, so every one of their addresses is
            // reported as affected; the exception is recorded rather than rethrown, so the
            // remaining messages are still built.
            NSMutableArray affectedRecipients = new NSMutableArray();
            affectedRecipients.addObjectsFromArray(toRecipientsAddresses);
            affectedRecipients.addObjectsFromArray(ccRecipientsAddresses);
            affectedRecipients.addObjectsFromArray(bccRecipientsAddresses);
            _logger.warn("Could not send message to " + affectedRecipients);
            emailResults.addToExceptions(e, affectedRecipients);
        } 

    }  // private void _createMessageAndAddToMessages(String subject,...    

    
    /**
     * Builds the display list bound as "allRecipientAddresses". Tech to: addresses appear in full
     * only when showTechEmailInClientMessage is set; otherwise only each tech address's personal
     * name is listed, while client and unrecognized to: addresses still appear in full. cc:
     * addresses and the show-but-don't-send addresses are always listed, and bcc: never is.
     */
    private NSArray _visibleAddressesFromAllRecipientAddresses(
        HelpdeskEmailRecipients toRecipients, HelpdeskEmailRecipients ccRecipients,
        NSArray recipientsToShowButNotSendTo, Preference aPreference) {
        NSMutableArray allRecipientAddresses = new NSMutableArray();
        if (aPreference.showTechEmailInClientMessageBoolean() == true) {
            allRecipientAddresses.addObjectsFromArray(MDSUtils.unicodeStringsForAddresses(toRecipients.allAddresses()));
        } else {
            // valueForKey on an NSArray applies the key to each element, here yielding
            // InternetAddress.getPersonal() for each tech address.
            allRecipientAddresses.addObjectsFromArray((NSArray)toRecipients.techAddresses().valueForKey("getPersonal"));
            allRecipientAddresses.addObjectsFromArray(MDSUtils.unicodeStringsForAddresses(toRecipients.clientAddresses()));
            allRecipientAddresses.addObjectsFromArray(MDSUtils.unicodeStringsForAddresses(toRecipients.unrecognizedAddresses()));
        }
        allRecipientAddresses.addObjectsFromArray(MDSUtils.unicodeStringsForAddresses(ccRecipients.allAddresses()));
        allRecipientAddresses.addObjectsFromArray(MDSUtils.unicodeStringsForAddresses(recipientsToShowButNotSendTo));
        return allRecipientAddresses;
    }  // private NSArray _visibleAddressesFromAllRecipientAddresses(...

    
    /**
     * Creates an array of Message objects that correspond to the message definition specified in
     * 'messageDescriptor', and records any exceptions that occurred in initializing them to 'emailResults'.
     * EmbeddedResourceRegistry, which is created for all messages, is filled with embedded resources.
     * @param messageDescriptor the descriptor for which message(s) are being created
     * @param emailResults the object to which any exceptions should be added
     * @return an <code>NSArray</code> containing 0 or more fully-initialized <code>Message</code>s
     */
    public NSArray createMessages(EmailMessageDescriptor messageDescriptor, EmailResults emailResults) {

        NSMutableArray messages = new NSMutableArray();
       
        // The clone keeps the keys added below out of the descriptor's own dictionary; one clone
        // is then shared and mutated across every message.
        NSMutableDictionary bindings = messageDescriptor.templateBindings().mutableClone();
        
        // Reply-to address
        InternetAddress replyToAddress = messageDescriptor.replyToInternetAddress();

        // A new EmbeddableResourcesManager, with its own EmbeddedResourceRegistry, is created on each invocation.
        EmbeddableResourcesManager resourceMgr = 
            new EmbeddableResourcesManager(
                _preference.httpProtocolAndHostAddress() + "/" + "helpdesk", "helpdesk", _preference.useEmbeddedImages());
        // Templates use this manager for embedded resources, and its registry is passed with each
        // message so all of them share it.
        bindings.setObjectForKey(resourceMgr, "embeddableResourcesManager");
        bindings.setObjectForKey(_preference, "preference");

        InternetAddress fromAddress = _preference.internetAddress();

        HelpdeskEmailRecipients toRecipients = messageDescriptor.toRecipients();
        HelpdeskEmailRecipients ccRecipients = messageDescriptor.ccRecipients();
        _logger.debug("HelpdeskEmailFactory.createMessages(): toRecipients = " + toRecipients + 
            " ccRecipients = " + ccRecipients);
        // Someone listed in both to: and cc: keeps only the to: copy; this changes the recipient
        // objects the descriptor returned.
        ccRecipients.removeUsersWithAddresses(toRecipients.allAddresses());
        
        HelpdeskEmailRecipients bccRecipients = messageDescriptor.bccRecipients();
        _logger.debug("HelpdeskEmailFactory.createMessages(): bccRecipients before removing to: and cc: recipients: " + 
            bccRecipients);
        // cc: is pruned before bcc: is compared against it. For example, an address present in
        // to:, cc: and bcc: ends up only in to:.
        bccRecipients.removeUsersWithAddresses(toRecipients.allAddresses());
        bccRecipients.removeUsersWithAddresses(ccRecipients.allAddresses());
        _logger.debug("HelpdeskEmailFactory.createMessages(): bccRecipients after removing to: and cc: recipients: " + 
            bccRecipients);
        
        // SMS recipients are not deduplicated against the other fields, so a tech may get both an
        // e-mail and an SMS.
        HelpdeskEmailRecipients smsRecipients = messageDescriptor.smsRecipients();

        // Computed after the deduplication above, so the visible list reflects the pruned cc:
        // recipients.
        NSArray allRecipientAddresses = 
            _visibleAddressesFromAllRecipientAddresses(toRecipients, ccRecipients, 
                messageDescriptor.recipientsToShowButNotSendTo(), _preference);
        _logger.debug("HelpdeskEmailFactory.createMesages(): allRecipientAddresses = " + allRecipientAddresses);
        bindings.setObjectForKey(allRecipientAddresses, "allRecipientAddresses");
        
        // Create one HTML message for each Tech to avoid showing his e-mail address to other e-mail recipients
        final int TO_IDX = 0, CC_IDX = 1, BCC_IDX = 2;

        // Indexed by TO_IDX, CC_IDX and BCC_IDX so that one loop handles all three fields.
        @SuppressWarnings("unchecked")
        NSArray<Tech>[] techs = new NSArray[] { toRecipients.htmlTechs(), ccRecipients.htmlTechs(), bccRecipients.htmlTechs() };
        for (int recipientType = TO_IDX; recipientType <= BCC_IDX; recipientType++) {
            Collection<Tech> recipients = techs[recipientType];
            if (recipients != null) {
                for (Tech aTech: recipients) {
                    bindings.setObjectForKey(aTech, "recipientHelpdeskUser");
                    // Both a text and an HTML template name are passed; the HTML suffix is the
                    // plain-HTML one when useNoImages is set. The tech's address fills only the
                    // slot matching recipientType: for a cc: tech (recipientType 1), to: and bcc:
                    // are null and cc: holds the one address.
                    _createMessageAndAddToMessages( messageDescriptor.techSubject(),
                        messageDescriptor.templateNameForTechs() + messageDescriptor.templateSuffixForText(),
                        messageDescriptor.templateNameForTechs() + 
                            ((_preference.useNoImages()) ?
                                messageDescriptor.templateSuffixForPlainHtml() :
                                messageDescriptor.templateSuffixForHtml()),
                        bindings, fromAddress, replyToAddress,
                        (recipientType != TO_IDX  ? null : new NSArray(aTech.internetAddress())),
                        (recipientType != CC_IDX  ? null : new NSArray(aTech.internetAddress())),
                        (recipientType != BCC_IDX ? null : new NSArray(aTech.internetAddress())),
                        emailResults, messages, resourceMgr.resourceRegistry());
                }
            }  // if (recipients != null)                 
        }  // for (int recipientType = TO_IDX; recipientType <= BCC_IDX; recipientType++)
        
        // Create one text message for each Tech to avoid showing his e-mail address to other e-mail recipients
        techs = new NSArray[] { toRecipients.plainTextTechs(), ccRecipients.plainTextTechs(), bccRecipients.plainTextTechs() };
        for (int recipientType = TO_IDX; recipientType <= BCC_IDX; recipientType++) {
            Collection<Tech> recipients = techs[recipientType];
            if (recipients != null) {
                for (Tech aTech: recipients) {
                    bindings.setObjectForKey(aTech, "recipientHelpdeskUser");
                    // The null HTML template name makes these text-only messages for techs who
                    // prefer plain text.
                    _createMessageAndAddToMessages(
                        messageDescriptor.techSubject(),
                        messageDescriptor.templateNameForTechs() + messageDescriptor.templateSuffixForText(), null,
                        bindings, fromAddress, replyToAddress,
                        (recipientType != TO_IDX  ? null : new NSArray(aTech.internetAddress())),
                        (recipientType != CC_IDX  ? null : new NSArray(aTech.internetAddress())),
                        (recipientType != BCC_IDX ? null : new NSArray(aTech.internetAddress())),
                        emailResults, messages, resourceMgr.resourceRegistry());
                }
            }  // if (recipients != null)                 
        }  // for (int recipientType = TO_IDX; recipientType <= BCC_IDX; recipientType++)
        
        // Create SMS messages
        for (Tech aTech: smsRecipients.techs()) {
            bindings.setObjectForKey(aTech, "recipientHelpdeskUser");
            // Uses the SMS subject and template with no HTML part, addressed to all of the tech's
            // SMS addresses in to:; a tech with none is skipped by the empty check.
            _createMessageAndAddToMessages(
                messageDescriptor.techSmsSubject(), messageDescriptor.templateNameForSms(), null,
                bindings, fromAddress, replyToAddress, aTech.smsInternetAddresses(), 
                NSArray.EmptyArray, NSArray.EmptyArray, emailResults, messages, resourceMgr.resourceRegistry());
        }

        // Create one message for each client
        final String clientHtmlTemplateName = 
            (_preference.useHTMLEmailForClientsBoolean()) ?
                (messageDescriptor.templateNameForClients() + 
                 ((_preference.useNoImages()) ?
                     messageDescriptor.templateSuffixForPlainHtml() :
                     messageDescriptor.templateSuffixForHtml())) : null;
        // Each to: client gets a separate message; the HTML part is included only when
        // useHTMLEmailForClients is set, and the message is text-only otherwise.
        for (Client aClient: toRecipients.clients()) {
            bindings.setObjectForKey(aClient, "recipientHelpdeskUser");
            _createMessageAndAddToMessages(
                messageDescriptor.clientSubject(),
                messageDescriptor.templateNameForClients() + messageDescriptor.templateSuffixForText(),
                clientHtmlTemplateName,
                bindings, fromAddress, replyToAddress, new NSArray(aClient.internetAddress()),
                null, null, emailResults, messages, resourceMgr.resourceRegistry());
        }
        
        // Create one message for each cc: and bcc: client
        final String ccClientHtmlTemplateName = 
            (_preference.useHTMLEmailForClientsBoolean()) ?
                (messageDescriptor.templateNameForCcClients() +
                 ((_preference.useNoImages()) ?
                     messageDescriptor.templateSuffixForPlainHtml() :
                     messageDescriptor.templateSuffixForHtml())) : null;
        // Slot 0 is null so that the loop skips to:, whose clients were handled above with the
        // client templates; cc: and bcc: clients get the cc-client subject and templates.
        @SuppressWarnings("unchecked")
        NSArray<Client>[] ccClients =
            new NSArray[] { null, ccRecipients.clients(), bccRecipients.clients() };
        for (int recipientType = TO_IDX; recipientType <= BCC_IDX; recipientType++) {
            if (ccClients[recipientType] != null) {
                for (Client aClient: ccClients[recipientType]) {
                    bindings.setObjectForKey(aClient, "recipientHelpdeskUser");
                    _createMessageAndAddToMessages(
                        messageDescriptor.ccClientSubject(),
                        messageDescriptor.templateNameForCcClients() + messageDescriptor.templateSuffixForText(),
                        ccClientHtmlTemplateName,
                        bindings, fromAddress, replyToAddress,
                        (recipientType != TO_IDX  ? null : new NSArray(aClient.internetAddress())),
                        (recipientType != CC_IDX  ? null : new NSArray(aClient.internetAddress())),
                        (recipientType != BCC_IDX ? null : new NSArray(aClient.internetAddress())),
                        emailResults, messages, resourceMgr.resourceRegistry());
                }
            }  // if (ccClients[recipientType] != null)
        }  // for (int recipientType = TO_IDX; recipientType <= BCC_IDX; recipientType++)

        // Create one message for all unrecognized addresses
        bindings.removeObjectForKey("recipientHelpdeskUser");
        // The recipient binding was removed first, so this message does not carry the last tech or
        // client from the loops above. One message holds the unrecognized addresses of all three
        // fields, so the to: and cc: ones can see each other.
        _createMessageAndAddToMessages(
            messageDescriptor.ccClientSubject(),
            messageDescriptor.templateNameForCcClients() + messageDescriptor.templateSuffixForText(),
            ccClientHtmlTemplateName,
            bindings, fromAddress, replyToAddress, 
            // to
            toRecipients.unrecognizedAddresses(),
            // cc
            ccRecipients.unrecognizedAddresses(),
            // bcc
            bccRecipients.unrecognizedAddresses(),
            emailResults, messages, resourceMgr.resourceRegistry());
        
        // May be empty; any failures are in emailResults, not thrown.
        return messages;
    }  // public NSArray createMessages(EmailMessageDescriptor messageDescriptor, EmailResults emailResults)

}  // public class HelpdeskEmailFactory {
