/*
 * Builds an "Updated-Ticket" notification for a job ticket. Client, tech and SMS subjects come
 * from configurable labels chosen by the ticket's status. CC and BCC recipients come either from
 * the ticket's own settings, minus the acting user, or only from an override given at
 * construction. Both lists are computed on first call and cached, so later changes to the ticket
 * or the override are not reflected. Subclasses supply the To list, and the SMS recipients are
 * drawn from it on every call.
 */
package com.bravelin.whd.util;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.StatusType;
import com.webobjects.foundation.NSArray;

import org.apache.log4j.Logger;

/**
	Subclasses must implement toRecipients() to supply the recipients.
 */
public abstract class UpdateEmailMessageDescriptor extends AbstractTicketEmailMessageDescriptor {

	private static Logger _logger = LoggerUtils.getLogger(UpdateEmailMessageDescriptor.class);

	private String _clientSecondaryAddr;

	/**
	 * Null means no override. When it is non-null, ccRecipients() and bccRecipients() use only
	 * this object's address lists.
	 */
	private EmailRecipientSettings _emailRecipientsOverride = null;

	/**
	 * Never null after construction, because a null argument is replaced by the empty array.
	 */
	private NSArray _recipientsToShowButNotSendTo;

	private boolean _hideUpdateFromClient = false;

	/**
	 * Written only by setIsRequestFromDaemon. Both isRequestFromDaemon() and isRequestFromDaemom()
	 * return it.
	 */
	private boolean _isRequestFromDaemon = false;

	public UpdateEmailMessageDescriptor(JobTicket aJobTicket, HelpdeskUser currentUser, String clientSecondaryAddr) {
		// With no override, recipients follow the ticket's own settings and nothing is
		// shown-but-not-sent.
		this(aJobTicket, currentUser, clientSecondaryAddr, false, null, null);
	}

	public UpdateEmailMessageDescriptor(JobTicket aJobTicket, HelpdeskUser currentUser, String clientSecondaryAddr, boolean overrideRecipients,
										EmailRecipientSettings emailRecipientsOverride, NSArray recipientsToShowButNotSendTo) {
		super(aJobTicket.preference(), aJobTicket, currentUser);

		_clientSecondaryAddr = clientSecondaryAddr;

		_recipientsToShowButNotSendTo = (recipientsToShowButNotSendTo == null) ?
			NSArray.EmptyArray : recipientsToShowButNotSendTo;

		// When overrideRecipients is false, the passed settings are ignored. When it is true and
		// the settings are null, every boolean argument is false and both lists are null, so CC
		// and BCC come out empty rather than falling back to the ticket defaults.
		if (overrideRecipients) {
			_emailRecipientsOverride = (emailRecipientsOverride == null) ?
				new EmailRecipientSettings(false, false, false, false, false, false, null, null) :
				emailRecipientsOverride;
		}
	}

	public String clientSecondaryAddress() {
		return _clientSecondaryAddr;
	}

	public EmailRecipientSettings emailRecipientsOverride() {
		return _emailRecipientsOverride;
	}

	public boolean isRequestFromDaemon() {
		return _isRequestFromDaemon;
	}

	@Override
	public NSArray recipientsToShowButNotSendTo() {
		return _recipientsToShowButNotSendTo;
	}

	@Override
	public String emailTypeStr() {
		return "Updated-Ticket";
	}

	public boolean hideUpdateFromClient() {
		return _hideUpdateFromClient;
	}

	public void setHideUpdateFromClient(boolean value) {
		_hideUpdateFromClient = value;
	}

	public boolean isRequestFromDaemom() {
		return _isRequestFromDaemon;
	}

	public void setIsRequestFromDaemon(boolean value) {
		_isRequestFromDaemon = value;
	}

	@Override
	public String clientSubject() {
		return _subjectForLabelKeyBaseAndJobTicket("email.msg.updated.subject.client", jobTicket());
	}

	@Override
	public String ccClientSubject() {
		// CC'd clients get exactly the client subject.
		return clientSubject();
	}

	@Override
	public String techSubject() {
		return _subjectForLabelKeyBaseAndJobTicket("email.msg.updated.subject.tech", jobTicket());
	}

	@Override
	public String techSmsSubject() {
		return _subjectForLabelKeyBaseAndJobTicket("email.msg.updated.subject.sms", jobTicket());
	}

	/**
	 * Resolves the status-dependent label first, then fills in the ticket's variables through
	 * replaceBasicSubjectVars.
	 */
	private String _subjectForLabelKeyBaseAndJobTicket(String keyBase, JobTicket aJobTicket) {
		String subject = _subjectLabelForStatusType(keyBase, aJobTicket.statustype());
		subject = EmailMessageDescriptorUtils.replaceBasicSubjectVars(subject, aJobTicket);
		return subject;
	}

	/**
	 * Lookup order for keyBase "email.msg.updated.subject.client" on an open status named
	 * "Waiting": first "...client.Waiting", then "...client.open", then the bare "...client". A
	 * null statusType goes straight to the bare key.
	 */
	private String _subjectLabelForStatusType(String keyBase, StatusType statusType) {
		String subjectValue = null;
		if (statusType != null) {
			String statusLabelExt = jobTicket().statustype().statusTypeName();
			subjectValue = EmailMessageDescriptorUtils.customLabelForKey(keyBase + "." + statusLabelExt);
			if (subjectValue == null) {
				statusLabelExt = null;
				if (jobTicket().statustype().isOpenStatusType())  {
					statusLabelExt = "open";
				}
				else if (jobTicket().statustype().isResolvedStatusType()) {
					statusLabelExt = "resolved";
				}
				else if (jobTicket().statustype().isClosedStatusType()) {
					statusLabelExt = "closed";
				}
				else if (jobTicket().statustype().isResolvedStatusType()) {
					statusLabelExt = "resolved";
				}
				else if (jobTicket().statustype().isCancelledStatusType()) {
					statusLabelExt = "cancelled";
				}

				if (statusLabelExt != null) {
					subjectValue = EmailMessageDescriptorUtils.customLabelForKey(keyBase + "." + statusLabelExt);
				}

			}
		}
		if (subjectValue == null) {
			subjectValue = EmailMessageDescriptorUtils.customLabelForKey(keyBase);
		}

		// The empty string stands in when no label exists, so the subject is never null.
		return (subjectValue == null) ? "" : subjectValue;
	}

	@Override
	public abstract HelpdeskEmailRecipients toRecipients();

	/**
	 * Null means not yet computed. Once set, it is returned unchanged on every later call.
	 */
	private HelpdeskEmailRecipients _ccRecipients = null;

	@Override
	public HelpdeskEmailRecipients ccRecipients() {
		if (_ccRecipients == null) {
			if (_emailRecipientsOverride == null) {
				boolean sendToClientCcList = EmailMessageDescriptorUtils.shouldSendToClientCcListGivenCurrentUserAndTicket(currentUser(), jobTicket());
				_ccRecipients = EmailMessageDescriptorUtils.ccRecipientsForTicket(jobTicket(), sendToClientCcList);
				
				// Removing the current user keeps the person making the update off their own CC
				// list. The step is skipped when there is no current user.
				if (currentUser() != null) {
					_ccRecipients.removeUser(currentUser());
				}
			}
			else {
				// Under an override, tech CC addresses are added only if sendCarbonCopy is set.
				// Otherwise the list stays empty but is never null.
				_ccRecipients = new HelpdeskEmailRecipients();
				if (_emailRecipientsOverride.sendCarbonCopy) {
					_ccRecipients.addRecipients(jobTicket().editingContext(), preference(), _emailRecipientsOverride.ccAddressesForTech);
				}
			}
		}
		return _ccRecipients;
	}

	private HelpdeskEmailRecipients _bccRecipients = null;

	@Override
	public HelpdeskEmailRecipients bccRecipients() {
		if (_bccRecipients == null) {
			if (_emailRecipientsOverride == null) {
				_bccRecipients = EmailMessageDescriptorUtils.bccRecipientsForTicket(jobTicket());
				
				if (currentUser() != null) {
					_bccRecipients.removeUser(currentUser());
				}
			}
			else {
				_bccRecipients = new HelpdeskEmailRecipients();
				// The same override rule as CC applies: BCC addresses are added only when
				// sendBccEmail is set.
				if (_emailRecipientsOverride.sendBccEmail) {
					_bccRecipients.addRecipients(jobTicket().editingContext(), jobTicket().preference(), _emailRecipientsOverride.bccAddresses);
				}
			}
		}

		// Logs on every call, including calls answered from the cache.
		_logger.debug("UpdateEmailMessageDescriptor.bccRecipients(): " + _bccRecipients);
		return _bccRecipients;
	}

	@Override
	public HelpdeskEmailRecipients smsRecipients() {
    	// Not cached: each call asks the subclass's toRecipients() again and keeps the techs that
    	// smsTechsForPriority selects for the ticket's priority.
    	return EmailMessageDescriptorUtils.smsTechsForPriority(toRecipients().techs(), jobTicket().prioritytype());
	}

}
