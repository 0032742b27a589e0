/*
 * Sets up log4j for the help desk and daemon applications. initLoggersForApplication attaches a
 * rolling-file or console appender to the application's root logger, pre-creates the named logger
 * tree under "whd" and sets a provisional INFO level. Later, once the database connection is
 * valid, setDefaultLoggerLevelForLoggers lowers everything to ERROR, applies the per-logger levels
 * stored as LoggerSetting rows, and adds or removes socket appenders on "whd" according to the
 * subscriber-1 Preference. Logger names join an application name to a Java package name, so
 * getLogger and the string constants land in one dotted hierarchy where children inherit levels
 * from their parents.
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

public class LoggerUtils
{
    /**
     * Built through getLogger during class initialization, so its name is LoggerInfo.appName() +
     * ".com.bravelin.util", and it sits under whichever application tree is running.
     */
    protected static Logger _logger = getLogger(LoggerUtils.class);

    /**
     * Port used for a remote logging server whose address has no port, or whose port part does not
     * parse as an integer.
     */
    private static final int DEFAULT_PORT = 4445;

    public static final Level DEFAULT_LOGGER_LEVEL = Level.ERROR;

    /**
     * Every constant below extends this prefix with dots, so log4j treats, for example,
     * HELPDESK_WHD_UI_PKG as a child of HELPDESK_WHD_PKG, and a level set on the parent reaches
     * the child unless the child has its own level.
     */
    public static final String WHD_ROOT_LOGGER = "whd";

    public static final String HELPDESK_APP = WHD_ROOT_LOGGER + ".helpdesk";
    public static final String HELPDESK_BRAVELIN_PKG = HELPDESK_APP + '.'
            + "com.bravelin";
    public static final String HELPDESK_WHD_PKG = HELPDESK_BRAVELIN_PKG
            + '.' + "whd";
    public static final String HELPDESK_WHD_IMPORTER_PKG = HELPDESK_WHD_PKG
            + '.' + "importer";
    public static final String HELPDESK_WHD_UI_PKG = HELPDESK_WHD_PKG + '.'
            + "ui";
    public static final String HELPDESK_WHD_UTIL_PKG = HELPDESK_WHD_PKG + '.'
            + "util";
    public static final String HELPDESK_UTIL_PKG = HELPDESK_BRAVELIN_PKG
            + '.' + "util";
    public static final String HELPDESK_WIDGETS_PKG = HELPDESK_BRAVELIN_PKG
            + '.' + "widgets";
    public static final String HELPDESK_UTIL_IMPORTER_PKG = HELPDESK_UTIL_PKG
            + '.' + "importer";
    public static final String HELPDESK_LICENSE_PKG = HELPDESK_UTIL_PKG + '.'
            + "license";

    /**
     * Same layout as the helpdesk names, but rooted at "whd.daemon", so the two applications can
     * hold separate levels for the same Java package.
     */
    public static final String DAEMON_APP = WHD_ROOT_LOGGER + '.' + "daemon";
    public static final String DAEMON_DAEMONS = DAEMON_APP + '.' + "daemons";
    public static final String DAEMON_DAEMONS_ALERT = DAEMON_DAEMONS + '.'
            + "alert";
    public static final String DAEMON_DAEMONS_BACKUP = DAEMON_DAEMONS + '.'
            + "backup";
    public static final String DAEMON_DAEMONS_CLEANUP = DAEMON_DAEMONS + '.'
            + "cleanup";
    public static final String DAEMON_DAEMONS_EMAILTICKET = DAEMON_DAEMONS
            + '.' + "emailticket";
    public static final String DAEMON_DAEMONS_LDAPSYNC = DAEMON_DAEMONS + '.'
            + "ldapsync";
    public static final String DAEMON_DAEMONS_TASK = DAEMON_DAEMONS + '.'
            + "task";
    public static final String DAEMON_DAEMONS_CLIENTREMINDER = DAEMON_DAEMONS
            + '.' + "clientreminder";
    public static final String DAEMON_DAEMONS_TICKETCLOSER = DAEMON_DAEMONS
            + '.' + "ticketcloser";
    public static final String DAEMON_DAEMONS_MESSAGECLOSER = DAEMON_DAEMONS
            + '.' + "messagecloser";
    public static final String DAEMON_DAEMONS_SUPPORT_EXP = DAEMON_DAEMONS
            + '.' + "supportexpiration";
    public static final String DAEMON_DAEMONS_SERVICE_EXP = DAEMON_DAEMONS
            + '.' + "serviceexpiration";
    public static final String DAEMON_DAEMONS_ASSETALERT = DAEMON_DAEMONS
            + '.' + "assetalert";
    public static final String DAEMON_HELPDESK_BRAVELIN_PKG = DAEMON_APP
            + '.' + "com.bravelin";
    public static final String DAEMON_HELPDESK_WHD_PKG = DAEMON_HELPDESK_BRAVELIN_PKG
            + '.' + "whd";
    public static final String DAEMON_HELPDESK_WHD_DAEMON_PKG = DAEMON_HELPDESK_WHD_PKG
            + '.' + "daemon";
    public static final String DAEMON_HELPDESK_WHD_UI_PKG = DAEMON_HELPDESK_WHD_PKG
            + '.' + "ui";
    public static final String DAEMON_HELPDESK_WHD_UTIL_PKG = DAEMON_HELPDESK_WHD_PKG
            + '.' + "util";
    public static final String DAEMON_HELPDESK_UTIL_PKG = DAEMON_HELPDESK_BRAVELIN_PKG
            + '.' + "util";
    public static final String DAEMON_HELPDESK_LICENSE_PKG = DAEMON_HELPDESK_UTIL_PKG
            + '.' + "license";
    /**
     * This resolves to "whd.daemon.com.bravelin.widgets", as LoggerLevels lists it.
     */
    public static final String DAEMON_HELPDESK_WIDGETS_PKG = DAEMON_HELPDESK_BRAVELIN_PKG + '.'
            + "widgets";

    /**
     * A RollingFileAppender size string: once the log grows past it, the file is rolled over.
     */
    public static final String MAX_LOG_FILE_SIZE_BEFORE_BACKUP = "5MB";

    /**
     * With one backup, a rollover keeps only the previous file (the log name plus ".1") and
     * discards anything older.
     */
    public static final int NUMBER_OF_BACKUP_FILES_TO_SAVE = 1;

    /**
     * Set to true only at the end of setDefaultLoggerLevelForLoggers; it stays false when that
     * method returns early because the database connection is invalid.
     */
    public static boolean loggersSuccessfullyInitialized = false;

    /**
     * Builds the log path from the application's own location. For example, a canonical path of
     * /x/a/b/c/d/e/App.woa gives /x/a/log/<logName>.log. The path must have at least five
     * ancestors, or one of the getParentFile calls returns null and the chain throws.
     */
    public static String logFilenameForApplication(WOApplication application)
            throws IOException
    {
        String path = application.path();

        File appFile = new File(path);
        // Resolving the canonical path first removes symlinks and "." or ".." segments, so the
        // climb counts real directories.
        appFile = new File(appFile.getCanonicalPath());
        // Four getParentFile calls and a final getParent step up five levels from the application
        // file.
        String whdDir = appFile.getParentFile().getParentFile()
                .getParentFile().getParentFile().getParent();
        return whdDir + File.separator + "log" + File.separator
                + LoggerInfo.logName() + ".log";
    }

    /**
     * Order matters here: the NDC is set before any output, the appender is attached, the named
     * loggers are created, and only then is the INFO level spread over the loggers that now exist.
     */
    public static void initLoggersForApplication(Logger appRootLogger,
            WOApplication application)
    {
        _logger.info("Initializing loggers . . .");
        
        // Update the NDC with data specific to this host (e.g. host info)
        // Do not overwrite if NDC is already populated.
        initNdcIfNecessary();
        
        // Declared as Object so one variable can hold either appender type chosen below.
        Object appender = null;
        try
        {
            // With standard deployment, output goes to a size-limited file; otherwise it goes to
            // standard output, tagged with the application name so mixed console output can be
            // told apart.
            if (AppProperties.getBooleanProperty("whd.stdDeploy"))
            {
                // In test mode the pattern also prints the source file and line (%F:%L) of each
                // call.
                PatternLayout layout = new PatternLayout("%-5p [%d{yyyy-MM-dd HH:mm:ss}]"
                        + (AppProperties.isTestMode() ? " %F:%L" : "")
                        + " <%t> %m %n");

                appender = new RollingFileAppender(layout,
                        logFilenameForApplication(application));
                ((RollingFileAppender)appender).setMaxFileSize(MAX_LOG_FILE_SIZE_BEFORE_BACKUP);
                ((RollingFileAppender)appender).setMaxBackupIndex(NUMBER_OF_BACKUP_FILES_TO_SAVE);
            }
            else
            {
                PatternLayout layout = new PatternLayout("<"
                        + LoggerInfo.appName()
                        + "> %-5p [%d{yyyy-MM-dd HH:mm:ss}]"
                        + (AppProperties.isTestMode() ? " %F:%L" : "")
                        + " <%t> %m %n");
                
                // Console mode has no file and no rollover.
                appender = new WriterAppender(layout, System.out);
            }
        }
        catch (Exception e)
        {
            // A failure in building either appender (for example, an unresolvable path or an
            // unwritable file) is only reported to stderr, and initialization goes on.
            System.err.println("ERROR: Unable to connect to log file: " + e);
        }
        appRootLogger.addAppender((Appender)appender);

        // Create the repository of loggers from which we will define defaults
        createLoggerRepository();

        // For now, just set the default level for the loggers before we actually connect to the database
        setLoggerLevelForLoggers(Level.INFO);
    }

    public static Logger getLogger(Class aClass)
    {
        // Classes in one package share one logger. If appName() is HELPDESK_APP, a class in
        // com.bravelin.util logs to "whd.helpdesk.com.bravelin.util", which equals
        // HELPDESK_UTIL_PKG. A class in the default package has no Package, so that call throws.
        return Logger.getLogger(appAndPackageName(aClass));
    }

    /**
     * For example, appName() "whd.daemon" and package com.bravelin.whd give
     * "whd.daemon.com.bravelin.whd", which is DAEMON_HELPDESK_WHD_PKG.
     */
    public static String appAndPackageName(Class aClass)
    {
        return LoggerInfo.appName() + '.' + aClass.getPackage().getName();
    }

    /**
     * Sorts loggers by name, using plain String ordering, so a parent such as "whd" sorts before
     * "whd.daemon".
     */
    public static class LoggerComparator extends NSComparator
    {
        public int compare(Object object1, Object object2)
                throws NSComparator.ComparisonException
        {
            if ((object1 instanceof Logger) && (object2 instanceof Logger))
            {
                String loggerName1 = ((Logger)object1).getName();
                String loggerName2 = ((Logger)object2).getName();
                return loggerName1.compareTo(loggerName2);
            }

            // Mixed or non-Logger arguments are rejected rather than ordered.
            throw new NSComparator.ComparisonException("Attempt to compare non-Logger objects");
        }
    }

    /**
     * Creates the repository of available loggers.
     */
    public static void createLoggerRepository()
    {
        _logger.info("Creating logger repository . . .");

        // Do not allow anything to bleed upward to the root logger.
        Logger.getLogger(WHD_ROOT_LOGGER).setAdditivity(false);

        // Logger.getLogger registers each name in the log4j hierarchy, so setLoggerLevelForLoggers
        // and anything listing current loggers can see these names before any class has logged to
        // them.
        if (helpdeskLoggersAccessible())
        {
            Logger.getLogger(HELPDESK_APP);

            Logger.getLogger(HELPDESK_LICENSE_PKG);
            Logger.getLogger(HELPDESK_WHD_PKG);
            Logger.getLogger(HELPDESK_UTIL_PKG);
            Logger.getLogger(HELPDESK_UTIL_IMPORTER_PKG);

            Logger.getLogger(HELPDESK_WHD_IMPORTER_PKG);
            Logger.getLogger(HELPDESK_WHD_UI_PKG);
            Logger.getLogger(HELPDESK_WHD_UTIL_PKG);

            Logger.getLogger(HELPDESK_WIDGETS_PKG);

        }

        // In standard deployment both branches run, so both trees exist in one process.
        if (daemonLoggersAccessible())
        {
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
            Logger.getLogger(DAEMON_DAEMONS_SERVICE_EXP);
            Logger.getLogger(DAEMON_DAEMONS_CLIENTREMINDER);
            Logger.getLogger(DAEMON_DAEMONS_ASSETALERT);
			Logger.getLogger(DAEMON_HELPDESK_BRAVELIN_PKG);
            Logger.getLogger(DAEMON_HELPDESK_WHD_PKG);
            Logger.getLogger(DAEMON_HELPDESK_WHD_UI_PKG);
            Logger.getLogger(DAEMON_HELPDESK_WHD_UTIL_PKG);
			Logger.getLogger(DAEMON_HELPDESK_UTIL_PKG);
			Logger.getLogger(DAEMON_HELPDESK_LICENSE_PKG);

			Logger.getLogger(DAEMON_HELPDESK_WIDGETS_PKG);
        }
    }
    
    /**
     * Returns false only when whd.stdDeploy is false and appName() is not DAEMON_APP as compared
     * by !=.
     */
    public static boolean daemonLoggersAccessible()
    {
        // Do not configure daemon loggers if we are not running as a daemon
        if (AppProperties.getBooleanProperty("whd.stdDeploy") == false
                && (LoggerInfo.appName() != DAEMON_APP))
            return false;
        
        return true;
    }
    
    /**
     * Mirrors daemonLoggersAccessible, using HELPDESK_APP as the name to compare.
     */
    public static boolean helpdeskLoggersAccessible()
    {
        // Do not configure Helpdesk loggers if we are not running as the normal Helpdesk application
        if (AppProperties.getBooleanProperty("whd.stdDeploy") == false
                && (LoggerInfo.appName() != HELPDESK_APP))
            return false;
        
        return true;
    }

    /**
     * The reset covers every current logger, "whd" included. That is why the level is set on "whd"
     * only after the loop: in the other order the loop would clear it again.
     */
    public static void setLoggerLevelForLoggers(Level level)
    {
        Logger aLogger;
        // Reset every current logger so that none keeps a level of its own.
        for (Enumeration enums = _logger.getLoggerRepository()
                .getCurrentLoggers(); enums.hasMoreElements();)
        {
            aLogger = (Logger)enums.nextElement();

            // Setting the level to null makes the logger inherit its level
            // from the hierarchy.
            aLogger.setLevel(null);
        }

        // Set the level on whd.*
        whdRootLogger().setLevel(level);
    }

    /**
     * Must run after initLoggersForApplication and with a usable editing context. Stored settings
     * override the ERROR baseline for the loggers they name.
     */
    public static void setDefaultLoggerLevelForLoggers(EOEditingContext ec)
    {
        _logger.info("Setting default levels for each of the loggers . . .");
        // Without a valid connection, nothing changes: the INFO level from initialization stays,
        // and the initialized flag stays false.
        if (!MDSDatabaseConnectionDescriptors.isValidDBConnection())
            return;

        // Baseline first, so loggers without a LoggerSetting row inherit ERROR from "whd".
        setLoggerLevelForLoggers(Level.ERROR);

        // Each LoggerSetting row names a logger; getLogger creates that logger if it does not
        // exist yet, so a row for an unknown name still takes effect.
        for (Enumeration enums = EOUtilities.objectsForEntityNamed(ec,
                "LoggerSetting").objectEnumerator(); enums.hasMoreElements();)
        {
            LoggerSetting aSetting = (LoggerSetting)enums.nextElement();
            Logger.getLogger(aSetting.name()).setLevel(aSetting.levelObject());
        }

        // Fetches the Preference whose subscriberId is 1 by using the fetch specification named
        // "Preference".
        Preference aPreference = (Preference)MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(
                ec, "Preference", "Preference", new NSDictionary(new Integer(1),
                        "subscriberId"));
        // The error text this call returns is discarded here; unreachable servers show up only as
        // log warnings.
        setRemoteAppendersForPreference(aPreference);
        loggersSuccessfullyInitialized = true;
    }

    /**
     * Looks up the LoggerSetting whose primary key is the logger's name. If none is found, a new
     * one is inserted into ec with that name, and it is saved only when the caller saves ec. If
     * more than one is found, the result is null.
     */
    public static LoggerSetting loggerSettingForLogger(EOEditingContext ec,
            Logger logger)
    {
        _logger.info("Retrieving logger setting for logger " + logger.getName()
                + " . . .");
        LoggerSetting aLoggerSetting = null;

        try
        {
            aLoggerSetting = (LoggerSetting)EOUtilities.objectWithPrimaryKeyValue(ec,
                    "LoggerSetting", logger.getName());
        }
        catch (EOObjectNotAvailableException ex)
        {
            _logger.warn("Could not find logger: " + logger.getName()
                    + " in database.  Creating . . . ");
            aLoggerSetting = (LoggerSetting)EOUtilities.createAndInsertInstance(
                    ec, "LoggerSetting");
            aLoggerSetting.setName(logger.getName());
        }
        catch (EOUtilities.MoreThanOneException ex)
        {
            _logger.error("Found more than one logger with name: "
                    + logger.getName() + '!');
        }

        // May be null after the more-than-one case, so callers must check.
        return aLoggerSetting;
    }

    public static Logger whdRootLogger()
    {
        return Logger.getLogger(WHD_ROOT_LOGGER);
    }

    /**
     * Returns the text before the first colon, so "logs.example:4500" gives "logs.example".
     * StringTokenizer skips leading delimiters, so ":4500" gives "4500", and an empty string has
     * no token and is returned as it is.
     */
    private static String _getHostFromServerAddress(String serverAddress)
    {
        String host = "";
        StringTokenizer tokenizer = new StringTokenizer(serverAddress, ":");
        try
        {
            host = tokenizer.nextToken();
        }
        catch (NoSuchElementException e)
        {
            host = serverAddress;
        }

        return host;
    }

    /**
     * "host:4500" gives 4500. "host" fails on the second nextToken, and "host:abc" fails on
     * parseInt, so both give DEFAULT_PORT. Any text after a second colon is ignored.
     */
    private static int _getPortFromServerAddress(String serverAddress)
    {
        StringTokenizer tokenizer = new StringTokenizer(serverAddress, ":");
        try
        {
            tokenizer.nextToken();
            return Integer.parseInt(tokenizer.nextToken());
        }
        catch (Exception e)
        {
            // No port specified.
            return DEFAULT_PORT;
        }
    }

    /**
     * Removes existing appenders from logger
     * @param logger
     */
    private static void _removeAllAppendersFromLogger(Logger logger)
    {
        _logger.info("Clearing old appenders from logger: " + logger.getName()
                + " . . .");
        logger.removeAllAppenders();
    }

    /**
     * Add the given servers to the root logger's list of events to which the
     * events will be made available. Any appenders that already exist for the
     * root logger are removed first, so duplication doesn't occur within the
     * root logger.
     * @param servers
     */
    private static String _addServersAsRemoteAppendersToRootLogger(NSArray servers)
    {
        // Collects one line per server that could not be resolved; timeouts and appender errors
        // are only logged and do not appear in the returned text.
        String errorMessages = "";
        Logger rootLogger = whdRootLogger();
        // Clearing first means calling this again with the same list rebuilds the appenders
        // instead of adding duplicates, but it also drops any other appender that was attached to
        // "whd".
        _removeAllAppendersFromLogger(rootLogger);

        // Walk the list of server addresses. Pay attention to all errors
        // reported so that people can go and correct them appropriately.
        for (Enumeration enums = servers.objectEnumerator(); enums.hasMoreElements();)
        {
            String serverAddress = (String)enums.nextElement();

            // Parse the server address into host and port
            String aHost = _getHostFromServerAddress(serverAddress);
            int aPort = _getPortFromServerAddress(serverAddress);

            // Ensure that the host is a valid host that can be resolved.
            InetAddress anInetAddress;
            boolean validHost = false;
            try
            {
                anInetAddress = InetAddress.getByName(aHost);
                validHost = true;
            }
            catch (UnknownHostException e)
            {
                // The host could not be found
                _logger.warn("Unknown Host: " + aHost);
                // Each failure ends with a newline, so the caller can show the whole string as a
                // list.
                errorMessages += "Unknown Host: " + aHost + '\n';
                // A host that does not resolve is reported and skipped. The walk goes on to the
                // servers listed after it.
                continue;
            }
            catch (Exception e)
            {
                _logger.warn("Encountered a problem while trying to connect to host: "
                        + aHost, e);
                // Catches lookup failures other than an unknown host, so one bad entry does not
                // end the walk.
                errorMessages += "Encountered a problem while trying to connect to host: "
                        + aHost + '\n';
                continue;
            }

            // If there was a serious problem with the host, this section should
            // not be executed.
            if (validHost)
            {
                // Add the socket appender to the root logger (this will apply to all its
                // children)
                _logger.info("Adding server: " + aHost + ':' + aPort
                        + " to the list of remote appenders . . .");

                // See if we can connect in 10 seconds . . . 
                final InetAddress _anInetAddress = anInetAddress;
                // Final copies let the anonymous Timeable read the resolved address and port.
                final int _aPort = aPort;
                try
                {
                    // Building the SocketAppender may block while it connects, so it runs under
                    // ThreadTimer. If time runs out, the warning below is logged and the walk
                    // moves on to the next server.
                    new ThreadTimer(10000, new ThreadTimer.Timeable()
                    {
                        public void executeUntilTimeout()
                        {
                            SocketAppender appender = new SocketAppender(
                                    _anInetAddress, _aPort);
                            appender.setLocationInfo(true);
                            rootLogger.addAppender(appender);
                        }
                    }).execute();
                }
                catch (ThreadTimer.TimeExpiredException tee)
                {
                    _logger.warn("Timed out while trying to add socket appender for "
                            + aHost + ":" + aPort + ".");
                }
                catch (Throwable t)
                {
                    _logger.warn("Encountered error while attempting to add socket appender for "
                            + aHost
                            + ":"
                            + aPort
                            + ": "
                            + MDSUtils.beautifiedMessageForThrowable(t));
                }
            }

            // Runs inside the loop, so the list of appenders is logged after each server is
            // processed; every appender is cast to SocketAppender to print its host.
            _logger.debug("Root appenders:");
            for (Enumeration objEnum = rootLogger.getAllAppenders(); objEnum.hasMoreElements();)
            {
                _logger.debug("\t"
                        + ((SocketAppender)objEnum.nextElement()).getRemoteHost());
            }
        }

        return errorMessages;
    }

    /**
     * This is computed once, when first needed: HostAddressFinder's own logger loads this class.
     */
    private static String _host;

    /**
     * The NDC is per thread, so each thread that logs gets its own host label, plus an application
     * label when a WOApplication exists. Threads that already have context are left alone.
     */
    public static void initNdcIfNecessary()
    {
        // Set the nested diagnostic context if it isn't already there
        if (NDC.getDepth() < 1)
        {
            // Primary (first) NDC logs host information
            if (_host == null) _host = HostAddressFinder.hostName() + "/" + HostAddressFinder.hostAddress();
            // Pushed first so the host sits at the bottom of the stack, below the application name
            // and version.
            NDC.push(_host);
            
            // Secondary (second) NDC logs application name and app version
            if (WOApplication.application() != null) NDC.push(WOApplication.application().name() + " "
                    + AppProperties.appVersion());
        }
    }

    /**
     * Returns the collected resolution errors; the text is empty when remote logging is off or
     * every host resolves.
     */
    public static String setRemoteAppendersForPreference(Preference aPreference)
    {
        String errorMessages = "";

        // Comparing from the Integer constant means a null useRemoteLoggers counts as disabled
        // instead of throwing.
        if (new Integer(1).equals(aPreference.useRemoteLoggers()))
        {
            NSArray remoteLoggerServers = MDSUtils.parseValuesFromDelimitedString(
                    aPreference.remoteLoggerServers(), null);
            // When remote logging is enabled but the server list is empty, existing appenders on
            // "whd" are left as they are.
            if (remoteLoggerServers.count() > 0)
            {
                errorMessages += LoggerUtils.
                    _addServersAsRemoteAppendersToRootLogger(remoteLoggerServers);
            }
        }
        else
        {
            // Disabling remote logging removes every appender on "whd", not only the socket
            // appenders.
            _removeAllAppendersFromLogger(LoggerUtils.whdRootLogger());
        }
        
        return errorMessages;
    }
}
