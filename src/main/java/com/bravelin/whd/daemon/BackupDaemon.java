/*
 * Timer task that runs a scheduled database backup when the app is not hosted and the daemon
 * database is usable. run() holds the shared lock object for the whole pass, locks and refetches
 * the editing context from DaemonDBManager.mgr, and unlocks it in finally. sync() reads the first
 * Preference for the schedule, then backs up either through the embedded-database backup agent or
 * by running the configured shell command. The last backup date is saved before the backup starts
 * and put back if the backup raises an IOException.
 */
package com.bravelin.whd.daemon;

import com.bravelin.util.FrontBaseBackupAgent;
import com.bravelin.util.MDSDatabaseConnectionDescriptors;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.ScheduleCalculator;
import com.bravelin.util.ShellCommandBackupAgent;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.Preference;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSTimestamp;

import java.io.IOException;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class BackupDaemon extends TimerTask {

	protected static Logger _logger = Logger.getLogger("whd.daemon.daemons.backup");

	private EOEditingContext ec;
	private Object _lock;

	public BackupDaemon(Object lock) {
		super();
		this._lock = lock;
	}

	@Override
	public void run() {
		// Tasks built with the same lock object run one at a time, which matters because each of
		// them works in the single editing context returned by DaemonDBManager.mgr.
		synchronized (_lock) {
			try {

				_logger.info("Running backup daemon...");

				// Cleared first so the finally block unlocks only a context locked in this pass,
				// never one left from an earlier run.
				ec = null;
				// do nothing on the hosted app!!!
				if (AppProperties.isHosted()) {
					_logger.warn("No backup on hosted app.");
					return;
				}

				if (DaemonDBManager.mgr.isOkayToUseDatabase()) {

					// Get edit context and lock
					ec = DaemonDBManager.mgr.defaultEditingContext();
					ec.lock();
					// Invalidating after locking drops cached objects, so sync() reads the
					// preference as currently stored.
					ec.invalidateAllObjects();

					//run the backup for the subscriber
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

	/**
	 * Runs a database backup if one is due according to the preference's backup schedule.
	 */
	public void sync() {
		try {
			// Only the first Preference row is used; if there is none, objectAtIndex throws and
			// the outer catch logs it.
			Preference aPreference = (Preference)EOUtilities.objectsForEntityNamed(ec, "Preference").objectAtIndex(0);
			boolean isEmbedded = new MDSDatabaseConnectionDescriptors().currentlySavedDescriptor().isEmbedded; 
			
			// A non-embedded database needs a backup command; without one no schedule check or
			// backup happens.
			if(!isEmbedded && MDSUtils.isEmptyOrNullString(aPreference.dbBackupCommand())){
				_logger.info("Database is not embedded and no backup command was provided.");
				return;
			}
			
			if (ScheduleCalculator.isTriggerDue(aPreference.dbBackupDaysFlags(), aPreference.dbBackupMinuteOfDay(), aPreference.lastDbBackupDate(), aPreference.defaultBusinessZone().timeZoneObject())) {
				_logger.info("Backing up database...");			
				NSTimestamp lastSuccessfulBackup = aPreference.lastDbBackupDate();
				try {
					// The new date is saved before the backup starts; an IOException puts back the
					// date read just above and saves again.
					aPreference.setLastDbBackupDate(new NSTimestamp());
					ec.saveChanges();
					if(isEmbedded){
						FrontBaseBackupAgent backupAgent = new FrontBaseBackupAgent();
						backupAgent.setBackupFolder(aPreference.dbBackupFolder());
						backupAgent.performBackup();						
					}else{
						ShellCommandBackupAgent backupAgent = new ShellCommandBackupAgent(aPreference.dbBackupCommand());
						backupAgent.performBackup();
					}
				} catch (IOException e) {
					aPreference.setLastDbBackupDate(lastSuccessfulBackup);
					ec.saveChanges();
					_logger.error("Error while attempting to execute backup: " + e, e);
				}		
			}
			
		} catch (Throwable t) {
			_logger.error("An error occurred while backing up the database: " + t, t);
		}
	}

}
