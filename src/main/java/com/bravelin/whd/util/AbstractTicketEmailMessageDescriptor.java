/*
 * Builds e-mail descriptors around a job ticket, using fixed ticket templates and exposing the
 * ticket to them under "aJobTicket". The reply-to address comes from the ticket's tech group when
 * that group has an enabled e-mail account. After sending, non-empty results are recorded as a
 * HistoryEntry on the ticket and saved at once through the ticket's editing context. The entry is
 * typed by whether errors occurred, its summary names the To and cc recipients, and its detail is
 * the results' HTML report.
 */
package com.bravelin.whd.util;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.HistoryEntry;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

public abstract class AbstractTicketEmailMessageDescriptor extends AbstractEmailMessageDescriptor {

	private static Logger _logger = LoggerUtils.getLogger(AbstractTicketEmailMessageDescriptor.class);

	private static final String TEMPLATE_NAME_FOR_CLIENTS = "TicketUpdateClientMessage";
	private static final String TEMPLATE_NAME_FOR_CC_CLIENTS = "ClientCCMessage";
	private static final String TEMPLATE_NAME_FOR_TECHS = "TicketUpdateTechMessage";
	private static final String TEMPLATE_NAME_FOR_SMS = "TicketUpdateTechSMSMessage";

	private JobTicket _ticket;
	private HelpdeskUser _currentUser;

	public AbstractTicketEmailMessageDescriptor(Preference aPreference, JobTicket aTicket, HelpdeskUser currentUser) {
		super(aPreference);

		_ticket = aTicket;
		_currentUser = currentUser;
	}

	public JobTicket jobTicket() {
		return _ticket;
	}

	public HelpdeskUser currentUser() {
		return _currentUser;
	}

	public NSDictionary templateBindings() {
		return new NSDictionary(_ticket, "aJobTicket");
	}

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
	 * This is passed to the recipient formatter so the history text lists personal names.
	 */
	private static final boolean _PERSONAL_NAME_ONLY = true;

	/**
	 * Saves a history record of the sent e-mail.
	 */
	public void doPostProcessingForEmailResults(EmailResults emailResults) {
		if (! emailResults.isEmpty()) {
			_createTicketEmailHistoryEntry(jobTicket().editingContext(), jobTicket(), emailResults, emailTypeStr(), currentUser());
			// Save the History Entry to the Data Store right away.
			try {
				// A failed save is only logged as a warning and not rethrown, so post-processing
				// never fails the send. The save is not retried here.
				jobTicket().editingContext().saveChanges();
			}
			catch (Exception e) {
				_logger.warn("EmailMessageController.sendTicketMessageAndSaveHistory: Could not save e-mail history entry", e);
			}
		}
	}

	private static void _createTicketEmailHistoryEntry(EOEditingContext ec, JobTicket aJobTicket, EmailResults emailResults,
			String emailTypeStr, HelpdeskUser user) {
		HistoryEntry aHistoryEntry = new HistoryEntry();
		// The entry is inserted into the editing context before the relationship is set, so both
		// objects of the relationship belong to the same context.
		ec.insertObject(aHistoryEntry);
		aHistoryEntry.addObjectToBothSidesOfRelationshipWithKey(aJobTicket, "jobticket");
		aHistoryEntry.setType(_historyTypeForEmailResults(emailResults));
		aHistoryEntry.setEntryText(_entryTextForEmailResultsAndType(emailResults, emailTypeStr));
		aHistoryEntry.setDetailText(_detailForEmailResults(emailResults));
		aHistoryEntry.setDate(new NSTimestamp());
		// The creator can be null; the alert descriptor passes no current user.
		aHistoryEntry.setCreator(user);
	}

	private static Integer _historyTypeForEmailResults(EmailResults emailResults) {
		if (emailResults.encounteredErrors()) {
			return HistoryEntry.EMAIL_WITH_ERROR;
		}
		else {
			return HistoryEntry.EMAIL;
		}
	}

	private static String _entryTextForEmailResultsAndType(EmailResults emailResults,
			String emailTypeStr) {
		String str;
		if (emailResults.isEmpty()) {
			str = "Attempt to send " + emailTypeStr + " E-Mail with no recipients";
		}
		else {
			// Cloning leaves the results' own To list unchanged when the cc addresses are
			// appended.
			NSMutableArray toRecipientsAddresses = emailResults.toRecipients().mutableClone();
			toRecipientsAddresses.addObjectsFromArray(emailResults.ccRecipients());
			if (! MDSUtils.isEmptyOrNullArray(toRecipientsAddresses)) {
				str = emailTypeStr + " E-Mail sent to ";
				str = str + EmailUtils.recipientNamesToHtmlString(toRecipientsAddresses, _PERSONAL_NAME_ONLY);
			}
			else {
				// This branch is reached when the results are not empty but neither the To nor the
				// cc list holds any address.
				str = "Attempt to send " + emailTypeStr + " E-Mail failed";
			}
		}
		return str;
	}

	private static String _detailForEmailResults(EmailResults emailResults) {
		return emailResults.resultsToHtmlString(false);
	}


	public InternetAddress replyToInternetAddress() {
		// Each link of the chain is null-checked. A ticket with no group, no account, or e-mail
		// disabled on the account falls back to the preference's reply-to address.
		if (jobTicket() != null && jobTicket().techGroup() != null && jobTicket().techGroup().emailAccount() != null &&
			jobTicket().techGroup().emailAccount().emailEnabledBoolean()) {
			return jobTicket().techGroup().emailAccount().replyToInternetAddress();
		}
		else {
			return preference().replyToInternetAddress();
		}
	}

}
