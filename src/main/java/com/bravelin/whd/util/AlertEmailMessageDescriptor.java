/*
 * Describes a ticket alert that goes only to techs; there is no client or cc subject. Recipients
 * come from the ticket's alert condition, which is fixed once at construction for the current
 * time. Each subject chooses between the first-time and repeat label keys, fills in the basic
 * ticket variables, then adds the alert level and the condition's brief message.
 */
package com.bravelin.whd.util;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Condition;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Tech;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimestamp;

public class AlertEmailMessageDescriptor extends AbstractTicketEmailMessageDescriptor {

	private boolean _isRepeat;
	private Condition _curCondition;

	/**
	 * @param isRepeat true if this alert is for a repeat; false if it is the first time.
	 */
	public AlertEmailMessageDescriptor(JobTicket aJobTicket, boolean isRepeat) {
		// No current user is given, so any history entry saved for this alert has no creator.
		super(aJobTicket.preference(), aJobTicket, null);
		_isRepeat = isRepeat;
		_curCondition = Condition.conditionOfTicketAtTime(jobTicket(), new NSTimestamp());
	}

	public String emailTypeStr() {
		return "Alert";
	}

	public String clientSubject() {
		return null;
	}

	public String ccClientSubject() {
		return null;
	}

	public String techSubject() {
		String key = (_isRepeat ? "email.msg.alertRepeat.subject.tech" : "email.msg.alert.subject.tech");
		return _techSubjectForLabelKey(key);
	}

	public String techSmsSubject() {
		String key = (_isRepeat ? "email.msg.alertRepeat.subject.sms" : "email.msg.alert.subject.sms");
		return _techSubjectForLabelKey(key);
	}

	private String _techSubjectForLabelKey(String key) {
		String subject = EmailMessageDescriptorUtils.customLabelForKey(key);
		subject = EmailMessageDescriptorUtils.replaceBasicSubjectVars(subject, jobTicket());
		subject = LocalizationUtils.replaceVar(subject, 5, _curCondition.alert().level());
		subject = LocalizationUtils.replaceVar(subject, 6, _curCondition.provider().briefMessageForTicketAtTime(jobTicket(), new NSTimestamp()));
		return subject;
	}

	public HelpdeskEmailRecipients toRecipients() {
		NSArray techArray = _curCondition.recipientsForTicket(jobTicket());
		return new HelpdeskEmailRecipients(null, null, null, techArray);
	}

	/**
	 * Overridden to only send SMS messages to techs who have it enabled and within threshold if any.
	 */
	public HelpdeskEmailRecipients smsRecipients() {
		NSArray techs = toRecipients().techs();
		HelpdeskEmailRecipients smsTechs = new HelpdeskEmailRecipients();
		// A tech passes only if every one of these holds: SMS is enabled (value 1), and both the
		// tech's threshold priority and the ticket priority exist. The ticket priority's display
		// order must not be above the threshold's, and an SMS address must be set. When this alert
		// is a repeat, the tech must accept repeating alerts. Finally, the alert level must reach
		// the tech's threshold alert level. For example, display order 2 against a threshold of 3
		// passes, but 4 fails.
		for (int i = 0; i < techs.count(); i++) {
			Tech aTech = (Tech) techs.objectAtIndex(i);
			boolean withinThreshold = aTech.smsThresholdPriority() != null && jobTicket().prioritytype() != null &&
				jobTicket().prioritytype().displayOrder().intValue() <= aTech.smsThresholdPriority().displayOrder().intValue();
			if (Integer.valueOf(1).equals(aTech.smsEnabled()) && withinThreshold && !MDSUtils.isEmptyOrNullString(aTech.smsEmail()) &&
				(! _isRepeat || Integer.valueOf(1).equals(aTech.smsRepeatingAlerts())) &&
				_curCondition.alert().level().intValue() >= aTech.smsThresholdAlertLevel().intValue()) {
				smsTechs.addTech(aTech);
			}
		}
		return smsTechs;
	}



}
