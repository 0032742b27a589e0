package com.bravelin.whd.daemon;

import java.util.Date;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Monitors the activity of the email daemon and terminates the process if
 * no activity has been seen for too long.
 *
 */
public class ActivityMonitor extends TimerTask {
    protected static Logger _logger = Logger.getLogger ("whd.daemon.daemons.emailticket");

    /**
     * -1 means no check has run yet. The first run only records a baseline and sets the limit.
     */
    private int _lastActivityCounter = -1;
    private Date _lastValidActivityDate = null;
    private int _maxSecondsSinceLastActivity = -1;
    
    /**
     * Implementation of abstract 'run' method in TimerTask.
     */
    public void run () {
        try {
            _logger.info ("Running activity monitor...");
            _checkActivity ();
        } catch (Throwable t) {
            // log the error, but DON'T LET A THROWABLE ESCAPE
            // BEYOND THIS POINT!!!  If an exception escapes TimerTask.run(),
            // the timer is STOPPED!!!
            _logger.error ("A CRITICAL ERROR OCCURRED THAT MAY HAVE PREVENTED THE DAEMON FROM FINISHING: " + t.toString (), t);
        }
    }
    
    /**
     * Overridden 'cancel' method of TimerTask object. Logs an appropriate message.
     *
     */
    public boolean cancel () {
        _logger.info ("Activity Monitor daemon has been canceled.");
        return super.cancel ();
    }
    
    /**
     * Checks for activity.  Terminates the email daemon if there has been no
     * activity in awhile.
     * 
     */
    private void _checkActivity () {
        // get the activity counter
        int currentActivityCounter = WHDEmailTicketDaemon.activityCounter;
        
        // log the current state
        _logger.info ("Current activity counter: " + currentActivityCounter + " Counter at last check: " + _lastActivityCounter);
        
        // if it's the first check
        if (_lastActivityCounter == -1) {
            _lastValidActivityDate = new Date ();
            // The inactivity limit is five daemon intervals, with interval() treated as seconds.
            // An interval of 60 gives 300 seconds.
            _maxSecondsSinceLastActivity = WHDEmailTicketDaemon.interval () * 5;
        } else { // it's not the first time we've checked
            // get the current date
            Date now = new Date ();
            
            // if the activity counter hasn't increased, it could be an inactive daemon...
            if (_lastActivityCounter == currentActivityCounter) {
                // tell how many seconds of inactivity have passed so far
                _logger.info ("" + ((now.getTime () - _lastValidActivityDate.getTime ()) / 1000) + " of " + _maxSecondsSinceLastActivity + " seconds until automatic termination...");
                
                // The cutoff is now minus the limit. Termination needs the last seen activity to
                // fall strictly before it.
                Date lastActivityCutoffDate = new Date (now.getTime () - (1000 * _maxSecondsSinceLastActivity));
                
                // if the total inactive time has exceeded _maxSecondsSinceLastActivity, terminate
                if (_lastValidActivityDate.before (lastActivityCutoffDate)) {
                    // the email daemon may be inactive... terminate
                    _logger.error ("NO ACTIVITY DETECTED IN EMAIL DAEMON. TERMINATING DAEMON!!!");
                    // Exits the whole JVM with status 1, not just this timer task.
                    System.exit (1);
                }
            } else {
                // activity counter has changed since the last check; must be active
                
                // make a note of when we checked for activity
                if (_lastActivityCounter > currentActivityCounter) {
                    _lastActivityCounter = 0;
                }
                _lastValidActivityDate = now;
            }
        }
        
        // Saved on every check, so the next run compares against this run's counter.
        _lastActivityCounter = currentActivityCounter;
        _logger.info ("E-mail daemon is active...");
    }
}
