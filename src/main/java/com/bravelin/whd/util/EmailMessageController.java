/*
 * Sends helpdesk email messages and records, address by address, who was reached and what failed
 * in an EmailResults object. sendMessagesForDescriptor opens a mail session from the Preference
 * and has a HelpdeskEmailFactory build the messages. It sends them all over one shared connected
 * transport, then lets the descriptor post-process the results. When a send fails with a
 * SendFailedException, the code records the addresses the server accepted and records the invalid
 * ones as exceptions. Valid addresses that were not sent are retried once, after the message's
 * recipient headers are narrowed to them. composeGenericEmail wraps plain address lists in a
 * generic descriptor and goes through the same path.
 */
package com.bravelin.whd.util;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSMailDelivery;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Preference;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

public class EmailMessageController {
  /**
   * Logger shared by every static method of the class.
   */
  protected static Logger _logger = LoggerUtils.getLogger(EmailMessageController.class);

  /**
   * Used only inside _sendMessages, where its own catch handles it, so it never reaches callers.
   */
  public static class CouldNotCreateTransportException extends Exception {
    static final long serialVersionUID = 1L;
    public CouldNotCreateTransportException(String msg) { super(msg); }
  }

  /**
   * Marks a message that was sent but whose recipients could not be read back; the loop only logs
   * it, so those recipients are missing from the results.
   */
  public static class CouldNotPullRecipientsFromMessageException extends Exception {
    static final long serialVersionUID = 1L;
    public CouldNotPullRecipientsFromMessageException(String msg) { super(msg); }
  }


  /**
   * The order is required: the factory and the transport share the same session, the factory
   * receives the results object before any sending, and post-processing runs only after every
   * message has been attempted.
   */
  public static EmailResults sendMessagesForDescriptor(EmailMessageDescriptor messageDescriptor, Preference aPreference) {
    EmailResults emailResults = new EmailResults();
    Session mailSession = EmailUtils.newMailSessionForPreference(aPreference);
    HelpdeskEmailFactory emailFactory = new HelpdeskEmailFactory(mailSession, aPreference);
    
    NSArray messages = emailFactory.createMessages(messageDescriptor, emailResults);
    _sendMessages(mailSession, messageDescriptor, aPreference, messages, emailResults);
    
    messageDescriptor.doPostProcessingForEmailResults(emailResults);
    
    return emailResults;
  }
  /**
   * Sends a simple email to the specified recipients
   * @param from - String, not used
   * @param friendlyFrom - String, not used
   * @param toAddresses - NSArray of Strings of email addresses, or null
   * @param ccAddresses - NSArray of Strings of email addresses, or null
   * @param bccAddresses - NSArray of Strings of email addresses, or null
   * @param subject - String, the subject of the email
   * @param contentString - String, the contents of the body of the message
   * @param charset - String, not used
   * @param aPreference - Preference, the preference used to build and send the message
   * @return EmailResults with the outcome of the send
   */
  public static EmailResults composeGenericEmail(String from,
                                        String friendlyFrom,
                                        NSArray toAddresses,
                                        NSArray ccAddresses,
                                        NSArray bccAddresses,
                                        String subject,
                                        String contentString,
                                        String charset,
                                        Preference aPreference)
    throws MDSMailDelivery.MailDeliveryException, MessagingException {
    
    // Each address list is joined into one comma-separated string, and a null list becomes an
    // empty string; for example, the list a@x, b@y becomes "a@x,b@y". The SMS recipients are
    // always empty here, and the from, friendlyFrom and charset parameters are not passed on.
    EmailMessageDescriptor descriptor = new GenericEmailMessageDescriptor(
        aPreference,
        "E-Mail", 
        subject, 
        contentString, 
        new HelpdeskEmailRecipients(aPreference.editingContext(), aPreference, toAddresses == null ? "" : toAddresses.componentsJoinedByString(","), null),
        new HelpdeskEmailRecipients(aPreference.editingContext(), aPreference, ccAddresses == null ? "" : ccAddresses.componentsJoinedByString(","), null),
        new HelpdeskEmailRecipients(aPreference.editingContext(), aPreference, bccAddresses == null ? "" : bccAddresses.componentsJoinedByString(","), null),
        HelpdeskEmailRecipients.EMPTY_RECIPIENTS
    );
    
    // Failures during sending are recorded in the returned results rather than thrown from here.
    return sendMessagesForDescriptor(descriptor, aPreference);
  }
  
  
  /************************************** Privates **************************************/
  
  private static void _sendMessages(Session mailSession, EmailMessageDescriptor descriptor, Preference aPreference, NSArray messages, EmailResults emailResults) {
    // A null or empty message list opens no transport and leaves the results untouched.
    if (messages != null && messages.count() > 0) { 
      // Declared outside the try blocks so the finally block can close it whichever path was
      // taken.
      Transport transport = null;
      try {
        try {
          try {
            // One transport is opened for the whole batch and reused for each message.
            transport = EmailUtils.newConnectedMailTransportForSessionAndPreference(mailSession, aPreference);
          } catch (MessagingException e) {
            _logger.error("Error while attempting to open transport: ", e);
            // Rethrowing as the local exception type skips the message loop and lands in the outer
            // catch, which charges the failure to every recipient of the descriptor.
            throw new CouldNotCreateTransportException("Could not create transport for E-Mail messages: " + MDSUtils.beautifiedMessageForThrowable(e));
          }
          
          Enumeration messagesEnum = messages.objectEnumerator();
          while (messagesEnum.hasMoreElements()) {
            // Every element must be an MDSMimeMessage, or the cast throws.
            MDSMimeMessage aMessage = (MDSMimeMessage)messagesEnum.nextElement();
            
            try {
              sendMessageToAllRecipients(transport, aMessage);
              //now record the results... need to re-pull the recipients, just in case some were refused
              try {
                // For SMS messages the TO addresses are recorded as SMS recipients instead of TO
                // recipients; CC and BCC are recorded the same way in both cases.
                if (aMessage.isSms()) {
                  emailResults.addToSmsRecipients(new NSArray(aMessage.getRecipients(Message.RecipientType.TO)));
                }
                else {
                  emailResults.addToToRecipients(new NSArray(aMessage.getRecipients(Message.RecipientType.TO)));
                }
                emailResults.addToCcRecipients(new NSArray(aMessage.getRecipients(Message.RecipientType.CC)));
                emailResults.addToBccRecipients(new NSArray(aMessage.getRecipients(Message.RecipientType.BCC)));
              }
              catch (MessagingException e) {
                // Wrapping keeps a read failure apart from the MessagingException catch below, so
                // a sent message is not treated as a failed send.
                throw new CouldNotPullRecipientsFromMessageException(e.toString());
              }
            } catch (MessagingException e) {
              // A failure on one message is recorded and the loop goes on to the next message.
              _addResultsFromMessagingExceptionToEmailResults(transport, aMessage, e, emailResults);
            } catch (CouldNotPullRecipientsFromMessageException e) {
              _logger.warn("EmailMessageController.sendMessages(): Could not pull recipients from message while attempting to build Email Results" + e);
            }
          }
        } catch (CouldNotCreateTransportException e) {
          //no transport, so every recipient of the descriptor is affected
          NSMutableArray affectedRecipients = new NSMutableArray();
          // The descriptor's lists are used because no message went out, so the messages' own
          // headers tell nothing about what was sent.
          affectedRecipients.addObjectsFromArray(descriptor.toRecipients().allAddresses());
          affectedRecipients.addObjectsFromArray(descriptor.ccRecipients().allAddresses());
          affectedRecipients.addObjectsFromArray(descriptor.bccRecipients().allAddresses());
          affectedRecipients.addObjectsFromArray(descriptor.smsRecipients().allAddresses());
          _logger.warn("Could not send message to " + affectedRecipients);
          emailResults.addToExceptions(e, affectedRecipients);
        }
      } finally {
        // Still null when opening the transport failed, so there is nothing to close.
        if (transport != null) {
          try {
            transport.close();
          } catch (MessagingException e) {
            // A failure to close is only logged; it does not change the results.
            _logger.error("SurveyInvitationCreator._sendMessagesForSurveyResponses(): could not close transport", e);
          }
        }
      }
    }
  }
  
  /**
   * Null arguments are reported as a MessagingException, so callers handle them like any other
   * send failure. A transport that dropped between messages is reconnected before sending.
   */
  public static void sendMessageToAllRecipients(Transport aTransport, Message aMessage) throws MessagingException {
    if (aTransport == null) {
      throw new MessagingException("transport was null");
    }
    if (aMessage == null) {
      throw new MessagingException("message was null");
    }
    
    if (!aTransport.isConnected()) {
      _logger.warn("Mail transport is disconnected. Attempting to reconnect...");
      aTransport.connect();
    }
    
    // TO, CC and BCC addresses all go out in a single send call.
    aTransport.sendMessage(aMessage, aMessage.getAllRecipients());
  }
  
  private static void _addResultsFromMessagingExceptionToEmailResults(Transport transport, MDSMimeMessage aMessage, MessagingException messagingEx, EmailResults emailResults) {
    if (messagingEx instanceof SendFailedException) {
      SendFailedException e = (SendFailedException)messagingEx;
      // Any of these three arrays may be null, so each one is checked on its own below.
      Address[] validSentAddresses = e.getValidSentAddresses();
      Address[] validUnsentAddresses = e.getValidUnsentAddresses();
      Address[] invalidAddresses = e.getInvalidAddresses();
      if (validSentAddresses != null) {
        if (aMessage.isSms()) {
          emailResults.addToSmsRecipients(new NSArray(validSentAddresses));
        }
        else {
          NSMutableArray sentToRecipients = new NSMutableArray();
          NSMutableArray sentCcRecipients = new NSMutableArray();
          NSMutableArray sentBccRecipients = new NSMutableArray();
          // Despite the helper's name, this splits the addresses that were sent by the header they
          // appear in, so each is credited as TO, CC or BCC.
          _divideUnsentAddressesAmongToAndCcRecipients(aMessage, new NSArray(validSentAddresses), sentToRecipients, sentCcRecipients, sentBccRecipients);
          emailResults.addToToRecipients(sentToRecipients);
          emailResults.addToCcRecipients(sentCcRecipients);
          emailResults.addToBccRecipients(sentBccRecipients);
        }
      }
      if (invalidAddresses != null) {
        _logger.error("EmailMessageController._addResultsFromMessagingExceptionToEmailResults(): An exception occurred with invalid addresses: "+e+" Addresses = " + new NSArray(invalidAddresses));
        // All invalid addresses are grouped under one generic exception rather than one exception
        // per address.
        emailResults.addToExceptions(new Exception("Invalid address"), new NSArray(invalidAddresses));
      }
      if (validUnsentAddresses != null && validUnsentAddresses.length > 0) { //send failed, but rcpts are valid. Try again with those
        _logger.warn("EmailMessageController._addResultsFromMessagingExceptionToEmailResults(): Some addresses were valid but failed to send. Trying to send again...");
        // The retry rewrites aMessage's recipient headers, so the message no longer holds its
        // original recipient list afterwards.
        _trySendingMessageToValidAddressesAgain(transport, aMessage, new NSArray(validUnsentAddresses), emailResults);
      }
    }
    else {
      // Any other MessagingException counts as a failure for every recipient of the message; if
      // even the recipients cannot be read, the failure is only logged and nothing is added to the
      // results.
      NSArray intendedRecipients = null;
      try {
        intendedRecipients = new NSArray(aMessage.getAllRecipients());
      }
      catch (MessagingException e) {
        _logger.warn("EmailMessageController.sendMessages(): Could not pull recipients from message while attempting to build Email Results", e);
      }
      if (intendedRecipients != null) {
        emailResults.addToExceptions(messagingEx, intendedRecipients);
      }
      _logger.error("Could not send message: ", messagingEx);
    }
  }
  
  /**
   * Retries exactly once; if that attempt fails too, every address passed in is recorded against
   * the new exception.
   */
  private static void _trySendingMessageToValidAddressesAgain(Transport transport, MDSMimeMessage message, NSArray validUnsentAddresses, EmailResults emailResults) {
    try {
      NSMutableArray toRecipients = new NSMutableArray();
      NSMutableArray ccRecipients = new NSMutableArray();
      NSMutableArray bccRecipients = new NSMutableArray();
      
      //we need to determine the recipient type for each unsent address
      _divideUnsentAddressesAmongToAndCcRecipients(message, validUnsentAddresses, toRecipients, ccRecipients, bccRecipients);
      
      // Because _recipientTypeInMessage falls back to TO, each address lands in one of the three
      // lists, so this check only skips an empty input.
      if (toRecipients.count() > 0 || ccRecipients.count() > 0 || bccRecipients.count() > 0) {
        // Replacing all three headers limits the resend to the unsent addresses. An empty list
        // converts to null, which JavaMail treats as removing that header.
        message.setRecipients(Message.RecipientType.TO, _nsArrayToAddressArray(toRecipients));
        message.setRecipients(Message.RecipientType.CC, _nsArrayToAddressArray(ccRecipients));
        message.setRecipients(Message.RecipientType.BCC, _nsArrayToAddressArray(bccRecipients));
        // The recipient headers are read here before they are rewritten below, so each address is
        // classified against the message as it was first sent.
        sendMessageToAllRecipients(transport, message);
        if (message.isSms()) {
          emailResults.addToSmsRecipients(toRecipients);
        }
        else {
          emailResults.addToToRecipients(toRecipients);
        }
        emailResults.addToCcRecipients(ccRecipients);
        emailResults.addToBccRecipients(bccRecipients);
      }
    } catch (MessagingException e) {
      _logger.warn("EmailMessageController._trySendingMessageToValidAddressesAgain(): Send failed again. Giving up.");
      emailResults.addToExceptions(e, validUnsentAddresses);
    }
  }
  
  /**
   * Each address is checked against TO, then CC, then BCC, so an address listed under both TO and
   * CC counts as TO. The headers are re-read on each check, but the message is not changed during
   * the loop, so the answers stay consistent.
   */
  private static void _divideUnsentAddressesAmongToAndCcRecipients(MDSMimeMessage message, NSArray validUnsentAddresses, NSMutableArray toAddresses, NSMutableArray ccAddresses, NSMutableArray bccAddresses) {
    for (int i = 0; i < validUnsentAddresses.count(); i++) {
      // Every element must be an InternetAddress, or the cast throws.
      InternetAddress anAddress = (InternetAddress)validUnsentAddresses.objectAtIndex(i);
      if (_recipientTypeInMessage(message, anAddress) == Message.RecipientType.TO) {
        toAddresses.addObject(anAddress);
      }
      else if (_recipientTypeInMessage(message, anAddress) == Message.RecipientType.CC) {
        ccAddresses.addObject(anAddress);
      }
      else if (_recipientTypeInMessage(message, anAddress) == Message.RecipientType.BCC) {
        bccAddresses.addObject(anAddress);
      }
    }    
  }
  
  /** utility method for converting an NSArray of InternetAddress objects into an array of InternetAddress objects */
  private static InternetAddress[] _nsArrayToAddressArray(NSArray internetAddresses) {
    // A null or empty input gives null rather than an empty array.
    InternetAddress[] addresses = null;
    if (!MDSUtils.isEmptyOrNullArray(internetAddresses)) {
      addresses = new InternetAddress[internetAddresses.count()];
      for (int i = 0; i < internetAddresses.count(); i++) {
        addresses[i] = (InternetAddress)internetAddresses.objectAtIndex(i);
      }
    }
    return addresses;
  }
  
  
  /** returns the recipient type of the specified InternetAddress in the passed in MDSMimeMessage */
  private static Message.RecipientType _recipientTypeInMessage(MDSMimeMessage message, InternetAddress anAddress) {
    try {
      NSArray toRecipients = new NSArray(message.getRecipients(Message.RecipientType.TO));
      NSArray ccRecipients = new NSArray(message.getRecipients(Message.RecipientType.CC));
      NSArray bccRecipients = new NSArray(message.getRecipients(Message.RecipientType.BCC));
      if (toRecipients.containsObject(anAddress)) {
        return Message.RecipientType.TO;
      }
      else if (ccRecipients.containsObject(anAddress)) {
        return Message.RecipientType.CC;
      }
      else if (bccRecipients.containsObject(anAddress)) {
        return Message.RecipientType.BCC;
      }
      else {
        // An address found in none of the headers defaults to TO.
        return Message.RecipientType.TO;
      }
    } catch (MessagingException e) {
      _logger.error("Could not determine recipient type:", e);
      // If the headers cannot be read, the address also falls back to TO and the failure is only
      // logged.
      return Message.RecipientType.TO;
    }
  }

}
