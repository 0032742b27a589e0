package com.bravelin.whd;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MD5;
import com.bravelin.util.MDSUtils;
import com.webobjects.appserver.WOApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Keeps track of general application properties that are used almost everywhere.
 */

public class AppProperties {

	/** the version of the application */
    private static String VERSION = "7.3.3";

    /**
     * MD5 of VERSION without the "{MD5}" prefix, as printed by AppValidator. It must be
     * regenerated whenever VERSION changes.
     */
    private static String _ve = "shC4qgnBLby0oYKBNiJ5Cw==";	// MD5 encryption of version
    /**
     * A point in time in epoch milliseconds, compared against the current clock.
     */
    private static long _ms =1115223844643L;										// milliseconds time
    
    public static final int DEFAULT_MAX_HOSTED_CLIENTS = 10000;
    
    public static final String MAX_CLIENTS = "WHDmax_clients";
    
    public static final String SMTP_HOST_PROPERTY = "whd.smtp.host";
	public static final String SMTP_PORT_PROPERTY = "whd.smtp.port";
	
    public static final String CONFIG_FILE_PROPERTY = "WHDconfig";
    public static final String HOSTED_PROPERTY = "WHDhosted";
    public static final String DEMO_PROPERTY = "WHDdemo";
    public static final String TEST_MODE_PROPERTY = "TEST";
	public static final String SQL_DEBUG_PROPERTY = "WHDsql";
	public static final String USE_TIMEOUT_COUNTERS = "WHDtimeouts";
	public static final String EMAIL_CHECK_INTERVAL = "WHDEmailCheckInterval";
	public static final String DAEMON_INTERVAL = "WHDDaemonInterval";
	public static final String CLEANUP_DAEMON_INTERVAL = "WHDCleanupInterval";
	public static final String MESSAGE_CLOSER_INTERVAL = "WHDMessageCloserInterval";
	public static final String HOST_NAME_PROPERTY = "WHDhostName";
	public static final String SECURE_HOST_NAME_PROPERTY = "WHDsecureHostName";
	public static final String STD_DEPLOY ="whd.stdDeploy";
	
	public static final String DB_CONNECTIONS = "WHDconnections";
	public static final String CONCURRENT_REQUESTS = "WHDconcurrentRequests";
	
	public static final String FINGER_PORT = "WHDFingerPort";
	
	public static final String RD_APP_NAME = "WHDReminderDaemon.woa";
	public static final String HELPDESK_APP_NAME = "Helpdesk.woa";
	
	private static final String FONTS_SUBFOLDER = "Contents" + File.separator + "Resources" + File.separator + "fonts";

	public static boolean isWindows()
	{
		// Matching is case-insensitive on the start of os.name, so every "Windows ..." value
		// counts.
		String osName = (String)System.getProperty("os.name");
		
		return (osName.toLowerCase().startsWith("win"));
	}
	
    public static boolean isVersionValid()
    {
        // MD5.encrypt returns its result with a "{MD5}" prefix, so the prefix is added back to the
        // stored digest before comparing.
        return MD5.encrypt(VERSION).equals("{MD5}" + _ve);
    }
    
    public static boolean isClockAfterShipDate()
    {
        Date now = new Date();
        
        // Strictly greater, so the result is false at exactly _ms.
        return (now.getTime() > _ms);
    }
    
	public static String appVersion() {

		return VERSION;
	}

	/**
	 * Defaults are the JVM system properties. Keys missing from the config file therefore fall
	 * back to -D settings.
	 */
	private static Properties configProps = new Properties(System.getProperties());
	
	private static boolean initialized = false;
	/** Flag notifying other objects whether the startup data has been updated. */
	private static boolean _hasPerformedStartupDataUpdate = false;

	private static Number _fingerPort = null;
	
	protected static Logger _logger =  LoggerUtils.getLogger(AppProperties.class);
	
	/**
	 * Checks if the application is using the hosting configuration. If the system property WHDhosted is set it is assumed that this
	 * application is meant to be accessed via the Web as opposed to an intranet environment.
	 */
	public static boolean isHosted() {

		// Only presence matters: any value, even "false", turns hosting on.
		boolean _isHosted = getProperty(HOSTED_PROPERTY) != null;

		return _isHosted;
	}

	public static String hostedHostName() {

		String hostName = getProperty(HOST_NAME_PROPERTY);
		if (MDSUtils.isEmptyOrNullString(hostName)) {
			hostName = "hosted.example";
		}
		return hostName;
	}

	public static String secureHostedHostName() {

		String hostName = getProperty(SECURE_HOST_NAME_PROPERTY);
		if (MDSUtils.isEmptyOrNullString(hostName)) {
			hostName = "secure.hosted.example";
		}
		return hostName;
	}
	
	public static boolean isDemo() {

		// Only presence matters, as with isHosted.
		boolean _isDemo = getProperty(DEMO_PROPERTY) != null;

		return _isDemo;
	}

	public static int maxClients() {
		int maxClients = DEFAULT_MAX_HOSTED_CLIENTS;
		String maxClientsStr = getProperty(MAX_CLIENTS);
		if (maxClientsStr != null) {
			try {
				// A value that does not parse falls back to DEFAULT_MAX_HOSTED_CLIENTS.
				maxClients = Integer.parseInt(maxClientsStr);
			} catch (NumberFormatException e) {
				maxClients = DEFAULT_MAX_HOSTED_CLIENTS;
			}
		}
		return maxClients;
	}


	public static void setHasPerformedStartupDataUpdate(boolean flag) {
		_hasPerformedStartupDataUpdate = flag;
	}

	public static boolean hasPerformedStartupDataUpdate() {
		return _hasPerformedStartupDataUpdate;
	}

	/**
	 * Gets the value associated with the WHD property key.
	 */
	public static String getProperty(String key) {

		// init sets initialized only after the file loads. If loading fails, every later call
		// tries again.
		if (!initialized) {
			init();
		}
		return configProps.getProperty(key);
	}

	/**
	 * Gets the boolean associated with the WHD property key. The value is boolean if it is either "true" or "yes".
	 */
	public static boolean getBooleanProperty(String key) {
		String prop = getProperty(key);
		 // Case-insensitive. Only "true" and "yes" give true; a missing key or any other text
		 // gives false.
		 if (prop != null && (prop.toLowerCase().equals("true") || prop.toLowerCase().equals("yes"))) {
			return true;
		}else {
			return false;
		}
	}

	/**
	 * Sets the value associated with the WHD property key.
	 */
	public static void setProperty(String key, String value) {

		if (!initialized) {
			init();
		}
		
		// warn about null setting property
		if (key == null || value == null)
            _logger.error("INTERNAL ERROR: Setting AppProperty with key='" + key + "' value='" + value + "'");
		
		// prevent null pointer exception
		
		if (value == null) {
			_logger.error("                Replacing null property value with empty String (\"\").");
			// Properties, being a Hashtable, rejects null values.
			value = "";
		}
		
		configProps.setProperty(key, value);
	}

	public static String configFilePath() {

		String configFile = System.getProperty(CONFIG_FILE_PROPERTY);
		// With no WHDconfig set, the file is derived from the bundle path. The reminder daemon
		// maps onto the Helpdesk bundle so both apps read one file. For example,
		// "/apps/WHDReminderDaemon.woa" becomes "/apps/Helpdesk.woa.properties".
		if (configFile == null || "".equals(configFile.trim())) {
			configFile = WOApplication.application().path();
			if (configFile.endsWith(RD_APP_NAME)) {
				configFile = configFile.substring(0, configFile.indexOf(RD_APP_NAME)) + HELPDESK_APP_NAME;
			}
			configFile += ".properties";
		}

		return configFile;
	}
	
	public static String applicationFolder() {
		
		String applicationFolder = WOApplication.application().path();
		// Strips either bundle name to get the containing folder. For example,
		// "/apps/Helpdesk.woa" becomes "/apps/".
		if (applicationFolder.endsWith(RD_APP_NAME)) {
			applicationFolder = applicationFolder.substring(0, applicationFolder.indexOf(RD_APP_NAME));
		}
		if (applicationFolder.endsWith(HELPDESK_APP_NAME)) {
			applicationFolder = applicationFolder.substring(0,applicationFolder.indexOf(HELPDESK_APP_NAME));	
		}
		
		return applicationFolder; 		
	}
	
	public static String fontsFolder() {
		return WOApplication.application().path() + File.separator + FONTS_SUBFOLDER;
	}
	
	private static void init() {
		
		String configFile = "<none>";
		try {
			configFile = configFilePath();
			InputStream in = new FileInputStream(configFile);
			try {
				configProps.load(in);
			} finally {
				in.close();
			}
			// Set only after a successful load. An IOException is logged and leaves the flag
			// false.
			initialized = true;
			_logger.info("Using config file '" + configFile + "'");
		} catch (IOException ioe) {
			_logger.error("Could not read config file '" + configFile + "'", ioe);
		}
	}

	/**
	 * Utility method for debugging. Prints out configuration property strings.
	 */
	public static void showProps() {

		Enumeration propNames = configProps.propertyNames();

		_logger.error("Using the following configuration properties:");

		while (propNames.hasMoreElements()) {
			String key = (String) propNames.nextElement();
			// getProperty also resolves keys that come from the system-property defaults.
			_logger.error(key + "=" + getProperty(key));
		}
	}
	
	/**
	 * Application should respond to concurrent HTTP requests.
	 */
	public static boolean isConcurrentRequestsAllowed() {
		return getBooleanProperty(CONCURRENT_REQUESTS);
	}
	
	public static int fingerPort() {
		
		// Computed once and cached, so later changes to WHDFingerPort have no effect.
		if (_fingerPort == null) {
			int port = 79;
			String portStr = getProperty(FINGER_PORT);
			if (portStr != null) {
				try {
					port = Integer.parseInt(portStr);
					// -1 is passed through as the value that turns the finger server off.
					if (port == -1) {
						_logger.info("-1 specified for finger port. Finger server disabled.");
					}
					else {
						_logger.info("Using port " + port + " for finger server.");
					}					
				}
				catch (NumberFormatException nfe) {
					// On a parse failure, port keeps its default of 79.
					_logger.error("Invalid finger port specified for " + FINGER_PORT + ". Will attempt to use 79.");
				}
			}
			_fingerPort = new Integer(port);
		}
		
		return _fingerPort.intValue();
	}
	
	/** Returns the number of database connections specified through the
	 *  WHDconnections property, -1 if no value is set.
	 */
	public static int dbConnectionCount() {
		
		int count = -1;
		
		String countStr = getProperty(DB_CONNECTIONS);
		
		if (countStr != null) {
			try {
				// A value that does not parse is logged, and the method then returns -1 as if the
				// key were unset.
				count = Integer.parseInt(countStr);
			}
			catch (NumberFormatException nfe) {
				_logger.error("Could not parse DB connection count from '" + countStr + "': " + nfe);
			}
		}
		
		return count;
	}

	/** Test mode means we're in development and not in production.
	 */
	public static boolean isTestMode() {
		return getBooleanProperty(TEST_MODE_PROPERTY);
	}

	public static boolean isSqlDebugMode() {
		return getBooleanProperty(SQL_DEBUG_PROPERTY);
	}
	
	/** Special property file containing explanatory help for many text fields in application. Currently
	 *  in labels subdirectory of source repository.
	 */
	public static String helpMessagesFilePath() {
		// Only test mode resolves a path, from the build tree. Any other mode throws.
		if (isTestMode()) {
			String helpMessagesFile = WOApplication.application().path();
			try {
				// If "build/Helpdesk.woa" is absent, substring(0, -1) throws. The full application
				// path is then kept as the base.
				helpMessagesFile = helpMessagesFile.substring(0, helpMessagesFile.indexOf("build/Helpdesk.woa"));
			}
			catch (StringIndexOutOfBoundsException e) {
				_logger.error("Could not find help messages properties file");
			}
			helpMessagesFile += "labels/" + LocalizationUtils.HELP_MESSAGES_FILE_NAME + ".properties";	
			return helpMessagesFile;
		}
		else {
			throw new RuntimeException("Could not find help messages properties file");
		}
	}
	
}
