/*
 * Watches the e-mail daemon by comparing its shared static activity counter with the value seen on
 * the previous timer run. The first run only records a start time and reads the inactivity limit.
 * Later runs refresh the last active time whenever the counter changed. If the counter has not
 * changed for longer than the limit and the task was built as running in a monitor, the JVM exits
 * with status 1; a limit of zero only logs the idle seconds.
 */
package com.bravelin.whd.daemon;

import com.bravelin.whd.AppProperties;

import java.util.Date;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class ActivityMonitor extends TimerTask 
{
    protected static Logger _logger = Logger.getLogger("whd.daemon.daemons.emailticket");

    private int _lastActivityCounter = -1;
    private Date _lastValidActivityDate = null;
    private int _maxSecondsSinceLastActivity = -1;
    private boolean _isRunningInMonitor;
    
    
    
	public ActivityMonitor(boolean isRunningInMonitor)
	{
		super();
		_isRunningInMonitor = isRunningInMonitor;
	}
    
	
	public void run()
	{
		try {
			_logger.info("Running activity monitor...");
			_checkActivity();
		}
		catch(Throwable t){
			// Catching Throwable keeps the exception out of java.util.Timer, whose thread would
			// otherwise die and stop every later run.
			_logger.error("A CRITICAL ERROR OCCURRED THAT MAY HAVE PREVENTED THE DAEMON FROM FINISHING: "  + t.toString(), t);
		}
	}
	
	
	public boolean cancel()
	{
		_logger.info("Activity Monitor daemon has been canceled.");
		return super.cancel();
	}
	
	
	private void _checkActivity()
	{
		int currentActivityCounter = WHDEmailTicketDaemon.activityCounter;
		
		_logger.info("Current activity counter: " + currentActivityCounter + " Counter at last check: " + _lastActivityCounter);
		
		if(_lastActivityCounter == -1) {
			_lastValidActivityDate = new Date();
			// A negative value is taken as unset, so the limit falls back to five daemon
			// intervals; for example, an interval() of 60 gives 300.
			_maxSecondsSinceLastActivity = AppProperties.getIntProperty("WHDActivityMonitorMaxInactivity");
			if(_maxSecondsSinceLastActivity < 0)
				_maxSecondsSinceLastActivity = 5 * WHDEmailTicketDaemon.interval();
		}
		else
		{
			Date now = new Date();
			if(_lastActivityCounter == currentActivityCounter) 
			{
				// No activity in the last interval. If this happens too frequently, it may be because of a error in the 
				// email daemon. In this case the activity monitor will stop the email daemon and it will be re-started automatically.
				int secondsSinceActivity = (int)((now.getTime() - _lastValidActivityDate.getTime()) / 1000);
				
				if(_maxSecondsSinceLastActivity == 0) {
					_logger.info("" + secondsSinceActivity + " seconds since last email daemon activity.");
				}
				else {
					_logger.info("" + secondsSinceActivity + " of " + _maxSecondsSinceLastActivity  + " seconds until automatic termination...");
					
					// With a limit of 300, the cutoff is five minutes before now, and a last
					// active time earlier than that ends the daemon.
					Date lastActivityCutoffDate = new Date(now.getTime() - (_maxSecondsSinceLastActivity * 1000));
					if(_lastValidActivityDate.before(lastActivityCutoffDate)) {
						_logger.error("NO ACTIVITY DETECTED IN EMAIL DAEMON IN PAST "  + secondsSinceActivity + " SECONDS.");
						if(_isRunningInMonitor) {
							_logger.error("KILLING DAEMON IN ORDER TO AUTO RESTART.");
							System.exit(1);
						}
					}
				}
			}
			else {
				if(_lastActivityCounter > currentActivityCounter)
					_lastActivityCounter = 0;
				_lastValidActivityDate = now;
			}
		}
		
		// This runs on every path, so the next run compares against this run's value.
		_lastActivityCounter = currentActivityCounter;
		
		_logger.info("E-mail daemon is active...");
	}
}
