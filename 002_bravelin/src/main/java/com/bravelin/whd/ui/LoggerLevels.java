/*
 * A panel for viewing and changing log4j logger levels. The constructor builds up to two trees of
 * DisplayableLogger, one under the "whd.daemon" logger and one under "whd.helpdesk", each only if
 * LoggerUtils reports those loggers accessible. Every node shares one change flag, which
 * appendToResponse clears before each render. loggers() separately lists every logger in the
 * repository, sorted and cached. The preference and dialog message come lazily from bindings and
 * are dropped at each render. saveServerPrefs saves the session's editing context before applying
 * remote appenders from the preference.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Preference;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSComparator;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

public class LoggerLevels extends WOComponent {
    protected static Logger _logger = LoggerUtils.getLogger(LoggerLevels.class);

    /**
     * Stays null when daemonLoggersAccessible() was false at construction; the helpdesk tree below
     * works the same way.
     */
    public DisplayableLogger displayableDaemonLogger;
    public DisplayableLogger displayableHelpdeskLogger;
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    public Logger aLogger;
    public Logger selectedLogger;
    protected Integer selectedLevel;
    /**
     * Field initializers run before the constructor body, so this flag already exists when the
     * trees are built. The same instance is handed to every node in both trees.
     */
    private DisplayableLogger.Flag loggerSettingHasChangedFlag = new DisplayableLogger.Flag(false);

    private Preference _aPreference;

    /**
     * Read from the binding once and cached. appendToResponse clears the cache, so each render
     * reads the binding again.
     */
    public Preference aPreference() {
        if (_aPreference == null)
            _aPreference = (Preference) valueForBinding("aPreference");
        return _aPreference;
    }

    private DialogMessage _dialogMessage;
    /**
     * Same lazy pattern as aPreference(), and likewise cleared on each render.
     */
    public DialogMessage dialogMessage() {
        if (_dialogMessage == null)
            _dialogMessage = (DialogMessage) valueForBinding("dialogMessage");
        return _dialogMessage;
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Default levels are applied only until LoggerUtils reports success, using the session's
        // default editing context.
        if (LoggerUtils.loggersSuccessfullyInitialized == false)
            LoggerUtils.setDefaultLoggerLevelForLoggers(session().defaultEditingContext());

        // Resets the shared change flag before rendering, so a change recorded in one cycle does
        // not carry into the next.
        loggerSettingHasChangedFlag.flag = false;
        // _loggers is not cleared here, so the logger list stays fixed for the life of this
        // component.
        _dialogMessage = null;
        _aPreference = null;
        super.appendToResponse(aResponse, aContext);
    }

    public static class NoUserFoundException extends Exception {}
    public static class MoreThanOneUserFoundException extends Exception {}

    public LoggerLevels(WOContext context) { 
        super(context);
        // Replaces this thread's nested diagnostic context with a copy of its current stack.
        NDC.inherit(NDC.cloneStack());

        // Child logger names extend the parent's dotted name, so in log4j they inherit the
        // parent's level unless they have their own. The display labels follow that same
        // hierarchy.
        if (daemonLoggersAccessible()) 
            displayableDaemonLogger = 
                new DisplayableLogger(
                    "Web Help Desk Daemon Services",
                    Logger.getLogger("whd.daemon"),
                    loggerSettingHasChangedFlag,
                    new NSArray(new DisplayableLogger[] {
                        new DisplayableLogger(
                            "All Daemons",
                            Logger.getLogger("whd.daemon.daemons"),
                            loggerSettingHasChangedFlag,
                            new NSArray(new DisplayableLogger[]{
                                new DisplayableLogger("Task Daemon", Logger.getLogger("whd.daemon.daemons.task"), loggerSettingHasChangedFlag, null),
                                new DisplayableLogger("Alert Daemon", Logger.getLogger("whd.daemon.daemons.alert"), loggerSettingHasChangedFlag, null),
                                new DisplayableLogger("Email Ticket Daemon", Logger.getLogger("whd.daemon.daemons.emailticket"), loggerSettingHasChangedFlag, null),
                                new DisplayableLogger("LDAP Sync Daemon", Logger.getLogger("whd.daemon.daemons.ldapsync"), loggerSettingHasChangedFlag, null),
                                new DisplayableLogger("Cleanup Daemon", Logger.getLogger("whd.daemon.daemons.cleanup"), loggerSettingHasChangedFlag, null),
                                new DisplayableLogger("Backup Daemon", Logger.getLogger("whd.daemon.daemons.backup"), loggerSettingHasChangedFlag, null),
                                new DisplayableLogger("Ticket Closer Daemon", Logger.getLogger("whd.daemon.daemons.ticketcloser"), loggerSettingHasChangedFlag, null)
                            })
                        ),
                        new DisplayableLogger(
                            "Web Help Desk Packages",
                            Logger.getLogger("whd.daemon.com.bravelin"),
                            loggerSettingHasChangedFlag,
                            new NSArray(new DisplayableLogger[] {
                                new DisplayableLogger(
                                    "Web Help Desk (com.bravelin.whd)",
                                    Logger.getLogger("whd.daemon.com.bravelin.whd"),
                                    loggerSettingHasChangedFlag,
                                    new NSArray(new DisplayableLogger[] {
                                        new DisplayableLogger("Web Help Desk Daemon (com.bravelin.whd.daemon)", Logger.getLogger("whd.daemon.com.bravelin.whd.daemon"), loggerSettingHasChangedFlag, null),
                                        new DisplayableLogger("Web Help Desk User Interface (com.bravelin.whd.ui)", Logger.getLogger("whd.daemon.com.bravelin.whd.ui"), loggerSettingHasChangedFlag, null),
                                        new DisplayableLogger("Web Help Desk Utilities (com.bravelin.whd.util)", Logger.getLogger("whd.daemon.com.bravelin.whd.util"), loggerSettingHasChangedFlag, null)
                                    })
                                ),
                                new DisplayableLogger(
                                    "BraveLin Utilities (com.bravelin.util)",
                                    Logger.getLogger("whd.daemon.com.bravelin.util"),
                                    loggerSettingHasChangedFlag,
                                    new NSArray(new DisplayableLogger[] {
                                        new DisplayableLogger("BraveLin Licenses (com.bravelin.util.license)", Logger.getLogger("whd.daemon.com.bravelin.util.license"), loggerSettingHasChangedFlag, null)
                                    })
                                )
                            })
                        )
                    })
                );

        // Built like the daemon tree but under "whd.helpdesk", with its own package nodes. It
        // still shares the same flag.
        if (helpdeskLoggersAccessible()) 
            displayableHelpdeskLogger = 
                new DisplayableLogger(
                    "Web Help Desk Application",
                    Logger.getLogger("whd.helpdesk"),
                    loggerSettingHasChangedFlag,
                    new NSArray(new DisplayableLogger[] {
                        new DisplayableLogger(
                            "Web Help Desk Packages",
                            Logger.getLogger("whd.helpdesk.com.bravelin.whd"),
                            loggerSettingHasChangedFlag,
                            new NSArray(new DisplayableLogger[] {
                                new DisplayableLogger("Web Help Desk Importers (com.bravelin.whd.importer)", Logger.getLogger("whd.helpdesk.com.bravelin.whd.importer"), loggerSettingHasChangedFlag, null),
                                new DisplayableLogger("Web Help Desk User Interface (com.bravelin.whd.ui)", Logger.getLogger("whd.helpdesk.com.bravelin.whd.ui"), loggerSettingHasChangedFlag, null),
                                new DisplayableLogger("Web Help Desk Utilities (com.bravelin.whd.util)", Logger.getLogger("whd.helpdesk.com.bravelin.whd.util"), loggerSettingHasChangedFlag, null)
                            })
                        ),
                        new DisplayableLogger(
                            "BraveLin Utilities (com.bravelin.util)",
                            Logger.getLogger("whd.helpdesk.com.bravelin.util"),
                            loggerSettingHasChangedFlag,
                            new NSArray(new DisplayableLogger[] {
                                new DisplayableLogger("BraveLin Importer Utilities (com.bravelin.util.importer)", Logger.getLogger("whd.helpdesk.com.bravelin.util.importer"), loggerSettingHasChangedFlag, null),
                                new DisplayableLogger("BraveLin Licenses (com.bravelin.util.license)", Logger.getLogger("whd.helpdesk.com.bravelin.util.license"), loggerSettingHasChangedFlag, null)
                            })
                        )
                    })
                );
    }


    private NSArray _loggers;

    /**
     * Built once on the first call, and LoggerUtils.createLoggerRepository runs before the
     * repository is enumerated.
     */
    public NSArray loggers() {
        if (_loggers == null) {
            LoggerUtils.createLoggerRepository();
            NSMutableArray loggers = new NSMutableArray();
            for (Enumeration current_loggers_e = LogManager.getLoggerRepository().getCurrentLoggers(); current_loggers_e.hasMoreElements();)
                loggers.addObject(current_loggers_e.nextElement());
            try {
                // Ordered by LoggerUtils.LoggerComparator.
                _loggers = loggers.sortedArrayUsingComparator(new LoggerUtils.LoggerComparator());
            } catch (NSComparator.ComparisonException e) {
                // On failure _loggers stays null, so this call returns null and the next call
                // tries again.
                _logger.error("INTERNAL ERROR: Exception while retreiving list of log4j loggers: ", e);
            }
        }

        return _loggers;
    }

    public String loggerLevelName() {
        // Uses the effective level, so a logger without its own level shows the level it inherits.
        return aLogger.getEffectiveLevel().toString();
    }

    public boolean daemonLoggersAccessible() {
        return LoggerUtils.daemonLoggersAccessible();
    }

    public boolean helpdeskLoggersAccessible() {
        return LoggerUtils.helpdeskLoggersAccessible();
    }

    public WOComponent saveServerPrefs() {
        // Changes are saved before the appenders are rebuilt, so the preference read next reflects
        // them.
        session().defaultEditingContext().saveChanges();
        String errorMessages = LoggerUtils.setRemoteAppendersForPreference(aPreference());
        // An empty string from LoggerUtils means no errors; any other text is shown as the error
        // message.
        if (errorMessages.equals(""))
            dialogMessage().displayInfoMessage("Remote server list updated successfully.");
        else
            dialogMessage().displayErrorMessage(errorMessages);
        // Returning null keeps the current page.
        return null;
    }
}
