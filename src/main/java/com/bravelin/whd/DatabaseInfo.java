/*
 * A database version record, plus static helpers used around startup and licensing that work
 * either through an editing context or directly through the adaptor. License name and key are read
 * from the first preference row: by raw SQL when no editing context is given, otherwise as
 * Preference objects. They are written back with a generated UPDATE on preference id 1. Other
 * helpers count tickets for the demo limit, probe tables to tell whether the schema exists, and
 * compare the newest stored version with the application version. Most helpers swallow or log
 * failures and return null, false or 0 instead of throwing.
 */
package com.bravelin.whd;

import com.bravelin.util.Keyboard;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSAutoLockingEditingContext;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.license.InvalidKeyException;
import com.bravelin.util.license.InvalidKeySyntaxException;
import com.webobjects.eoaccess.EOAdaptor;
import com.webobjects.eoaccess.EOAdaptorChannel;
import com.webobjects.eoaccess.EOEntity;
import com.webobjects.eoaccess.EOSQLExpression;
import com.webobjects.eoaccess.EOSQLExpressionFactory;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;
import com.webobjects.jdbcadaptor.JDBCAdaptorException;

import org.apache.log4j.Logger;

  public class DatabaseInfo extends com.bravelin.whd.MDSGenericRecord {

    protected static Logger _logger = LoggerUtils.getLogger(DatabaseInfo.class);
    
    /**
     * A demo license allows up to this many tickets. The check trips only when the count is
     * strictly greater.
     */
    private static final int MAX_DEMO_TICKETS = 50;
    
    public static boolean isDemoExceeded(EOEditingContext ec) {
    	// Any failure, including an unreadable license or a failed count, leaves this false. With
    	// a demo license, 50 tickets gives false and 51 gives true. A non-demo license always
    	// gives false.
    	boolean exceeded = false;
    	try {
    		HelpDeskLicense lk = licenseKeyObject(ec);
    		if (lk.isDemo() && ticketCount(ec) > MAX_DEMO_TICKETS) {
    			exceeded = true;
    		}
    	} catch (Exception e) { }
    	return exceeded;    	
    }
    
    public static String licenseName(EOEditingContext ec) {
    	// With no editing context this queries the table directly and takes LICENSE_NAME from the
    	// first returned row. With one, it takes the first fetched Preference. No rows, or any
    	// exception, returns null.
    	String keyStr = null;
    	if (ec == null) {
    		try {
    			NSArray rows = MDSDatabaseUtils.rowsForRawSql("select LICENSE_NAME from PREFERENCE");
    			if (rows.count() > 0) {
    				Object obj = ((NSDictionary)rows.objectAtIndex(0)).objectForKey("LICENSE_NAME");
    				keyStr = (String)obj;
    			}    			
    		} catch (Exception e) { }
    	} else {
    		try {
    			NSArray preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
    			if (preferences != null && preferences.count() > 0) {
    				Preference aPreference = (Preference)preferences.objectAtIndex(0);
    				keyStr = aPreference.licenseName();
    			}
    		} catch (Exception e) { }
    	}
        return keyStr;
    }
    
    public static String licenseKey(EOEditingContext ec) {
    	// Same two paths as licenseName, reading LICENSE_KEY or licenseKey instead; an empty table
    	// or any failure gives null.
    	String keyStr = null;
    	if (ec == null) {
    		try {
				NSArray rows = MDSDatabaseUtils.rowsForRawSql("select LICENSE_KEY from PREFERENCE");
				if (rows.count() > 0) {
					Object obj = ((NSDictionary)rows.objectAtIndex(0)).objectForKey("LICENSE_KEY");
					keyStr = (String)obj;
				}
				
			} catch (Exception e) { }
    	} else {
    		try {
    			NSArray preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
    			if (preferences != null && preferences.count() > 0) {
    				Preference aPreference = (Preference)preferences.objectAtIndex(0);
    				keyStr = aPreference.licenseKey();
    			}
    		} catch (Exception e) { }
    	}
        return keyStr;
    }
    
    public static int ticketCount(EOEditingContext ec) {
    	// Counts by fetching every ticket ID, or every JobTicket object, and taking the size. Only
    	// JDBCAdaptorException is caught, in which case it is logged and 0 is returned; other
    	// exceptions reach the caller.
    	int count = 0;
    	if (ec == null) {
    		try {
    			NSArray rows = MDSDatabaseUtils.rowsForRawSql("select JOB_TICKET_ID from JOB_TICKET");
    			count = rows.count();
    			
    		} catch (JDBCAdaptorException e) {    			
    			_logger.warn("Exception while getting ticket count: " + e, e);
    		}    		
    	} else {
    		try {
    			NSArray rows = EOUtilities.objectsForEntityNamed(ec, "JobTicket");
    			count = rows.count();
    		} catch (JDBCAdaptorException e) {
    			_logger.warn("Exception while getting ticket count: " + e, e);
    		}
    	}
    	return count;
    }
    
    public static void setLicenseNameAndKey(String licenseName, String licenseKey) {
    	// Writes through an adaptor channel, not an editing context: an UPDATE is built from the
    	// Preference entity and run directly, then the channel is closed.
    	EOAdaptorChannel channel = MDSDatabaseUtils.adaptorChannelForOnlyModel();
		EOAdaptor adaptor = channel.adaptorContext().adaptor();
		EOSQLExpressionFactory expFactory = adaptor.expressionFactory();
		
		// Null arguments are stored as empty strings rather than database nulls.
		licenseName = (licenseName == null) ? "" : licenseName;
		licenseKey = (licenseKey == null) ? "" : licenseKey;
		
		NSMutableDictionary row = new NSMutableDictionary();
		// Keys are attribute names, which the expression factory maps to columns of the Preference
		// entity.
		row.setObjectForKey(licenseName, "licenseName"); 
		row.setObjectForKey(licenseKey, "licenseKey");
		// Only the preference row whose id is 1 is updated; if that row is absent, nothing
		// changes.
		EOQualifier qual = EOQualifier.qualifierWithQualifierFormat("preferenceId = 1", null);
		EOEntity prefEntity = MDSDatabaseUtils.entityForEntityNamed("Preference");
		EOSQLExpression exp = expFactory.updateStatementForRow(row, qual, prefEntity); 
		channel.evaluateExpression(exp);
		channel.closeChannel();
    }
    
    public static HelpDeskLicense licenseKeyObject(EOEditingContext ec) 
    	throws InvalidKeySyntaxException, InvalidKeyException 
    {
    	// Both reads use the same path, raw SQL or editing context, chosen by whether ec is null.
    	// Key parsing errors propagate as the declared exceptions.
    	return HelpDeskLicense.licenseForNameAndKey(licenseName(ec), licenseKey(ec));
    }
    
    public static boolean isUninitializedDatabase() {
    	EOAdaptorChannel channel = MDSDatabaseUtils.adaptorChannelForOnlyModel();
    	EOAdaptor adaptor = channel.adaptorContext().adaptor();
		EOSQLExpressionFactory expFactory = adaptor.expressionFactory();
		EOSQLExpression exp = null;;
		NSMutableDictionary row = null;

		// Probes DATABASE_INFO, PREFERENCE, TECH, CLIENT and JOB_TICKET in that order and returns
		// false at the first select that does not throw. Only whether an exception occurred
		// matters, so an existing but empty table still counts as initialized. True is returned
		// only when all five fail.
		try {
			try {
				exp = expFactory.expressionForString("select * from DATABASE_INFO");
				channel.evaluateExpression(exp);
				row = channel.fetchRow();			
				return false; // If no exception was thrown, this DB has been initialized.
			} catch (Throwable t) {
				// If we got an exception, the DB is probably uninitialized, do nothing
			}
			try {			
				exp = expFactory.expressionForString("select * from PREFERENCE");
				channel.evaluateExpression(exp);
				row = channel.fetchRow();
				return false; // If no exception was thrown, this DB has been initialized.
			} catch (Throwable t) {
				// If we got an exception, the DB is probably uninitialized, do nothing			
			}
			try {			
				exp = expFactory.expressionForString("select * from TECH");
				channel.evaluateExpression(exp);
				row = channel.fetchRow();
				return false; // If no exception was thrown, this DB has been initialized.
			} catch (Throwable t) {
				// If we got an exception, the DB is probably uninitialized, do nothing			
			}
			try {			
				exp = expFactory.expressionForString("select * from CLIENT");
				channel.evaluateExpression(exp);
				row = channel.fetchRow();
				return false; // If no exception was thrown, this DB has been initialized.
			} catch (Throwable t) {
				// If we got an exception, the DB is probably uninitialized, do nothing			
			}
			try {			
				exp = expFactory.expressionForString("select * from JOB_TICKET");
				channel.evaluateExpression(exp);
				row = channel.fetchRow();
				return false; // If no exception was thrown, this DB has been initialized.
			} catch (Throwable t) {
				// If we got an exception, the DB is probably uninitialized			
			}
			return true;
		} finally {
			// The finally block closes the channel on every return path, including the early false
			// returns.
			channel.closeChannel();
		}
    }
    
    public static boolean dbIsUpToDate() {
    	// False when no version record exists. Otherwise true when compareVersions returns zero or
    	// more for the database version against the application version.
    	boolean isUpToDate = false;    	
    	Keyboard.in.pause("About to get latest DatabaseInfo...");
    	DatabaseInfo dbInfo = latestDatabaseInfo();
    	Keyboard.in.pause("Got latest DatabaseInfo...");
    	if (dbInfo == null) {    		
    		_logger.warn("No DB Version available.");    		
    	} else {
    		_logger.info("Current database version: " + dbInfo.version());    		
    		if (MDSUtils.compareVersions(dbInfo.version(), AppProperties.appVersion()) >= 0) {
    			isUpToDate = true;
    		}
    	}
    	if (isUpToDate) {
    		_logger.info("Database is up to date.");    		
    	} else {    		
    		_logger.info("Database needs to be updated to version " + AppProperties.appVersion()); 
    	}    	
    	return isUpToDate;
  	}
    
    public static DatabaseInfo latestDatabaseInfo() {
    	// Each call uses a fresh editing context and the named fetch spec "SortedDatabaseInfo".
    	// The first object returned is taken as the latest, so that fetch spec's ordering decides
    	// which row wins. Any exception is logged and null is returned.
    	DatabaseInfo latestDBInfo = null;
    	Keyboard.in.pause("About to get EOEditingContext...");
    	EOEditingContext ec = new MDSAutoLockingEditingContext();
    	try {
    		Keyboard.in.pause("About to get objects with fetch spec..");
    		NSArray objects = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "DatabaseInfo", "SortedDatabaseInfo", null);
    		Keyboard.in.pause("Got objects from fetch spec..");
    		if (objects != null && objects.count() > 0) {
    			latestDBInfo = (DatabaseInfo)objects.objectAtIndex(0);
    		} else {
        		_logger.warn("No DatabaseInfo records were returned.");        		    			
    		}  		
    	} catch (Exception e) {
    		_logger.error(e,e);
    	}
    	return latestDBInfo;
    }
    
    /**
     * The version string that dbIsUpToDate compares against the application version.
     */
    public String version() {
        return (String) storedValueForKey("version");
    }

    public void setVersion(String value) {
        takeStoredValueForKey(value, "version");
    }


    public NSTimestamp updateDate() {
        return (NSTimestamp) storedValueForKey("updateDate");
    }

    public void setUpdateDate(NSTimestamp value) {
        takeStoredValueForKey(value, "updateDate");
    }
}
