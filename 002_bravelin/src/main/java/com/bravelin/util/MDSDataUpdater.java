package com.bravelin.util;

import com.bravelin.whd.AppProperties;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;

public abstract class MDSDataUpdater {

    protected static Logger _logger = LoggerUtils.getLogger(MDSDataUpdater.class);

    private static final String UPDATE_METHOD_PREFIX = "updateDataToVersion";

    private boolean _isInitializingDatabase = false;

    /**
     * Returns a string representing the app's version.
     * @return the version of this app
     */
    public static String appVersion() {
        return AppProperties.appVersion();
    }

    /**
     * Returns a boolean value which says whether or not <code>version</code> is between versions
     * <code>startVersion</code> and <code>endVersion</code>. In the subclass, if a method is implemented
     * named <code>updateDataToVersion<i>&lt;<code>major</code>_<code>minor</code>&gt;</i></code>, <i>i.e.
     * updateDataToVersion1_1</i> <code>true</code> is returned (and thus the method invoked) if
     * <code>version</code> is greater than <code>startVersion</code>, and less than or equal to
     * <code>endVersion</code>.
     * @param version version to be compared with
     * @param startVersion version that must be less than <code>version</code>
     * @param endVersion version that must be greater than or equal to <code>version</code>
     * @return whether or not <code>version</code> is between start and end versions
     */
    public static boolean versionIsBetweenVersions(final String version,
            final String startVersion, final String endVersion) {
        return MDSUtils.compareVersions(version, startVersion) > 0 &&
            MDSUtils.compareVersions(version, endVersion) <= 0;
    }

    /**
     * Log a message describing the update to this version from the previous version.
     * @param version version to which data is being updated
     */
    public abstract void logVersionUpdate(final String version);

    /**
     * Returns a value describing whether or not the data is being initialized, or if this version is
     * just an upgrade. This method is useful in <i>updateDataToVersion<code>&lt;major&gt;</code>_
     * <code>&lt;minor&gt;</code></i> methods when the upgrade update needs to take place based on
     * whether or not this is an upgrade.
     * @see #updateData(String)
     * @return isInitializingDatabase
     */
    protected boolean isInitializingDatabase() { return _isInitializingDatabase; }
    
    /**
     * Determines if any updates to the data stored in the database are needed based on the
     * current (stored) and app's versions. A list
     * of String versions is built from searching for any methods in the subclass which start with
     * <code>updateDataToVersion<i>&lt;major&gt;</i>_<i>&lt;minor&gt;</i></code>, <i>ex: updateDataToVersion1_1</i>.
     * If any of these methods are found, the version string is included in the list of
     * methods to be invoked. The list of versions is sorted using <code>MDSUtils.VersionStringComparator</code>
     * and then methods are invoked for each version.
     */
    public void updateData(final String curDBVersion) {
        /* determine if db is being initialized, or it is just an upgrade (and set flag so subclasses can check) */
        String curVersion = curDBVersion;
        if (curVersion == null) { curVersion = "0"; }	
        // A null stored version counts as "0", so it and any version below "1" are treated as a
        // fresh database.
        if (MDSUtils.compareVersions("1", curVersion) > 0) {
            _isInitializingDatabase = true;
        }
        final String appVersion = appVersion();
        // getDeclaredMethods returns only methods declared on the concrete subclass, so update
        // methods inherited from an intermediate class are never found. Its order is unspecified,
        // hence the sort below.
        final Method[] methods = getClass().getDeclaredMethods();
        /* list of versions to invoke methods for */
        final NSMutableArray versionsToInvoke = new NSMutableArray();
        /* dict with key: version name (String), value: method (Method) */
        final NSMutableDictionary versionMethodDict = new NSMutableDictionary();
        /* search all declared methods for update methods between curDBVersion and app's versions */
        for (int i = 0; i < methods.length; i++) {
            final String methodName = methods[i].getName();
            if (methodName.startsWith(UPDATE_METHOD_PREFIX)) {
                /* substring method name after prefix, replace _ by . in version */
                final String version = methodName.substring(UPDATE_METHOD_PREFIX.length()).replace('_', '.');
                if (versionIsBetweenVersions(version, curVersion, appVersion)) {
                    versionsToInvoke.addObject(version);
                    versionMethodDict.setObjectForKey(methods[i], version);
                }
            }
        }
        /* sort array of versions */
        NSArray sortedVersions = null;
        try {
            // Versions must run in ascending order so each update builds on the data left by the
            // previous one.
            sortedVersions = versionsToInvoke.sortedArrayUsingComparator(new MDSUtils.VersionStringComparator());
        } catch (Throwable e1) {
            e1 = MDSUtils.originalException(e1);
            _logger.error("INTERNAL ERROR: Failed to sort array of versions. " + e1, e1);
            throw new RuntimeException(e1.toString());
        }
        String lastUpdatedVersion = "0";
        final int iCount = sortedVersions.count();
        /* iterate through all array elements, and for each one, get Method object from dict, and invoke it */
        for (int i = 0; i < iCount; i++) {
            final String version = (String) sortedVersions.objectAtIndex(i);
            lastUpdatedVersion = version;
            final Method updateMethod = (Method) versionMethodDict.objectForKey(version);
            updateMethod.getName();
            try {
                // Update methods are invoked with no arguments, so each must take no parameters. A
                // failure stops the loop, and that version and all later ones are neither run nor
                // logged.
                updateMethod.invoke(this, (Object[]) null);
            } catch (Throwable e) {
                e = MDSUtils.originalException(e);
                _logger.error("INTERNAL ERROR: " + e, e);
                throw new RuntimeException("Error while updating data to version " + version + ": " + e);
            }
            /* log update to this version's data */
            logVersionUpdate(version);
        }
        /* to be sure currentVersion gets updated if no updates were available, log an update to current version */
        if (MDSUtils.compareVersions(appVersion, lastUpdatedVersion) > 0) { logVersionUpdate(appVersion); }
    }

}
