/*
 * Lets an administrator view and change log4j levels for the daemon and helpdesk loggers. The
 * constructor builds up to two DisplayableLogger trees, one for each side that LoggerUtils reports
 * as accessible, and every node shares one change flag. Before each render, appendToResponse makes
 * sure the loggers are initialized, clears that flag and drops the cached binding values so that
 * ec(), aPreference() and dialogMessage() read their bindings again. loggers() builds a sorted
 * list of all log4j loggers once, and saveServerPrefs saves the editing context and then rebuilds
 * the remote appenders from the bound preference.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Preference;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSComparator;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

/**
 * Presents a tree structure allowing the administrator to view and/or adjust logging levels for
 * various packages in the daemon and/or helpdesk web applications.
 */
public class LoggerLevels extends WOComponent {
  protected static Logger _logger = LoggerUtils.getLogger(LoggerLevels.class);
  
  //Two different displayableLoggers for displaying daemon and helpdesk loggers.
  public DisplayableLogger displayableDaemonLogger;
  public DisplayableLogger displayableHelpdeskLogger;

  //We use the following for displaying the editable levels and side-scrollable lights.
  public Logger aLogger;
  public Logger selectedLogger;
  protected Integer selectedLevel;

  //When a log level changes, this flag will be set to true.  It is reset
  //each time the page is rendered.
  private DisplayableLogger.Flag loggerSettingHasChangedFlag = 
	  	  new DisplayableLogger.Flag(false); 
	  
  //Default keyName to use when looking for ec to use.
  private static final String _EC_KEY = "ec";
  
  /**
   * Bindings are not pushed or pulled automatically, which is why the accessors below read "ec",
   * "aPreference" and "dialogMessage" themselves with valueForBinding.
   */
  public boolean synchronizesVariablesWithBindings() {
		return false;
  }
  
  //Bound in editing context, falling back to the session's default one.
  private EOEditingContext _ecCache = null;		
  /**
   * Reads the "ec" binding at most once per render and falls back to the session's default editing
   * context when it is unbound. appendToResponse clears the cache, so the binding is looked up
   * again on the next render.
   */
  public EOEditingContext ec() {
	  if (_ecCache == null) {
			_ecCache = (EOEditingContext)valueForBinding(_EC_KEY);
			if (_ecCache == null) {
				_logger.debug("LoggerLevels: No '" + _EC_KEY + "' binding provided; using session-default editing context.");
				_ecCache = session().defaultEditingContext();
			}
	  }
	  return _ecCache;
  }

  //aPreference has the remote hosts to use.
  private Preference _aPreference;
  /**
   * If the binding is null, the cache test stays true, so the binding is read again on every call
   * until it yields a value.
   */
  public Preference aPreference() {
		if (_aPreference == null) {
			_aPreference = (Preference)valueForBinding("aPreference");
		}
		return _aPreference;
  }

  
  //dialogMessage should be bound into this component.
  private DialogMessage _dialogMessage;
  /**
   * With no bound DialogMessage, a private one is created. Messages shown through it are held only
   * by this component, and appendToResponse discards it before the next render.
   */
  public DialogMessage dialogMessage() {
	  if (_dialogMessage == null) {
		  _dialogMessage = (DialogMessage)valueForBinding("dialogMessage");
		  if (_dialogMessage == null) {
		  		//If the binding is null, create one.
		  		_dialogMessage = new DialogMessage();
		  }
	  }
	  return _dialogMessage;
  }
  
  //When the page is rendered, we set all the loggers to be unmodified.
  @Override
  public void appendToResponse(WOResponse aResponse, WOContext aContext) {
	  // On the first render after start-up, or after a failed initialization, default levels are
	  // applied using the session's default editing context rather than ec().
	  if (! LoggerUtils.loggersSuccessfullyInitialized) {
		  LoggerUtils.setDefaultLoggerLevelForLoggers(session().defaultEditingContext());
	  } 
	  // The same flag object is shared by every DisplayableLogger node, so a level change in the
	  // next request sets it again for all of them.
	  loggerSettingHasChangedFlag.flag = false;
	  //Set this to null so that it will be retrieved from a binding next time.
	  _dialogMessage = null;
	  // Clearing these caches makes the next access read the current bindings, because the parent
	  // may bind different objects from one render to the next.
	  _aPreference = null;
	  _ecCache = null;
	  super.appendToResponse(aResponse, aContext);
	  }
  

  /**
   * Builds the display trees once per component instance. A tree that is not accessible leaves its
   * field null.
   */
  public LoggerLevels(WOContext context) {
	  super(context);
	  //This allows the NDCs to be passed on to subthreads.
	  NDC.inherit(NDC.cloneStack());

	  // Each node's logger name extends its parent's name, so the display tree follows the log4j
	  // hierarchy. For example, "whd.daemon.daemons.alert" is a child of "whd.daemon.daemons", and
	  // both sit under the root "whd.daemon". A leaf passes null instead of a children array.
	  if(daemonLoggersAccessible()) {
		   displayableDaemonLogger = new DisplayableLogger(
				   "Web Help Desk Daemon Services",   //name
				   Logger.getLogger("whd.daemon"),   //base logger for this class
				   loggerSettingHasChangedFlag,  //flag to alert when changed
				   new NSArray(new DisplayableLogger[]{  //array of 'children'
						   new DisplayableLogger(
								   "All Daemons",
								   Logger.getLogger("whd.daemon.daemons"),
								   loggerSettingHasChangedFlag,
								   new NSArray(new DisplayableLogger[]{
									   new DisplayableLogger(
											   "Alert Daemon",
											   Logger.getLogger("whd.daemon.daemons.alert"),
											   loggerSettingHasChangedFlag,
											   null),									   
									   new DisplayableLogger(
											   "Backup Daemon",
											   Logger.getLogger("whd.daemon.daemons.backup"),
											   loggerSettingHasChangedFlag,
											   null),
									   new DisplayableLogger(
											   "Cleanup Daemon",
											   Logger.getLogger("whd.daemon.daemons.cleanup"),
											   loggerSettingHasChangedFlag,
											   null),									   
									   new DisplayableLogger(
											   "Client Reminder Daemon",
											   Logger.getLogger("whd.daemon.daemons.clientreminder"),
											   loggerSettingHasChangedFlag,
											   null), 
									   new DisplayableLogger(
											   "Email Ticket Daemon",
											   Logger.getLogger("whd.daemon.daemons.emailticket"),
											   loggerSettingHasChangedFlag,
											   null),
									   new DisplayableLogger(
											   "LDAP Sync Daemon",
											   Logger.getLogger("whd.daemon.daemons.ldapsync"),
											   loggerSettingHasChangedFlag,
											   null),	   				
									   new DisplayableLogger(
											   "Support Expiration Daemon",
											   Logger.getLogger("whd.daemon.daemons.supportexpiration"),
											   loggerSettingHasChangedFlag,
											   null),
									   new DisplayableLogger(
											   "Service Block Expiration Daemon",
											   Logger.getLogger("whd.daemon.daemons.serviceexpiration"),
											   loggerSettingHasChangedFlag,
											   null),
									   new DisplayableLogger(
											   "Task Daemon",
											   Logger.getLogger("whd.daemon.daemons.task"),
											   loggerSettingHasChangedFlag,
											   null),
									   new DisplayableLogger(
											   "Ticket Closer Daemon",
											   Logger.getLogger("whd.daemon.daemons.ticketcloser"),
											   loggerSettingHasChangedFlag,
											   null)											   
									   }
									   )
								    ), 
						   new DisplayableLogger(
								   "Web Help Desk Packages",
								   Logger.getLogger("whd.daemon.com.bravelin"),
								   loggerSettingHasChangedFlag,
								   new NSArray(new DisplayableLogger[]{
										   new DisplayableLogger(
												   "Web Help Desk (com.bravelin.whd)",
												   Logger.getLogger("whd.daemon.com.bravelin.whd"),
												   loggerSettingHasChangedFlag,
												   new NSArray(new DisplayableLogger[]{
														   new DisplayableLogger(
																   "Web Help Desk Daemon (com.bravelin.whd.daemon)",
																   Logger.getLogger("whd.daemon.com.bravelin.whd.daemon"),
																   loggerSettingHasChangedFlag,
																   null),										
														   new DisplayableLogger(
																   "Web Help Desk User Interface (com.bravelin.whd.ui)",
																   Logger.getLogger("whd.daemon.com.bravelin.whd.ui"),
																   loggerSettingHasChangedFlag,
																   null),
														   new DisplayableLogger(
																   "Web Help Desk Utilities (com.bravelin.whd.util)",
																   Logger.getLogger("whd.daemon.com.bravelin.whd.util"),
																   loggerSettingHasChangedFlag,
																   null)
														   })),
										   new DisplayableLogger(
												   "BraveLin Utilities (com.bravelin.util)",
												   Logger.getLogger("whd.daemon.com.bravelin.util"),
												   loggerSettingHasChangedFlag,
												   new NSArray(new DisplayableLogger[]{
														   new DisplayableLogger(
																   "BraveLin Licenses (com.bravelin.util.license)",
																   Logger.getLogger("whd.daemon.com.bravelin.util.license"),
																   loggerSettingHasChangedFlag,
																   null)
														   })),
										   new DisplayableLogger(
												   "BraveLin Widgets (com.bravelin.widgets)",
												   Logger.getLogger("whd.daemon.com.bravelin.widgets"),
												   loggerSettingHasChangedFlag,
												   null)
										   }
										   )
								   )
						   }
						   )
		   );
	  }
	  // Same pattern rooted at "whd.helpdesk". This tree covers the importer packages and has no
	  // per-daemon branch.
	  if(helpdeskLoggersAccessible()) {
		  displayableHelpdeskLogger = new DisplayableLogger(
				   "Web Help Desk Application",   //name
				   Logger.getLogger("whd.helpdesk"),   //base logger for this class
				   loggerSettingHasChangedFlag,  //flag to alert when changed
				   new NSArray(new DisplayableLogger[]{  //array of 'children'
						   new DisplayableLogger(
								   "Web Help Desk Packages",
								   Logger.getLogger("whd.helpdesk.com.bravelin.whd"),
								   loggerSettingHasChangedFlag,
								   new NSArray(new DisplayableLogger[]{
										   new DisplayableLogger(
												   "Web Help Desk Importers (com.bravelin.whd.importer)",
												   Logger.getLogger("whd.helpdesk.com.bravelin.whd.importer"),
												   loggerSettingHasChangedFlag,
												   null),	
										   new DisplayableLogger(
												   "Web Help Desk User Interface (com.bravelin.whd.ui)",
												   Logger.getLogger("whd.helpdesk.com.bravelin.whd.ui"),
												   loggerSettingHasChangedFlag,
												   null),
										   new DisplayableLogger(
												   "Web Help Desk Utilities (com.bravelin.whd.util)",
												   Logger.getLogger("whd.helpdesk.com.bravelin.whd.util"),
												   loggerSettingHasChangedFlag,
												   null)
										   })),
						   new DisplayableLogger(
								   "BraveLin Utilities (com.bravelin.util)",
								   Logger.getLogger("whd.helpdesk.com.bravelin.util"),
								   loggerSettingHasChangedFlag,
								   new NSArray(new DisplayableLogger[]{
										   new DisplayableLogger(
												   "BraveLin Importer Utilities (com.bravelin.util.importer)",
												   Logger.getLogger("whd.helpdesk.com.bravelin.util.importer"),
												   loggerSettingHasChangedFlag,
												   null),
										   new DisplayableLogger(
												   "BraveLin Licenses (com.bravelin.util.license)",
												   Logger.getLogger("whd.helpdesk.com.bravelin.util.license"),
												   loggerSettingHasChangedFlag,
												   null)
										   })),
						   new DisplayableLogger(
								   "BraveLin Widgets (com.bravelin.widgets)",
								   Logger.getLogger("whd.helpdesk.com.bravelin.widgets"),
								   loggerSettingHasChangedFlag,
								   null)
						   }
						   )
		  );
	  }
  }

  public static class NoUserFoundException extends Exception {}
  public static class MoreThanOneUserFoundException extends Exception {}
  
  
  /**
   * Built lazily by loggers() and never reset here, so loggers created after the first call do not
   * appear for the lifetime of this component.
   */
  private NSArray _loggers;
  
  /**
   * Prepares the logger repository first, then copies every logger that log4j currently knows into
   * an array and sorts it with LoggerUtils.LoggerComparator. If sorting throws, the error is
   * logged and null is returned, and the whole build is tried again on the next call.
   */
  public NSArray loggers() {
	if (_loggers == null) {
		//Build the loggerRepository.
		LoggerUtils.createLoggerRepository();
		//Build up a sorted list of loggers.
		NSMutableArray loggers = new NSMutableArray();
		// getCurrentLoggers does not include the root logger, so the list holds only named
		// loggers.
		Enumeration loggerEnum = LogManager.getLoggerRepository().getCurrentLoggers();
		while(loggerEnum.hasMoreElements()) {
			loggers.addObject(loggerEnum.nextElement());
		}
		try {
			_loggers = loggers.sortedArrayUsingComparator(new LoggerUtils.LoggerComparator());  //sorted list of loggers.
		} catch (NSComparator.ComparisonException e) {
			_logger.error("INTERNAL ERROR: Exception while retreiving list of log4j loggers: ", e);
		}
	}
	return _loggers;  //sorted array of log4j loggers.
  }
  
  //For display in table of loggers.
  public String loggerLevelName() {
	  // aLogger is set by the table's repetition. The effective level is shown, so a logger with
	  // no level of its own displays the level it inherits from its nearest ancestor that has one.
	  return aLogger.getEffectiveLevel().toString();
  }
  
  /**
   * The result is also checked when the constructor decides whether to build the daemon tree.
   */
  public boolean daemonLoggersAccessible() {
	  return LoggerUtils.daemonLoggersAccessible();
  }
  
  public boolean helpdeskLoggersAccessible() {
	  return LoggerUtils.helpdeskLoggersAccessible();
  }
  
	  /**
	   * The editing context is saved first so the preference's remote host list is stored before
	   * the appenders are rebuilt from it. The method returns null to stay on the same page.
	   */
	  public WOComponent saveServerPrefs() {
		  ec().saveChanges();
		  //Reset loggers to what currently is listed as remote servers.
		  String errorMessages = LoggerUtils.setRemoteAppendersForPreference(aPreference());
		  // An empty string from setRemoteAppendersForPreference means success. Any other text is
		  // shown as an error.
		  if (errorMessages.equals("")) {
			  dialogMessage().displayInfoMessage("Remote server list updated successfully.");
		  } else {
			  dialogMessage().displayErrorMessage(errorMessages);
		  }
	  	//Return null to stay on the same page.
		return null;
	}

}
