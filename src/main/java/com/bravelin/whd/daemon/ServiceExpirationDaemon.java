/*
 * Timer task that, for every Preference, fetches expired service time blocks and closes them out,
 * recording how many of their minutes were used and marking them expired. run() holds the shared
 * lock and uses the editing context from DaemonDBManager.mgr. sync() saves each block separately,
 * reverting on failure, and updates the subscriber's refresh flag when any expired block was
 * found.
 */
package com.bravelin.whd.daemon;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.whd.Preference;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.ServiceTimeBlock;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;

import java.util.Enumeration;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class ServiceExpirationDaemon extends TimerTask {

	protected static Logger _logger = Logger.getLogger("whd.daemon.daemons.supportexpiration");

	private EOEditingContext ec;

	private Object _lock;

	public ServiceExpirationDaemon(Object lock) {
		super();
		this._lock = lock;
	}

	@Override
	public void run() {

		_logger.info("Running the ServiceExpirationDaemon . . .");

		synchronized (_lock) {
			try {

				// Reset so the finally block unlocks only a context set in this pass.
				ec = null;
				// check if we need to run this thread
				if (DaemonDBManager.mgr.isOkayToUseDatabase()) {

					// get edit context and lock
					ec = DaemonDBManager.mgr.defaultEditingContext();
					ec.invalidateAllObjects();
					ec.lock();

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

		_logger.info("Checking for service expirations...");

		NSArray preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
		Enumeration prefEnum = preferences.objectEnumerator();
		while (prefEnum.hasMoreElements()) {
			Preference aPreference = (Preference)prefEnum.nextElement();

			try {
				
				_logger.info("Checking for expired service blocks for '" + aPreference.licenseName() + "'...");
				
				// today's date
				NSTimestamp now = new NSTimestamp();
								
				// The current time and the subscriber id are bound as now and subscriberId for the
				// expiredBlocks fetch specification.
				NSMutableDictionary bindings = new NSMutableDictionary();
				bindings.setObjectForKey(now, "now");
				bindings.setObjectForKey(aPreference.subscriberId(), "subscriberId");
				
				//find any expired time blocks
				NSArray expiredTimeBlocks = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "ServiceTimeBlock", "expiredBlocks", bindings);
				
				_logger.info("  Found " + expiredTimeBlocks.count() + " expired blocks...");
					
				Enumeration blockEnum = expiredTimeBlocks.objectEnumerator();
				while (blockEnum.hasMoreElements()) {
					ServiceTimeBlock aBlock = (ServiceTimeBlock)blockEnum.nextElement();
					
					try{
						// Minutes the location still has unused, floored at zero so overuse counts
						// as none left; for example, total 600 and used 450 give 150.
						int locationUnusedMinutes = Math.max(0,aBlock.location().totalServiceMinutes().intValue() - aBlock.location().usedServiceMinutes().intValue());
						// The block's used minutes are its original minutes minus what the
						// location has left, floored at zero: with 150 unused, a 200-minute block
						// records 50 used and a 120-minute block records 0.
						int blockUsedMinutes = Math.max(0,aBlock.timeOriginal().intValue() - locationUnusedMinutes);

						aBlock.setTimeActual(new Integer(blockUsedMinutes));
						aBlock.setExpired(new Integer(1));

						_logger.info("  Block created on " + aBlock.creationDate()+ " and expiring on " + aBlock.expirationDate() + ": timeOriginal = " + aBlock.timeOriginal() + " timeActual = " + aBlock.timeActual());
						_logger.debug("    location.totalServiceMinutes = " + aBlock.location().totalServiceMinutes() + " location.usedServiceMinutes = " + aBlock.location().usedServiceMinutes() + " locationUnusedMinutes = " + locationUnusedMinutes + " blockUsedMinutes = " + blockUsedMinutes);
						
						// Saving per block keeps one failing block from holding back the others;
						// the revert below drops that block's unsaved changes before the next one.
						ec.saveChanges();

					}catch(Exception e){
						_logger.error("ERROR: An error occurred while updating expired service block for account '" + aPreference.licenseName() + "': " + e + ".\nservice block = " + aBlock, e);
						ec.revert();
					}

				}

				//if we found any, update the account's refresh flag
				if(expiredTimeBlocks.count() > 0){
					// Runs whenever blocks were fetched, counting them rather than successful
					// saves.
					RefreshFlagHandler.updateRefreshFlagForSubscriberId(aPreference.subscriberId());
				}								
			} catch (Throwable t) {
				// Any error for one account is logged and the loop moves on to the next
				// preference.
				_logger.error("ERROR: An error occurred while checking for expired service blocks for account '" + aPreference.licenseName() + "': " + t, t);
			}
		}
	
	}

}
