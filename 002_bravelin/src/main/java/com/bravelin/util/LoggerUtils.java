/*
 * Sets up log4j for the helpdesk and daemon applications. At startup, initLoggersForApplication
 * tags the thread's NDC, attaches a rolling file or console appender to the given root logger,
 * creates the fixed "whd…" logger hierarchy and sets the "whd" root to INFO so every other logger
 * inherits it. Once a database connection is valid, setDefaultLoggerLevelForLoggers lowers
 * everything to ERROR, applies per-logger levels stored as LoggerSetting records and, from the
 * Preference record, may replace the "whd" root's appenders with socket appenders. All methods
 * share the log4j repository, the "whd" root logger and the loggersSuccessfullyInitialized flag.
 */
package com.bravelin.util;

import com.bravelin.whd.AppProperties;
import com.bravelin.whd.LoggerSetting;
import com.bravelin.whd.Preference;
import com.webobjects.appserver.WOApplication;
import com.webobjects.eoaccess.EOObjectNotAvailableException;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSComparator;
import com.webobjects.foundation.NSDictionary;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.NDC;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.net.SocketAppender;

public class LoggerUtils {
    /**
     * Resolves this class through classForName and caches it in loggerUtilsClass, then names the
     * logger via getLogger, which prefixes LoggerInfo.appName to the package name. If appName were
     * "whd.helpdesk", the logger would be "whd.helpdesk.com.bravelin.util".
     */
    protected static Logger _logger = getLogger(LoggerUtils.loggerUtilsClass == null ? LoggerUtils.loggerUtilsClass = classForName("com.bravelin.util.LoggerUtils") : LoggerUtils.loggerUtilsClass);
    /**
     * Port used when a remote server entry has no port or a port that does not parse.
     */
    private static final int DEFAULT_PORT = 4445;

    public static final Level DEFAULT_LOGGER_LEVEL = Level.ERROR;
    /**
     * The dotted names below form a log4j hierarchy, so a level or appender set on a shorter name
     * reaches every longer one. For example, HELPDESK_WHD_UI_PKG is
     * "whd.helpdesk.com.bravelin.whd.ui".
     */
    public static final String WHD_ROOT_LOGGER = "whd";
    public static final String HELPDESK_APP = WHD_ROOT_LOGGER + ".helpdesk";
    public static final String HELPDESK_BRAVELIN_PKG = HELPDESK_APP + ".com.bravelin";
    public static final String HELPDESK_WHD_PKG = HELPDESK_BRAVELIN_PKG + ".whd";
    public static final String HELPDESK_WHD_IMPORTER_PKG = HELPDESK_WHD_PKG + ".importer";
    public static final String HELPDESK_WHD_UI_PKG = HELPDESK_WHD_PKG + ".ui";
    public static final String HELPDESK_WHD_UTIL_PKG = HELPDESK_WHD_PKG + ".util";
    public static final String HELPDESK_UTIL_PKG = HELPDESK_BRAVELIN_PKG + ".util";
    public static final String HELPDESK_UTIL_IMPORTER_PKG = HELPDESK_UTIL_PKG + ".importer";
    public static final String HELPDESK_LICENSE_PKG = HELPDESK_UTIL_PKG + ".license";

    public static final String DAEMON_APP = WHD_ROOT_LOGGER + ".daemon";
    public static final String DAEMON_DAEMONS = DAEMON_APP + ".daemons";
    public static final String DAEMON_DAEMONS_ALERT = DAEMON_DAEMONS + ".alert";
    public static final String DAEMON_DAEMONS_BACKUP = DAEMON_DAEMONS + ".backup";
    public static final String DAEMON_DAEMONS_CLEANUP = DAEMON_DAEMONS + ".cleanup";
    public static final String DAEMON_DAEMONS_EMAILTICKET = DAEMON_DAEMONS + ".emailticket";
    public static final String DAEMON_DAEMONS_LDAPSYNC = DAEMON_DAEMONS + ".ldapsync";
    public static final String DAEMON_DAEMONS_TASK = DAEMON_DAEMONS + ".task";
    public static final String DAEMON_DAEMONS_TICKETCLOSER = DAEMON_DAEMONS + ".ticketcloser";
    public static final String DAEMON_DAEMONS_MESSAGECLOSER = DAEMON_DAEMONS + ".messagecloser";
    public static final String DAEMON_DAEMONS_SUPPORT_EXP = DAEMON_DAEMONS + ".supportexpiration";
    public static final String DAEMON_HELPDESK_BRAVELIN_PKG = DAEMON_APP + ".com.bravelin";
    public static final String DAEMON_HELPDESK_WHD_PKG = DAEMON_HELPDESK_BRAVELIN_PKG + ".whd";
    public static final String DAEMON_HELPDESK_WHD_DAEMON_PKG = DAEMON_HELPDESK_WHD_PKG + ".daemon";
    public static final String DAEMON_HELPDESK_WHD_UI_PKG = DAEMON_HELPDESK_WHD_PKG + ".ui";
    public static final String DAEMON_HELPDESK_WHD_UTIL_PKG = DAEMON_HELPDESK_WHD_PKG + ".util";
    public static final String DAEMON_HELPDESK_UTIL_PKG = DAEMON_HELPDESK_BRAVELIN_PKG + ".util";
    public static final String DAEMON_HELPDESK_LICENSE_PKG = DAEMON_HELPDESK_UTIL_PKG + ".license";

    /**
     * Passed to RollingFileAppender.setMaxFileSize, which parses the size text.
     * NUMBER_OF_BACKUP_FILES_TO_SAVE of 1 keeps a single rolled-over file beside the active log.
     */
    public static final String MAX_LOG_FILE_SIZE_BEFORE_BACKUP = "5MB";
    public static final int NUMBER_OF_BACKUP_FILES_TO_SAVE = 1;

    /**
     * Set to true only at the end of setDefaultLoggerLevelForLoggers, after the database levels
     * and remote appenders have been applied.
     */
    public static boolean loggersSuccessfullyInitialized = false;

    /**
     * Host name and address joined by "/". Computed once at class load and pushed onto each
     * thread's NDC by initNdcIfNecessary.
     */
    private static String _host =
        HostAddressFinder.hostName() + "/" + HostAddressFinder.hostAddress();

    static Class loggerUtilsClass;

    /**
     * Canonicalizes the application path so that ".." and links resolve before the directory walk.
     * It then climbs five directory levels and appends log/<logName>.log. For "/opt/w/x/y/z/App",
     * that gives "/opt/log/<logName>.log". The path needs at least five ancestors, or
     * getParentFile returns null partway up.
     */
    public static String logFilenameForApplication(WOApplication application)
        throws IOException {

        String path = application.path();
        File appFile = new File(path);
        appFile = new File(appFile.getCanonicalPath());
        String whdDir =
            appFile.getParentFile().getParentFile().getParentFile().getParentFile().getParent();
        return whdDir+File.separator+"log"+File.separator+LoggerInfo.logName+".log";
    }

    /**
     * Attaches exactly one appender to appRootLogger: a size-rolled file when the whd.stdDeploy
     * property is true, otherwise System.out with the app name as prefix. The repository is
     * created before the level reset so that the newly created loggers are also cleared to
     * inherit.
     */
    public static void initLoggersForApplication(Logger appRootLogger, WOApplication application) {
        _logger.info("Initializing loggers . . .");

        initNdcIfNecessary();
        Appender appender = null;
        try {
            if (AppProperties.getBooleanProperty("whd.stdDeploy")) {
                PatternLayout layout =
                    new PatternLayout("%-5p [%d{yyyy-MM-dd HH:mm:ss}] <%t> %m %n");
                appender =
                    new RollingFileAppender(layout,
                                            logFilenameForApplication(application));
                ((RollingFileAppender) appender).
                    setMaxFileSize(MAX_LOG_FILE_SIZE_BEFORE_BACKUP);
                ((RollingFileAppender) appender).
                    setMaxBackupIndex(NUMBER_OF_BACKUP_FILES_TO_SAVE);
            }
            else {
                PatternLayout layout =
                    new PatternLayout("<"+LoggerInfo.appName+"> " +
                                      "%-5p [%d{yyyy-MM-dd HH:mm:ss}] <%t> %m %n");
                appender = new WriterAppender(layout, System.out);
            }
        }
            catch (Exception e) {
                // Failures while building the appender, including the IOException from the path
                // lookup, are reported on stdout rather than through log4j, because no appender
                // exists yet.
                System.out.println("ERROR: Unable to connect to log file: "+e);
            }
        appRootLogger.addAppender(appender);

        LoggerUtils.createLoggerRepository();

        LoggerUtils.setLoggerLevelForLoggers(Level.INFO);
    }

    public static Logger getLogger(Class aClass) {
        return Logger.getLogger(appAndPackageName(aClass));

    }

    public static String appAndPackageName(Class aClass) {
        return LoggerInfo.appName + '.' + aClass.getPackage().getName();

    }

    /**
     * Calling Logger.getLogger registers each name in the repository, so these loggers appear in
     * getCurrentLoggers even before any code logs to them.
     */
    public static void createLoggerRepository() {
        _logger.info("Creating logger repository . . .");

        // Create the root logger
        Logger.getLogger(WHD_ROOT_LOGGER).setAdditivity(false);

        // Both groups are created under a standard deployment. Otherwise only the group matching
        // LoggerInfo.appName is created.
        if (helpdeskLoggersAccessible()) {
            Logger.getLogger(HELPDESK_APP);
            Logger.getLogger(HELPDESK_LICENSE_PKG);
            Logger.getLogger(HELPDESK_WHD_PKG);
            Logger.getLogger(HELPDESK_UTIL_PKG);
            Logger.getLogger(HELPDESK_UTIL_IMPORTER_PKG);
            Logger.getLogger(HELPDESK_WHD_IMPORTER_PKG);
            Logger.getLogger(HELPDESK_WHD_UI_PKG);
            Logger.getLogger(HELPDESK_WHD_UTIL_PKG);
        }

        if (daemonLoggersAccessible()) {
            Logger.getLogger(DAEMON_APP);
            Logger.getLogger(DAEMON_DAEMONS);
            Logger.getLogger(DAEMON_DAEMONS_ALERT);
            Logger.getLogger(DAEMON_DAEMONS_BACKUP);
            Logger.getLogger(DAEMON_DAEMONS_CLEANUP);
            Logger.getLogger(DAEMON_DAEMONS_EMAILTICKET);
            Logger.getLogger(DAEMON_DAEMONS_LDAPSYNC);
            Logger.getLogger(DAEMON_DAEMONS_TASK);
            Logger.getLogger(DAEMON_DAEMONS_TICKETCLOSER);
            Logger.getLogger(DAEMON_DAEMONS_MESSAGECLOSER);
            Logger.getLogger(DAEMON_DAEMONS_SUPPORT_EXP);
            Logger.getLogger(DAEMON_HELPDESK_BRAVELIN_PKG);
            Logger.getLogger(DAEMON_HELPDESK_WHD_PKG);
            Logger.getLogger(DAEMON_HELPDESK_WHD_UI_PKG);
            Logger.getLogger(DAEMON_HELPDESK_WHD_UTIL_PKG);
            Logger.getLogger(DAEMON_HELPDESK_UTIL_PKG);
            Logger.getLogger(DAEMON_HELPDESK_LICENSE_PKG);
        }
    }
    /**
     * The == test compares references, not text. It is true only when appName refers to the same
     * interned constant string as DAEMON_APP.
     */
    public static boolean daemonLoggersAccessible() {
        if (AppProperties.getBooleanProperty("whd.stdDeploy") ||
            (LoggerInfo.appName == DAEMON_APP))
            return true;
        return false;
    }
    public static boolean helpdeskLoggersAccessible() {
        if (AppProperties.getBooleanProperty("whd.stdDeploy") ||
            (LoggerInfo.appName == HELPDESK_APP))
           return true;
        return false;
    }

    /**
     * Clears the level of every logger in the repository, so each one takes its effective level
     * from its nearest ancestor that has a level, then sets the "whd" root. With Level.INFO,
     * "whd.daemon.daemons.alert" ends up effective INFO.
     */
    public static void setLoggerLevelForLoggers(Level level) {
        Logger aLogger;
        Enumeration loggerEnum =
            _logger.getLoggerRepository().getCurrentLoggers();

        while (loggerEnum.hasMoreElements()) {
            aLogger = (Logger) loggerEnum.nextElement();
            aLogger.setLevel(null); // Inherit the parent
        }
        LoggerUtils.whdRootLogger().setLevel(level);
   }

    /**
     * Does nothing when there is no valid database connection. In that case the levels stay as set
     * at startup and the success flag remains false.
     */
    public static void setDefaultLoggerLevelForLoggers(EOEditingContext ec) {
        _logger.info("Setting default levels for each of the loggers . . .");
        if (MDSDatabaseConnectionDescriptors.isValidDBConnection()) {
            // First, set the default levels
            LoggerUtils.setLoggerLevelForLoggers(Level.ERROR);

            // Next, create any loggers that currently don't exist and set their levels
            Enumeration settingEnum =
                EOUtilities.objectsForEntityNamed(ec,"LoggerSetting").objectEnumerator();
            LoggerSetting aSetting;
            while (settingEnum.hasMoreElements()) {
                aSetting = (LoggerSetting) settingEnum.nextElement();
                // Creates the named logger if it is missing and gives it the stored level. Because
                // ERROR was applied to the root just before, these settings override it only for
                // the listed names and their descendants.
                Logger.getLogger(aSetting.name()).setLevel(aSetting.levelObject());
            }

            // here we will get all the servers in case we are already using remote loggers
            Preference aPreference =
                (Preference) MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(ec,
                                                                                      "Preference",
                                                                                      "Preference",
                                                                                      new NSDictionary(new Integer(1),
                                                                                                       "subscriberId"));
            // Uses the Preference record fetched with subscriberId 1. Any error text returned is
            // discarded here.
            LoggerUtils.setRemoteAppendersForPreference(aPreference);
            loggersSuccessfullyInitialized = true;

        }
    }

    /**
     * Looks up the setting whose primary key is the logger's name. If none exists, a new record
     * with that name is inserted into ec, but it is not saved here. If more than one matches, the
     * error is logged and null is returned.
     */
    public static LoggerSetting loggerSettingForLogger(EOEditingContext ec, Logger logger) {
        _logger.info("Retrieving logger setting for logger " + logger.getName() + " . . .");

        LoggerSetting aLoggerSetting = null;
        try {
            aLoggerSetting =
                (LoggerSetting) EOUtilities.objectWithPrimaryKeyValue(ec, "LoggerSetting", logger.getName());
        }
        catch (EOObjectNotAvailableException ex) {
            _logger.warn("Could not find logger: " + logger.getName() + " in database.  Creating . . . ");
            aLoggerSetting =
                    (LoggerSetting) EOUtilities.createAndInsertInstance(ec, "LoggerSetting");
            
            aLoggerSetting.setName(logger.getName());
        }
        catch (EOUtilities.MoreThanOneException ex) {
            _logger.error("Found more than one logger with name: " + logger.getName() + '!');
        }

        return aLoggerSetting;

    }

    public static Logger whdRootLogger() {
        return Logger.getLogger(WHD_ROOT_LOGGER);

    }

    /**
     * Returns the text before the first ':', so "host1:4560" gives "host1" and "host1" gives
     * "host1". When there is no token at all, as with "" or ":", the input itself is returned.
     */
    private static String _getHostFromServerAddress(String serverAddress) {
        // Host:port
        String host = "";

        StringTokenizer tokenizer = new StringTokenizer(serverAddress, ":");
        try {
            host = tokenizer.nextToken();
        }
        catch (NoSuchElementException e) {
            host = serverAddress;
        }
        return host;
    }

    /**
     * Parses the token after the first ':'. For example, "host1:4560" gives 4560, while "host1" or
     * "host1:abc" fall back to 4445. StringTokenizer skips a leading ':', so ":4560" has no second
     * token and also yields 4445.
     */
    private static int _getPortFromServerAddress(String serverAddress) {
        // Host:port
        StringTokenizer tokenizer = new StringTokenizer(serverAddress, ":");
        try {
            tokenizer.nextToken(); // throw away - need the 2 token
            int port = Integer.parseInt(tokenizer.nextToken());
            return port;
        }
        catch (Exception e) {
            return DEFAULT_PORT;
        }
    }

    private static void _removeAllAppendersFromLogger(Logger logger) {
        // Clear - any existing appenders
        _logger.info("Clearing old appenders from logger: " + logger.getName() + " . . .");
        logger.removeAllAppenders();
    }

    /**
     * First removes every appender on the "whd" root, including any file or console appender
     * attached there earlier. It then adds one SocketAppender per server whose host resolves. Only
     * resolution failures are added to the returned text, one line each. Appender creation
     * failures and timeouts are only logged.
     */
    private static String _addServersAsRemoteAppendersToRootLogger(NSArray servers) {
        String errorMessages = "";
        Logger rootLogger = LoggerUtils.whdRootLogger();
        LoggerUtils._removeAllAppendersFromLogger(rootLogger);

        // Now add each of the servers as remote appenders for the root logger
        Enumeration serversEnum = servers.objectEnumerator();

        while (serversEnum.hasMoreElements()) {
            String serverAddress = (String) serversEnum.nextElement();
            String aHost = _getHostFromServerAddress(serverAddress);
            int aPort = _getPortFromServerAddress(serverAddress);

            // properly initialize the InetAddress
            boolean validHost = false;
            InetAddress anInetAddress;
            try {
                // Resolving here, before building the appender, lets an unknown host be reported
                // and skipped. The continue statements mean validHost is true whenever the code
                // below runs.
                anInetAddress = InetAddress.getByName(aHost);
                validHost = true;
            }
            catch (UnknownHostException e) {
                _logger.warn("Unknown Host: " + aHost);
                errorMessages += "Unknown Host: " + aHost + '\n';
                continue;
            }
            catch (Exception e) {
                _logger.warn("Encountered a problem while trying to connect to host: " +
                             aHost,e);
                errorMessages += "Encountered a problem while trying to connect to host: " +
                                 aHost + '\n';
                continue;
            }

            // Now add the appender
            if (validHost) {
                _logger.info("Adding server: " + aHost + ':' + aPort + " to the list of remote appenders . . .");
                final InetAddress _anInetAddress = anInetAddress;
                final int _aPort = aPort;

                try {
                    // SocketAppender is built inside ThreadTimer with 10000, so a connection
                    // attempt that hangs is abandoned with TimeExpiredException instead of
                    // blocking the loop. The final copies are required for use inside the
                    // anonymous class.
                    new ThreadTimer(10000, new ThreadTimer.Timeable() {
                        public void executeUntilTimeout() {
                            SocketAppender appender =
                                new SocketAppender(_anInetAddress, _aPort);
                            appender.setLocationInfo(true);
                            rootLogger.addAppender(appender);
						}
					}).
						execute();
				} catch (ThreadTimer.TimeExpiredException tee) {
					_logger.warn("Timed out while trying to add socket appender for " + aHost + ":" + aPort + ".");
				} catch (Throwable t) {
					_logger.warn("Encountered error while attempting to add socket appender for " + aHost + ":" + aPort + ": " + MDSUtils.beautifiedMessageForThrowable(t));
				}
            }

            // Runs once per server, after that server's attempt. The cast assumes that every
            // appender on the root is a SocketAppender, which holds once the earlier appenders
            // have been removed.
            _logger.debug("Root appenders:");
            Enumeration allAppenders = rootLogger.getAllAppenders();
            while (allAppenders.hasMoreElements()) {
                _logger.debug("\t" + ((SocketAppender) allAppenders.nextElement()).getRemoteHost());
            }
        }
        return errorMessages;
    }

    public static void initNdcIfNecessary() {
        // Push the host and the application name/version once per thread
        if (NDC.getDepth() < 1) {
            // The NDC stack is per thread, so the depth check pushes the host and the application
            // name with version only on a thread's first call. Later calls leave the stack
            // unchanged.
            NDC.push(_host);
            NDC.push(WOApplication.application().name() + " " + AppProperties.appVersion());
        }
    }

    /**
     * Remote logging is on only when useRemoteLoggers equals Integer 1. In that case, an empty
     * server list leaves the current appenders untouched. Otherwise the "whd" root loses all its
     * appenders. The return value is empty unless some host failed to resolve.
     */
    public static String setRemoteAppendersForPreference(Preference aPreference) {

        String errorMessages = "";
        if (new Integer(1).equals(aPreference.useRemoteLoggers())) {
            NSArray remoteLoggerServers =
                MDSUtils.parseValuesFromDelimitedString(aPreference.remoteLoggerServers(),null);
            if (remoteLoggerServers.count() > 0) {
                errorMessages += _addServersAsRemoteAppendersToRootLogger(remoteLoggerServers);
            }
        } else {
            _removeAllAppendersFromLogger(LoggerUtils.whdRootLogger());
        }
        return errorMessages;
    }

    /**
     * Converts the checked ClassNotFoundException into NoClassDefFoundError so that it can be
     * called from a static field initializer.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Orders Logger objects by name using String.compareTo, which is case-sensitive. It throws
     * ComparisonException if either argument is not a Logger.
     */
    public static class LoggerComparator extends NSComparator {

        public int compare(Object object1, Object object2) throws ComparisonException {
            if (object1 instanceof Logger &&
                object2 instanceof Logger) {

                String loggerName1 = ((Logger)object1).getName();
                String loggerName2 = ((Logger)object2).getName();

                return loggerName1.compareTo(loggerName2);
            } else
                throw new ComparisonException("Attempt to compare non-Logger objects");
        }
    }

}
