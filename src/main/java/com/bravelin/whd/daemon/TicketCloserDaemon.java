/*
 * Timer task that closes resolved tickets once they have stayed resolved for the work time set in
 * each active subscriber's auto-close preference. Under the shared lock, run locks and refreshes
 * the daemon manager's editing context and then calls sync. sync walks the active subscribers and
 * skips those whose auto-close period is never. For each resolved ticket, it compares the work
 * minutes elapsed since the ticket's last status change with the minutes the period allows. A
 * ticket that qualifies is closed along with its open child tickets and saved on its own, and
 * emails go out only after that save succeeds.
 */
package com.bravelin.whd.daemon;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.WorkCalendar;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.util.EmailResults;
import com.bravelin.whd.util.EmailUtils;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;

import java.util.Date;
import java.util.Enumeration;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * <p>
 * This class provides the implementation of the "Ticket Closer" 
 * Daemon, responsible for closing resolved tickets if they expire
 * X hours/days after the subscriber's "Auto Close Resolved Tickets"
 * preference has been set.
 * </p>
 **/

public class TicketCloserDaemon extends TimerTask {
  // ---------------------------------------------------------------------
  // Attributes
  // ---------------------------------------------------------------------
  protected static Logger _logger = 
    Logger.getLogger("whd.daemon.daemons.ticketcloser");
  /**
   * Shared between run and sync; reset to null at the start of each run so the finally block
   * unlocks only a context that this run obtained.
   */
  private EOEditingContext ec;
  
  // Synchronization object
  private Object _lock;  

  // ---------------------------------------------------------------------
  // Constructors
  // ---------------------------------------------------------------------
  public TicketCloserDaemon(Object lock) {
    this._lock = lock;
  }
  
  public void run() {
    synchronized (_lock) {
      try {
        _logger.info("Running ticket closer daemon...");
        ec = null;
        if (!DaemonDBManager.mgr.isOkayToUseDatabase()) {
          _logger.warn("Invalid database connection...");
          return;
        }
        ec = DaemonDBManager.mgr.defaultEditingContext();
        ec.lock();
        // Invalidating after locking drops cached objects so that ticket statuses and preferences
        // are read fresh from the database.
        ec.invalidateAllObjects();
        sync(); // does the actual work
      } catch (Throwable t) {
        _logger.error("A CRITICAL ERROR OCCURRED THAT MAY HAVE PREVENTED THE DAEMON FROM FINISHING: " + 
          t.toString(), t);
      } finally {
        try {
          if (ec != null) {
            ec.unlock();
          }
        } catch (Throwable t) {
          _logger.error("ERROR while unlocking editing context: " + t.toString(), t);
        }
      }
    }
  }
  
  public void sync() {
    // Fetch all valid and active subscribers in our core store:
    NSArray preferences = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
      ec, "Preference", "ActiveSubscribers", null);
    
      // Next, loop over all of the subscribers...
      Enumeration objectEnum = preferences.objectEnumerator();
      while (objectEnum.hasMoreElements()) {
        Preference aPreference = (Preference)objectEnum.nextElement();
        
      // If auto-close has been disabled, skip on to other subscribers:
      MDSTimePeriod autoCloseIntervalPeriod = aPreference.autoCloseIntervalPeriod();
      // Subscribers whose auto-close period is never are skipped before any ticket fetch is made
      // for them.
      if (autoCloseIntervalPeriod.isNever()) {
        _logger.debug("Auto closing is disabled for '" + 
          aPreference.licenseName() + "'.");
        continue;
      }
      
      // One try block per subscriber: an error stops that subscriber's remaining tickets, but the
      // outer loop moves on to the next subscriber.
      try {
        _logger.info("Closing resolved tickets for '" + 
          aPreference.licenseName() + "' that have expired...");
          
          // Fetch all resolved tickets for the subscriber:
          NSMutableDictionary bindings = new NSMutableDictionary();
          // The fetch is bound to this subscriber's own resolved status type, so only tickets in
          // that status are returned.
          bindings.setObjectForKey(aPreference.statusTypeResolved(), "statusTypeResolved");
          
          NSArray resolvedTickets = EOUtilities.objectsWithFetchSpecificationAndBindings(
            ec, "JobTicket", "ResolvedTickets", bindings);
          
          // Loop over each ticket:
          Enumeration ticketEnum = resolvedTickets.objectEnumerator();
          while (ticketEnum.hasMoreElements()) {
            JobTicket aTicket = (JobTicket)ticketEnum.nextElement();
            
            long minutesUntilClosure;
            long minutesAsResolved;
            
            // Both figures below start from the ticket's last status update, placed on a work
            // calendar of the technician's business zone.
            WorkCalendar lastUpdateCal = aTicket.techBusinessZone().newWorkCalendarForTimestamp(
              aTicket.lastStatusUpdateTime());
            // Threshold in minutes, computed from the preference's period relative to the calendar
            // date of the last status update.
            minutesUntilClosure =
              aPreference.autoCloseIntervalPeriod().minutesFromCalendarDate(lastUpdateCal);
            
            // Work-time minutes from the last status update until now. For example, with a
            // threshold of 480, a value of 480 closes the ticket (the test is >=), while 479
            // leaves it for a later run.
            minutesAsResolved =
              aTicket.techBusinessZone().newWorkCalendarForTimestamp(
                aTicket.lastStatusUpdateTime()
              ).minutesOfWorkTimeUntilDate(new Date());
            
            _logger.debug("Ticket " + aTicket.jobTicketId() + ": minutesUntilClose = " + minutesUntilClosure +
              ", minutesAsResolved = " + minutesAsResolved);
            
            // If the ticket should be closed...
            if (minutesAsResolved >= minutesUntilClosure ) {
              // Close the ticket:
              aTicket.setStatustype(aPreference.statusTypeClosed());
              // The close date is the moment this run processes the ticket, not the moment the
              // threshold was crossed.
              aTicket.setCloseDate(new NSTimestamp());
              
              _logger.debug("Closing ticket " + aTicket.jobTicketId() + "...");
              // Records the automatic change using the subscriber's resolved and closed status
              // names.
              aTicket.createHistoryEntry(ec,
                "Status changed automatically from " + 
                aPreference.statusTypeResolved().statusTypeName() + " to " + 
                aPreference.statusTypeClosed().statusTypeName(), null);
                
                // Close any open child tickets:
                NSArray closedChildTickets = aTicket.closeChildTicketsAndAddHistoryEntries(null);
                
                // Save all changes:
                boolean successfulSave = false;
                // Saving per ticket keeps a failure from undoing closures already committed for
                // earlier tickets. On failure, revert discards the unsaved changes and no emails
                // are sent for this ticket.
                try {
                  ec.saveChanges();
                  successfulSave = true;
                } catch (Exception e) {
                  _logger.error("Error occurred while saving change from resolved to closed ticket status: " + e, e);
                  ec.revert();
                }
                
                // If everything is square, send notifications:
                if (successfulSave) {
                  // Auto-close mail override (do it AFTER committing the closed status):
                  if (new Integer(1).equals(aPreference.autoCloseMailOverride())) {
                    // Applied only when the override equals 1. These flags are set after the save,
                    // just before sendEmail, so they replace the ticket's own send choices for
                    // this email.
                    aTicket.setSendTechEmail(aPreference.autoCloseTechEmail());
                    aTicket.setSendClientEmail(aPreference.autoCloseClientEmail());
                    aTicket.setSendCarbonCopy(aPreference.autoCloseCcEmail());
                  }
                  
                  // Sends the emails for the closed ticket and logs the results.
                  EmailResults emailResults = aTicket.sendEmail(null);
                  EmailUtils.logEmailResults(emailResults);
                  
                  // Send any required emails for any closed child tickets:
                  if (!MDSUtils.isEmptyOrNullArray(closedChildTickets)) {
                    Enumeration childEnum = closedChildTickets.objectEnumerator();
                    while (childEnum.hasMoreElements()) {
                      EmailUtils.logEmailResults(((JobTicket)childEnum.nextElement()).sendEmail(null));
                    }
                  }
                }
            }
          }
        } catch (Throwable t) {
          // Logged per subscriber; tickets already saved for this subscriber stay closed.
          _logger.error("An error occurred while closing resolved tickets for '" + aPreference.licenseName() + "': " + t, t);
        }
    }
  }
}
