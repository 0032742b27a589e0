/*
 * Timer task that e-mails clients about their job tickets when a reminder is due. run() holds the
 * shared lock, locks and invalidates the editing context from DaemonDBManager.mgr, then
 * sendReminders() walks every active subscriber and checks each of its remindable tickets. A
 * reminder is due once the ticket's priority-type interval, counted on the tech business zone's
 * work calendar from the last reminder (or the report date), has passed. The new reminder date is
 * saved before the e-mail is sent, so a failed save sends nothing.
 */
package com.bravelin.whd.daemon;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.util.ClientReminderDescriptor;
import com.bravelin.whd.util.EmailMessageController;
import com.bravelin.whd.util.EmailResults;
import com.bravelin.whd.util.EmailUtils;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;

import java.util.Enumeration;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class ClientReminderDaemon extends TimerTask {

	protected static Logger _logger = Logger.getLogger("whd.daemon.daemons.alert");

	private EOEditingContext _ec;
	private Object _lock;

	public ClientReminderDaemon(Object lock) {
		super();
		this._lock = lock;
	}

	@Override
	public void run() {
		_logger.info("Client Reminder Daemon running...");
		synchronized (_lock) {
			_logger.info("Lock has been acquired");
			// Reset inside the lock so the finally block unlocks only a context this pass actually
			// locked.
			_ec = null;
			try {
				if (DaemonDBManager.mgr.isOkayToUseDatabase()) {

					// Get edit context, invalidate and refetch.
					_ec = DaemonDBManager.mgr.defaultEditingContext();
					_ec.lock();
					_ec.invalidateAllObjects();

					sendReminders();
				} else {
					_logger.error("Invalid database connection...");
				}
			} catch (Throwable t) {
				_logger.error("A CRITICAL ERROR OCCURRED THAT MAY HAVE PREVENTED THE DAEMON FROM FINISHING: " + t.toString(), t);
			} finally {
				try {
					if (_ec != null) {
						_ec.unlock();
					}
				} catch (Throwable t) {
					_logger.error("ERROR while unlocking editing context: " + t.toString(), t);
				}
			}
		}

	}

	/**
	 * Sends client reminders for the preferences of all active subscribers.
	 */
	public synchronized void sendReminders() {

		_logger.info("Checking for clients needing reminders...");

		//create an array of all active subscribers
		NSArray subscribersArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(_ec, "Subscriber", "ActiveSubscribers", null);

		if (subscribersArray != null) {

			Enumeration subscribersEnumerator = subscribersArray.objectEnumerator();
			while (subscribersEnumerator.hasMoreElements()) {
				Subscriber aSubscriber = (Subscriber)subscribersEnumerator.nextElement();

				try {
					// Failures are caught per subscriber, so one bad account is logged and the
					// rest still get their reminders.
					sendRemindersForPreference(aSubscriber.preference());
				} catch (Throwable t) {
					_logger.error("An error occurred while checking for client reminders for " + aSubscriber.preference().licenseName() + ": " + t, t);
				}

			}
		}

	}

	/**
	 * Sends client reminders for the specified preference.
	 * @param aPreference
	 */
	private void sendRemindersForPreference(Preference aPreference) {

		// Taken once, so every ticket of this preference is compared against the same instant.
		NSTimestamp currentTime = new NSTimestamp();

		Enumeration ticketsEnum = _getRemindableTicketsForPreference(aPreference).objectEnumerator();
		while (ticketsEnum.hasMoreElements()) {
			JobTicket aJobTicket = (JobTicket)ticketsEnum.nextElement();

			MDSTimePeriod reminderInterval = aJobTicket.prioritytype().clientReminderIntervalPeriod();
			// A null interval or one marked never turns reminders off for tickets of that priority
			// type.
			if (reminderInterval != null && !reminderInterval.isNever()) {

				NSTimestamp lastClientReminderDate = aJobTicket.lastClientReminderDate();
				// if the date is null, use the report date instead.
				lastClientReminderDate = (lastClientReminderDate == null) ? aJobTicket.reportDate() : lastClientReminderDate;

				// compute the next reminder time on the tech business zone's work calendar
				NSTimestamp reminderTime = reminderInterval.timeFromCalendarDate(aJobTicket.techBusinessZone().newWorkCalendarForTimestamp(lastClientReminderDate));

				_logger.debug("  Ticket " + aJobTicket.jobTicketId() + ": Current date: " + new NSTimestamp() + " Last reminder date: " + lastClientReminderDate + " Next reminder date: " + reminderTime);

				//if due, send reminder
				if (!currentTime.before(reminderTime)) {

					// Reached when now is at or after the reminder time, so a check at exactly
					// 10:00 against a 10:00 reminder time counts as due; tickets whose reporting
					// client is deleted keep their old reminder date and are checked again on each
					// run.
					if(aJobTicket.clientReporter().isDeleted()){
						_logger.info("  Skipping reminder for ticket " + aJobTicket.jobTicketId() + " (" + aJobTicket.clientReporter().fullName() + "): client is deleted.");
					}else{				
						// update the last client reminder date and send the e-mail
						_updateReminderDateAndSendEmail(_ec, aJobTicket);
					}
				} else {
					_logger.debug("Ticket " + aJobTicket.jobTicketId() + " (" + aJobTicket.clientReporter().fullName() + ") does not need a reminder. Last reminder sent " + aJobTicket.lastReminderDate());
				}

				// Saves pending changes after each ticket with an active interval, whether or not
				// a reminder went out.
				_ec.saveChanges();

			} else {
				_logger.debug("  Skipping reminder for ticket " + aJobTicket.jobTicketId() + " (priority type '" + aJobTicket.prioritytype().priorityTypeName() + "' has client reminders disabled).");
			}

		}

	}

	/**
	 * Updates the last client-reminder date for the specified ticket, saves changes, and, upon success, sends an email.
	 * @param ec
	 * @param aTicket
	 */
	private void _updateReminderDateAndSendEmail(EOEditingContext ec, JobTicket aTicket) {
		_logger.info("  Sending reminder for ticket " + aTicket.jobTicketId() + " to client " + aTicket.clientReporter().fullName() + "...");
		// The date is saved before sending; if the save fails the context is reverted and no
		// e-mail goes out, so no reminder is sent without a recorded date.
		aTicket.setLastClientReminderDate(new NSTimestamp());
		boolean successfulSave = false;
		try {
			ec.saveChanges();
			successfulSave = true;
		} catch (Exception e) {
			_logger.error("Error occurred while updating last client-reminder date for ticket " + aTicket.jobTicketId() + ": " + e, e);
			ec.revert();
		}
		if(successfulSave){
			_sendClientReminderEmailForTicket(aTicket);
		}
	}

	private NSArray _getRemindableTicketsForPreference(Preference aPreference) {

		NSMutableDictionary queryBindings = new NSMutableDictionary();
		// Binds the subscriber id and the closed and cancelled status type ids for the
		// clientRemindableJobs fetch specification.
		queryBindings.setObjectForKey(aPreference.subscriberId(), "subscriberId");
		queryBindings.setObjectForKey(aPreference.statusTypeClosed().statusTypeId(), "closedStatusTypeId");
		queryBindings.setObjectForKey(aPreference.statusTypeCancelled().statusTypeId(), "cancelledStatusTypeId");

		return MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(_ec, "JobTicket", "clientRemindableJobs", queryBindings);
	}

	/**
	 * Sends the client reminder email for the specified ticket.
	 * @param aJobTicket
	 */
	private void _sendClientReminderEmailForTicket(JobTicket aJobTicket) {
		try {
			// E-mail errors are logged here and not rethrown, so the reminder date saved earlier
			// stays in place even if sending fails.
			EmailResults emailResults = EmailMessageController.sendMessagesForDescriptor(new ClientReminderDescriptor(aJobTicket), aJobTicket.preference());
			EmailUtils.logEmailResults(emailResults);
		} catch (Exception e) {
			_logger.error("Error while attempting to send alert email: " + e, e);
		}
	}

}
