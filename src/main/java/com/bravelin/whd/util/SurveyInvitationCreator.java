package com.bravelin.whd.util;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.util.MDSTemplateEmailFactory;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.TemporaryEditingContext;
import com.bravelin.whd.Client;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Survey;
import com.bravelin.whd.SurveyResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSNumberFormatter;
import com.webobjects.foundation.NSRange;
import com.webobjects.foundation.NSTimestamp;

import java.util.Enumeration;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;

import org.apache.log4j.Logger;

/**
 * This class creates and sends out messages for survey invitations.
 */
public class SurveyInvitationCreator {

	/** Logging support */
	private static Logger _logger = LoggerUtils.getLogger(SurveyInvitationCreator.class);

	/** Key for stop flag, used to halt sending of a series of emails */
	public static final String STOP_FLAG = "stopFlag";

	/**
	 * Number of clients handled per batch; each batch gets its own editing context
	 * and its own mail transport.
	 */
	private static final int _BATCH_SIZE = 100;
	
	/** Helper object to format numbers into nice presentation strings */
	private static NSNumberFormatter numFormatter = new NSNumberFormatter();

	/** Private exception used for the user-driven "Stop" action when sending surveys */
	private static class _SurveyAbortedException extends Exception {
		public _SurveyAbortedException(String msg) {
			super(msg);
		}
	}

  /**
   * This method is the main driver to actually create and send the survey invitation messages.
   *
   * @param aPreference the <code>Preference</code> object containing server settings used for the send.
   * @param descriptor the <code>SurveyInvitationDescriptor</code> containing information about the email that needs to be sent.
   * @param progressStatus a <code>MDSProgressStatus</code> object used to provide feedback about the send status.
   * @param flags a <code>NSDictionary</code> to be used to retrieve values for specific keys, such as '<code>SurveyInvitationCreator.STOP_FLAG</code>' (value of <code>false</code> means keep sending, <code>true</code> means stop sending the set of survey invitations).
   * @return <code>EmailResults</code> EmailResults object containing the list of recipients who got email messages, and the list of exceptions that were encountered.
   * @exception MessagingException may be thrown if we encounter an error with the mail server.
   */
  public static EmailResults sendSurveyInvitations(Preference aPreference, SurveyInvitationDescriptor descriptor, MDSProgressStatus progressStatus, NSDictionary flags) throws MessagingException {
    // EmailResults collects successes and exceptions from every batch. It is returned even after a
    // stop or transport failure, so callers see the partial results.
    EmailResults emailResults = new EmailResults();
    Session mailSession = EmailUtils.newMailSessionForPreference(aPreference);
    try {
			createAndSendSurveyInvitationMessages(mailSession, aPreference, descriptor, emailResults, progressStatus, flags);
		} 
    catch (EmailMessageController.CouldNotCreateTransportException e) {
			// A transport failure is recorded against every client address in the descriptor,
			// including clients already sent to in earlier batches.
			emailResults.addToExceptions(e, descriptor.recipients().clientAddresses());
			_logger.error("Error encountered after sending " + progressStatus.currentCount + " survey invitation messages: ", e);
    }
    catch (_SurveyAbortedException e) {
    	_logger.error(e.getMessage(), e);
    }
	  return emailResults;
  }

	/**
	 * Method used to create and send survey invitation messages.
	 *
	 * @param mailSession the <code>javax.mail.Session</code> used to build the mail message. 
	 * @param aPreference the <code>Preference</code> object containing key settings to be used for each survey invitation.
	 * @param descriptor the <code>SurveyInvitationDescriptor</code> containing information that is relevant for the survey invitation.
	 * @param emailResults the <code>EmailResults</code> object holding onto the results of sending out the emails (so we can tell the user about changes, errors, etc.).
	 * @param progressStatus a <code>MDSProgressStatus</code> object used to provide feedback about the send status.
	 * @param flags a <code>NSDictionary</code> to be used to retrieve values for specific keys, such as '<code>SurveyInvitationCreator.STOP_FLAG</code>' (value of <code>false</code> means keep sending, <code>true</code> means stop sending the set of survey invitations).
	 * @exception EmailMessageController.CouldNotCreateTransportException may be thrown if we cannot create a <code>Transport</code> object to actually send the message.
	 * @exception _SurveyAbortedException may be thrown if the user cancels the survey invitation sending action while it is taking place.
	 */
	public static void createAndSendSurveyInvitationMessages(Session mailSession, final Preference aPreference, final SurveyInvitationDescriptor descriptor, EmailResults emailResults, final MDSProgressStatus progressStatus, final NSDictionary flags) throws EmailMessageController.CouldNotCreateTransportException, _SurveyAbortedException {
		final NSArray clients = descriptor.recipients().clients();

		// Setup some values for any observers (typically, this is the UI)
		progressStatus.stopCount = clients.count();
		// Each batch of at most _BATCH_SIZE clients runs in its own editing context and opens its
		// own transport. For 250 clients that means three contexts and three transports.
		final NSArray clientBatches = _splitIntoBatches(descriptor.recipients(), _BATCH_SIZE, progressStatus);
		if (!MDSUtils.isEmptyOrNullArray(clientBatches)) {
			try {
				// The enumeration is advanced inside the callback, one nextElement per execute
				// call. The hasMoreElements test here depends on exactly one element being taken
				// per pass.
				for (final Enumeration batchesEnum = clientBatches.objectEnumerator(); batchesEnum.hasMoreElements();) {
					TemporaryEditingContext.execute(new TemporaryEditingContext.Client() {

						@Override
						public void executeWithEditingContext(EOEditingContext ec) throws Throwable {
							// The survey must be local to this batch's editing context before new
							// responses are related to it.
							Survey survey = (Survey) MDSUtils.localInstanceOfObject(ec, descriptor.survey());
							HelpdeskEmailRecipients aBatch = (HelpdeskEmailRecipients) batchesEnum.nextElement();
							NSArray surveyResponses = _createSurveyResponsesForClientListAndSurvey(ec, aBatch.clients(), survey, progressStatus);
							// Responses are saved before any mail goes out, so every invitation
							// sent has a persistent response behind it. If this save fails,
							// nothing in the batch is sent.
							ec.saveChanges(); // create a persistent version of the survey responses
							try {
								_sendMessagesForSurveyResponses(mailSession, aPreference, surveyResponses, descriptor, emailResults, progressStatus, flags);
							}
							finally {
								// This save stores the invitation dates set while sending. It also
								// runs when sending throws, so dates set earlier in the same batch
								// are kept.
								ec.saveChanges();
							}
							surveyResponses = null;
							System.gc(); // appear to actually need to free up objects we're not using any more...
						}
					});
				}
			}
			catch (Exception exp) {
				progressStatus.setStatus("");
				if (exp instanceof EmailMessageController.CouldNotCreateTransportException) {
					throw (EmailMessageController.CouldNotCreateTransportException) exp;
				}
				if (exp instanceof _SurveyAbortedException) {
					throw (_SurveyAbortedException) exp;
				}
				emailResults.addToExceptions(exp, descriptor.recipients().clientAddresses());
				_logger.error("SurveyInvitationCreator.createAndSendSurveyInvitationMessages(): Could not create survey invitation messages: ", exp);
			}
			catch (Throwable t) {
				// executeWithEditingContext may throw any Throwable. Non-Exception throwables are
				// rethrown unchecked after the status is cleared.
				progressStatus.setStatus("");
				throw new RuntimeException(t);
			}
		}
	}

	/**
	 * Convenience method to build the list of <code>SurveyResponse</code> objects from a survey and a list of clients.
	 *
	 * @param ec the <code>EOEditingContext</code> used to look up objects and generate temporary <code>SurveyResponse</code> objects to hold on to the relationship of a <code>Survey</code> and a <code>Client</code>.
	 * @param clientList the <code>NSArray</code> of <code>Client</code> objects to include in the set of survey responses (that is, clients to send the survey to).
	 * @param survey the <code>Survey</code> object to send out to list of clients.
	 * @param progressStatus a <code>MDSProgressStatus</code> object used to provide feedback about the send status.
	 * @return <code>NSArray</code> of <code>SurveyResponse</code> object. The actual email message is not created until we need to send it.
	 */
	private static NSArray _createSurveyResponsesForClientListAndSurvey(EOEditingContext ec, NSArray clientList, Survey survey, MDSProgressStatus progressStatus) {
		NSMutableArray surveyResponses = new NSMutableArray();

		// stop count has already been set with total # of clients to send out surveys to
		progressStatus.statusStr = "Creating e-mail messages...";

		int stopCount = clientList.count();
		for (int i = 0; i < stopCount; i++) {
			// Each client is made local to ec so that its new response and the client share one
			// editing context.
			Client client = (Client)MDSUtils.localInstanceOfObject(ec, (Client)clientList.objectAtIndex(i));
			surveyResponses.addObject(_surveyResponseForSurveyAndClient(ec, survey, client));
		}
		return surveyResponses;
	}

	/**
   * Creates a <code>javax.mail.Message</code> object from the specified <code>SurveyResponse</code> and other parameters.
   *
   * @param aSurveyResponse the <code>SurveyResponse</code> containing all the information about the surey, the respondent and the recipient of the email, plus any results.
   * @param templateEmailFactory the <code>MDSTemplateEmailFactory</code> to use to create the email messages.
   * @param descriptor the <code>SurveyInvitationDescriptor</code> object having information about the email to be sent.
   * @param emailResults the <code>EmailResults</code> object for tracking emails sent and exceptions.
   * @return <code>Message</code> object representing the desired email message to be sent.
   */
  private static Message _createMessageForSurveyResponse(SurveyResponse aSurveyResponse, MDSTemplateEmailFactory templateEmailFactory, SurveyInvitationDescriptor descriptor, EmailResults emailResults) {    
  	Message aMessage = null;
   	
  	// Templates reach the response only through the binding name "surveyResponse".
  	NSDictionary bindingsForTemplate = new NSDictionary(aSurveyResponse, "surveyResponse");
  	Client client = aSurveyResponse.client();

		try {
			// Each message has a single To recipient, the response's client.
			aMessage = templateEmailFactory.createMessage(
																												descriptor.subject(),
																												descriptor.plainTextTemplateName(), descriptor.htmlTemplateName(),
																												bindingsForTemplate,
																												descriptor.fromAddress(),
																												null,
																												new NSArray(client.internetAddress()), null, null, null
																											);
		}
		catch (Exception exp) {
			// A creation failure is recorded and logged, and null is returned. The caller then
			// skips the send but still counts this response in progress.
			emailResults.addToExceptions(exp, new NSArray(client.internetAddress()));
			_logger.warn("Could not send email to " + (client == null ? null : client.fullName()) + " due to following error:", exp);
		}

		return aMessage;
  }

	/**
   * Sends the survey invitation messages for a set of survey responses.
   *
   * @param mailSession the <code>javax.mail.Session</code> to use to actually send the messages.
   * @param aPreference the <code>Preference</code> object containing SMTP server configuration settings.
   * @param surveyResponses the <code>NSArray</code> of <code>SurveyResponse</code> objects to send invitations for (each client gets only one email).
   * @param descriptor the <code>SurveyInvitationDescriptor</code> object having information about the email to be sent.
   * @param emailResults the <code>EmailResults</code> object to add the results of sending to.
   * @param progressStatus a <code>MDSProgressStatus</code> object for tracking overall progress of sending the messages.
   * @param flags a <code>NSDictionary</code> to be used to retrieve values for specific keys, such as '<code>SurveyInvitationCreator.STOP_FLAG</code>' (value of <code>false</code> means keep sending, <code>true</code> means stop sending the set of survey invitations).
   * @exception EmailMessageController.CouldNotCreateTransportException may be thrown if the transport for sending the survey invitations cannot be created.
   * @exception _SurveyAbortedException may be thrown if the user cancels the send action while the send is taking place
   */
	private static void _sendMessagesForSurveyResponses(Session mailSession, Preference aPreference, NSArray surveyResponses, SurveyInvitationDescriptor descriptor, EmailResults emailResults, MDSProgressStatus progressStatus, NSDictionary flags) throws EmailMessageController.CouldNotCreateTransportException, _SurveyAbortedException {
		// A null array returns without opening a transport.
		if (surveyResponses == null) {
			return;
		}

		Transport transport = null;
  	
  	try {
    	try {
				// One connected transport is reused for every message in the batch and is closed
				// in the finally block.
				transport = EmailUtils.newConnectedMailTransportForSessionAndPreference(mailSession, aPreference);
			}
			catch (MessagingException me) {
				if (transport != null) {
					try {
						transport.close();
					}
					catch (MessagingException e) {
						_logger.error("SurveyInvitationCreator._sendMessagesForSurveyResponses(): could not close transport", e);
					}			
				}
				_logger.error("Error while attempting to open transport: ", me);
        // The failure is rethrown as CouldNotCreateTransportException, which ends the run in the
        // callers.
        throw new EmailMessageController.CouldNotCreateTransportException("Could not create transport for email messages: " + MDSUtils.beautifiedMessageForThrowable(me));
			}
			// The bulk-precedence option is on only when the preference value equals 1. Null or
			// any other value turns it off.
			MDSTemplateEmailFactory templateEmailFactory = new MDSTemplateEmailFactory(mailSession, aPreference.charset(), aPreference.contentTransferEncodingForPlainTextEmail(), aPreference.contentTransferEncodingForHtmlEmail(), aPreference.smtpHostAddress(), Integer.valueOf(1).equals(aPreference.usePrecedenceBulk()));

    	int stopCount = surveyResponses.count();
    	for (int i = 0; i < stopCount; i++) {
    		SurveyResponse aSurveyResponse = (SurveyResponse)surveyResponses.objectAtIndex(i);
    		// The stop flag is checked before each message, so a stop takes effect between
    		// messages. Only Boolean.TRUE stops sending; a missing key or any other value keeps
    		// sending. flags itself must not be null.
    		if (Boolean.TRUE.equals(flags.objectForKey(SurveyInvitationCreator.STOP_FLAG))) {
    			String msg = "Sending of survey '" + aSurveyResponse.survey().title() + "' terminated after sending " + progressStatus.currentCount + " surveys." + " Termination occurred before attempting to send survey to " + aSurveyResponse.client().internetAddress() + ".";
    			throw new _SurveyAbortedException(msg);
    		}
				Message aMessage = _createMessageForSurveyResponse(aSurveyResponse, templateEmailFactory, descriptor, emailResults);
				if (aMessage != null) {
		      try {
		      	EmailMessageController.sendMessageToAllRecipients(transport, aMessage);
		      	_logger.error("Sent survey '" + aSurveyResponse.survey().title() + "' to " + aSurveyResponse.client().internetAddress());
						emailResults.addToToRecipients(aSurveyResponse.client().internetAddress());
						// The invitation date is set only after the transport accepted the
						// message.
						aSurveyResponse.setEmailInvitationDate(new NSTimestamp());
		      }
		      catch (MessagingException me) {
						// A failed send is recorded for that client only, and the loop continues
						// with the next response.
						emailResults.addToExceptions(me, new NSArray(aSurveyResponse.client().internetAddress()));
						_logger.error("Could not send message to " + aSurveyResponse.client().internetAddress() + ": ", me);
		      }
				}
	    	// post progress, so we know how we're doing...
	    	progressStatus.currentCount++;
	    	// currentCount counts every response processed, whether or not its message was created
	    	// or sent.
	    	progressStatus.statusStr = "Survey sent to " + numFormatter.format(progressStatus.currentCount) + " of " + numFormatter.format(progressStatus.stopCount) + " clients...";
    	}
  	}
		finally {
			// Runs on normal completion, on a stop and on runtime errors. A close failure is only
			// logged, so it does not replace the exception already in flight.
			if (transport != null) {
				try {
					transport.close();
				}
				catch (MessagingException e) {
					_logger.error("SurveyInvitationCreator._sendMessagesForSurveyResponses(): could not close transport", e);
				}			
			}		
		}
	}

	/**
	 * Creates a <code>SurveyResponse</code> object for a given survey and <code>Client</code> object.
	 *
	 * @param ec the <code>EOEditingContext</code> into which the <code>SurveyResponse</code> will be inserted.
	 * @param survey the <code>Survey</code> object to relate the <code>SurveyResponse</code> to.
	 * @param client the <code>Client</code> object to relate the <code>SurveyResponse</code> to.
	 * @return <code>SurveyResponse</code> object having <code>Survey</code> and <code>Client</code> relationships, and a "deleted" flag set by default to <code>0</code>.
	 */
	private static SurveyResponse _surveyResponseForSurveyAndClient(EOEditingContext ec, Survey survey, Client client) {
		SurveyResponse aSurveyResponse = new SurveyResponse();
		// Responses start with the deleted flag at 0.
		aSurveyResponse.setDeleted(Integer.valueOf(0));

		// The response is inserted into ec before its relationships are set. Both sides of each
		// relationship are then set explicitly.
		ec.insertObject(aSurveyResponse);
		survey.addToSurveyResponses(aSurveyResponse);
		aSurveyResponse.setSurvey(survey);
		aSurveyResponse.setClient(client);
		client.addToSurveyResponses(aSurveyResponse);

		return aSurveyResponse;
	}
	
	/**
	 * Splits the clients of the given recipients into batches of at most
	 * <code>batchSize</code> clients each.
	 *
	 * @param recipients the <code>HelpdeskEmailRecipients</code> object holding the clients to split
	 * @param batchSize the <code>int</code> maximum number of clients per batch
	 * @param progressStatus a <code>MDSProgressStatus</code> object used to provide feedback about the send status.
	 * @return <code>NSArray</code> of <code>HelpdeskEmailRecipients</code> objects, one per batch
	 */
	private static NSArray _splitIntoBatches(HelpdeskEmailRecipients recipients, int batchSize, MDSProgressStatus progressStatus) {
		NSMutableArray batches = new NSMutableArray();
		// Work is done on a mutable copy, so the recipients' own client list is not shortened.
		NSMutableArray arrayCopy = recipients.clients().mutableClone();
		// The range always covers the first batchSize elements, because each pass removes exactly
		// those.
		NSRange range = new NSRange(0, batchSize);
		// The test is strictly greater, so a remainder of exactly batchSize falls to the final
		// block. 250 clients give 100, 100, 50; 200 give 100, 100; 0 clients give an empty array,
		// and the caller then sends nothing.
		while(arrayCopy.count() > batchSize) {
			NSArray aBatch = arrayCopy.subarrayWithRange(range);
			HelpdeskEmailRecipients aRecipientBatch = new HelpdeskEmailRecipients(); // we don't need From Address, batch Name, Subject for our purposes here
			aRecipientBatch.addClients(aBatch);
			batches.addObject(aRecipientBatch);
			arrayCopy.removeObjectsInRange(range);
		}
		// include the last batch (remaining objects - may be less than batchSize)
		if (arrayCopy.count() > 0) {
			HelpdeskEmailRecipients aRecipientBatch = new HelpdeskEmailRecipients(); // we don't need From Address, batch Name, Subject for our purposes here
			aRecipientBatch.addClients(arrayCopy.immutableClone());
			batches.addObject(aRecipientBatch);
		}
		return batches;
	}
}
