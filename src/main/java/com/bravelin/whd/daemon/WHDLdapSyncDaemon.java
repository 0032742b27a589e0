/*
 * Under a lock object supplied by its creator, this timer task takes the daemon manager's editing
 * context and walks each active subscriber's active LDAP connections, syncing those that report
 * they are due. run checks the database, locks the context and invalidates its cached objects,
 * calls sync, and unlocks the context in a finally block if it was obtained. When timeout counters
 * are enabled, a failed sync starts a back-off counter that later runs count down before trying
 * again. Errors on one connection are logged and the loop moves on to the next.
 */
package com.bravelin.whd.daemon;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSLdapClient;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.util.ObjectWrapper;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.HelpDeskLdapSynchronizer;
import com.bravelin.whd.LdapConnection;
import com.bravelin.whd.Subscriber;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

import java.util.Enumeration;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class WHDLdapSyncDaemon extends TimerTask {

  protected static Logger _logger = Logger.getLogger("whd.daemon.daemons.ldapsync");
  private EOEditingContext ec;

  private Object _lock;
  
  /**
   * Read once at construction from the WHDtimeouts boolean property; when false, the counters are
   * neither acted on nor set by this class.
   */
  private boolean _useTimeoutCounters;
  
  public WHDLdapSyncDaemon(Object lock) {
    super();
    _lock = lock;
    _useTimeoutCounters = AppProperties.getBooleanProperty("WHDtimeouts");
    if (_useTimeoutCounters) {
      _logger.info("Using timeout counters for invalid ldap connections. " +
        "(Set using -D" +
        "WHDtimeouts" +
        "=true)");
    }
  }
    
  public void run() {
    _logger.info("Running the LDAP Sync Daemon . . .");

    // Any other code synchronizing on the same object waits until this run finishes.
    synchronized(_lock) {
      
      try {
        // Cleared before the database check so the finally block cannot unlock a context left from
        // an earlier run that this run never locked.
        ec = null;
        if(!DaemonDBManager.mgr.isOkayToUseDatabase()) {
          _logger.warn("Invalid database connection...");
          return;
        }
      
        ec = DaemonDBManager.mgr.defaultEditingContext();
        ec.lock();
        // Discards cached snapshots so the sync reads current database rows rather than values
        // kept from earlier runs.
        ec.invalidateAllObjects();
        
        // do the sync now
        sync();
      
      } catch (Throwable t) {
        _logger.error("A CRITICAL ERROR OCCURRED THAT MAY HAVE PREVENTED THE DAEMON FROM FINISHING: " + t.toString(), t);
      } finally {
        try {
          // ec stays null when the database check returns early, so no unlock is attempted then.
          if (ec != null) {
            ec.unlock();
          }
        }
        catch(Throwable t) { _logger.error("ERROR while unlocking editing context: " + t.toString(), t); }
      }
      
    }
    
  }

  /*
   * Go through the subscribers looking for anything which has an ldap
   * connection which needs synchronizing.
   */
  public void sync() {
  
    NSArray subscribersArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Subscriber", "ActiveSubscribers", null);
    // A null fetch result ends the sync with nothing done.
    if (subscribersArray == null) { return; }
    Enumeration subscribersEnumerator = subscribersArray.objectEnumerator();
    // One subscriber at a time.
    while (subscribersEnumerator.hasMoreElements()) {
      Subscriber aSubscriber = (Subscriber)subscribersEnumerator.nextElement();
      // Get this subscriber's active ldap connections.
      NSArray ldapConnections = aSubscriber.activeLdapConnections();
      // If there are no LdapConnections for this subscriber, continue.
      if (ldapConnections == null) { continue; }
      Enumeration objectEnum = ldapConnections.objectEnumerator();
      // One Connection at a time.
      while (objectEnum.hasMoreElements()) {
        LdapConnection lc = (LdapConnection)objectEnum.nextElement();
        try {
          // If this connection previously timed out, see if it is time to try again.
          int timeoutCounter = lc.daemonTimeoutCounter().intValue();
          // A counter above zero means back-off: after a failure sets 6, the next six runs
          // decrement it (6 to 5, and so on down to 1 to 0) and skip syncing, and the seventh run
          // may sync again if due.
          if (_useTimeoutCounters && timeoutCounter > 0) {
            try {
              _logger.warn(
                "A previous attempt to connect to " +
                lc.displayName() +
                " (" + lc.url() + ")" +
                " failed. "
                );
            } catch(MDSLdapClient.MDSLdapConnectionException e) {
              // Only logged, so the decrement below still happens even if building the message
              // fails.
              _logger.error(e);
            }
            // decrement and save
            lc.setDaemonTimeoutCounter(new Integer(timeoutCounter - 1));
            // Saved at once so the lowered counter persists even if a later connection fails.
            ec.saveChanges();
            _logger.info((timeoutCounter - 1) + " interval(s) remaining until retry.");
          } else {
            // Connections not reporting due are left untouched this run.
            if (lc.isDueForSync()) {
              try {
                _logger.info("Syncing LDAP records with " + lc.url() + " (" + aSubscriber.preference().licenseName() + ")");
                // Synchronize this LDAPConnection.
                MDSProgressStatus status = new MDSProgressStatus();
                new HelpDeskLdapSynchronizer();
                // The stop flag starts as FALSE and nothing in this method changes it.
                ObjectWrapper stopFlagWrapper = new ObjectWrapper(Boolean.FALSE);
                                            
                HelpDeskLdapSynchronizer.refreshClientListWithLdapConnection(lc, ec, status, stopFlagWrapper);
              }                
              catch (Exception e) {
                // log LDAP error.
                _logger.error(e.toString(), e);
                if (_useTimeoutCounters) {
                  // The logged wait of 10 * 6 minutes counts each of the six skipped runs as ten
                  // minutes.
                  lc.setDaemonTimeoutCounter(new Integer(6));
                  ec.saveChanges();
                  _logger.info("Will attempt connection to '" +
                    lc.displayName() + "' again in " + 10 * 6 + " minutes, or when its settings have been changed." +
                    " LDAP settings are specified in the " + 
                    "\"Prefences --> Database & LDAP\" tab of the Web Help Desk.");
                }
              }
            }
          }
        } catch (Throwable t) {
          // don't let errors with one connection stop the daemon from trying them all
          _logger.error("An error occurred while checking ldap connection '" +
            lc.displayName() + "' of account " + lc.subscriber().preference().licenseName() + ": " + t,t);
        }
      
      }			
    
    }
    
  }
  
}
