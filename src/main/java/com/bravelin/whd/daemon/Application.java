/*
 * Starts the background service behind the web application and runs its recurring jobs. The
 * constructor sets up the root log4j logger, logs the loaded packages and Java runtime details,
 * reads the hosted flag and then calls startTimers. startTimers creates every daemon with one
 * shared lock object and hands them to daemon-thread Timers: some get their own schedule, and
 * several run one after another inside a single repeating task whose period comes from interval().
 * Each request is handled with an NDC tag of application number and session ID, and the formatter
 * getters build their object on first use and reuse it after that.
 */
package com.bravelin.whd.daemon;

import com.bravelin.util.BBCodeFOFormatter;
import com.bravelin.util.BBCodeFormatter;
import com.bravelin.util.BBCodeTextFormatter;
import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSApplication;
import com.bravelin.util.MDSHtmlFormatter;
import com.bravelin.util.MDSUpperCaseFormatter;
import com.bravelin.util.MDSWhitespaceOnlyHtmlFormatter;
import com.bravelin.whd.AppProperties;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSNotification;
import com.webobjects.foundation.NSNumberFormatter;
import com.webobjects.foundation._NSUtilities;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

public class Application extends MDSApplication {
	/**
	 * Assigned in the constructor, so the static listPackages and the timer tasks that log through
	 * it must run only after an Application has been constructed.
	 */
	private static Logger _logger;

	/**
	 * Floor, in seconds, that interval() applies after reading any override; for example,
	 * WHDDaemonInterval=30 becomes 60.
	 */
	public static int MIN_DAEMON_INTERVAL = 60;

	/**
	 * Default period in seconds for the grouped daemon task when the application is not hosted;
	 * hosted installations use DEFAULT_HOSTED_DAEMON_INTERVAL (600) instead.
	 */
	public static int DEFAULT_DAEMON_INTERVAL = 300;

	public static int DEFAULT_HOSTED_DAEMON_INTERVAL = 600;

	public Application() {
		super();

		/*
		 * Log4J
		 */
		_logger = Logger.getRootLogger();
		// Runs before any other log call so that everything below goes through the configured
		// appenders.
		LoggerUtils.initLoggersForApplication(_logger, application());
		_logger.info("Welcome to " + name() + "!");

		Class mainClass = _NSUtilities.classWithName("Main");
		_logger.error("mainClass is of type " + mainClass.getName());

		listPackages();
		_logger.info("Java version = "
				+ AppProperties.getProperty("java.version"));
		_logger.info("Java home = " + AppProperties.getProperty("java.home"));
		_logger.info("Java ext dirs = "
				+ AppProperties.getProperty("java.ext.dirs"));
		_logger
				.info("Java classpath = "
						+ AppProperties.getProperty("java.class.path"));

		// Called only for its effect; the returned dictionary is discarded.
		LocalizationUtils.defaultTranslationDictionary();

		if (AppProperties.isTestMode()) {
			_logger.warn("RUNNING IN TEST MODE!");
		}

		// Stored on the instance and returned by isHosted(); interval() and startTimers read
		// AppProperties.isHosted() directly instead of this field.
		isHosted = AppProperties.getBooleanProperty("WHDhosted");
		if (isHosted) {
			_logger.info("Running hosted application");
		}

		// interval() is evaluated here only for the message; startTimers calls it again when it
		// schedules the tasks.
		_logger.info("Daemons will fire every " + interval()
				+ " seconds. (Set using -D"
				+ "WHDDaemonInterval" + "=<seconds>)");

		/*
		 * Initialize and schedule the daemons.
		 */
		startTimers();
	}

	boolean hasLoadedLdap = false;

	public boolean isHosted;

	/**
	 * Set to true only by main, before WOApplication.main constructs the application. startTimers
	 * passes it to ActivityMonitor, so an instance created any other way sees false.
	 */
	private static boolean _isRunningInMonitor = false;

	public static void main(String argv[]) {
		_isRunningInMonitor = true;
		WOApplication.main(argv, Application.class);
	}

	protected Class _sessionClass() {
		return com.bravelin.whd.daemon.Session.class;
	}

	public WOResponse dispatchRequest(WORequest aRequest) {
		/*
		 * If you don't want NDC to display the application number and session,
		 * comment out the following lines
		 */
		LoggerUtils.initNdcIfNecessary();
		// Tags every log line written while this request is handled with the application number
		// and session ID. The pop below restores the thread's NDC stack for the next request,
		// whether or not dispatch completes normally.
		NDC.push(aRequest.applicationNumber() + " (" + aRequest.sessionID()
				+ ")");

		try {
			return super.dispatchRequest(aRequest);
		} finally {
			/*
			 * If you don't want NDC to display the application number and session,
			 * comment out the following line
			 */
			NDC.pop();
		}
	}

	/**
	 * A null page name falls back to the DaemonMain component, so a request that names no page
	 * still gets that page.
	 */
	public WOComponent pageWithName(String s, WOContext wocontext) {
		if (s == null) {
			s = "com.bravelin.whd.daemon.DaemonMain";
		}
		return super.pageWithName(s, wocontext);
	}

	/**
	 * Writes a marker to standard output and the current call stack to standard error, which shows
	 * the call path that delivered the notification.
	 */
	public void erxLogConfigurationDidChange(NSNotification notification) {
		System.out.println("erxLogConfigurationDidChange");
		new Exception("STACK TRACE").printStackTrace();
	}

	public void applicationDidFinishLaunching(NSNotification notification) {
		_logger.info("Application.applicationDidFinishLaunching()...");
	}

	public static void listPackages() {
		_logger.info(packagesListString());
	}

	/**
	 * Produces one line per package known to the class loader, in the form "1: name:
	 * title(vendor), version: v [spec: title: vendor version]". Any attribute the package does not
	 * declare prints as "null".
	 */
	public static String packagesListString() {
		Package[] allPackages = Package.getPackages();
		String msg = "Loaded Packages: \n";
		for (int i = 0; i < allPackages.length; i++) {
			msg += "" + (i + 1) + ": " + allPackages[i].getName() + ": "
					+ allPackages[i].getImplementationTitle() + "("
					+ allPackages[i].getImplementationVendor() + ")"
					+ ", version: " + allPackages[i].getImplementationVersion()
					+ " [spec: " + allPackages[i].getSpecificationTitle() + ": "
					+ allPackages[i].getSpecificationVendor() + " "
					+ allPackages[i].getSpecificationVersion() + "]" + "\n";
		}
		return msg;
	}

	/**
	 * The lock created here is passed to every daemon constructor; AssetAlertDaemon.run
	 * synchronizes on it, which keeps its database work from overlapping with any other task that
	 * holds the same lock.
	 */
	public void startTimers() {
		// A Timer built with true runs its thread as a daemon, so these schedules do not keep the
		// JVM alive. Every task scheduled on this one Timer shares a single thread, so a slow task
		// delays the tasks after it.
		Timer timer = new Timer(true);

		Object lock = new Object();
		final WHDEmailTicketDaemon emailDaemon = new WHDEmailTicketDaemon(lock);
		// Each Timer here starts after 30 seconds and then repeats every emailDaemon.interval()
		// seconds. Because each one has its own thread, it runs independently of the grouped
		// daemons below.
		new Timer(true).schedule(emailDaemon, 30 * 1000,
				(emailDaemon.interval() * 1000));

		final ActivityMonitor activityMonitor = new ActivityMonitor(
				_isRunningInMonitor);
		new Timer(true).schedule(activityMonitor, 30 * 1000,
				(emailDaemon.interval() * 1000));

		// The finger server starts only when the application is not hosted and fingerPort() is not
		// -1.
		if (!AppProperties.isHosted() && AppProperties.fingerPort() != -1) {
			new FingerServer(emailDaemon, activityMonitor);
		}

		final TaskDaemon taskDaemon = new TaskDaemon(lock);

		final WHDLdapSyncDaemon ldapDaemon = new WHDLdapSyncDaemon(lock);

		final AlertDaemon alertDaemon = new AlertDaemon(lock);

		// Runs the alert daemon once at once, on the constructing thread, before any timer has
		// fired.
		alertDaemon.run();

		final BackupDaemon backupDaemon = new BackupDaemon(lock);

		final TicketCloserDaemon ticketCloserDaemon = new TicketCloserDaemon(
				lock);

		final ClientReminderDaemon clientReminderDaemon = new ClientReminderDaemon(
				lock);

		final ServiceExpirationDaemon serviceExpirationDaemon = new ServiceExpirationDaemon(
				lock);

		_logger.info("Setting timer interval to " + (interval()) + " seconds...");
		// The daemons run in a fixed order on one thread, then a garbage collection runs and
		// memory use is logged. The first run comes after half the interval and later runs follow
		// every interval; with the default of 300 seconds, that is at 150 s, 450 s, 750 s and so
		// on.
		timer.schedule(new TimerTask() {
			public void run() {
				LoggerUtils.initNdcIfNecessary();

				taskDaemon.run();
				ldapDaemon.run();
				alertDaemon.run();
				backupDaemon.run();
				ticketCloserDaemon.run();
				clientReminderDaemon.run();
				serviceExpirationDaemon.run();

				// Collects first so that the line logged next reflects memory that is actually
				// retained.
				System.gc();
				_logger.info(memFreeString());
			}
		}, (interval()) * 1000 / 2, (interval()) * 1000);

		// This task and the three below use each daemon's own interval() as both delay and period,
		// and they share the thread of the grouped task above. For example, AssetAlertDaemon's
		// value of 3600 makes its first run one hour after startup.
		final WHDCleanupDaemon cleanupDaemon = new WHDCleanupDaemon(lock);
		timer.schedule(cleanupDaemon, (cleanupDaemon.interval() * 1000),
				(cleanupDaemon.interval() * 1000));

		MessageCloserDaemon messageCloserDaemon = new MessageCloserDaemon(lock);
		timer.schedule(messageCloserDaemon,
				(messageCloserDaemon.interval() * 1000),
				(messageCloserDaemon.interval() * 1000));

		SupportExpirationDaemon supportExpDaemon = new SupportExpirationDaemon(
				lock);
		timer.schedule(supportExpDaemon,
				(supportExpDaemon.interval() * 1000),
				(supportExpDaemon.interval() * 1000));

		AssetAlertDaemon assetAlertDaemon = new AssetAlertDaemon(lock);
		timer.schedule(assetAlertDaemon,
				(assetAlertDaemon.interval() * 1000),
				(assetAlertDaemon.interval() * 1000));

	}

	/**
	 * Starts from 600 seconds when hosted or 300 when not, replaces that with WHDDaemonInterval if
	 * the property is set, then raises anything below 60 to 60. For example, hosted with no
	 * property gives 600, and "45" gives 60.
	 */
	public static int interval() {
		int interval = AppProperties.isHosted() ? DEFAULT_HOSTED_DAEMON_INTERVAL
				: DEFAULT_DAEMON_INTERVAL;
		String intervalStr = AppProperties
				.getProperty("WHDDaemonInterval");
		if (intervalStr != null) {
			// A value that is not an integer throws NumberFormatException to the caller. Callers
			// multiply the result by 1000 as an int, so values above 2147483 seconds overflow.
			interval = Integer.parseInt(intervalStr); // in seconds

		}

		if (interval < MIN_DAEMON_INTERVAL) {
			interval = MIN_DAEMON_INTERVAL;
		}
		return interval;
	}

	// Used, total and percent-used heap memory in MB, for logging.
	public static String memFreeString() {
		NSNumberFormatter formatter = new NSNumberFormatter("#,##0.00000");
		Runtime rt = Runtime.getRuntime();
		// Divides by 1,000,000, so these are decimal megabytes. For example, with 200,000,000
		// bytes total and 50,000,000 free, the used figure is 150.00000.
		float freeMem = rt.freeMemory() / 1000000f;
		float totalMem = rt.totalMemory() / 1000000f;
		float usedMem = totalMem - freeMem;
		String usedMemStr = formatter.stringForObjectValue(new Float(usedMem));
		String totalMemStr = formatter.stringForObjectValue(new Float(
				totalMem));
		// The int cast truncates: 150 used of 200 total gives "75", and 74.9 would give "74".
		String percentUsedStr = String.valueOf((int) (usedMem / totalMem * 100f));
		return ("\t" + usedMemStr + "\tMB used, " + totalMemStr
				+ "MB total (" + percentUsedStr + "%)");
	}

	/**
	 * Returns the WHDhosted value read at construction, not a fresh lookup through AppProperties.
	 */
	public boolean isHosted() {
		return isHosted;
	}

	public boolean isTestMode() {
		return AppProperties.isTestMode();
	}
	
	/**
	 * The default maximum number of clients. To override this value, use the
	 * WHDmax_clients property.
	 */
	public final int DEFAULT_MAX_HOSTED_CLIENTS =  10000; 
	
	/**
	 * An unset or unparseable WHDmax_clients gives 10000. Any integer that parses is returned as
	 * it is, including 0 or a negative number; for example, "50" gives 50 and "abc" gives 10000.
	 */
	public int maxClients() {
		int maxClients = DEFAULT_MAX_HOSTED_CLIENTS;
		String maxClientsStr = AppProperties.getProperty("WHDmax_clients");

		if (maxClientsStr != null) {
			try {
				maxClients = Integer.parseInt(maxClientsStr);
			} catch (NumberFormatException nfe) {
				maxClients = DEFAULT_MAX_HOSTED_CLIENTS;
			}
		}
		return maxClients;
	}

	/**
	 * This getter and the ones below it create their formatter on the first call and keep
	 * returning that same instance for the life of the application object.
	 */
	private MDSHtmlFormatter _mdsHtmlFormatter = null;
	public MDSHtmlFormatter htmlFormatter() {
		if (_mdsHtmlFormatter == null) {
			_mdsHtmlFormatter = new MDSHtmlFormatter();
		}
		return _mdsHtmlFormatter;
	}

	private MDSWhitespaceOnlyHtmlFormatter _mdsWhitespaceOnlyHtmlFormatter = null;

	public MDSWhitespaceOnlyHtmlFormatter whitespaceOnlyHtmlFormatter() {
		if (_mdsWhitespaceOnlyHtmlFormatter == null) {
			_mdsWhitespaceOnlyHtmlFormatter = new MDSWhitespaceOnlyHtmlFormatter();
		}
		return _mdsWhitespaceOnlyHtmlFormatter;
	}

	private MDSUpperCaseFormatter _mdsUpperCaseFormatter = null;
	public MDSUpperCaseFormatter mdsUpperCaseFormatter() {
		if (_mdsUpperCaseFormatter == null) {
			_mdsUpperCaseFormatter = new MDSUpperCaseFormatter();
		}
		return _mdsUpperCaseFormatter;
	}

	private BBCodeTextFormatter _bbCodeTextFormatter = null;
	public BBCodeTextFormatter bbCodeTextFormatter() {
		if (_bbCodeTextFormatter == null) {
			_bbCodeTextFormatter = new BBCodeTextFormatter();
		}
		return _bbCodeTextFormatter;
	}

	private BBCodeFOFormatter _bbCodeFOFormatter = null;
	public BBCodeFOFormatter bbCodeFOFormatter() {
		if (_bbCodeFOFormatter == null) {
			_bbCodeFOFormatter = new BBCodeFOFormatter();
		}
		return _bbCodeFOFormatter;
	}

	private BBCodeFormatter _bbCodeFormatter = null;
	public BBCodeFormatter bbCodeFormatter() {
		if (_bbCodeFormatter == null) {
			_bbCodeFormatter = new BBCodeFormatter();
		}
		return _bbCodeFormatter;
	}

}
