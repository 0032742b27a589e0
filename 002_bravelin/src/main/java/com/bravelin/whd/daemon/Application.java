/*
 * Runs the help desk daemon process as a WebObjects application. Each request is dispatched with a
 * logging context tag. Construction sets up logging, reads the hosted flag and then starts the
 * background daemons. startTimers hands one shared lock object to each daemon it creates and
 * schedules them on java.util.Timer daemon threads, with intervals in seconds taken from
 * interval() and from each daemon class. The static flag set in main decides whether the activity
 * monitor is scheduled and passed to the finger server. The remaining methods read numeric
 * settings from application properties and hand out lazily created formatters.
 */
package com.bravelin.whd.daemon;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerInfo;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSHtmlFormatter;
import com.bravelin.util.MDSUpperCaseFormatter;
import com.bravelin.util.MDSWhitespaceOnlyHtmlFormatter;
import com.bravelin.whd.AppProperties;
import com.webobjects.appserver.WOApplication;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSNumberFormatter;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

public class Application extends WOApplication {

    protected static Logger  _logger = Logger.getLogger(LoggerInfo.appName);
    /**
     * Lower bound in seconds that interval() raises any smaller configured value to.
     */
    public final static int  MIN_DAEMON_INTERVAL = 60;
    /**
     * Seconds used by interval() when the WHDDaemonInterval property is absent.
     */
    public final static int  DEFAULT_DAEMON_INTERVAL = 600;
    boolean hasLoadedLdap = false;
    /**
     * Set once in the constructor from the WHDhosted property; startTimers checks
     * AppProperties.isHosted() instead of this field.
     */
    public boolean isHosted;
    /**
     * Only main sets this, so the activity monitor is scheduled only when the process is started
     * through main.
     */
    private static boolean   _isRunningInMonitor = false;
    /**
     * Returned by maxClients() when WHDmax_clients is absent or not an integer.
     */
    public final int DEFAULT_MAX_HOSTED_CLIENTS = 10000;

	// MDS formatters are created lazily, only once.
	private MDSHtmlFormatter _mdsHtmlFormatter = null;
	private MDSWhitespaceOnlyHtmlFormatter _mdsWhitespaceOnlyHtmlFormatter = null;	
	private MDSUpperCaseFormatter _mdsUpperCaseFormatter = null;

    /**
     * The flag is set before WOApplication.main constructs the application, because the
     * constructor calls startTimers, which reads it.
     */
    public static void main(String argv[]) {
        _isRunningInMonitor = true;
        com.webobjects.appserver.WOApplication.main(argv, Application.class);
    }

    public com.webobjects.appserver.WOResponse dispatchRequest(com.webobjects.appserver.WORequest aRequest) {
    
                LoggerUtils.initNdcIfNecessary();
				// Tags log lines from this request with the application number and session id;
				// popped again once dispatch finishes, whether or not it completes normally.
				NDC.push(aRequest.applicationNumber() + " (" + aRequest.sessionID() + ")");
                try {
                    com.webobjects.appserver.WOResponse aResponse=super.dispatchRequest(aRequest);
                    return aResponse;
                } finally {
                    NDC.pop();
                }
    }
    
    /**
     * Logging is initialized first so the info lines below use the configured loggers; startTimers
     * runs last, after isHosted is set.
     */
    public Application() {

        super();

        LoggerUtils.initLoggersForApplication(_logger, application());
        _logger.info("Welcome to " + this.name() + "!");

        // Test translation capabilities
        NSDictionary translationDict = LocalizationUtils.defaultTranslationDictionary();
        // A missing key makes objectForKey return null, which shows as "null" in this log line.
        _logger.info("Testing labels: logout.msg.thankYouMessage = " + translationDict.objectForKey("logout.msg.thankYouMessage") );

        if(AppProperties.isTestMode()) {
	        _logger.warn("RUNNING IN TEST MODE!");
        }
        isHosted = AppProperties.getBooleanProperty("WHDhosted");
        if(isHosted) {
            _logger.info("Running hosted application");
        }

        // Logs the clamped value from interval(), the same call startTimers uses to schedule the
        // combined daemon task.
        _logger.info("Daemons will fire every " + interval() + " seconds. (Set using -D" + "WHDDaemonInterval" + "=<seconds>)");

        startTimers();
    }

    public void startTimers() {

        // Shared by all daemons so that only one runs at a time
        Object daemonLock = new Object();

        // Startup the email ticket daemon
        java.util.Timer ticketDaemonTimer = new java.util.Timer(true);
        // This daemon gets its own timer thread: its first run is 30 seconds after startup, then
        // it runs every WHDEmailTicketDaemon.interval() seconds.
        java.util.TimerTask emailTicketDaemon = new WHDEmailTicketDaemon(daemonLock);
        java.util.Timer emailTicketTimer = new java.util.Timer(true);
        emailTicketTimer.schedule(emailTicketDaemon, 30 * 1000, (WHDEmailTicketDaemon.interval() * 1000));
        // Stays null when not started through main; FingerServer checks for null before cancelling
        // it.
        java.util.TimerTask activityMonitor = null;
        if (_isRunningInMonitor) {
                activityMonitor = new ActivityMonitor();
                java.util.Timer activityMonitorTimer = new java.util.Timer(true);
                // The activity monitor reuses the e-mail daemon's interval rather than one of its
                // own.
                activityMonitorTimer.schedule(activityMonitor, 30 * 1000, (WHDEmailTicketDaemon.interval() * 1000));    
        }
        
    
        // The finger server starts its own listening thread in its constructor, so no reference is
        // kept; a hosted install or WHDFingerPort=-1 skips it.
        if (!AppProperties.isHosted() && AppProperties.fingerPort() != -1) {
                    new FingerServer(emailTicketDaemon, activityMonitor);
        }
    

        // Startup the other daemons
        java.util.TimerTask reminderDaemon = new WHDReminderDaemon(daemonLock);
        java.util.TimerTask ldapDaemon = new WHDLdapSyncDaemon(daemonLock);
        java.util.TimerTask alertDaemon = new AlertDaemon(daemonLock);
        // This first alert run happens on the constructing thread, so application startup waits
        // for it, including any wait for the shared lock.
        alertDaemon.run();
        java.util.TimerTask backupDaemon = new BackupDaemon(daemonLock);
        java.util.TimerTask ticketCloserDaemon = new TicketCloserDaemon(daemonLock);
        // One task runs these five daemons in this fixed order, then collects garbage and logs
        // memory use. With the default 600 seconds, the first run is at 300000 ms and later runs
        // come every 600000 ms. A Timer runs its tasks one after another on one thread, so this
        // task and the cleanup, message closer and support expiration tasks on the same timer
        // never overlap each other.
        ticketDaemonTimer.schedule(new java.util.TimerTask() {
            public void run() {
                LoggerUtils.initNdcIfNecessary();
                reminderDaemon.run();
                ldapDaemon.run();
                alertDaemon.run();
                backupDaemon.run();
                ticketCloserDaemon.run();
                System.gc();
                _logger.info(memFreeString());
            }
        }, interval()*1000/2, interval()*1000);

        // Startup the cleanup daemon
        java.util.TimerTask cleanupDaemon = new WHDCleanupDaemon(daemonLock);
        // The first run comes after one full cleanup interval, not at startup.
        ticketDaemonTimer.schedule(cleanupDaemon, WHDCleanupDaemon.interval()*1000, (WHDCleanupDaemon.interval()*1000));

        // Startup the message closer daemon
        java.util.TimerTask messageCloserDaemon = new MessageCloserDaemon(daemonLock);
        ticketDaemonTimer.schedule(messageCloserDaemon, MessageCloserDaemon.interval()*1000, (MessageCloserDaemon.interval()*1000));


        // Startup the support expiration daemon
        java.util.TimerTask supportExpDaemon = new SupportExpirationDaemon(daemonLock);
        ticketDaemonTimer.schedule(supportExpDaemon, SupportExpirationDaemon.interval()*1000, (SupportExpirationDaemon.interval()*1000));        


    }

    /**
     * Example: a property of "30" gives 30, raised to 60; no property gives 600; "900" gives 900.
     * A non-numeric value makes Integer.parseInt throw NumberFormatException to the caller.
     */
    public static int interval () {
        int interval = DEFAULT_DAEMON_INTERVAL;
        String intervalStr = AppProperties.getProperty("WHDDaemonInterval");
        if (intervalStr != null) {
            interval = Integer.parseInt(intervalStr);
        }
        if(interval < Application.MIN_DAEMON_INTERVAL) {
            interval = Application.MIN_DAEMON_INTERVAL;
        }
        return interval;
    }

    /**
     * Megabytes here are 1,000,000 bytes. Example: 200 MB total and 50 MB free give 150 MB used
     * and "75%". The int cast truncates the percentage rather than rounding it.
     */
    public static String memFreeString () {
        NSNumberFormatter formatter = new NSNumberFormatter("#,##0.00000");
        Runtime rt=Runtime.getRuntime();
        float freeMem, totalMem, usedMem;
        freeMem = (float) rt.freeMemory() / 1000000;
        totalMem = (float) rt.totalMemory() / 1000000;
        usedMem = totalMem - freeMem;
        String usedMemStr = formatter.stringForObjectValue(new Float(usedMem));
        String totalMemStr = formatter.stringForObjectValue(new Float(totalMem));
        String percentUsedStr = String.valueOf((int) (usedMem / totalMem * (float) 100));
        return "\t" + usedMemStr + "\tMB used, " + totalMemStr + "MB total (" + percentUsedStr + "%)";
    }

    public boolean isHosted() {
        return(isHosted);
    }

    public boolean isTestMode () {
        return AppProperties.isTestMode();
    }

    /**
     * Unlike interval(), a non-numeric value falls back to the default of 10000 instead of
     * throwing. There is no lower bound, so 0 or a negative value is returned as given.
     */
    public int maxClients() {
        int maxClients = DEFAULT_MAX_HOSTED_CLIENTS;
        String maxClientsStr = AppProperties.getProperty("WHDmax_clients");
        if (maxClientsStr != null) {
            try {
                maxClients = Integer.parseInt(maxClientsStr);
            } catch (NumberFormatException e) {
                maxClients = DEFAULT_MAX_HOSTED_CLIENTS;
            }
        }
        return maxClients;
    }

	/*
	 *  Some methods to create formatters only once.
	 */

	public MDSHtmlFormatter htmlFormatter() {
		if (_mdsHtmlFormatter == null) {		
 			_mdsHtmlFormatter = new MDSHtmlFormatter();
		}
		return _mdsHtmlFormatter;
	}

	public MDSWhitespaceOnlyHtmlFormatter whitespaceOnlyHtmlFormatter() {
		if (_mdsWhitespaceOnlyHtmlFormatter == null) {
 			_mdsWhitespaceOnlyHtmlFormatter = new MDSWhitespaceOnlyHtmlFormatter();
		}
		return _mdsWhitespaceOnlyHtmlFormatter;
	}
			
	public MDSUpperCaseFormatter mdsUpperCaseFormatter() {

		if (_mdsUpperCaseFormatter == null) {		
 			_mdsUpperCaseFormatter = new MDSUpperCaseFormatter();
		}
		return _mdsUpperCaseFormatter;
	}


}
