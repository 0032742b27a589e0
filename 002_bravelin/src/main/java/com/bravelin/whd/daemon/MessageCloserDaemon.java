package com.bravelin.whd.daemon;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.Message;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimestamp;

import java.util.Enumeration;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * <code>MessageCloserDaemon</code> marks messages whose scheduled close date has passed as deleted.
 *
 */

public class MessageCloserDaemon extends TimerTask {

	// LOGGING -------------------------------------------------------------------

	// The _logger member
	protected static Logger _logger = Logger.getLogger("whd.daemon.daemons.messagecloser");

	// The editing context for the daemon
	private EOEditingContext ec;

	/**
	 * Monitor shared with every task built with the same object; run holds it for the whole pass,
	 * so those tasks never overlap.
	 */
	private Object _lock;


	// INITIALIZERS --------------------------------------------------------------

	public MessageCloserDaemon(Object lock) {
		this._lock = lock;
	}

	// DAEMON MANAGEMENT ---------------------------------------------------------

	// The interval (in minutes) in which the daemon will check messages; default is 5 minutes
	protected static final int DEFAULT_INTERVAL = 5;
	protected static final int MIN_INTERVAL = 5;

	/**
	 * Returns the user-configurable number of seconds between the daemon's invocations.
	 * @return the number of seconds between invocations of the daemon; default is 300 (5 minutes).
	 */
	public static int interval() {
		int interval = MessageCloserDaemon.DEFAULT_INTERVAL;

		String intervalStr = AppProperties.getProperty("WHDMessageCloserInterval");
		if (intervalStr != null) {
			// A non-numeric property value throws NumberFormatException out of this method.
			interval = Integer.parseInt(intervalStr);
		}
		// Enforce a min interval of MIN_INTERVAL minutes
		if (interval < MessageCloserDaemon.MIN_INTERVAL) {
			// Values below 5, including zero and negatives, become 5. For example, "2" yields 5
			// minutes, returned as 300 seconds, and "10" yields 600.
			interval = MessageCloserDaemon.MIN_INTERVAL;
		}

		// Convert minutes to seconds
		interval *= 60;

		return interval;
	}

	/**
	 * This is the actual "daemon" part of the daemon.  This defines a convenient place to do things.
	 */
	public void run() {
		_logger.info("Running the MessageCloserDaemon . . .");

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
				// Discards cached snapshots so the fetch in sync sees current rows instead of
				// values left over from an earlier run.
				this.ec.invalidateAllObjects();
				this.ec.lock();

				// Do the sync
				this.sync();

			} catch (Throwable t) {
				_logger.error("A CRITICAL ERROR OCCURRED THAT MAY HAVE PREVENTED THE DAEMON FROM FINISHING: " + t.toString(), t);
			} finally {
				try {
					// ec is still null if the database check returned before any run assigned it.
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
		// Array of messages with a scheduled close date
		NSArray messagesArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(this.ec, "Message", "ScheduledMessages", null);

		// If nothing found or there's an error, return
		if (messagesArray == null) {
			// Nothing is saved when the fetch yields no array.
			return;
		}
		_logger.info("Found " + messagesArray.count() + " messages with scheduled close date");

		for (Enumeration messagesEnumerator = messagesArray.objectEnumerator(); messagesEnumerator.hasMoreElements();) {
			Message aMessage = (Message)messagesEnumerator.nextElement();
			// Only dates strictly before the current time count; messages not yet due stay
			// untouched for a later run.
			if (aMessage.scheduledCloseDate().before(new NSTimestamp())) {
				aMessage.setDeleted(new Integer(1));
				_logger.info("Deleting message with text: " + aMessage.text());

			}
		}

		try {
			// All due messages are saved together; a failure is logged, not rethrown.
			this.ec.saveChanges();													// Save changes. . .
		} catch (Exception ex) {
			_logger.error("Error saving messages to be deleted " + ex);
		}
	}

}
