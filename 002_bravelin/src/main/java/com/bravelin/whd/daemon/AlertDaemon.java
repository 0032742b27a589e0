package com.bravelin.whd.daemon;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.util.WorkCalendar;
import com.bravelin.whd.Condition;
import com.bravelin.whd.Email;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Subscriber;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;

import java.util.Enumeration;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Timer task that, for each active subscriber, emails alerts for open tickets whose condition has
 * worsened or whose reminder interval has passed.
 */
public class AlertDaemon extends TimerTask {
    protected static Logger _logger = Logger.getLogger ("whd.daemon.daemons.alert");
    private EOEditingContext _ec;
    private Object _lock;
    
    public AlertDaemon (Object lock) {
        super ();
        _lock = lock;
    }
    
    /**
     * Implementation of abstract 'run' method in TimerTask.
     */
    public void run () {
        // synchronize on the shared lock
        synchronized (_lock) {
            // Everything below runs while holding the lock object passed to the constructor. Tasks
            // that share that object never overlap.
            try {
                _ec = null;
                if (DaemonDBManager.mgr.isOkayToUseDatabase ()) {
                    // claim a lock on the specified editing context
                    _ec = DaemonDBManager.mgr.defaultEditingContext ();
                    _ec.lock ();
                    // Forces objects to be refetched, so changes made elsewhere since the last run
                    // are seen before alerts are judged.
                    _ec.invalidateAllObjects ();
                    
                    // send due alerts
                    sendAlerts ();
                } else {
                    _logger.error ("Invalid database connection...");
                }
            } catch (Throwable t) {
                // log the error, but DON'T LET A THROWABLE ESCAPE
                // BEYOND THIS POINT!!!  If an exception escapes TimerTask.run(),
                // the timer is STOPPED!!!
                _logger.error ("A CRITICAL ERROR OCCURRED THAT MAY HAVE PREVENTED THE DAEMON FROM FINISHING: " + t.toString (), t);
            } finally {
                // if we claimed a lock, be sure to release it
                try {
                    if (_ec != null) {
                        _ec.unlock ();
                    }
                } catch (Throwable t) {
                    _logger.error ("ERROR while unlocking editing context: " + t.toString (), t);
                }
            }
        } // sync
    }
    
    /**
     * Goes through the list of subscribers and determines if alerts need to be
     * sent for any overdue tickets.  Sends all due alerts out.
     * 
     */
    public synchronized void sendAlerts () {
        // Relies on run() having set and locked _ec. Calling this before any run() leaves _ec
        // null.
        _logger.info ("Checking for due alerts...");
        
        NSArray subscribersArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings (_ec, "Subscriber", "ActiveSubscribers", null);
        if (subscribersArray != null) {
            Enumeration subscribersEnumerator = subscribersArray.objectEnumerator ();
            while (subscribersEnumerator.hasMoreElements ()) {
                Subscriber aSubscriber = (Subscriber) subscribersEnumerator.nextElement ();
                // catch potential errors for each subscriber
                try {
                    // Each subscriber is handled inside its own try, so one failing subscriber
                    // does not stop alerts for the rest.
                    sendTicketAlertsForPreference (aSubscriber.preference ());
                } catch (Throwable t) {
                    _logger.error ("An error occurred while checking for due alerts for " + aSubscriber.preference ().licenseName() + ": " + t, t);
                }
            }
        }
    }
    
    private void sendTicketAlertsForPreference (Preference aPreference) {
        // get an array of tickets for this subscriber
        NSArray alertableTickets = _getAlertableTicketsForPreference (aPreference);
        
        Enumeration ticketsEnum = alertableTickets.objectEnumerator ();
        
        while (ticketsEnum.hasMoreElements ()) {
            JobTicket aJobTicket = (JobTicket) ticketsEnum.nextElement ();
            
            // get the current condition of this ticket
            Condition curCondition = Condition.conditionOfTicketAtTime (aJobTicket, new NSTimestamp ());
            if (curCondition != null) {
                WorkCalendar cal = aPreference.newWorkCalendar ();
                
                // check for a more-critical condition than last time that an alert was sent
                Condition prevCondition = Condition.conditionOfTicketAtTime (aJobTicket, aJobTicket.lastReminderDate ());                
                // The condition at the last reminder is compared with the current one. A worse
                // condition sends an alert at once as a non-repeat.
                if (curCondition.isMoreCriticalThanCondition (prevCondition)) {
                    // this ticket's condition is more critical than when we last sent an alert.  send again
                   	_updateReminderDateAndSendEmail (_ec, aJobTicket, curCondition, false);
                } else {
                    // check the periodic reminder interval
                    MDSTimePeriod intervalPeriod = aJobTicket.prioritytype ().reminderIntervalPeriod ();
                    // A null or "never" interval disables repeats. Otherwise a reminder is due
                    // once now is at or after the next interval time, counted on the work calendar
                    // from the last reminder.
                    if ((intervalPeriod != null) && !(intervalPeriod.isNever())) {
                        // set the work calendar date to the last reminder date of the ticket
                        cal.setTime (aJobTicket.lastReminderDate ());
                        
                        // find out what the next interval time for a reminder would be
                        NSTimestamp nextReminderTime = intervalPeriod.timeFromWorkCalendarDate (cal);
                        
                        // have we passed the 'next reminder' time?
                        if (! new NSTimestamp ().before (nextReminderTime)) {
                            // we're past the 'next reminder' time, send another alert
                            _updateReminderDateAndSendEmail (_ec, aJobTicket, curCondition, true);
                        }
                    }
                }
            }
            // save any changes before moving on to the next ticket
            _ec.saveChanges ();
        }
    }
    
    /**
     * The reminder date is stamped and saved before sending, and email goes out only if that save
     * succeeds. Stamping first means a failed send is not retried until the condition worsens or
     * the next interval comes due.
     */
    private void _updateReminderDateAndSendEmail (EOEditingContext ec, JobTicket aTicket, Condition curCondition, boolean isRepeat) {
        if (! isRepeat) {
            _logger.debug ("  Current condition of ticket " + aTicket.jobTicketId () + " is more critical than before. Sending alert.");
        }
        
        // mark a reminder in the ticket for the current condition
        aTicket.setLastReminderDate (new NSTimestamp ());
        
        // save the changes
        boolean successfulSave = false;
        try {
            ec.saveChanges ();
            successfulSave = true;
        } catch (Exception e) {
            // something went wrong
            _logger.error ("Error occurred while updating last reminder date for ticket " + aTicket.jobTicketId () + ": " + e, e);
            // Revert discards every pending change in the shared context, not only this ticket's.
            ec.revert ();
        }
        
        // send alerts for the ticket
        if (successfulSave) {
            _sendAlertsForTicketCondition (aTicket, curCondition, isRepeat);
        }
    }

    private NSArray _getAlertableTicketsForPreference (Preference preference) {
        NSMutableDictionary bindings = new NSMutableDictionary ();
        bindings.setObjectForKey (preference.subscriberId (), "subscriberId");
        // Both the closed and cancelled status types must be set, or this throws
        // NullPointerException before the fetch runs.
        bindings.setObjectForKey (preference.statusTypeClosed ().statusTypeId (), "closedStatusTypeId");
        bindings.setObjectForKey (preference.statusTypeCancelled ().statusTypeId (), "cancelledStatusTypeId");
        NSArray tickets = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings (_ec, "JobTicket", "alertableJobs", bindings);
        return tickets;
    }
    
    private void _sendAlertsForTicketCondition (JobTicket aJobTicket, Condition aCondition, boolean isRepeat) {
        // send email alerts
        aJobTicket.setNeedsAlertRepetitionFromAlertDaemon (isRepeat);

        Email mail = new Email ();
        // Send failures are only logged. The reminder date has already been saved by this point.
        try {
            aJobTicket.setHideUpdate (false);
            mail.sendMessage (aJobTicket, _ec, 4, aJobTicket.preference (), false);
        } catch (Exception e) {
            _logger.error ("Error while attempting to send alert email: " + e, e);
        }
    }
}
