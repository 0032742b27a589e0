package com.bravelin.util;

import com.bravelin.whd.AppProperties;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;

/** Subclasses implement methods starting with {@link #UPDATE_METHOD_PREFIX} to update data to any given version. 
 */
public abstract class MDSDataUpdater {

    protected static Logger _logger = LoggerUtils.getLogger(MDSDataUpdater.class);

    public static final String UPDATE_METHOD_PREFIX = "updateDataToVersion";

    /** Provides the current version of the app.
     */
    public static String appVersion() {
        return AppProperties.appVersion();
    }

    /** Subclasses write whatever code is necessary after the data update is finished. If no additional processing is necessary, 
     * this method may remain as-is.
     */
    public void postUpdateAction() {
        // No action here by default
    }

    /** Subclasses log the update to the given version.
     */
    public abstract void logVersionUpdate(String version);

    /**
     * Only ever set to true, by updateData.
     */
    private boolean _isInitializingDatabase = false;

    /** Returns whether the database is being initialized, ie. the database version 
     * the update started from was below version 1.
     */
    protected boolean isInitializingDatabase() {
        return _isInitializingDatabase;
    }

    /** Invokes methods prefixed with {@link #UPDATE_METHOD_PREFIX} in the receiver. 
     * @param curDBVersion The version to update data from.
     */
    public void updateData(String curDBVersion) {
        // A null version counts as "0", which also marks the run as initializing the database.
        if (curDBVersion == null) curDBVersion = "0";

        // A database below version 1 is treated as being initialized
        if (MDSUtils.compareVersions("1", curDBVersion) > 0)
            _isInitializingDatabase = true;

        String appVersion = appVersion();

        // Detect whether there are any data updates necessary between the two versions
        Method nextMethod;
        // getDeclaredMethods returns only methods declared by the concrete class, in no particular
        // order, so update methods in a superclass are not found. Each is invoked with no
        // arguments, so update methods must take none.
        Method[] methods = this.getClass().getDeclaredMethods();
        NSMutableArray versionsToInvoke = new NSMutableArray();
        NSMutableDictionary versionMethodDict = new NSMutableDictionary();
        String methodName;
        String version;

        for (int i = 0; i < methods.length; i++) {
            methodName = methods[i].getName();
            if (methodName.startsWith(UPDATE_METHOD_PREFIX)) {
                // Underscores become dots: updateDataToVersion2_1_3 stands for version "2.1.3".
                version = methodName.substring(UPDATE_METHOD_PREFIX.length()).replace('_', '.');
                if (MDSUtils.versionIsBetweenVersions(version, curDBVersion, appVersion)) {
                    versionsToInvoke.addObject(version);
                    versionMethodDict.setObjectForKey(methods[i], version);
                }
            }
        }

        // Now sort the array of versions...
        NSArray sortedVersions = null;
        try {
            // Sorting makes updates run in version order regardless of the order reflection
            // returned.
            sortedVersions = versionsToInvoke.sortedArrayUsingComparator(new MDSUtils.VersionStringComparator());
        } catch (Throwable e) {
            Throwable e1 = MDSUtils.originalException(e);
            _logger.error("INTERNAL ERROR: Failed to sort array of versions. " + e1, e1);
            throw new RuntimeException(e1.toString());
        }
        // Stays "0" when no update method runs.
        String latestVersion = "0";

        // ... then use the array of versions to perform necessary updates.
        int iCount = sortedVersions.count();
        for (int i = 0; i < iCount; i++) {
            version = (String)sortedVersions.objectAtIndex(i);
            latestVersion = version;
            nextMethod = (Method)versionMethodDict.objectForKey(version);

            methodName = nextMethod.getName();
            try {
                // A failing update stops the run before its version is logged, so neither it nor
                // later versions are recorded or attempted.
                nextMethod.invoke(this, (Object[])null);
            } catch (Throwable e) {
                Throwable e1 = MDSUtils.originalException(e);
                _logger.error("INTERNAL ERROR: " + e1, e1);
                throw new RuntimeException("Error while updating data to version " + version + ": " + e1, e1);
            }
            // Log that the update method for this version has been executed
            logVersionUpdate(version);
        }

        // Runs even when no update method ran. After it, the app version is also logged if it is
        // newer than the last update run: updates up to 2.1 under app 2.3 log 2.1, then 2.3.
        try {
            postUpdateAction();
        } catch (Throwable e) {
            Throwable e1 = MDSUtils.originalException(e);
            _logger.error("ERROR while attempting to execute post-update method: " + e1, e1);
            throw new RuntimeException("Error while executing post-update code: " + e1, e1);
        }

        // Now log the app version if it is newer than the last executed update
        if (MDSUtils.compareVersions(appVersion, latestVersion) > 0)
            logVersionUpdate(appVersion);
    }

}
