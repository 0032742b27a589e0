/*
 * Timer task that marks messages as deleted once their scheduled close date has passed. It runs
 * under the shared lock with the editing context from DaemonDBManager.mgr, and interval() gives
 * its run period in seconds.
 */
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

public class MessageCloserDaemon extends TimerTask  {

	protected static Logger _logger = Logger.getLogger("whd.daemon.daemons.messagecloser");

	private EOEditingContext ec;
	
	protected static final int DEFAULT_INTERVAL = 5; // minutes
	protected static final int MIN_INTERVAL = 5; // minutes
	
	private Object _lock;
	
	public MessageCloserDaemon(Object lock) {
		super();
		_lock = lock;
	}

	/**
	 * Reads WHDMessageCloserInterval in minutes, raises anything below five to five, and returns
	 * seconds: unset gives 300, "2" gives 300, "10" gives 600; a non-numeric value makes parseInt
	 * throw NumberFormatException.
	 */
	public static int interval() {
		int interval = DEFAULT_INTERVAL;
		String intervalStr = AppProperties.getProperty("WHDMessageCloserInterval");
		if(intervalStr != null) {
			interval = Integer.parseInt(intervalStr);
		}
		if(interval < MIN_INTERVAL) {  // minimum acceptable interval
			interval = MIN_INTERVAL;
		}
		return interval * 60;  // minutes to seconds
	}
	
	@Override
	public void run() {

		_logger.info("Running the MessageCloserDaemon . . .");

		synchronized (_lock) {
			try {

				// Reset so the finally block unlocks only a context locked in this pass.
				ec = null;
				// check if we need to run this thread
				if (DaemonDBManager.mgr.isOkayToUseDatabase()) {

					// get edit context and lock
					ec = DaemonDBManager.mgr.defaultEditingContext();
					ec.lock();
					ec.invalidateAllObjects();

					sync();

				} else {
					_logger.warn("Invalid database connection...");
				}
			} catch (Throwable t) {
				_logger.error("A CRITICAL ERROR OCCURRED THAT MAY HAVE PREVENTED THE DAEMON FROM FINISHING: " + t.toString(), t);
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

		//find any messages scheduled to be deleted
		NSArray messagesArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Message", "ScheduledMessages", null);
		if (messagesArray == null) {
			return;
		}

		_logger.info("Found " + messagesArray.count() + " messages with scheduled close date");			
		Message aMessage = null;
		Enumeration messagesEnumerator = messagesArray.objectEnumerator();
		while (messagesEnumerator.hasMoreElements()) {
			aMessage = (Message)messagesEnumerator.nextElement();			
			// Only messages whose close date is strictly earlier than the current time are
			// flagged; the rest wait for a later run.
			if (aMessage.scheduledCloseDate().before(new NSTimestamp())) {
				
				// The message is flagged with deleted set to 1; nothing is removed here.
				aMessage.setDeleted(new Integer(1));
				_logger.info("Deleting message with text: " + aMessage.text());
			}
		}
		
		try {
			// All flagged messages are saved together; a failure is only logged, and the changes
			// stay in the editing context.
			ec.saveChanges();
		} catch (Exception ex) {
			_logger.error("Error saving messages to be deleted " + ex);
		}		  

	}

}
