package com.bravelin.whd.daemon;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSAutoLockingEditingContext;
import com.bravelin.util.MDSDatabaseConnectionDescriptors;
import com.bravelin.whd.DatabaseInfo;
import com.bravelin.whd.HelpDeskDBLoader;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSDictionary;

import org.apache.log4j.Logger;

/**
 * Singleton holding the editing context that all daemons share.
 */
public class DaemonDBManager {

    // ********************************
    // Constants
    // ********************************

    protected static Logger _logger = LoggerUtils.getLogger(DaemonDBManager.class);
	public static DaemonDBManager mgr = new DaemonDBManager();
    private NSDictionary _prevConnectionDict = null;
    private EOEditingContext _ec = null;

    // ********************************
    // Constructors
    // ********************************

    private DaemonDBManager() {
        // Singleton
    }

    // ********************************
    // Public methods
    // ********************************

    public synchronized boolean isOkayToUseDatabase() {

        MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor descriptor = new MDSDatabaseConnectionDescriptors().currentlySavedDescriptor();

        // See if the cached connection dictionary is different than the current.  If it is, something has
        // changed and we should reload the models then revalidate the database.
        if (_prevConnectionDict == null || !(_prevConnectionDict.equals(descriptor.connectionDictionary()))) {
            new MDSDatabaseConnectionDescriptors();
            if (!MDSDatabaseConnectionDescriptors.isValidDBConnection()) //connectionok?
                    return false;
            _logger.info("Loading models for new database connection...");
            HelpDeskDBLoader.loadModelsWithPrototypeReplacement();
            if (!DatabaseInfo.dbIsUpToDate()) // database healthy and good?
                    return false;
            // update cached data stores
            _prevConnectionDict = descriptor.connectionDictionary();
            // Initialize ec
            _ec = new MDSAutoLockingEditingContext();
            LoggerUtils.setDefaultLoggerLevelForLoggers(_ec);
        }
    
        return true;
    }
    
    // ********************************
    // Accessors and mutators
    // ********************************
    
    public EOEditingContext defaultEditingContext() {
            // Null until isOkayToUseDatabase has succeeded once.
            return _ec;
    }

}
