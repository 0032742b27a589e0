package com.bravelin.whd.daemon;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSApplication;
import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.MDSDatabaseConnectionDescriptors;
import com.bravelin.whd.DatabaseInfo;
import com.bravelin.whd.HelpDeskDBLoader;
import com.webobjects.appserver.WOApplication;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSDictionary;

import org.apache.log4j.Logger;

/**
 * Keeps track of the current database connection being used by the daemons.
 * 
 * Several threads may call the isOkayToUseDatabase() methods to ensure their database
 * connections are valid before using the defaultEditingContext().
 */
public class DaemonDBManager {

	protected static Logger _logger = LoggerUtils.getLogger(DaemonDBManager.class);

	/**
	 * A single shared instance is used by all daemons.
	 */
	public static DaemonDBManager mgr = new DaemonDBManager();

	private NSDictionary _prevConnectionDict = null;
	private EOEditingContext _ec = null;

	/**
	 * Checks the database connection.
	 * 
	 * Only when the saved connection has changed (or on the first call): if the
	 * connection is valid, the models are loaded; if the database is also up to
	 * date, the connection is remembered and a new default editing context is
	 * assigned.
	 * 
	 * @return false if the new connection is invalid or the database is not up to date
	 */
	public synchronized boolean isOkayToUseDatabase() {

		boolean isValid = true;

		MDSDatabaseConnectionDescriptors descriptors = new MDSDatabaseConnectionDescriptors();
		MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor descriptor = descriptors.currentlySavedDescriptor();

		// first time?
		if (_prevConnectionDict == null || !_prevConnectionDict.equals(descriptor.connectionDictionary())) {

			// An invalid connection leaves _prevConnectionDict unchanged, so the next call checks
			// it again.
			if (!MDSDatabaseConnectionDescriptors.isValidDBConnection()) {

				isValid = false;

			} else {

				// load models
				_logger.info("Loading models for new database connection...");
				HelpDeskDBLoader.loadModelsWithPrototypeReplacement();

				// take care of all version checks, etc.
				if (!DatabaseInfo.dbIsUpToDate()) {

					isValid = false;

				}else{
				
					// assign this one only if the connection is valid
					_prevConnectionDict = descriptor.connectionDictionary();
	
					// create new default edit context
					_ec = new MDSConflictResolvingEditingContext(1, "daemonDBManagerEc");
					
					// init loggers for the mds util
					LoggerUtils.initLoggersForApplication(MDSApplication.rootLogger(), WOApplication.application());
					LoggerUtils.setDefaultLoggerLevelForLoggers(_ec);				
				}
			}
		}

		return isValid;
	}

	/**
	 * Returns the default editing context.
	 * 
	 * @return editing context
	 */
	public EOEditingContext defaultEditingContext() {
		// Null until the first successful isOkayToUseDatabase.
		return _ec;
	}

}
