/*
 * Sends email alerts for assets whose service contract, warranty or lease expiration falls within
 * each subscriber's asset alert period. run takes the shared lock, gets the daemon database
 * manager's editing context, locks it and refreshes it, then calls sendAlerts. sendAlerts goes
 * through the active subscribers and calls the three per-kind methods, which read and save through
 * the ec field that run set up. Errors are caught separately for each subscriber and alert kind,
 * and for each asset, so a single failure does not stop the remaining checks.
 */
package com.bravelin.whd.daemon;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.util.WorkCalendar;
import com.bravelin.whd.Asset;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.util.AssetAlertEmailMessageDescriptor;
import com.bravelin.whd.util.EmailMessageController;
import com.bravelin.whd.util.EmailMessageDescriptor;
import com.bravelin.whd.util.EmailResults;
import com.bravelin.whd.util.EmailUtils;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSTimestamp;

import java.util.Enumeration;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/* AssetAlertDaemon
 * Scans for assets whose service contract, warranty or lease
 * expiration falls within the alert time period
 * and sends out email alerts for them
 */
public class AssetAlertDaemon extends TimerTask {

	protected static Logger _logger = Logger.getLogger("whd.daemon.daemons.assetalert");

	/**
	 * Set and locked only inside run; sendAlerts and the per-kind methods depend on it, so calling
	 * them without run leaves them with a null or unlocked context.
	 */
	private EOEditingContext ec;

	/**
	 * This value is both the delay and the period used when Application schedules the task, so the
	 * first check happens one hour after startup.
	 */
	private static final int _DAEMON_INTERVAL = 3600; // seconds = 1 hr

	protected static final int DEFAULT_INTERVAL = 1;
	protected static final int MIN_INTERVAL = 1;

	/**
	 * The lock object shared with the other daemons that Application creates; run holds it for the
	 * whole pass.
	 */
	private Object _lock;

	public AssetAlertDaemon(Object lock) {
		_lock = lock;
		_logger.info("Asset alert interval is " + interval()
				+ " seconds. (Set using -D"
				+ "WHDAssetAlertCheckInterval"
				+ "=<hours>)");
	}

	public static int interval() {
		return _DAEMON_INTERVAL;
	}

	/**
	 * The whole pass runs inside synchronized(_lock), so it cannot run while any other task
	 * holding the same lock is running.
	 */
	public void run() {
		_logger.info("Running the Asset Alert Daemon . . .");
		synchronized (_lock) {
			try {
				// Cleared first so that the finally block unlocks only a context that this pass
				// actually locked; an early return leaves it null and skips the unlock.
				ec = null;
				if (!DaemonDBManager.mgr.isOkayToUseDatabase()) {
					_logger.info("Invalid database connection...");
					return;
				}
				ec = DaemonDBManager.mgr.defaultEditingContext();
				// The context is locked before the invalidate and the fetches.
				// invalidateAllObjects drops the cached snapshots, so the fetches below see the
				// current database rows rather than values left over from the previous hour.
				ec.lock();
				ec.invalidateAllObjects();
				LoggerUtils.initNdcIfNecessary();

				sendAlerts();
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
	 * A null fetch result sends nothing. Each alert kind has its own try block, so a failure in
	 * contract alerts still lets the warranty and lease checks run for the same subscriber, and a
	 * failure for one subscriber does not stop the next.
	 */
	public synchronized void sendAlerts() {
		NSArray subscribersArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec,"Subscriber", "ActiveSubscribers", null);

		if (subscribersArray != null) {
			for (Enumeration subscribersEnumerator = subscribersArray.objectEnumerator(); subscribersEnumerator.hasMoreElements();) {
				Subscriber aSubscriber = (Subscriber) subscribersEnumerator.nextElement();
                try{
        			sendContractExpirationAlerts(aSubscriber.preference());
                } catch (Throwable t) {
                        _logger.error("An error occurred while sending contract expiration alerts for " + aSubscriber.preference().licenseName() + ": " + t, t);
                }
                
                try{
        			sendWarrantyExpirationAlerts(aSubscriber.preference());
                } catch (Throwable t) {
                        _logger.error("An error occurred while sending warranty expiration alerts for " + aSubscriber.preference().licenseName() + ": " + t, t);
                }
                
                try{
        			sendLeaseExpirationAlerts(aSubscriber.preference());
                } catch (Throwable t) {
                        _logger.error("An error occurred while sending lease expiration alerts for " + aSubscriber.preference().licenseName() + ": " + t, t);
                }
			}
		}
	}

	/**
	 * Sends every message the descriptor produces, using the subscriber's preference, and logs the
	 * results.
	 */
	private void _sendEmail(EmailMessageDescriptor descriptor, Asset aAsset, Preference aPreference) {
		EmailResults emailResults = EmailMessageController.sendMessagesForDescriptor(descriptor, aPreference);
		EmailUtils.logEmailResults(emailResults);
	}

	/**
	 * Uses a work calendar from the subscriber's default business zone and does nothing when the
	 * alert period is null or set to never. Only assets returned by the HasServiceContract fetch,
	 * bound to this subscriber, are checked.
	 */
	public void sendContractExpirationAlerts(Preference aPreference) {
		_logger.info("Checking for assets with alertable service contract expiration...");

		WorkCalendar cal = aPreference.defaultBusinessZone().newWorkCalendar();
		MDSTimePeriod intervalPeriod = aPreference.assetAlertTimePeriod();

		if (intervalPeriod != null && !intervalPeriod.isNever()) {
				NSArray assetsWithServiceContract = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Asset", "HasServiceContract", new NSDictionary(aPreference.subscriber(), "subscriber"));
				for (Enumeration objectEnum = assetsWithServiceContract.objectEnumerator(); objectEnum.hasMoreElements();) {
					Asset aAsset = (Asset) objectEnum.nextElement();
					try {
						// The reminder time is the expiration minus the alert period, and an alert
						// goes out once now is not before it, including the exact moment. For
						// example, with an expiration 10 days away and a 14-day period, the
						// reminder time was 4 days ago, so the alert is sent.
						cal.setTime(aAsset.contractExpiration());
						// Get EXPIRATION date minus your alert date.
						NSTimestamp nextReminderTime = intervalPeriod.timeBeforeCalendarDate(cal);
						// If the nextReminderTime is prior to current date, it means the alert has expired and an alert needs to go out
						if (!(new NSTimestamp()).before(nextReminderTime)) {
							_logger.info("Sending service contract expiration email for " + aAsset.assetNumber());
							EmailMessageDescriptor descriptor = new AssetAlertEmailMessageDescriptor(aAsset, 1);
							_sendEmail(descriptor, aAsset, aPreference);
							// The email is sent before this flag is set. The descriptor type
							// passed here is 1, while the warranty method passes 3 and the lease
							// method passes 2.
							aAsset.setContractExpirationAlerted(new Integer(1));
						}
						// Saves after each asset so that each flag commits on its own. It runs
						// even when no alert was sent.
						ec.saveChanges();
					} catch(Exception ex){
		                _logger.error("Caught exception in contract expiration alert: " + ex, ex);
		                // Discards only this asset's unsaved changes, including its alerted flag,
		                // and the loop carries on with the next asset.
		                ec.revert();
					}
				}
		}
	}

	
	public void sendWarrantyExpirationAlerts(Preference aPreference) {
		_logger.info("Checking for assets with alertable warranty expiration...");

		WorkCalendar cal = aPreference.defaultBusinessZone().newWorkCalendar();
		MDSTimePeriod intervalPeriod = aPreference.assetAlertTimePeriod();

		if (intervalPeriod != null && !intervalPeriod.isNever()) {
				// Same period test and the same save-or-revert handling as the contract method,
				// applied to assets from the HasPurchaseDate fetch and their warranty expiration
				// date.
				NSArray assetsWithPurchaseDate = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Asset", "HasPurchaseDate", new NSDictionary(aPreference.subscriber(), "subscriber"));
_logger.info("FOUND " + assetsWithPurchaseDate.count() + " ASSETS WITH PURCHASE DATE");
				for (Enumeration objectEnum = assetsWithPurchaseDate.objectEnumerator(); objectEnum.hasMoreElements();) {
					Asset aAsset = (Asset) objectEnum.nextElement();
// Assets without a warranty expiration date are skipped, because the calendar needs a time to
// subtract the period from.
if(aAsset.warrantyExpirationDate() == null) {
continue;
}
					try {
						cal.setTime(aAsset.warrantyExpirationDate());
						// Get EXPIRATION date minus your alert date.
						NSTimestamp nextReminderTime = intervalPeriod.timeBeforeCalendarDate(cal);
						// If the nextReminderTime is prior to current date, it means the alert has expired and an alert needs to go out
						if (!(new NSTimestamp()).before(nextReminderTime)) {
							EmailMessageDescriptor descriptor = new AssetAlertEmailMessageDescriptor(aAsset, 3);
							_sendEmail(descriptor, aAsset, aPreference);
_logger.info("WARRANTY EXPIRATION ALERT FOR ASSET: " + aAsset.assetNumber());
							aAsset.setWarrantytExpirationAlerted(new Integer(1));
						}
						ec.saveChanges();
					} catch(Exception ex){
						System.err.println("Exception in warranty expiration alert: " + ex);
		                _logger.error("Caught exception in warranty expiration alert: " + ex, ex);
		                ec.revert();
					}
				}
		}
	}
	  
	
	public void sendLeaseExpirationAlerts(Preference aPreference) {
		_logger.info("Checking for assets with alertable lease expiration...");

		WorkCalendar cal = aPreference.defaultBusinessZone().newWorkCalendar();
		MDSTimePeriod intervalPeriod = aPreference.assetAlertTimePeriod();

		if (intervalPeriod != null && !intervalPeriod.isNever()) {
				NSArray assetsWithPurchaseOrder = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Asset", "HasPurchaseOrder", new NSDictionary(aPreference.subscriber(), "subscriber"));
_logger.info("FOUND " + assetsWithPurchaseOrder.count() + " ASSETS WITH PO");
				for (Enumeration objectEnum = assetsWithPurchaseOrder.objectEnumerator(); objectEnum.hasMoreElements();) {
					Asset aAsset = (Asset) objectEnum.nextElement();
					// Only assets whose purchase order has a lease type and which have a lease
					// expiration date are checked; all other assets from the HasPurchaseOrder
					// fetch are skipped.
					if (aAsset.purchaseorder().leasetype() == null || aAsset.leaseExpirationDate() == null) {
						continue;
					}
					try {
						cal.setTime(aAsset.leaseExpirationDate());
						// Get EXPIRATION date minus your alert date.
						NSTimestamp nextReminderTime = intervalPeriod.timeBeforeCalendarDate(cal);
						// If the nextReminderTime is prior to current date, it means the alert has expired and an alert needs to go out
						if (!(new NSTimestamp()).before(nextReminderTime)) {
							EmailMessageDescriptor descriptor = new AssetAlertEmailMessageDescriptor(aAsset, 2);
							_sendEmail(descriptor, aAsset, aPreference);
_logger.info("LEASE EXPIRATION ALERT FOR ASSET: " + aAsset.assetNumber());
							aAsset.setLeaseExpirationAlerted(new Integer(1));
						}
						// Saves each lease flag on its own, as the contract method does, so one
						// failed save does not undo the flags of other assets.
						ec.saveChanges();
					} catch(Exception ex){
						_logger.error("Caught exception in lease expiration alert: " + ex, ex);
						ec.revert();
					}
				}
		}
	}

}
