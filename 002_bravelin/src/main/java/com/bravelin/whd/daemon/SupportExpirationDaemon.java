package com.bravelin.whd.daemon;

import com.bravelin.whd.AppProperties;
import com.bravelin.whd.DatabaseInfo;
import com.bravelin.whd.HelpDeskLicense;
import com.bravelin.whd.Message;
import com.bravelin.whd.Preference;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimestamp;

import java.util.Enumeration;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * <code>SupportExpirationDaemon</code> This daemon runs once per day and
 * looks for the last four weeks of support, at which point it will
 * insert messages into the database to notify the customer. 
 *
 */

public class SupportExpirationDaemon extends TimerTask {

	// LOGGING -------------------------------------------------------------------

	// The _logger member
	protected static Logger _logger = Logger.getLogger("whd.daemon.daemons.supportexpiration");

	// The editing context for the daemon
	private EOEditingContext ec;

	/**
	 * Monitor shared with every task built with the same object; run holds it for the whole pass.
	 */
	private Object _lock;


	// INITIALIZERS --------------------------------------------------------------

	public SupportExpirationDaemon(Object lock) {
		this._lock = lock;
	}

	// DAEMON MANAGEMENT ---------------------------------------------------------

	// The interval (in seconds) in which the daemon will run; 
	private static final int _DAEMON_INTERVAL = 86400;						// Once per day
	
	// The maximum number of times we'll send a notification
	private final int _MAX_NOTIFICATIONS = 4;
	
	// The interval between notifications, in milliseconds; 1 week
	// Note that this must be in terms of milliseconds!
	private final long _NOTIFICATION_INTERVAL = 604800000L;
	
	/**
	 * Returns the user-configurable number of seconds between the daemon's invocations.
	 * @return the number of seconds between invocations of the daemon; default is once per day
	 */
	public static int interval() {
		// Fixed at 86400 seconds; no property is read.
		return SupportExpirationDaemon._DAEMON_INTERVAL;
	}

	/**
	 * This is the actual "daemon" part of the daemon.  This defines a convenient place to do things.
	 */
	public void run() {
		// See if we're hosted; if so, don't run
		if (AppProperties.isHosted()) {
			// Hosted installs return before taking the lock or touching the database.
			return;
		}

		_logger.info("Running the SupportExpirationDaemon . . .");

		synchronized(this._lock) {
			try {
				this.ec = null;
				// Make sure we have a valid connection to the database
				if (!DaemonDBManager.mgr.isOkayToUseDatabase()) {
					_logger.warn("Invalid database connection...");
					return;
				}

				// Create an editing context for this daemon
				this.ec = DaemonDBManager.mgr.defaultEditingContext();
				this.ec.invalidateAllObjects();
				this.ec.lock();

				// Do the sync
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

	public void sync() {
		String msg = null;
		NSArray preferences = null;
		NSTimestamp now = null;
		NSTimestamp lastNotification = null;
		NSTimestamp supportExp = null;
		NSTimestamp countdownStart = null;
		HelpDeskLicense lk = null;
		
		_logger.info("Checking for support expiration notifications...");
		
		// Every Preference row is checked, not only active ones.
		preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
		
		for(Enumeration enumeration = preferences.objectEnumerator(); enumeration.hasMoreElements(); ) {
			Preference aPreference = (Preference)enumeration.nextElement();
			msg = null;
			
			// Check license first
			try {
				// Looked up again for each preference; a failure skips only that preference.
				lk = DatabaseInfo.licenseKeyObject(this.ec);
			} catch (Exception e) {
				SupportExpirationDaemon._logger.error("Invalid license: " + e);
				continue;
			}
			
			// If this is a demo, don't monitor it
			if (lk.isDemo()) {
				SupportExpirationDaemon._logger.info("Demo license; no support expiration.");
				continue;
			}
			
			now = new NSTimestamp();
			lastNotification = aPreference.lastSupportExpNotificationDate();
			// A missing or future notification date is treated as if no notification was ever sent
			if (lastNotification == null || lastNotification.after(now)) {
				// DistantPast makes the first due check send a notice.
				lastNotification = NSTimestamp.DistantPast;
			}
			supportExp = lk.supportExpDate();								// Date that support expires
			
			// The countdown starts four weeks (28 days) before support expires
			countdownStart = new NSTimestamp(supportExp.getTime() - 4 * this._NOTIFICATION_INTERVAL);
			SupportExpirationDaemon._logger.debug("Support expires on " + aPreference.dateTimeFormatter().format(supportExp)
					+ "; countdown starts on " + aPreference.dateTimeFormatter().format(countdownStart)
					+ "; last notification sent on " + aPreference.dateTimeFormatter().format(lastNotification));
			
			// countdownStart is supportExp minus 4 × 604800000 ms, that is 28 days; at exactly
			// that instant the branch below runs.
			if (now.before(countdownStart)) {
				// Outside four weeks of expiration; do nothing
				continue;
			} else {
				SupportExpirationDaemon._logger.debug("  Countdown has started...");
				
				// we're inside four weeks; see if support has expired
				if (now.after(supportExp)) {
					// Expired
					SupportExpirationDaemon._logger.debug("    Support has expired...");
					// After expiry exactly one notice is sent: once a now later than supportExp is
					// stored, later runs skip.
					if (lastNotification.before(supportExp)) {
						SupportExpirationDaemon._logger.info("    Creating notification of expired support...");				
						msg = "Your Web Help Desk support contract expired on " + aPreference.dateFormatter().format(supportExp) + ".";
					} else {
						SupportExpirationDaemon._logger.debug("    Notification of expired support was already sent.");
					}
				} else {
					// Support hasn't expired; see if we're due for a notification
					SupportExpirationDaemon._logger.debug("    Support has not yet expired...");
					
					// Figure out the number of intervals remaining by dividing the milliseconds remaining to
					// exp by the interval in milliseconds (0 == last week)
					int fullIntervalsRemaining = (int)((supportExp.getTime() - now.getTime()) / this._NOTIFICATION_INTERVAL);
					
					// The start of the current interval is found by counting the remaining intervals
					// (plus the current one) back from the support expiration date.
					NSTimestamp lastNotificationDate = new NSTimestamp(supportExp.getTime() - 
							this._NOTIFICATION_INTERVAL * (fullIntervalsRemaining + 1));
					SupportExpirationDaemon._logger.debug(
							"      Intervals remaining: " + fullIntervalsRemaining 
							+ "; last notification date: " + aPreference.dateTimeFormatter().format(lastNotificationDate)
							+ "; next notification date: " + aPreference.dateTimeFormatter().format(
									new NSTimestamp(lastNotificationDate.getTime() + this._NOTIFICATION_INTERVAL)));
					
					// Example: support expires in 17 days, so 2 full weeks remain and the current
					// week began 3 weeks before expiry, 4 days ago; a notice is sent only if the
					// last one predates that. The weeks starting 28, 21, 14 and 7 days out each
					// get at most one notice.
					if (lastNotification.before(lastNotificationDate)) {
						SupportExpirationDaemon._logger.info("    Creating notification of upcoming support expiration...");
						msg = "Your Web Help Desk support contract will expire on " + aPreference.dateFormatter().format(supportExp) + ".";
					} else {
						SupportExpirationDaemon._logger.debug("    Notification of expiring support was already sent for this interval.");
					}
				}
				
				// The message and the new notification date are saved together; a save exception
				// leaves sync and skips the remaining preferences.
				if (msg != null) {
					// Append support sub message
					msg += " You will not be able to apply updates until your support contract has been renewed."
						+ " Please contact <a href=\"mailto:sales@vendor.example\">sales@vendor.example</a> for more information.";

					// Created inside ec and written by the saveChanges below.
					Message aMessage = (Message)EOUtilities.createAndInsertInstance(ec, "Message");	// This gets inserted into the editing ctx
					aMessage.setSubscriber(aPreference.subscriber());								// Subscriber relationship
					aMessage.setText(msg);
					
					// Now update the preference with the date
					aPreference.setLastSupportExpNotificationDate(now);

					// Save changes
					this.ec.saveChanges();
				}
				
			}
		}
	}

}
