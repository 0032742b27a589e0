/*
 * Serves application settings as static lookups over one Properties object whose defaults are the
 * JVM system properties, so any key missing from the file falls back to a -D setting. The first
 * getProperty or setProperty call runs init, which picks the file through propertiesFile (standard
 * or special deployment layout), loads it and marks the class initialized. If loading fails the
 * flag stays false and the next lookup tries again. Typed helpers wrap getProperty with defaults
 * for missing or unparsable values. The finger port and batch size are cached after their first
 * call. The version string and a millisecond timestamp feed isVersionValid and the ship-date
 * checks.
 */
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
 * Maintains application-wide configuration properties
 */
public class AppProperties {

  /**
   * Must match the VERSION printed by AppValidator, since _ve is the MD5 digest of this exact
   * string.
   */
  private static String VERSION = "8.4.6.9";
  private static String _ve = "vbHG99MWTHXkGONW54SoDw==";
  /**
   * Milliseconds since the epoch, compared directly with Date.getTime() by the ship-date checks
   * below.
   */
  private static long _ms = 1211985563936L;

  ////////////////////////////////////////////////////////////////////////
  // Static fields
  ////////////////////////////////////////////////////////////////////////

  // DEFAULTS
  public static final int DEFAULT_MAX_HOSTED_CLIENTS = 10000;

  public static final String MAX_CLIENTS = "WHDmax_clients";

  public static final String SMTP_HOST_PROPERTY = "whd.smtp.host";
  public static final String SMTP_PORT_PROPERTY = "whd.smtp.port";

  // PROPERTY NAMES
  public static final String CONFIG_FILE_PROPERTY = "WHDconfig";
  public static final String HOSTED_PROPERTY = "WHDhosted";
  public static final String HOSTED_PASSWORD = "WHDhostedPassword";
  public static final String DEMO_PROPERTY = "WHDdemo";
  public static final String LIVE_DEMO_PROPERTY = "WHDliveDemo";
  public static final String TEST_MODE_PROPERTY = "TEST";
  public static final String SQL_DEBUG_PROPERTY = "WHDsql";

  public static final String USE_TIMEOUT_COUNTERS = "WHDtimeouts";
  public static final String EMAIL_CHECK_INTERVAL = "WHDEmailCheckInterval";
  public static final String DAEMON_INTERVAL = "WHDDaemonInterval";
  public static final String CLEANUP_DAEMON_INTERVAL = "WHDCleanupInterval";
  public static final String MESSAGE_CLOSER_INTERVAL =
    "WHDMessageCloserInterval";
  public static final String HOST_NAME_PROPERTY = "WHDhostName";
  public static final String SECURE_HOST_NAME_PROPERTY = "WHDsecureHostName";
  public static final String STD_DEPLOY = "whd.stdDeploy";
  public static final String DB_CONNECTIONS = "WHDconnections";
  public static final String CONCURRENT_REQUESTS = "WHDconcurrentRequests";
  public static final String FINGER_PORT = "WHDFingerPort";
  public static final String IGNORE_CLIENT_PASSWORD = "WHDIgnoreClientPassword";
  public static final String ASSET_ALERT_CHECK_INTERVAL =
    "WHDAssetAlertCheckInterval";
  public static final String ACTIVITY_MONITOR_MAX_INACTIVITY =
    "WHDActivityMonitorMaxInactivity";
  public static final String PRIVILEGED_NETWORKS = "WHDPrivilegedNetworks";
  public static final String URL_PORT = "WHDPort";
  public static final String URL_SSL_PORT = "WHDSecurePort";

  // WHD-specific wrapper around UTF16-LE-BOM character set
  public static final String UTF_16LE_BOM_CHARSET_NAME = "MDS-UTF-16LE-BOM";

  // Application names
  public static final String RD_APP_NAME = "WHDReminderDaemon.woa";
  public static final String HELPDESK_APP_NAME = "Helpdesk.woa";
  public static final String FRONTBASE_OPTIMISTIC_LOCKING =
      "WHDFrontbaseOptimisticLocking";
  
  /**
   * Relative to the application bundle path, giving Contents/Resources/fonts with '/' as the
   * separator; fontsFolder appends it.
   */
  private static final String FONTS_SUBFOLDER =
      "Contents" + File.separator + "Resources" + File.separator + "fonts";

  ////////////////////////////////////////////////////////////////////////
  // Static methods
  ////////////////////////////////////////////////////////////////////////

  public static boolean isStandardDeployment() {
    // Reads configProps directly instead of calling getProperty, so it never triggers init. init
    // calls propertiesFile, which calls this method, so going through getProperty here would
    // recurse. Before the file is loaded, only the system-property defaults are visible.
    String prop = configProps.getProperty(STD_DEPLOY);
    return (prop != null && (prop.toLowerCase().equals("true") ||
                             prop.toLowerCase().equals("yes") ||
                             prop.equals("1")));
  }

  public static boolean isWindows() {
    // Any os.name that starts with "win", in any case, counts.
    return System.getProperty("os.name").toLowerCase().startsWith("win");
  }
  
  /**
   * MD5.encrypt returns the digest with a "{MD5}" prefix, which AppValidator strips when printing
   * _ve, so the prefix is added back here before comparing.
   */
  public static boolean isVersionValid() { return MD5.encrypt(VERSION).equals("{MD5}" + _ve); }
  
  public static boolean isClockAfterShipDate() { 
    // True only when the current clock is strictly later than _ms.
    boolean isAfter = new Date().getTime() > _ms;
    return isAfter;
  } 
  
  public static boolean isDateBeforeShipDate(Date date) { 
    boolean isBefore = date.getTime() < _ms;
    return isBefore;
  } 
  
  public static String appVersion() { return VERSION; }

  public static boolean isHosted() {
    // Presence alone counts: any value, even "false" or empty, makes the instance hosted.
    boolean _isHosted = getProperty(HOSTED_PROPERTY) != null;
    return _isHosted;
  }

  public static String privilegedNetworks() {
    String ip = getProperty(PRIVILEGED_NETWORKS);
    // Falls back to the loopback address when the property is missing or empty.
    if (MDSUtils.isEmptyOrNullString(ip)) {
      ip = "127.0.0.1";
    }
    return ip;
  }

  public static boolean isValidHosted() {
    String hostedPassword = getProperty(HOSTED_PASSWORD);
    // A missing password is hashed as the empty string, so the comparison still runs instead of
    // failing on null.
    hostedPassword = hostedPassword == null ? "" : hostedPassword;
    return "{MD5}<hosted-password-hash>".equals(MD5.encrypt(hostedPassword));
  }

  public static String hostedHostName() {
    String hostName = getProperty(HOST_NAME_PROPERTY);
    // Default host name when the property is missing or empty; secureHostedHostName follows the
    // same pattern.
    if (MDSUtils.isEmptyOrNullString(hostName)) {
      hostName = "service-host.example";
    }
    return hostName;
  }

  public static String secureHostedHostName() {
    String hostName = getProperty(SECURE_HOST_NAME_PROPERTY);
    if (MDSUtils.isEmptyOrNullString(hostName)) {
      hostName = "secure.service-host.example";
    }
    return hostName;
  }

  public static boolean isDemo() {
    // Like isHosted, any value of the property turns demo mode on; isLiveDemo works the same way.
    boolean _isDemo = getProperty(DEMO_PROPERTY) != null;
    return _isDemo;
  }

  public static boolean isLiveDemo() {
    boolean _isDemo = getProperty(LIVE_DEMO_PROPERTY) != null;
    return _isDemo;
  }

  public static int maxClients() {
    int maxClients = DEFAULT_MAX_HOSTED_CLIENTS;
    // Missing or non-numeric values fall back to 10000; "abc" gives 10000 and "500" gives 500.
    String maxClientsStr = getProperty(MAX_CLIENTS);
    if (maxClientsStr != null) {
      try {
        maxClients = Integer.parseInt(maxClientsStr);
      } catch (NumberFormatException e) {
        maxClients = DEFAULT_MAX_HOSTED_CLIENTS;
      }
    }
    return maxClients;
  }

  /**
   * Starts false in each JVM and changes only through the setter below.
   */
  private static boolean _hasPerformedStartupDataUpdate = false;

  public static void setHasPerformedStartupDataUpdate(boolean flag) {
    _hasPerformedStartupDataUpdate = flag;
  }

  public static boolean hasPerformedStartupDataUpdate() {
    return _hasPerformedStartupDataUpdate;
  }


  public static String getProperty(String key) {
    // Loads the file on first use; if init failed the flag stays false, so every later lookup
    // retries loading.
    if (!initialized) {
      init();
    }
    return configProps.getProperty(key);
  }

  public static int getIntProperty(String key) {
    // -1 marks a missing, empty or unparsable value, so "80x" gives -1; securePort and
    // insecurePort pass this -1 through when a port is unset.
    int value = -1;
    String valueStr = getProperty(key);
    if (!MDSUtils.isEmptyOrNullString(valueStr)) {
      try {
        value = Integer.parseInt(valueStr);
      } catch (Exception e) {
        value = -1;
      }
    }
    return value;
  }

  public static boolean getBooleanProperty(String key) {
    // Accepts "true" or "yes" in any case, or exactly "1"; anything else, including null, is
    // false.
    String prop = getProperty(key);
    return prop != null && (prop.toLowerCase().equals("true") ||
                            prop.toLowerCase().equals("yes") ||
                            prop.equals("1"));
  }

  public static void setProperty(String key, String value) {
    if (!initialized) {
      init();
    }
    // Errors are logged but not thrown; a null value is then stored as an empty string.
    if (key == null || value == null) {
      _logger.error("INTERNAL ERROR: Setting AppProperty with key='" + key +
                    "' value='" + value + "'");
    }
    if (value == null) {
      _logger.error("                Replacing null property value " +
                    "with empty String (\"\").");
      value = "";
    }
    // Goes into the loaded properties and shadows any system property with the same key.
    configProps.setProperty(key, value);
  }

  ////////////////////////////////////////////////////////////////////////
  // Ports
  ////////////////////////////////////////////////////////////////////////

  public static int securePort() {
    return getIntProperty(URL_SSL_PORT);
  }

  public static int insecurePort() {
    return getIntProperty(URL_PORT);
  }

  ////////////////////////////////////////////////////////////////////////
  // Files and folders
  ////////////////////////////////////////////////////////////////////////

  public static File standardDeploymentConfFolder() throws java.io.IOException {

    // The conf folder is found at a fixed depth above the application, so this works only in the
    // standard layout.
    if (!isStandardDeployment()) {
      throw new RuntimeException("INTERNAL ERROR: Attempt to get " +
                                 "conf folder while launched from " +
                                 "non-standard deployment.");
    }

    String path = WOApplication.application().path();
    File appFile = new File(path);
    appFile = new File(appFile.getCanonicalPath());

    // Five levels up from the canonical application path, so /a/whd/b/c/d/e/App.woa gives /a/whd
    // and then /a/whd/conf/. Canonicalizing first resolves links and "..", so the levels are
    // counted on the real path.
    String whdDir = appFile.getParentFile().getParentFile().
        getParentFile().getParentFile().getParent();
    return new File(whdDir + File.separator + "conf" + File.separator);
  }

  public static File specialDeploymentPropertiesFile() {
    // An explicit WHDconfig system property wins. Otherwise ".properties" is appended to the
    // bundle path, and the reminder daemon is pointed at the help desk's file, so
    // /x/WHDReminderDaemon.woa gives /x/Helpdesk.woa.properties.
    String configFile = System.getProperty(CONFIG_FILE_PROPERTY);
    if (configFile == null || "".equals(configFile.trim())) {
      configFile = WOApplication.application().path();
      if (configFile.endsWith(RD_APP_NAME)) {
        configFile =  configFile.substring(
          0, configFile.indexOf(RD_APP_NAME)) + HELPDESK_APP_NAME;
      }
      configFile = configFile + ".properties";
    }
    return new File(configFile);
  }

  public static File propertiesFile()
    throws IOException {
    File configFile;
    // In the standard layout WHDconfig is used if set; otherwise .whd.properties in the conf
    // folder. Any other layout uses specialDeploymentPropertiesFile.
    if (isStandardDeployment()) {
      String configFileProp = System.getProperty(CONFIG_FILE_PROPERTY);
      if (!MDSUtils.isEmptyOrNullString(configFileProp)) {
        configFile = new File(configFileProp);
      } else {
        configFile = new File(standardDeploymentConfFolder().getCanonicalPath() +
                              File.separator + ".whd.properties");
      }
    } else {
      configFile = specialDeploymentPropertiesFile();
    }
    return configFile;
  }

  public static String applicationFolder() {
    // Strips a trailing bundle name, so /x/Helpdesk.woa gives /x/; a path ending in neither name
    // is returned unchanged.
    String applicationFolder = WOApplication.application().path();
    if (applicationFolder.endsWith("WHDReminderDaemon.woa")) {
      applicationFolder = applicationFolder.substring(
          0,
          applicationFolder.indexOf("WHDReminderDaemon.woa"));
    }
    if (applicationFolder.endsWith("Helpdesk.woa")) {
      applicationFolder = applicationFolder.substring(
          0,
          applicationFolder.indexOf("Helpdesk.woa"));
    }
    return applicationFolder;
  }

  public static String fontsFolder() {
    return WOApplication.application().path() + File.separator + FONTS_SUBFOLDER;
  }

  private static void init() {
    String configFile = "<none>";
    try {
      InputStream in = new FileInputStream(propertiesFile());
      try {
        // Loads into the shared configProps; keys from the file override the system-property
        // defaults.
        configProps.load(in);
      } finally {
        in.close();
      }
      // Set only after a successful load, so an IOException leaves the class uninitialized and the
      // next getProperty tries again.
      initialized = true;
      _logger.info("Using properties file '" + propertiesFile() + "'");
    } catch (IOException e) {
      _logger.error("Could not load properties file: " + e, e);
    }
  }

  public static void showProps() {
    // propertyNames includes the system-property defaults, so JVM properties are listed too, each
    // logged at error level.
    Enumeration propNames = configProps.propertyNames();
    _logger.error("Using the following configuration properties:");
    while (propNames.hasMoreElements()) {
      String key = (String)propNames.nextElement();
      _logger.error(key + "=" + getProperty(key));
    }
  }

  public static boolean isConcurrentRequestsAllowed() {
    return getBooleanProperty(CONCURRENT_REQUESTS);
  }

  private static Number _fingerPort = null;

  public static int fingerPort() {
    // Computed once and cached. The default is 79 when the property is unset or unparsable, and -1
    // is logged as disabling the finger server.
    if (_fingerPort == null) {
      int port = 79;
      String portStr = getProperty(FINGER_PORT);
      if (portStr != null) {
        try {
          port = Integer.parseInt(portStr);
          if (port == -1) {
            _logger.info("-1 specified for finger port. Finger server disabled.");
          } else {
            _logger.info("Using port " + port + " for finger server.");
          }
        } catch (NumberFormatException ignored) {
          _logger.error("Invalid finger port specified for WHDFingerPort." +
                               " Will attempt to use 79.");
        }
      }
      _fingerPort = new Integer(port);
    }
    return _fingerPort.intValue();
  }

  public static int dbConnectionCount() {
    // -1 when the property is missing or not a number.
    int count = -1;
    String countStr = getProperty(DB_CONNECTIONS);
    if (countStr != null) {
      try {
        count = Integer.parseInt(countStr);
      } catch(NumberFormatException e) {
        _logger.error("Could not parse DB connection count from '" +
            countStr + "': " + e);
      }
    }
    return count;
  }

  static public boolean isTestMode() {
    return getBooleanProperty(TEST_MODE_PROPERTY);
  }

  static public boolean isSqlDebugMode() {
    return getBooleanProperty(SQL_DEBUG_PROPERTY);
  }

  static public String helpMessagesFilePath() {
    if (isTestMode()) {
      String helpMessagesFile = WOApplication.application().path();
      try {
        // The path is cut just before "build/", so /w/proj/build/Helpdesk.woa leads to
        // /w/proj/Resources/labels/ plus the help file name and ".properties". With no "build/",
        // indexOf gives -1 and substring throws, which is rethrown with the path.
        helpMessagesFile = helpMessagesFile.substring(
            0, helpMessagesFile.indexOf("build/"));
      } catch (StringIndexOutOfBoundsException e) {
        _logger.error("Could not find help messages properties file");
        throw new RuntimeException("Could not find help messages properties" +
                                   " file.  Application path: " + helpMessagesFile);
      }
      helpMessagesFile = helpMessagesFile + "Resources/labels/" +
          LocalizationUtils.HELP_MESSAGES_FILE_NAME +
          ".properties";
      _logger.info("Using Help Messages File '" + helpMessagesFile + "'");
      return helpMessagesFile;
    } else {
      // Outside test mode no path is offered, and every call throws.
      throw new RuntimeException("Could not find help messages properties file");
    }
  }

  ////////////////////////////////////////////////////////////////////////
  // Batch modification (mass action) functionality
  ////////////////////////////////////////////////////////////////////////

  public static final Integer MAX_POSSIBLE_BATCH_SIZE = new Integer(1000);
  public static final Integer DEMO_MAX_BATCH_SIZE = new Integer(100);
  public static final Integer HOSTED_MAX_BATCH_SIZE = new Integer(250);

  private static Integer _maxAllowableBatchSize = null;

  /**
   * Return the max number of objects that can be operated on at once
   * Using batch modification mode.
   *
   * @return the max number of objects to allow in batch modification mode
   */
  public static Integer maxAllowableBatchSize() {
    // Decided once per JVM, with demo taking precedence over hosted, giving 100, 250 or 1000;
    // later property changes do not alter the cached value.
    if (_maxAllowableBatchSize == null) {
      if (isDemo()) {
        _maxAllowableBatchSize = DEMO_MAX_BATCH_SIZE;
      } else if (isHosted()) {
        _maxAllowableBatchSize = HOSTED_MAX_BATCH_SIZE;
      } else {
        _maxAllowableBatchSize = MAX_POSSIBLE_BATCH_SIZE;
      }
    }
    return _maxAllowableBatchSize;
  }

  public static boolean ignoreClientPassword() {
    return getBooleanProperty(IGNORE_CLIENT_PASSWORD);
  }

      public static boolean frontbaseOptimisticLocking() {
        return getBooleanProperty(FRONTBASE_OPTIMISTIC_LOCKING);
      }


  ////////////////////////////////////////////////////////////////////////
  // Static data members
  ////////////////////////////////////////////////////////////////////////
  private static Properties configProps = new Properties(System.getProperties());
  /**
   * configProps above defaults to the JVM system properties; this flag is read and set only by
   * getProperty, setProperty and init.
   */
  private static boolean initialized = false;

  ////////////////////////////////////////////////////////////////////////
  // Logging
  ////////////////////////////////////////////////////////////////////////
  protected static Logger _logger =
    LoggerUtils.getLogger(AppProperties.class);
}
