package com.bravelin.whd.daemon;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.DatabaseInfo;
import com.bravelin.whd.HelpDeskLicense;
import com.bravelin.whd.Message;
import com.bravelin.whd.Preference;
import com.bravelin.whd.TechGroup;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSTimestamp;

import java.util.Enumeration;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * A daemon that runs once per day to check for an upcoming or past
 * expiration of the support contract and posts a message to the techs.
 **/

public class SupportExpirationDaemon extends TimerTask {
  // ---------------------------------------------------------------------
  // Attributes
  // ---------------------------------------------------------------------
  protected static Logger _logger = 
    Logger.getLogger("whd.daemon.daemons.supportexpiration");
  private EOEditingContext ec;
  /**
   * This interval is in seconds: 24 * 60 * 60 = 86400.
   */
  private static final int _DAEMON_INTERVAL   = 86400; // once per day
  private final int        _MAX_NOTIFICATIONS = 4;
  /**
   * This interval is in milliseconds: 7 * 24 * 60 * 60 * 1000 = 604800000.
   */
  private final long       _NOTIFICATION_INTERVAL = 604800000; // <- 1 week

  // Synchronization object
  private Object _lock;  
  
  // ---------------------------------------------------------------------------
  // Constructors
  // ---------------------------------------------------------------------------
  public SupportExpirationDaemon(Object lock) {
    this._lock = lock;
  }
  
  /**
   *  Returns the interval for this daemon, in seconds. 
   */
  public static int interval() {
    return _DAEMON_INTERVAL;
  }

  public void run() {
    // Disable expiration processing for hosted installations:
    if (AppProperties.isHosted()) {
      return;
    }
    
    _logger.info("Running the SupportExpirationDaemon . . .");
    // Every daemon built with the same lock object shares DaemonDBManager's editing context, so
    // the whole run holds the lock.
    synchronized (_lock) {
      try {
        ec = null;
        if (!DaemonDBManager.mgr.isOkayToUseDatabase()) {
          _logger.warn("Invalid database connection...");
          return;
        }

        ec = DaemonDBManager.mgr.defaultEditingContext();
        // Cached objects are discarded so sync() sees the current Preference and license rows
        // rather than those from the previous day.
        ec.invalidateAllObjects();
        ec.lock();
        sync();  // does the actual work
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
    final String cactusHeader = "Your Web Help Desk support contract";
    // The L suffix keeps the product in long. 4 * 604800000 = 2,419,200,000, which would overflow
    // int.
    final long fourWeeks = 4 * 604800000L;
    
    _logger.info("Checking for support expiration notifications...");
    NSArray preferences = 
      EOUtilities.objectsForEntityNamed(ec, "Preference");
    
    Enumeration objectEnum = preferences.objectEnumerator();
    while (objectEnum.hasMoreElements()) {
      int fullIntervalsRemaining;
      Preference aPreference = (Preference) objectEnum.nextElement();
      String msg;
      TechGroup adminOnlyTechGroup;
      HelpDeskLicense lk;

      // Try and pull the Admin-only tech group from the database:
      try {
				// If the fetch throws, this preference gets no notice on this run.
				adminOnlyTechGroup = (TechGroup)MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(
					ec,
					"TechGroup",
					"AdminOnly",
					new NSDictionary(aPreference.subscriber(),"subscriber")
				);

		  	lk = null;
      } catch (Exception ex) { // no admin only tech group set
        _logger.error("No AdminOnly Tech Group found");
				continue;
      }
      
      // Try and pull the license object from the database:
      try {
        // The license is read once per preference. A failure skips only this preference.
        lk = DatabaseInfo.licenseKeyObject(ec);
      } catch (Exception e) {
        _logger.error("Invalid license: " + e);
        continue;
      }
			
      if (lk.isDemo()) {
        _logger.info("Demo license; no support expiration.");
        continue;
      }
      
      // begin with a null message; this is how we know whether a notification
			// needs to be sent or not:
      msg = null;

      final NSTimestamp now = new NSTimestamp();
      
      // if a support expiration notification has never been sent (or its date
			// lies in the future), use a date in the distant past; this prompts us
			// to notify the helpdesk techs:
      final NSTimestamp lastNotification;
      lastNotification = aPreference.lastSupportExpNotificationDate() == null || 
        aPreference.lastSupportExpNotificationDate().after(now) ?
          NSTimestamp.DistantPast :aPreference.lastSupportExpNotificationDate();
      final NSTimestamp supportExp = lk.supportExpDate();
			
			// determine the date when the countdown begins:
		  final NSTimestamp countdownStart = 
		    new NSTimestamp(supportExp.getTime() - fourWeeks);
			
      _logger.debug("Support expires on " + 
        aPreference.defaultBusinessZone().dateTimeFormatter().format(supportExp) +
          "; countdown starts on " + 
        aPreference.defaultBusinessZone().dateTimeFormatter().format(countdownStart) +
          "; last notification sent on " + 
        aPreference.defaultBusinessZone().dateTimeFormatter().format(lastNotification)
      );
			
      // if we haven't yet started the countdown x weeks to expiration,
      // skip to the next Preference
      if (now.before(countdownStart)) {
        continue;
      }
      
      _logger.debug("  Countdown has started...");
      // if support has expired, see if a notification was sent
      if (now.after(supportExp)) {
        _logger.debug("    Support has expired...");
        // Only one expired notice is sent. Once a notice is dated at or after the expiry, the
        // check stays false on later runs.
        if (lastNotification.before(supportExp)) {
          msg = cactusHeader + " expired on " + 
                aPreference.defaultBusinessZone().dateFormatter().format(supportExp) + ".";
          _logger.info("    Creating notification of expired support...");
        } else {
          _logger.debug("    Notification of expired support was already sent.");
        }
      } else { // support has not yet expired
				// Step 1: figure out how many full weeks remain until support 
				// expiration:
        _logger.debug("    Support has not yet expired...");
        // Integer division truncates. Example: 10 days left gives 1 full week, so the last due
        // date is the expiry minus 2 weeks, which is 4 days ago. Inside the countdown the value
        // ranges from 0 to 4.
        fullIntervalsRemaining =(int) ((supportExp.getTime()-now.getTime())
          / _NOTIFICATION_INTERVAL);

				// Step 2: calculate when the last notification should have occurred:
				// the expiration date minus one more than the full intervals remaining:
        final NSTimestamp lastNotificationDate = new NSTimestamp(
          supportExp.getTime() - _NOTIFICATION_INTERVAL * 
            (fullIntervalsRemaining + 1)
        );

        _logger.debug(
          "      Intervals remaining: " + fullIntervalsRemaining +
          "; last notification date: " + 
          aPreference.defaultBusinessZone().dateTimeFormatter().format(lastNotificationDate) +
          "; next notification date: " + 
          aPreference.defaultBusinessZone().dateTimeFormatter().format(new NSTimestamp(
          lastNotificationDate.getTime() + _NOTIFICATION_INTERVAL)) 
        );
				
				// Step 3: if the last notification happened *before* that date, 
				// then it's time to fire one off:
				if (lastNotification.before(lastNotificationDate)) {
          msg = cactusHeader + " will expire on " + 
            aPreference.defaultBusinessZone().dateFormatter().format(supportExp) + ".";
          _logger.info("    Creating notification of upcoming support expiration...");
				} else {
          _logger.debug("    Notification of expiring support was already sent for this interval.");
				}
      }
      // msg is non-null only when one of the branches above decided a notice is due.
      if (msg != null) {

        msg += " You will not be able to apply updates until your support contract has been renewed."
							+ " Please contact <a href=\"mailto:sales@vendor.example\">sales@vendor.example</a> for more information.";
        // The message and the new notification date on the preference are saved by the same
        // saveChanges call. The date is therefore recorded only if the message is stored.
        Message aMessage = (Message)EOUtilities.createAndInsertInstance(ec, "Message");
        aMessage.setSubscriber(aPreference.subscriber());
        aMessage.setText(msg);
        
				// If the admin-only tech group has been set, send the message to 
				// that tech group only:
        if (adminOnlyTechGroup != null) {
					// Without an AdminOnly group, the message is saved with no tech group and no
					// show or specify flags set.
					aMessage.addToTechGroups(adminOnlyTechGroup);
          aMessage.setShowTechs(new Integer(1));
          aMessage.setSpecifyTechGroups(new Integer(1));
				}
				
        // Record the fact that a support expiration message has been sent:
        aPreference.setLastSupportExpNotificationDate(now);
        
        // The save runs once per preference. If it throws, sync() is aborted, and later
        // preferences wait for the next run.
        ec.saveChanges();
      }
    }
  }
}
