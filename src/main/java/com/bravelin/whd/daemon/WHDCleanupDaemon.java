package com.bravelin.whd.daemon;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.BulkAction;
import com.bravelin.whd.JobTicket;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
* This daemon's job is to clean up old tickets. The Deleted flag is set
* to 1 instead of the ticket actually being deleted from the database.
* It also sets null Deleted flags to 0 and removes single-use bulk actions.
*
* The java property 'WHDCleanupInterval' should be set at the hour interval
* at which this daemon should look for tickets to cleanup. If it is not
* found or set to less than 1, it defaults to 1.
**/

public class WHDCleanupDaemon extends TimerTask {

  protected static Logger _logger = Logger.getLogger("whd.daemon.daemons.cleanup");

  private EOEditingContext ec;
  
  protected static final int DEFAULT_INTERVAL = 1;
  protected static final int MIN_INTERVAL = 1 /* 1 hour */;

  private Object _lock;
  
  public WHDCleanupDaemon(Object lock) {
    super();
    _lock = lock;
    // This calls interval(), so a non-numeric WHDCleanupInterval already fails here, when the
    // daemon is built.
    _logger.info("Cleanup daemon interval is " + interval() + " seconds. (Set using -D" + "WHDCleanupInterval" + "=<hours>)");
  }

  /**
   * Returns seconds, not hours: WHDCleanupInterval=3 gives 3 * 3600 = 10800. A missing, zero or
   * negative value gives 3600, and a non-numeric value makes parseInt throw NumberFormatException.
   */
  public static int interval() {
    int interval = DEFAULT_INTERVAL;
    String intervalStr = AppProperties.getProperty("WHDCleanupInterval");  
    if (intervalStr != null) {
      interval = Integer.parseInt(intervalStr);
    }
    if (interval < MIN_INTERVAL) {
      interval = MIN_INTERVAL;
    }
    return interval * 60 * 60;
  }
    
  public void run() {
    _logger.info("Running the Cleanup Daemon . . .");

    // Any task that synchronizes on the same lock object cannot run its body at the same time as
    // this one.
    synchronized(_lock) {
    
      try {
        ec = null;
        if(!DaemonDBManager.mgr.isOkayToUseDatabase()) {
          _logger.info("Invalid database connection...");
          return;
        }

        ec = DaemonDBManager.mgr.defaultEditingContext();
        ec.lock();
        // Cached snapshots are dropped so the fetches below read the current rows, not values left
        // from an earlier run.
        ec.invalidateAllObjects();
      
        LoggerUtils.initNdcIfNecessary();
        sync();
      
      } catch (Throwable t) {
        _logger.error("A CRITICAL ERROR OCCURRED THAT MAY HAVE PREVENTED THE DAEMON FROM FINISHING: " + t.toString(), t);
      } finally {
        try {
          if (ec != null) {
            ec.unlock();
          }
        }
        catch(Throwable t) { _logger.error("ERROR while unlocking editing context: " + t.toString(), t); }
      }
      
    }
    
  }
  
  /*
   * Mark tickets due for cleanup as deleted, fix null Deleted values
   * and remove single-use bulk actions.
   */
  public void sync() {
    _logger.info("Checking for tickets needing cleanup...");

  
    NSArray cleanupTicketsArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "JobTicket", "CleanupTickets", null);
    Enumeration objectEnum = cleanupTicketsArray.objectEnumerator();
    while (objectEnum.hasMoreElements()) {
      JobTicket aJobTicket = (JobTicket)objectEnum.nextElement();
      
      try {
        // Tickets are only flagged, never removed. Each one is saved on its own, so a failed save
        // is logged and the loop goes on.
        aJobTicket.setDeleted(new Integer(1));
        ec.saveChanges();
      } 
      catch(Exception ex) {
        _logger.error("Caught exception in ticket cleanup: " + ex, ex);
        ec.revert();
      }
    }			

    // Look for tickets with null deleted values and set to 0
    _logger.info("Checking for tickets with null Deleted value...");
    NSArray ticketArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "JobTicket", "DeletedIsNull", null);
    Enumeration ticketEnum = ticketArray.objectEnumerator();
    while (ticketEnum.hasMoreElements()) {
      JobTicket aJobTicket = (JobTicket)ticketEnum.nextElement();
      try {
        aJobTicket.setDeleted(new Integer(0));
        ec.saveChanges();
      } 
      catch(Exception ex) {
        _logger.error("Caught exception in fixing null deleted ticket: " + ex, ex);
        ec.revert();
      }
    }

    _logger.info("Checking for single-use bulk actions...");
    // The fetched array is immutable, so it is cloned before the other two entities' one-time
    // actions are appended.
    NSMutableArray bulkActionArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "TicketBulkAction", "OneTimeBulkActions", null).mutableClone();
    bulkActionArray.addObjectsFromArray(MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "ClientBulkAction", "OneTimeBulkActions", null));
    bulkActionArray.addObjectsFromArray(MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "AssetBulkAction", "OneTimeBulkActions", null));
    
    Enumeration bulkActionEnum = bulkActionArray.objectEnumerator();
    while (bulkActionEnum.hasMoreElements()) {
      BulkAction aBulkAction = (BulkAction)bulkActionEnum.nextElement();
      try {
        // Comparing from the Integer side means a null flag does not throw; such actions are kept.
        if (new Integer(1).equals(aBulkAction.isForOneTimeUse())) {
          ec.deleteObject((EOEnterpriseObject)aBulkAction);
          ec.saveChanges();
        }
      }
      catch (Exception ex) {
        _logger.error("Caught exception while deleting bulkAction: " + ex, ex);
        ec.revert();
      }
    }
            
  }
}
