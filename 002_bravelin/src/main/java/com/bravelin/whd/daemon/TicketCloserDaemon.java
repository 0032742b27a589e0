package com.bravelin.whd.daemon;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.util.WorkCalendar;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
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
 * <code>TicketCloserDaemon</code> This daemon closes tickets
 * whose statustype = statusTypeResolved and whose last status update
 * is older than the subscriber's auto close interval.
 *
 */

public class TicketCloserDaemon extends TimerTask {

	// LOGGING -------------------------------------------------------------------

	// The _logger member
	protected static Logger _logger = Logger.getLogger("whd.daemon.daemons.ticketcloser");

	// The editing context for the daemon
	private EOEditingContext ec;

	/**
	 * Monitor shared with every task built with the same object; run holds it for the whole pass.
	 */
	private Object _lock;


	// INITIALIZERS --------------------------------------------------------------

	public TicketCloserDaemon(Object lock) {
		super();
		this._lock = lock;
	}


	// DAEMON MANAGEMENT ---------------------------------------------------------
	
	/**
	 * <code>run()</code> pattern for threading for convenience.
	 */
	public void run() {
		synchronized(this._lock) {
			try {
				TicketCloserDaemon._logger.info("Running ticket closer daemon...");

				this.ec = null;
				// Make sure we have a valid connection to the database
				if (!DaemonDBManager.mgr.isOkayToUseDatabase()) {
					_logger.warn("Invalid database connection...");
					return;
				}

				// Create an editing context for this daemon
				this.ec = DaemonDBManager.mgr.defaultEditingContext();
				this.ec.lock();
				// Invalidating drops cached snapshots so resolved tickets and their update times
				// are read fresh.
				this.ec.invalidateAllObjects();

				// Run sync, the actual working part of this daemon
				this.sync();

			} catch (Throwable t) {
				_logger.error("A CRITICAL ERROR OCCURRED THAT MAY HAVE PREVENTED THE DAEMON FROM FINISHING: " + t.toString(), t);
			} finally {
				try {
					if (this.ec != null) {
						this.ec.unlock();
					}
				} catch (Throwable t) {
					_logger.error("ERROR while unlocking editing context: " + t.toString(), t);
				}
			}
		}
	}


	/**
	 * <code>sync()</code> where all the work is done.
	 */
	public void sync() {
		/**
		 * To allow for per-hosted-account settings, fetch all preferences marked
		 * 'active' and do the sync separately for each one.
		 */
		NSArray preferences = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(this.ec, "Preference", "ActiveSubscribers", null);
		Enumeration enumeration = preferences.objectEnumerator();
		while (enumeration.hasMoreElements()) {
			Preference aPreference = (Preference) enumeration.nextElement();

			// If auto close interval is never, make sure we don't do the sync
			MDSTimePeriod autoCloseIntervalPeriod = aPreference.autoCloseIntervalPeriod();
			// A never period skips the subscriber entirely; it is only logged at debug level.
			if (!autoCloseIntervalPeriod.isNever()) {

				// Catch and log all exceptions so that a failure for one subscriber
				// doesn't stop the others.
				try {
					// Everything for one subscriber is inside this try, so a failure there does
					// not stop the remaining subscribers.
					_logger.info("Closing resolved tickets for '" + aPreference.licenseName() + "' that have expired...");
					
					// build bindings for fetch
					NSMutableDictionary bindings = new NSMutableDictionary();
					// The key must match the binding variable in the ResolvedTickets fetch
					// specification.
					bindings.setObjectForKey(aPreference.statusTypeResolved(), "statusTypeResolved");
					
					// run the fetch
					NSArray resolvedTickets = EOUtilities.objectsWithFetchSpecificationAndBindings(this.ec, "JobTicket", "ResolvedTickets", bindings);
					
					// now iterate through the tickets, figure out which are to be closed
					// and close them
					for (Enumeration ticketEnum = resolvedTickets.objectEnumerator(); ticketEnum.hasMoreElements(); ) {
						JobTicket aTicket = (JobTicket) ticketEnum.nextElement();
						
						// Both sides are in work minutes counted from the last status update, so
						// time outside working hours does not count toward closing.
						WorkCalendar lastUpdateCal = aPreference.newWorkCalendarForTime(aTicket.lastStatusUpdateTime());
						// work minutes from the last status update until closure is due
						long minutesUntilClosure = aPreference.autoCloseIntervalPeriod().workMinutesFromWorkCalendarDate(lastUpdateCal);
						// work minutes elapsed since the last status update
						long minutesAsResolved = aPreference.newWorkCalendarForTime(aTicket.lastStatusUpdateTime()).minutesOfWorkTimeUntilDate(new Date());
						
						TicketCloserDaemon._logger.debug("Ticket " + aTicket.jobTicketId() + ": minutesUntilClose = " + minutesUntilClosure + 
								                        ", minutesAsResolved = " + minutesAsResolved);
						
						// Example: a period worth 480 work minutes closes a ticket once 480 or
						// more work minutes have passed; at 479 it waits for a later run.
						if (minutesAsResolved >= minutesUntilClosure) {
							aTicket.setStatustype(aPreference.statusTypeClosed());
							aTicket.setCloseDate(new NSTimestamp());

							TicketCloserDaemon._logger.debug("Closing ticket " + aTicket.jobTicketId() + "...");
							
							// Add history entry
							aTicket.createHistoryEntry(this.ec, "Status changed automatically from " + aPreference.statusTypeResolved().statusTypeName() + " to " + aPreference.statusTypeClosed().statusTypeName(), null);

							// save all changes in the editing context
							boolean successfulSave = false;
							try {
								// One save per ticket, so a failure affects only this ticket and
								// not those closed earlier in the loop.
								this.ec.saveChanges();
								successfulSave = true;
							} catch (Exception e) {
								_logger.error("Error occurred while saving change from resolved to closed ticket status: " + e, e);
								// revert drops this ticket's uncommitted status, close date and
								// history entry so later saves in the loop do not retry them.
								this.ec.revert();
							}

							// The email goes out only after the closure was committed.
							if (successfulSave) {
								// send an email to notify the subscriber
								aTicket.sendEmail();
							}
						}
					}
				} catch (Throwable t) {
					_logger.error("An error occurred while closing resolved tickets for '" + aPreference.licenseName() + "': " + t, t);
				}
			} else {
				_logger.debug("Auto closing is disabled for '" + aPreference.licenseName() + "'.");
			}

		}
	}

}
