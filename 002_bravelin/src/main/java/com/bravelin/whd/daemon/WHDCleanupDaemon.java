package com.bravelin.whd.daemon;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.JobTicket;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

import java.util.Enumeration;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * <b>WHDCleanupDaemon</b> This daemon looks for Job Tickets matched by the "CleanupTickets" fetch
 * and marks them deleted.
 *
 */

public class WHDCleanupDaemon extends TimerTask {
    
    // LOGGING -------------------------------------------------------------------
    
    // The _logger member
    protected static Logger _logger = Logger.getLogger("whd.daemon.daemons.cleanup");
    
    // The editing context for the daemon
    private EOEditingContext ec;
    
    /**
     * Monitor shared with every task built with the same object; run holds it for the whole pass.
     */
    private Object _lock;
    
    
    // INITIALIZERS --------------------------------------------------------------
    
    public WHDCleanupDaemon(Object lock) {
        this._lock = lock;
        // interval() runs here, so a non-numeric WHDCleanupInterval throws NumberFormatException
        // from the constructor.
        WHDCleanupDaemon._logger.info("Cleanup daemon interval is " + WHDCleanupDaemon.interval() + " seconds. (Set using -D" + "WHDCleanupInterval" + "=<hours>)"); 
        
    }
    
    // DAEMON MANAGEMENT ---------------------------------------------------------
    
    // The interval (in hours) between cleanup runs; default is 1 hour
    protected static final int DEFAULT_INTERVAL = 1;                                        // The interval in hours; minimum is 1 hour
    protected static final int MIN_INTERVAL = 1;
    
    /**
     * Returns the user-configurable number of seconds between the daemon's invocations.
     * @return the number of seconds between invocations of the daemon; default is 3600 == 1 hour.
     */
    public static int interval() {
        int interval = WHDCleanupDaemon.DEFAULT_INTERVAL;
        
        String intervalStr = AppProperties.getProperty("WHDCleanupInterval");
        if (intervalStr != null) {
            // A non-numeric value throws NumberFormatException out of this method.
            interval = Integer.parseInt(intervalStr);
        }
        // Enforce a min interval of MIN_INTERVAL hours
        if (interval < WHDCleanupDaemon.MIN_INTERVAL) {
            // Values below 1, including zero and negatives, become 1. For example, "0" yields 3600
            // seconds and "6" yields 21600.
            interval = WHDCleanupDaemon.MIN_INTERVAL;
        }
        
        // Convert hours to seconds
        interval *= 3600;
        
        return interval;
    }
    
    
    /**
     * This is the actual "daemon" part of the daemon.  This defines a convenient place to do things.
     */
    public void run() {
        _logger.info("Running the Cleanup Daemon . . .");
        
        synchronized(this._lock) {
            try {
                this.ec = null;
                // Make sure we have a valid connection to the database
                if (!DaemonDBManager.mgr.isOkayToUseDatabase()) {
                    _logger.info("Invalid database connection...");
                    return;
                }
                
                // Create an editing context for this daemon
                this.ec = DaemonDBManager.mgr.defaultEditingContext();
                this.ec.lock();
                // Invalidating after locking forces both fetches in sync to read current rows.
                this.ec.invalidateAllObjects();
                
                LoggerUtils.initNdcIfNecessary();
                
                // do the actual sync operation
                this.sync();
                
            } catch (Throwable t) {
                _logger.error("A CRITICAL ERROR OCCURRED THAT MAY HAVE PREVENTED THE DAEMON FROM FINISHING: " + t.toString(), t);
            } finally {
                try {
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
        // Search for Job Tickets marked for deletion
        WHDCleanupDaemon._logger.info("Checking for tickets needing cleanup...");
        // Matching tickets are flagged deleted, not removed.
        NSArray cleanupTicketsArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec,"JobTicket", "CleanupTickets", null);
        for (Enumeration enumeration = cleanupTicketsArray.objectEnumerator(); enumeration.hasMoreElements(); ) {
            JobTicket aJobTicket = (JobTicket)enumeration.nextElement();
            try {
                aJobTicket.setDeleted(new Integer(1));
                // Saved per ticket, so a failing save is logged and the loop moves on to the next
                // ticket.
                ec.saveChanges();
            } catch (Exception ex) {
                WHDCleanupDaemon._logger.error("Caught exception in ticket cleanup: " + ex, ex);
                ec.revert();
            }
        }
        
        // Now search for tickets with null deleted values and set them to zero
        WHDCleanupDaemon._logger.info("Checking for tickets with null Deleted value...");
        // This pass runs even if the first had failures, since those are caught per ticket.
        NSArray ticketArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec,"JobTicket", "DeletedIsNull", null);
        for (Enumeration ticketEnum = ticketArray.objectEnumerator(); ticketEnum.hasMoreElements(); ) {
            JobTicket aJobTicket = (JobTicket)ticketEnum.nextElement();
            try {
                // Each ticket found here ends with deleted set to 0 unless its save fails.
                aJobTicket.setDeleted(new Integer(0));
                ec.saveChanges();
            } catch (Exception ex) {
                WHDCleanupDaemon._logger.error("Caught exception in fixing null deleted ticket: " + ex, ex);
                ec.revert();
            }
        }
    }
    
}
