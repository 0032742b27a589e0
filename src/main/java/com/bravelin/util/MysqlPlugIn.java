package com.bravelin.util;

import com.webobjects.eoaccess.EOAdaptor;
import com.webobjects.eoaccess.EOAdaptorChannel;
import com.webobjects.eoaccess.EOAttribute;
import com.webobjects.eoaccess.EOEntity;
import com.webobjects.eoaccess.EOSQLExpression;
import com.webobjects.eoaccess.EOSynchronizationFactory;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSLog;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.jdbcadaptor.JDBCAdaptor;
import com.webobjects.jdbcadaptor.JDBCAdaptorException;
import com.webobjects.jdbcadaptor.JDBCChannel;
import com.webobjects.jdbcadaptor.JDBCExpression;
import com.webobjects.jdbcadaptor.JDBCPlugIn;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * JDBCPlugIn subclass for the MySQL DBMS.
 * MySQL specific connection params and database
 * operation support is encapsulated in this class.
 */
public class MysqlPlugIn extends JDBCPlugIn {

	// ++ Logger
	protected static Logger _logger = LoggerUtils.getLogger(MysqlPlugIn.class);
	// -- Logger

/* ************************************************************************
 *
 * Static information pulled at fixed points in the code
 *
 **************************************************************************/

    private static final String _driverClassName = "org.gjt.mm.mysql.Driver";
    private static final String _driverProductName = "Mysql";
    /**
     * The quote string comes from an expression built with no entity, so it is fixed once when the
     * class loads and shared by every statement the synchronization factory builds.
     */
    private static final String _quoteStr = new MysqlExpression(null).externalNameQuoteCharacter();
    private final static Class expressionsClass = MysqlExpression.class;

/* ************************************************************************
 *
 * Expression class and synchronization factory
 *
 **************************************************************************/

	/**
	 * SQL expression class used for generating MySQL statements.
	 */
    public static class MysqlExpression extends JDBCExpression {

		/**
		 * pass-thru constructor
		 */
		public MysqlExpression(EOEntity ee) { super(ee); }

    	/**
    	 * Uses '|' as the SQL escape character.
    	 */
		public char sqlEscapeChar() {
			// Generated SQL that escapes special characters uses '|' as the escape character
			// instead of the JDBCExpression default.
			return '|';
		}
	}

    /**
     * Every expression this plug-in creates is a MysqlExpression, so the '|' escape character and
     * the quote string above apply to all generated SQL.
     */
    public Class defaultExpressionClass() {
        return expressionsClass;
    }

	/**
	 * Generates the MySQL specific SQL statements for schema operations.
	 *
	 * @see EOSynchronizationFactory
	 */
	public static class MysqlSynchronizationFactory extends EOSynchronizationFactory {
		/**
		 * default constructor
		 */
		public MysqlSynchronizationFactory(EOAdaptor adaptor) {super(adaptor);}
		/**
		 * Method to generate <code>SQLExpression</code> to create
		 * the primary key support table in the database.
		 */
		public NSArray primaryKeySupportStatementsForEntityGroups(NSArray entityGroups) {
			// One support table serves all entity groups, so the argument is not read. The name
			// comes from the plug-in, so this statement targets the same table that the key
			// generator below uses.
			String tableName = ((JDBCAdaptor)adaptor()).plugIn().primaryKeyTableName();
			NSMutableArray result = new NSMutableArray();

			result.addObject(
					_expressionForString("CREATE TABLE " + _quoteStr + tableName + _quoteStr + " (NAME CHAR(40) PRIMARY KEY, PK INT)")
			);

			return result;
		}
		/**
		 * Drop primary key support statements.
		 */
		public NSArray dropPrimaryKeySupportStatementsForEntityGroups(NSArray entityGroups) {
			// Drops the single shared support table whatever groups are passed.
			return new NSArray(
					_expressionForString("DROP TABLE " + _quoteStr + ((JDBCAdaptor)adaptor()).plugIn().primaryKeyTableName() + _quoteStr + " CASCADE")
			);
		}

		/**
		 * Returns an array containing an SQLExpression to drop
		 * the primary key on the named table.
		 */
		public NSArray _statementsToDropPrimaryKeyConstraintsOnTableNamed(String tableName) {
			return new NSArray(
					_expressionForString("alter table " + _quoteStr + tableName + _quoteStr + " drop primary key")
			);
		}

		/**
		 * Both names are wrapped in the quote string; options are not read.
		 */
		public NSArray statementsToRenameTableNamed(String tableName, String newTableName, NSDictionary options) {
			return new NSArray(
					_expressionForString("rename table " + _quoteStr + tableName + _quoteStr + " to " + _quoteStr + newTableName + _quoteStr)
			);
		}

		/**
		 * Schema synchronization is supported.
		 */
		public boolean supportsSchemaSynchronization() {
			return true;
		}

	}

	public EOSynchronizationFactory createSynchronizationFactory() {
		return new MysqlSynchronizationFactory(_adaptor);
	}

/* ************************************************************************
 *
 * Simple data type conversion support
 *
 **************************************************************************/

	/**
	 * Fetch the appropriate types for BLOB attributes.
	 */

	public NSDictionary jdbcInfo() {
	    // Read once, so the typeInfo dump below is only built and written when informational debug
	    // logging is enabled.
	    boolean debug = NSLog.debugLoggingAllowedForLevelAndGroups(NSLog.DebugLevelInformational, 0);

	    // The inherited info is treated as read-only. Both levels are copied before editing, and
	    // the edited typeInfo is put back under the same key.
	    NSMutableDictionary info = new NSMutableDictionary(super.jdbcInfo());
	    NSMutableDictionary typeInfo = new NSMutableDictionary((NSDictionary)info.objectForKey("typeInfo"));

	    // A createParams of "0" makes generated column definitions for the BLOB types carry no
	    // size, e.g. BLOB rather than BLOB(n).
	    _takeValueForKeyPath(typeInfo, "0", "BLOB", "createParams");
	    _takeValueForKeyPath(typeInfo, "0", "LONGBLOB", "createParams");
	    _takeValueForKeyPath(typeInfo, "0", "MEDIUMBLOB", "createParams");
	    _takeValueForKeyPath(typeInfo, "0", "TINYBLOB", "createParams");

	    info.setObjectForKey(typeInfo, "typeInfo");
	    if (debug) {
	        NSLog.debug.appendln("fetched MySQL (" + databaseProductName() + ") JDBC Info = " + info);
	    }
	    return info;
	}
	/**
	 * Fetch Blob data
	 */
	public Object fetchBLOB(ResultSet jdbcResultSet, int i, EOAttribute attribute, boolean flag) throws SQLException {
		Object result = null;
		Blob fblob = jdbcResultSet.getBlob(i);

		// A SQL NULL stays null whatever the flag says.
		if (fblob == null) {
			return null;
		}

		// With the flag off, the JDBC Blob is handed back unread.
		if (!flag) {
			return fblob;
		}

		try {
			InputStream inpStream = fblob.getBinaryStream();
			// The whole value is read into memory, and its length is cast to int, so it must fit
			// in one Java array.
			NSData data = new NSData(inpStream,(int)fblob.length());
			inpStream.close();
			return data;
		} catch (IOException ioe) {
			// Read errors surface as adaptor exceptions carrying only the message, with no
			// SQLException cause.
			throw new JDBCAdaptorException(ioe.getMessage(), (SQLException)null);
		}
	}

/* ************************************************************************
 *
 * MysqlPlugIn instance creation
 *
 **************************************************************************/

    public MysqlPlugIn(JDBCAdaptor adaptor) {
        super(adaptor);
        NSLog.debug.appendln("***MysqlPlugIn initialized!!");
    }

    public String connectionURL() {
        String url = super.connectionURL();
        return url +
                (url.indexOf("?")>0?"&":"?") +
                "useUnicode=true&" +
                "autoReconnect=true&maxReconnects=3&" +
                "capitalizeTypeNames=true";
    }

/* ************************************************************************
 *
 * Database pragmatics information
 *
**************************************************************************/

    public String defaultDriverName() {
        return _driverClassName;
    }

    public String databaseProductName() {
        return _driverProductName;
    }

/* ************************************************************************
 *
 * Primary key generation
 *
**************************************************************************/

    String _mysqlVersion = null;

    /**
     * Evaluates the expression. Logs any unexpected exceptions to <code>_logger</code>.
     * @param expressionString
     * @return <code>true</code> if no exception was thrown
     */
    boolean evaluateExpressionString(EOAdaptorChannel channel, String expressionString) {

	// Every Throwable is caught and logged here. The false result is the only failure signal
	// callers get, and the key generator treats a failed LOCK as a missing table.
	boolean success = false;
	try {
	  EOSQLExpression expression = expressionFactory().expressionForString(expressionString);
	    channel.evaluateExpression(expression);
	  success = true;
	} catch (Throwable t) {
	    _logger.error("MysqlPlugin exception:"+t.toString());
	}
	return success;
    }

    /**
     * Returns the list of all rows fetch from <code>expressionString</code> executed using
     * an instance of the active <code>expressionFactory()</code>
     * @param expressionString
     * @return the list of all rows fetched or an empty list if no rows were fetched.
     */
    NSArray rowsForExpressionString(EOAdaptorChannel channel, String expressionString) {
	// A failed statement, no rows, or an error during fetch all give an array, never null. After
	// an error it holds the rows read so far.
	NSMutableArray result = new NSMutableArray(1);
	try {
	    if (evaluateExpressionString(channel, expressionString)) {
		for (NSDictionary row = channel.fetchRow(); row != null; row = channel.fetchRow()) {
		    result.addObject(row);
		}
	    }
	} catch (Throwable t) {
	    _logger.error("MysqlPlugin exception:"+t.toString());
	    return result;
	} finally {
	    // Cancels in every case so the channel can run the next statement even after an error
	    // mid-fetch.
	    channel.cancelFetch();
	}
	return result;
    }

    /**
     * Returns an <code>NSDictionary</code> instance that represents the
     * result of executing <code>expressionString</code>.
     * @param expressionString executed expression (usually a select statement)
     * @return an <code>NSDictionary</code> instance that represents the
     * result of executing <code>expressionString</code>. May return <code>null</code>
     * if an exception occurred while evaluating <code>expressionString</code> or if no row was found.
     */
    NSDictionary rowForExpressionString(JDBCChannel channel, String expressionString) {
	NSDictionary result = null;
	NSArray rows = rowsForExpressionString(channel, expressionString);
	if (rows.count() > 0) {
	    // Only the first row is used; any others are discarded.
	    return (NSDictionary) rows.objectAtIndex(0);
	}
	return result;
    }

    /**
     * Returns the server version, cached after the first query; "0.00.00" if it can't be read.
     */
    String mysqlVersion(JDBCChannel channel) {
	// The result is cached per plug-in instance, including the "0.00.00" fallback, so the version
	// query runs at most once.
	if (_mysqlVersion == null) {
	    NSDictionary version = rowForExpressionString(channel, "SELECT VERSION() AS VER");
	    if (version != null) {
		_mysqlVersion = (String)version.objectForKey("VER");
	    }
	    if (_mysqlVersion == null) {
		_mysqlVersion = "0.00.00";
	    }
	}
	return _mysqlVersion;
    }

    public NSArray newPrimaryKeys(int keyCount, EOEntity entity, JDBCChannel channel) {

	NSArray result = null;

	if ("3.23.41".compareTo(mysqlVersion(channel)) <= 0) {
	}

	// Open Channel if necessary:
	if (!channel.isOpen()) {
	    channel.openChannel();
	}

	result = _newPrimaryKeys(keyCount, entity, channel);

	// Leaves the channel with no pending fetch for the caller.
	if (channel.isFetchInProgress()) {
	    channel.cancelFetch();
	}

	NSLog.debug.appendln(result==null?"null":result.toString());

	return result;
    }

    private NSArray _newPrimaryKeys(int keyCount, EOEntity entity, JDBCChannel channel) {

	NSArray pkAttributes = entity.primaryKeyAttributes();
	NSMutableArray result = null;

	// We can only create PK if there is only one and if it is a numeric type
	if (pkAttributes.count() != 1) {
	    return result;
	}

	EOAttribute pkAttribute = (EOAttribute)pkAttributes.objectAtIndex(0);
	// Keys are only generated for a single numeric primary key; otherwise the result is null.
	if (pkAttribute.adaptorValueType() != EOAttribute.AdaptorNumberType) {
	    return result;
	}

	String pkTableName = primaryKeyTableName();
	entity.name();
	String tableName = entity.externalName();
	String pkAttributeName = pkAttribute.name();
	String pkAttributeExternalName = pkAttribute.columnName();
	
	// Set only after a LOCK succeeds, so UNLOCK is issued only when a lock is held.
	boolean didLock = false;

	try {

	    // The key table is write-locked so concurrent generators serialize. The entity's table is
	    // read-locked because, under LOCK TABLES, MySQL only lets the session read locked tables,
	    // and the seeding INSERT ... SELECT reads it. A failed lock is taken to mean the key table
	    // is missing: create it, then lock again.
	    if (!evaluateExpressionString(channel,
		"LOCK TABLE " + pkTableName + " WRITE, " + tableName + " READ")) {

		if (!evaluateExpressionString(channel,
			"CREATE TABLE " + pkTableName + " ( NAME CHAR(40), PK INT )")) {
		    throw new RuntimeException("Unable to create table '" + pkTableName + "'.");
		}


		if (!evaluateExpressionString(channel,
			"LOCK TABLE " + pkTableName + " WRITE, " + tableName + " READ")) {
		    throw new RuntimeException("Unable to lock newly created table '" + pkTableName + "'. Check that the database account has LOCK permission.");
		}
	    }
	    didLock = true;

	    // Yields the highest key to hand out. For example, stored PK 10 with keyCount 3 gives 13.
	    NSDictionary row = rowForExpressionString(channel, "SELECT PK + " + keyCount + " AS PK FROM " + pkTableName +
	    		" WHERE NAME = '" + tableName + "'"
	    		); 
	    // If this table has no row yet, seed it with the table's current maximum key, or 0 when
	    // the table is empty, then read again. For example, a max of 57 and keyCount 2 give 59.
	    if (row == null) {
		// Seed the pk table with the current maximum key of the entity's table
		if (!evaluateExpressionString(channel,
			"INSERT INTO " + pkTableName + " (NAME, PK) " +
			"SELECT '" + tableName + "', IF(MAX(" + pkAttributeExternalName + ") IS NULL,0,MAX(" + pkAttributeExternalName + ")) " +
			"FROM " + tableName
		)) {
		    throw new RuntimeException("Can't insert current pk values");
		}
		row = rowForExpressionString(channel, "SELECT PK + " + keyCount + " AS PK FROM " + pkTableName +
		    " WHERE NAME = '" + tableName + "'"
		    );
		if (row == null) {
		    throw new RuntimeException("Can't fetch new pk");
		}
	    }
	    Number pk_n = (Number)row.objectForKey("PK");
	    int pk = pk_n.intValue();

	    if (!evaluateExpressionString(channel,
	    	    "UPDATE " + pkTableName + " SET PK = " + pk + " WHERE NAME = '" + tableName + "'"
	    )) {
		throw new RuntimeException("Can't update " + pkTableName);
	    }

	    // The keys are the keyCount values ending at pk, each as a dictionary keyed by the
	    // attribute name. For example, pk 13 and keyCount 3 give 11, 12 and 13. A keyCount of 0
	    // gives an empty array.
	    result = new NSMutableArray(keyCount);
	    for (int i = (pk - keyCount)+1; i <= pk; i++) {
		result.addObject(new NSDictionary(new Integer(i), pkAttributeName));
	    }

	} catch (Throwable t) {
	    // The result is only assigned after the update succeeds, so any failure returns null.
	    _logger.error("MysqlPlugin - exception while generating PK: "+t.toString(), t);
	    return result;

	} finally {
	    if (didLock) {
	    	// Runs on both success and failure once the lock is held.
	    	evaluateExpressionString(channel, "UNLOCK TABLES");
	    }
	}
	return result;
    }
}
