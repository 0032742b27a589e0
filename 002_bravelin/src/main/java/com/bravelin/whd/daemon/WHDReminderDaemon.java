/*
 * Runs as a timer task that carries out due tasks and emails reminders for open job tickets. The
 * run method holds the shared lock, checks the database, locks and invalidates the default editing
 * context, and calls sendReminders. The task pass comes first, and the ticket pass follows. The
 * task pass fetches tasks that need a reminder as of now and runs each one, with every task
 * isolated by its own catch. The ticket pass walks the undeleted priority types of active
 * subscribers that have a positive reminder interval. For each, it fetches matching tickets using
 * a cutoff date and the closed and cancelled status ids, mails each one whose status enables
 * reminders, stamps it and saves.
 */
package com.bravelin.whd.daemon;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.whd.Email;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.PriorityType;
import com.bravelin.whd.Task;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;

import java.util.Enumeration;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * This class runs due tasks and dispatches job ticket reminder email messages.
 */
public class WHDReminderDaemon extends TimerTask {
	/** Our one and only logger */
	protected static Logger _logger = Logger.getLogger("whd.daemon.daemons.task");
	
	private Object _lock;
	private EOEditingContext ec;
	
	/**
	 * Create an instance of WHDReminderDaemon.
	 */
	public WHDReminderDaemon(Object lock) {
		super();
		_lock = lock;
	}

	/**
	 * Sends the task and ticket reminders while holding the shared lock.
	 */
	public void run() {
		_logger.info("Running the Reminder Daemon . . .");
                    
		synchronized (_lock) {        
			try {
				// Cleared so that an early return does not unlock a context left from an earlier
				// run.
				ec = null;
				if (! DaemonDBManager.mgr.isOkayToUseDatabase()) {
					_logger.warn("Invalid database connection...");
					return;
				}

				ec = DaemonDBManager.mgr.defaultEditingContext();
				ec.lock();
				// Forces a refetch so that tasks and tickets reflect changes made since the last
				// run.
				ec.invalidateAllObjects();
        
				sendReminders();
			} catch (Throwable t) {
				_logger.error("A CRITICAL ERROR OCCURRED THAT MAY HAVE PREVENTED THE DAEMON FROM FINISHING: " + t.toString(), t);
			} finally {    
				try {
					if (ec != null)
						ec.unlock();
				} catch (Throwable t) {
					_logger.error("ERROR while unlocking editing context: " + t.toString(), t);
				}
			}
		}
	}

	/**
	 * Also synchronized on this instance, in addition to the lock taken in run.
	 */
	public synchronized void sendReminders() {
		sendTaskReminders();
		sendTicketReminders();
	}
	
	private void sendTaskReminders() {
		new Email();
		NSMutableDictionary bindings = new NSMutableDictionary();
		bindings.setObjectForKey(new NSTimestamp(), "curDate");
		
    NSArray tasks = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Task", "TasksNeedingReminder", bindings);
    
		// A failing task is logged and the loop moves on to the next one.
		for (Enumeration enumeration = tasks.objectEnumerator(); enumeration.hasMoreElements();) {
			Task task = (Task)enumeration.nextElement();
			
			try {
				_logger.debug("Executing task '" + task.name() + "'...");
				task.runTask();
			} catch (Throwable t) {
				_logger.error("An error occured while executing task '" + task.name() + "' for " + task.subscriber().preference().licenseName() + ": " + t, t);
			}
		}
	}

	private void sendTicketReminders() {
		Email mail = new Email();
		// Only priority types whose deleted flag is 0 are checked.
		NSArray priorityTypes = EOUtilities.objectsMatchingKeyAndValue(ec, "PriorityType", "deleted",  new Integer(0));
    
		for (Enumeration enumeration = priorityTypes.objectEnumerator(); enumeration.hasMoreElements();) {
			PriorityType pt = (PriorityType)enumeration.nextElement();
			
			try {
				// The subscriber's active flag must equal Integer 1; null or any other value skips
				// this priority type.
				if (! new Integer(1).equals(pt.subscriber().active())) {continue;}
				// A null or non-positive interval turns off ticket reminders for this priority.
				if (pt.reminderInterval() == null || pt.reminderInterval().intValue() <= 0) {continue;}
	
				// calculate the search date (now minus the reminder interval days).
				long nowMillis = (new NSTimestamp()).getTime();
				// The 24L makes the product long, so large intervals cannot overflow int. For
				// example, an interval of 3 gives 259,200,000 ms, so the search date is three days
				// before now.
				long offsetMillis = 24L * 60L * 60L * 1000L * pt.reminderInterval().intValue();
				NSTimestamp searchDate = new NSTimestamp(nowMillis - offsetMillis);
				
				NSMutableDictionary bindings = new NSMutableDictionary();
				bindings.setObjectForKey(searchDate, "searchDate");
				bindings.setObjectForKey(pt, "prioritytype");
				// The fetch takes the subscriber's closed and cancelled status ids as bindings.
				bindings.setObjectForKey(pt.subscriber().preference().statusTypeClosed().statusTypeId(), "closedStatusTypeId");
				bindings.setObjectForKey(pt.subscriber().preference().statusTypeCancelled().statusTypeId(), "cancelledStatusTypeId");
				
				NSArray jobsNeedingReminder = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "JobTicket", "jobsNeedingReminder", bindings);
				
				for (Enumeration ticketsEnum = jobsNeedingReminder.objectEnumerator(); ticketsEnum.hasMoreElements();) {
					JobTicket aJobTicket = (JobTicket)ticketsEnum.nextElement();
					aJobTicket.clientTech();    // Get the assigned tech, if any
					
					try {
						// send a reminder message.
						if (aJobTicket.statustype().reminderEnabled().intValue() == 1) {
							Preference aPreference = aJobTicket.subscriber().preference();
							String clientReporterName = aJobTicket.clientReporter() == null ? "[None]" : aJobTicket.clientReporter().fullName();
							
							aJobTicket.setHideUpdate(false);
							mail.sendMessage(aJobTicket, ec, 4, aPreference, false);
							aJobTicket.setLastReminderDate(new NSTimestamp());
							
							// Saved per ticket, so the stamped reminder date is stored right after
							// that ticket's mail is sent.
							ec.saveChanges();
						}
					} catch (Exception ex) {
						_logger.error("Caught exception sending email reminder: " + ex);
						// Discards this ticket's unsaved edits so that the next ticket's save does
						// not commit them.
						ec.revert();
					}
				}
			} catch (Throwable t) {
				// Logged without the stack trace; the loop continues with the next priority type.
				_logger.error("An error occurred while checking for reminders for priority type '" + pt.priorityTypeName() + " for " + pt.subscriber().preference().licenseName());
			}
		}
	}
}
