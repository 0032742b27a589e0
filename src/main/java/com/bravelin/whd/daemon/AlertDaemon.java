package com.bravelin.whd.daemon;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.util.WorkCalendar;
import com.bravelin.whd.Condition;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.util.AlertEmailMessageDescriptor;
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

/**
 * Responsible for checking if any ticket reminder alerts should be sent to assigned technicians. 
 */
public class AlertDaemon extends TimerTask {
    
    protected static Logger _logger = Logger.getLogger("whd.daemon.daemons.alert");

    private EOEditingContext _ec;
    private Object _lock;

    
    /**
     * Every run holds this shared lock for the whole pass, so other tasks that synchronize on the
     * same object never overlap with it.
     */
    public AlertDaemon(Object lock) 
	{
		super();
		_lock = lock;
	}
	
	public void run() 
	{
		_logger.info("Alert Daemon running...");
		synchronized(_lock) {
			_logger.info("Lock has been acquired");
			try 
			{
				_ec = null;
				if(DaemonDBManager.mgr.isOkayToUseDatabase() == false)
				{
					_logger.error("Invalid database connection...");
				}
				else 
				{
					_ec = DaemonDBManager.mgr.defaultEditingContext();
					_ec.lock();
					// Refetches objects so ticket changes made since the last run are seen.
					_ec.invalidateAllObjects();
					sendAlerts();
				}
			}
			catch(Throwable t){
				_logger.error("A CRITICAL ERROR OCCURRED THAT MAY HAVE PREVENTED THE DAEMON FROM FINISHING: "  + t.toString(), t);
			}
			finally 
			{
				try {
					// Unlocks in finally so an error in sendAlerts does not leave the shared
					// context locked.
					if(_ec != null)
						_ec.unlock();
				}
				catch(Throwable t) {
					_logger.error("ERROR while unlocking editing context: "  + t.toString(), t);
				}
			}
		}
	}
	
	public synchronized void sendAlerts() {
		// Send all past due ticket reminder alerts that have not yet been sent.
		
		// Get all the subscribers.
		_logger.info("Checking for due alerts...");
		NSArray subscribersArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(_ec, "Subscriber", "ActiveSubscribers", null);
		if (subscribersArray != null) 
		{
			// Send reminders for each subscriber's preferences.
			// If there is a problem with one subscriber do not prevent the rest of the subscribers from receiving their reminders.
			Enumeration subscribersEnumerator = subscribersArray.objectEnumerator();
			while(subscribersEnumerator.hasMoreElements()) 
			{
				Subscriber aSubscriber = (Subscriber)subscribersEnumerator.nextElement();
				// A failure for one subscriber is logged and the loop goes on to the rest.
				try {
					sendTicketAlertsForPreference(aSubscriber.preference());
				}
				catch(Throwable t) {
					_logger.error("An error occurred while checking for due alerts for "  + aSubscriber.preference().licenseName() + ": " + t, t);
				}
			}
		}			
	}
	
	private void sendTicketAlertsForPreference(Preference aPreference) 
	{
		//Step 1.  Get all alertable tickets for the passed in preference
		Enumeration ticketsEnum = _getAlertableTicketsForPreference(aPreference).objectEnumerator();
		
		//Step 2.  Find out which of the tickets need alerts sent
		while (ticketsEnum.hasMoreElements()) 
		{
			JobTicket aJobTicket = (JobTicket)ticketsEnum.nextElement();

			// A null condition means no alert is due now.
			Condition curCondition = Condition.conditionOfTicketAtTime(aJobTicket, new NSTimestamp());
			if (curCondition != null) 
			{
				WorkCalendar cal = aJobTicket.techBusinessZone().newWorkCalendar();
				// Check if the current condition is more critical than when the last alert was sent.
				// If so, update the last alert date and send the alert because a change in condition (i.e. from 10 minutes to 15 minutes) should be communicated to the alert recipient.
				Condition prevCondition = Condition.conditionOfTicketAtTime(aJobTicket, aJobTicket.lastReminderDate());
				// Moving into a more critical condition sends at once as a first alert, whatever
				// the repeat interval.
				if (curCondition.isMoreCriticalThanCondition(prevCondition)) {
					_updateReminderDateAndSendEmail(_ec, aJobTicket, curCondition, false);
				} 

				// Check if the current repeating alert should be re-sent
				else {
					MDSTimePeriod intervalPeriod = aJobTicket.prioritytype().reminderIntervalPeriod();
					if (intervalPeriod != null && !intervalPeriod.isNever()) {
						// Find the time when the next reminder should be sent.
						cal.setTime(aJobTicket.lastReminderDate());
						NSTimestamp nextReminderTime = intervalPeriod.timeFromCalendarDate(cal);
						// If the next reminder time is not in the future (i.e. it's due or overdue)
						if (!new NSTimestamp().before(nextReminderTime)) {
							_updateReminderDateAndSendEmail(_ec, aJobTicket, curCondition, true);
						}					
					}
				}
			}
			//Save the changes
			_ec.saveChanges();
		}
	}
	
	
	/**
	 * The reminder date is saved before the email is sent. A failed save sends nothing, and a
	 * failed send is not retried before the next interval.
	 */
	private void _updateReminderDateAndSendEmail(EOEditingContext ec, JobTicket aTicket, Condition curCondition, boolean isRepeat) {
		if (isRepeat == false) {
			_logger.debug("  Current condition of ticket " + aTicket.jobTicketId() + " is more critical than before. Sending alert.");
		}
		//Set the reminder date of the ticket to the current time (i.e. now).
		aTicket.setLastReminderDate(new NSTimestamp());
		//Set a flag so we know if there was an error while saving the reminder date to the database.
		boolean successfulSave = false;
		try {
			//Commit the change to the reminder date
			ec.saveChanges();
			//No exception occurred, so it was successful
			successfulSave = true;
		}
		catch (Exception e) {
			_logger.error("Error occurred while updating last reminder date for ticket " + aTicket.jobTicketId() + ": " + e, e);
			//Revert any changes that may have been made by the call to ec.saveChanges()
			ec.revert();
		}
		if (successfulSave) {
			//Call the method to send the actual e-mail
			_sendAlertsForTicketCondition(aTicket, curCondition, isRepeat);
		}
	}
	
	private NSArray _getAlertableTicketsForPreference(Preference preference) {
		// Creates an array of JobTickets that will need to be checked for alerts.
		// Filters out/excludes closed tickets and cancelled tickets.
		NSMutableDictionary bindings = new NSMutableDictionary();
		bindings.setObjectForKey(preference.subscriberId(), "subscriberId");
		// Closed and cancelled tickets are excluded. Both status types must be set on the
		// preference, or this line throws.
		bindings.setObjectForKey(preference.statusTypeClosed().statusTypeId(), "closedStatusTypeId");
		bindings.setObjectForKey(preference.statusTypeCancelled().statusTypeId(), "cancelledStatusTypeId");
		//Return the alertable tickets.
		return MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(_ec, "JobTicket", "alertableJobs", bindings);
	}
	
	/**
	 * Send errors are logged and swallowed; the reminder date is already saved by this point.
	 */
	private void _sendAlertsForTicketCondition(JobTicket aJobTicket, Condition aCondition, boolean isRepeat) {
		//TODO: this method should take ticket conditions into account (aCondition) when sending the alerts.
		try {
			EmailResults emailResults = 
				EmailMessageController.sendMessagesForDescriptor(new AlertEmailMessageDescriptor(aJobTicket, isRepeat), aJobTicket.preference());
			//Log the results of sending the e-mails
			EmailUtils.logEmailResults(emailResults);
		} 
		catch (Exception e) {
			_logger.error("Error while attempting to send alert email: " + e, e);

		}
	}
}
