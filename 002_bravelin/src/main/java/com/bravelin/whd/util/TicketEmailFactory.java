package com.bravelin.whd.util;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSTemplateEmailFactory;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

public class TicketEmailFactory {

  /** logging support */
  protected static Logger _logger = LoggerUtils.getLogger(TicketEmailFactory.class);
  
  private MDSTemplateEmailFactory _templateEmailFactory;
  private Preference _preference;
  private HelpdeskUser _currentUser;
  
  public TicketEmailFactory(Session mailSession, 
                            Preference aPreference,
                            HelpdeskUser currentUser) {
    _preference = aPreference;
    _currentUser = currentUser;
    
    _templateEmailFactory = new MDSTemplateEmailFactory(mailSession,
                                                        aPreference.charset(),
                                                        aPreference.smtpHostAddress(),
                                                        new Integer(1).equals(aPreference.usePrecedenceBulk()));
  }

  /**
   * Convenience method called by {@link com.bravelin.whd.util.TicketEmailFactory#createMessages(EOEditingContext, EmailMessageDescriptor, JobTicket, EmailResults)} to
   * actually create the message if either <code>toRecipientsAddresses</code> or <code>ccRecipientsAddresses</code> contains
   * some elements (recipients) to send the message to.  It will also log any exceptions in creating the message to the
   * passed-in <code>emailResults</code> object before rethrowing them.
   * 
   * @param subject the subject line
   * @param plainTextTemplateName the template name for bindings to be merged into
   * @param htmlTemplateName the template name for HTML version
   * @param bindings the bindings dictionary
   * @param fromAddress the from address
   * @param replyToAddress the reply-to address
   * @param toRecipientsAddresses array of InternetAddress objects to send to
   * @param ccRecipientsAddresses array of InternetAddress objects to cc
   * @param emailResults object used to track exceptions, failed email addresses, and send attempts (for later logging)
   * @param messages mutable array to add new message to
   */
  private void _createMessageAndAddToMessages(String subject,
                                              String plainTextTemplateName,
                                              String htmlTemplateName,
                                              NSDictionary bindings,
                                              InternetAddress fromAddress,
                                              InternetAddress replyToAddress,
                                              NSArray toRecipientsAddresses,
                                              NSArray ccRecipientsAddresses,
                                              EmailResults emailResults,
                                              NSMutableArray messages) throws Exception {
    Message message = null;
    
    try {
      if (toRecipientsAddresses.count() > 0 || ccRecipientsAddresses.count() > 0) {
        message = _templateEmailFactory.createMessage(subject,
                                                      plainTextTemplateName,
                                                      htmlTemplateName,
                                                      bindings,
                                                      fromAddress,
                                                      replyToAddress,
                                                      toRecipientsAddresses,
                                                      ccRecipientsAddresses);
      }
    } catch (Exception e) {
      NSMutableArray affectedRecipients = new NSMutableArray();
      affectedRecipients.addObjectsFromArray(toRecipientsAddresses);
      affectedRecipients.addObjectsFromArray(ccRecipientsAddresses);

      _logger.warn(new StringBuffer().append(
                        "Could not send message to ").append(affectedRecipients).toString());
      emailResults.addToExceptions(e, affectedRecipients, false);
      message = null;
      throw e;
    }

    if (message != null)
      messages.addObject(message);
  }
  
  /**
   * Create an array of {@link javax.mail.Message} objects for the specified ticket using the given
   * message descriptor.  The TO and CC recipients will be extracted from the descriptor and any
   * exceptions will be logged to the given <code>emailResults</code> object.<br>
   *
   * This method will do the following:
   *   <ol>
   *     <li>HTML message to responsible technicians</li>
   *     <li>Plain-text message to responsible technicians</li>
   *     <li>SMS message to responsible technicians</li>
   *     <li>HTML or Plain-text message to clients (associated with ticket)</li>
   *     <li>HTML or Plain-text message to clients and unrecognized addresses (in the carbon copy list)</li>
   *   </ol>
   * 
   * @param ec editing context to use for record lookup in templates
   * @param messageDescriptor contains methods for determining TO/CC recipients and message subjects
   * @param aJobTicket the ticket to get the recipients/subjects for
   * @param emailResults object to collect errors/results from creating messages
   * @return a mutable array of {@link javax.mail.Message} objects ready to be sent (via JavaMail)
   */
  public NSArray createMessages(EOEditingContext ec,
                                EmailMessageDescriptor messageDescriptor,
                                JobTicket aJobTicket,
                                EmailResults emailResults) throws Exception {

    NSMutableArray messages = new NSMutableArray();
    NSMutableDictionary bindings = new NSMutableDictionary();
    bindings.setObjectForKey(aJobTicket, "aJobTicket");
    bindings.setObjectForKey(ec, "ec");
    
    InternetAddress fromAddress = _preference.internetAddress();
    InternetAddress replyToAddress = _preference.replyToInternetAddress();
    HelpdeskEmailRecipients toRecipients = messageDescriptor.toRecipientsForTicket(aJobTicket);
    HelpdeskEmailRecipients ccRecipients = messageDescriptor.ccRecipientsForTicket(aJobTicket);
    HelpdeskEmailRecipients smsRecipients = messageDescriptor.smsRecipientsForTicket(aJobTicket);
    
    _createMessageAndAddToMessages(messageDescriptor.techSubjectForTicket(aJobTicket),
                                   messageDescriptor.templateNameForTechs(),
                                   new StringBuffer().append(messageDescriptor.templateNameForTechs()).append("HTML").toString(),
                                   bindings,
                                   fromAddress,
                                   replyToAddress,
                                   toRecipients.htmlTechAddresses(),
                                   ccRecipients.htmlTechAddresses(),
                                   emailResults,
                                   messages);

    _createMessageAndAddToMessages(messageDescriptor.techSubjectForTicket(aJobTicket),
                                   messageDescriptor.templateNameForTechs(),
                                   null,
                                   bindings,
                                   fromAddress,
                                   replyToAddress,
                                   toRecipients.plainTextTechAddresses(),
                                   ccRecipients.plainTextTechAddresses(),
                                   emailResults,
                                   messages);

    _createMessageAndAddToMessages(messageDescriptor.techSmsSubjectForTicket(aJobTicket),
                                   messageDescriptor.templateNameForSms(),
                                   null,
                                   bindings,
                                   fromAddress,
                                   replyToAddress,
                                   smsRecipients.techSmsAddresses(),
                                   NSArray.EmptyArray,
                                   emailResults,
                                   messages);

    /** take the appropriate template name for clients depending on HTML/txt prefs */
    String clientHtmlTemplateName = ((_preference.useHTMLEmailForClientsBoolean()) ? 
        new StringBuffer().append(messageDescriptor.templateNameForClients()).append("HTML").toString() : null);
    
    _createMessageAndAddToMessages(messageDescriptor.clientSubjectForTicket(aJobTicket),
                                   messageDescriptor.templateNameForClients(),
                                   clientHtmlTemplateName,
                                   bindings,
                                   fromAddress,
                                   replyToAddress,
                                   toRecipients.clientAddresses(),
                                   NSArray.EmptyArray,
                                   emailResults,
                                   messages);
    
    NSMutableArray ccClientsAndUnrecognizedAddresses = ccRecipients.clientAddresses().mutableClone();
    ccClientsAndUnrecognizedAddresses.addObjectsFromArray(ccRecipients.unrecognizedAddresses());

    /** take the appropriate template name for cc clients depending on HTML/txt prefs */
    String ccClientHtmlTemplateName = ((_preference.useHTMLEmailForClientsBoolean()) ? 
        new StringBuffer().append(messageDescriptor.templateNameForCcClients()).append("HTML").toString() : null);
    
    _createMessageAndAddToMessages(messageDescriptor.ccClientSubjectForTicket(aJobTicket),
                                   messageDescriptor.templateNameForCcClients(),
                                   ccClientHtmlTemplateName,
                                   bindings,
                                   fromAddress,
                                   replyToAddress,
                                   NSArray.EmptyArray,
                                   ccClientsAndUnrecognizedAddresses,
                                   emailResults,
                                   messages);
    
    return messages;
  }
}
