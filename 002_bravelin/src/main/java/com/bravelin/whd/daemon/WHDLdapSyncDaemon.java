/*
 * Runs as a timer task that syncs LDAP directory data into each active subscriber's client list.
 * It holds a lock shared by the caller, checks that the daemon database is usable, then locks and
 * refreshes the default editing context before syncing. The sync fetches the active subscribers,
 * walks each one's active LDAP connections and hands every connection that is due to
 * HelpDeskLdapSynchronizer. When timeout counters are switched on, a connection whose sync throws
 * is skipped for six runs, and each skipped run lowers its stored counter by one. Errors are
 * logged per connection, and the editing context is unlocked in the finally block.
 */
package com.bravelin.whd.daemon;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSLdapClient;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.HelpDeskLdapSynchronizer;
import com.bravelin.whd.LdapConnection;
import com.bravelin.whd.Subscriber;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

import java.util.Enumeration;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * This class runs the LDAP synchronization engine for all active subscribers.
 */
public class WHDLdapSyncDaemon extends TimerTask
{	
	/** Our one and only logger */
	protected static Logger _logger = Logger.getLogger("whd.daemon.daemons.ldapsync");
	
	private EOEditingContext ec;
	private Object _lock;
	/**
	 * Read once per instance from the "WHDtimeouts" property; when false, counters are ignored and
	 * every due connection is tried on each run.
	 */
	private boolean _useTimeoutCounters = AppProperties.getBooleanProperty("WHDtimeouts");
	
	/**
	 * Create an instance of WHDLdapSyncDaemon.
	 */
	public WHDLdapSyncDaemon(Object lock) {
		super();
		_lock = lock;
		if (_useTimeoutCounters)
      _logger.info("Using timeout counters for invalid ldap connections. (Set using -DWHDtimeouts=true)");
	}

	/**
	 * Runs the LDAP synchronization while holding the shared lock.
	 */
	public void run() {
		_logger.info("Running the LDAP Sync Daemon . . .");
                    
		// Any other daemon that synchronizes on the same object waits until this whole run,
		// including the unlock, is finished.
		synchronized(_lock) {
			try {
				// Cleared first so that an early return leaves finally with nothing to unlock from
				// an earlier run.
				ec = null;
				if (! DaemonDBManager.mgr.isOkayToUseDatabase()) {
					_logger.warn("Invalid database connection...");
					return;
				}

				ec = DaemonDBManager.mgr.defaultEditingContext();
				ec.lock();
				// Drops cached objects so that data changed since the last run is fetched again.
				ec.invalidateAllObjects();
        
				sync();
			} catch (Throwable t) {
				_logger.error("A CRITICAL ERROR OCCURRED THAT MAY HAVE PREVENTED THE DAEMON FROM FINISHING: " + t.toString(), t);
			} finally {
				try {
					if (ec != null) {ec.unlock();}
				} catch (Throwable t) {
					_logger.error("ERROR while unlocking editing context: " + t.toString(), t);
					return;
				}
			}
		}
	}

	public void sync() {
		NSArray subscribersArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Subscriber", "ActiveSubscribers", null);
		// A null fetch result means there is nothing to sync this run.
		if (subscribersArray == null) {return;}

		for (Enumeration subscribersEnumerator = subscribersArray.objectEnumerator(); subscribersEnumerator.hasMoreElements();) {
			Subscriber aSubscriber = (Subscriber)subscribersEnumerator.nextElement();
			
			NSArray ldapConnections = aSubscriber.activeLdapConnections();
			if (ldapConnections == null) {continue;}
			
			for (Enumeration enumeration = ldapConnections.objectEnumerator(); enumeration.hasMoreElements();) {
				LdapConnection lc = (LdapConnection)enumeration.nextElement();
				try {
					// A connection that failed earlier is skipped until its timeout counter runs down
					int timeoutCounter = lc.daemonTimeoutCounter().intValue();
					// Example: a stored counter of 3 is logged, saved as 2 and the connection is
					// skipped. At 1 it is saved as 0 and skipped, and on the next run the
					// connection is synced if it is due.
					if (_useTimeoutCounters && timeoutCounter > 0) {
						try {
              _logger.warn("A previous attempt to connect to " + lc.displayName() + " (" + lc.url() + ")" + " failed. ");
            } catch (MDSLdapClient.MDSLdapConnectionException e) {
              // A failure to build the log text is logged, and the counter is still lowered.
              _logger.error(e);
            }
            
						lc.setDaemonTimeoutCounter(new Integer(timeoutCounter - 1));
						// Saved at once so the lowered counter persists even if a later connection
						// fails.
						ec.saveChanges();
						_logger.info((timeoutCounter - 1) + " interval(s) remaining until retry.");
						continue;
					} else if (lc.isDueForSync()) {	// Begin a new synchronization
						try {
							_logger.info("Syncing LDAP records with " + lc.url() + " (" + aSubscriber.preference().licenseName() + ")");
							MDSProgressStatus status = new MDSProgressStatus();
							new HelpDeskLdapSynchronizer();
							HelpDeskLdapSynchronizer.refreshClientListWithLdapConnection(lc, ec, status);
						} catch (Exception e) {
							_logger.error(e.toString(), e);
							
							if (_useTimeoutCounters) {
								// Six means the next six runs skip this connection before a retry.
								lc.setDaemonTimeoutCounter(new Integer(6));
								ec.saveChanges();
								_logger.info("Will attempt connection to '" + lc.displayName() + "' again in 60" +
											" minutes, or when its settings have been changed. LDAP settings are" +
											" specified in the \"Prefences --> Database & LDAP\" tab of the" +
											" Web Help Desk.");
							}
						}
					}
				} catch (Throwable t) {
					// Keeps one bad connection from stopping the rest of this subscriber's
					// connections and the other subscribers.
					_logger.error("An error occurred while checking ldap connection '" + lc.displayName() + "' of account " + lc.subscriber().preference().licenseName() + ": " + t, t);
				}
			}
		}
	}
}
