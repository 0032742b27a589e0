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
 * {@link JDBCPlugIn} subclass for MySQL.
 * <ul>
 * 	<li>Automatically adds useful connection options to connection URL</li>
 * 	<li>Generates primary keys using a locked primary key table</li>
 * 	<li>Supports the MySQL alter table and rename table commands</li>
 * </ul>
 * 
 */
public class MysqlPlugIn extends JDBCPlugIn {

	/**
	 * Log4j logger
	 */
	protected static Logger _logger = LoggerUtils.getLogger(MysqlPlugIn.class);
	
	/**
	 * Name of the Java class used for the JDBC connections.
	 */
	private static final String _driverClassName = "org.gjt.mm.mysql.Driver";

	/**
	 * Name of MySQL database and JDBC model file.
	 */
	private static final String _driverProductName = "Mysql";

    /**
     * SQL expression class that this JDBC adaptor plug-in creates.
     */
    private static final Class expressionsClass = MysqlExpression.class;



	/**
	 * Builds the MySQL DDL used in schema synchronization. The primary key table it creates has
	 * the NAME and PK columns that _newPrimaryKeys reads and updates.
	 */
	public static class MysqlSynchronizationFactory extends EOSynchronizationFactory {

		public MysqlSynchronizationFactory(EOAdaptor adaptor) {
			super(adaptor);
		}

		/** 
		 * This method creates and returns an <code>NSArray</code> containing the
		 * statement necessary to create the primary key table, with one
		 * row per table holding its current primary key value.
		 * 
		 * @return statements
		 */
		public NSArray primaryKeySupportStatementsForEntityGroups(NSArray entityGroups) {
			String tableName = ((JDBCAdaptor)adaptor()).plugIn().primaryKeyTableName();
			NSMutableArray statements = new NSMutableArray();
			
			// One CREATE statement is returned however many entity groups are passed. Each table
			// later gets one row in it, keyed by its external name.
			statements.addObject(_expressionForString(
					new StringBuffer("CREATE TABLE ").append(tableName).append(" (NAME CHAR(40) PRIMARY KEY, PK INT)").toString()
				));
			
			return statements;
		}

		/** 
		 * Returns an <code>NSArray</code> containing the statements necessary 
		 * to drop the primary key table.	
		 * 
		 * @return statements
		 */
		public NSArray dropPrimaryKeySupportStatementsForEntityGroups(NSArray entityGroups) {
			return new NSArray(_expressionForString(
					new StringBuffer("DROP TABLE ").append(((JDBCAdaptor)adaptor()).plugIn().primaryKeyTableName()).append(" CASCADE").toString()
				));
		}

		/** 
		 * <p>Generates &amp; returns an <code>NSArray</code> containing the
		 * statement necessary to drop the primary key of the table.
		 * </p>
		 * 
		 * <p>Example with a table called DOG:<br/>
		 * <strong>ALTER TABLE DOG DROP PRIMARY KEY;</strong>
		 * </p>
		 * 
		 * @return statements
		 */
		public NSArray  _statementsToDropPrimaryKeyConstraintsOnTableNamed(String tableName) {
			// MySQL drops a table's primary key without needing a constraint name, so the table
			// name alone is enough.
			return new NSArray(_expressionForString(
					new StringBuffer("alter table ").append(tableName).append(" drop primary key").toString()
				));
		}
		
		/**
		 * Generate the rename statement for MySQL.
		 * 
		 * @param tableName current name of the table
		 * @param newName new name of the table
		 * @param options synchronization options
		 * @return rename statements
		 */
		public NSArray statementsToRenameTableNamed(String tableName, String newName, NSDictionary options) {
			// Both names are appended exactly as given, with no quoting.
			return new NSArray(_expressionForString(
					new StringBuffer("rename table ").append(tableName).append(" to ").append(newName).toString()
				));
		}
		
		public boolean supportsSchemaSynchronization() {
			return true;
			
		}

	}

	/**
	 * MysqlExpression overrides the default escape character, which is a backslash, with a pipe character ('|').
	 * 
	 */
	public static class MysqlExpression extends JDBCExpression {
		
		public MysqlExpression(EOEntity eoentity) {
			super(eoentity);
		}
		
		/**
		 * LIKE patterns built by this expression escape their wildcards with '|'. A backslash
		 * would itself have to be escaped inside a MySQL string literal.
		 */
		public char sqlEscapeChar() {
			return '|';
		}
	}	



	public Class defaultExpressionClass() {
		return expressionsClass;
	}

	/**
	 * Overridden method to create an <code>EOSynchronizationFactory</code>.
	 * 
	 * @return EOSynchronizationFactory
	 */
	public EOSynchronizationFactory createSynchronizationFactory() {
		return new MysqlSynchronizationFactory(_adaptor);
	}



	/**
	 * MySQL fetchBLOB implementation that returns the Blob itself if <code>materialize</code> is <code>false</code>,
	 * and otherwise reads the whole Blob into an <code>NSData</code>.
	 * 
	 */
    public Object fetchBLOB(ResultSet resultset, int column, EOAttribute attribute, boolean materialize) throws SQLException {
        Object object = null;

            // JDBC returns null here for an SQL NULL column, and the method then returns null.
            Blob curBlob = resultset.getBlob(column);
            if (curBlob == null) {
                object = null;
            }
            else if(!materialize) {
            	// return the Blob itself without reading its contents
            	return curBlob;
            }	
            else {
                try {
                    InputStream inputStream = curBlob.getBinaryStream();
                    // The length is narrowed to int, and the whole blob is read into one NSData of
                    // that size.
                    NSData nsData = new NSData(inputStream, (int)curBlob.length());
                    inputStream.close();
                    object = nsData;
                }
                catch(IOException iOException) {
                    // An IOException is rethrown as an adaptor exception with no underlying
                    // SQLException.
                    throw new JDBCAdaptorException(iOException.getMessage(), (SQLException)null);
                }
            }

        return object;
    }
	
	public MysqlPlugIn(JDBCAdaptor adaptor) {
		super(adaptor);
		NSLog.debug.appendln("***MysqlPlugIn initialized!!");
	}

	/**
	 * Returns the connection URL with Unicode, character encoding and auto-reconnect
	 * options appended.
	 * 
	 * @return the connection URL
	 */
	public String connectionURL() {
		
		String r = super.connectionURL();
		
		return r + (r.indexOf("?") > 0 ? "&" : "?")	+ 
			"useUnicode=true&characterEncoding=ISO-8859-1&"	+ 
			"autoReconnect=true&maxReconnects=3";

	}
	
	public String defaultDriverName() {
		return _driverClassName;
	}
	
	public String databaseProductName() {
		return _driverProductName;
	}
	
	/**
	 * Evaluates the given expression string.
	 * 
	 * @param channel the channel to evaluate on
	 * @param expressionString the SQL to evaluate
	 * @return true if the statement evaluates successfully
	 */
	boolean evaluateExpressionString(EOAdaptorChannel channel, String expressionString) {
		
		EOSQLExpression expression;
		boolean success = false;
		
		// Any Throwable is logged and reported as false, never thrown. Callers branch on false,
		// for example creating the key table when the lock fails.
		try {
			// run an SQL expression
			expression = expressionFactory().expressionForString(expressionString);
			channel.evaluateExpression(expression);
			success = true;
			
		} catch (Throwable t) {
			_logger.error(new StringBuffer("MysqlPlugin exception:").append(t.toString()).toString());
		} 
		
		return success;
	}
	
	NSArray rowsForExpressionString(EOAdaptorChannel channel, String expressionString) {
		NSDictionary row;
		
		NSMutableArray result = new NSMutableArray(1);
		
		// Rows are fetched only if evaluation succeeded, so a failed statement gives an empty
		// array. cancelFetch runs in every case so the channel can be reused.
		try {
			if (evaluateExpressionString(channel, expressionString)) {
				
				row = channel.fetchRow();
				while (row != null) {
					result.addObject(row);
					row = channel.fetchRow();
				}
			}
		
		} catch (Throwable t) {
			_logger.error(new StringBuffer("MysqlPlugin exception:").append(t.toString()).toString());
		
		} finally {
			// make sure the fetch in progress, if there is one, is closed
			channel.cancelFetch();
		}
		
		return result;
	}
	
	
	/**
	 * Returns the first row fetched by the given expression string. 
	 * 
	 * @param channel the channel to fetch on
	 * @param expressionString the SQL to evaluate
	 * @return a dictionary containing the first row fetched from the expression
	 */
	NSDictionary rowForExpressionString(JDBCChannel channel, String expressionString) {
		NSDictionary result				= null;
		NSArray rows					= rowsForExpressionString(channel,expressionString);
		
		// Returns null both when the query matched no rows and when it failed.
		if (rows.count() > 0)
			return (NSDictionary)rows.objectAtIndex(0);

		return result;
	}
	
	/**
	 * The version is cached per plug-in instance, so the server is queried only while no value is
	 * stored.
	 */
	String _mysqlVersion = null;

	/**
	 * Returns the version number, as a string, of the MySQL server, or "0.00.00" if it can't be fetched.  
	 * 
	 * @param channel the channel to query on
	 * @return version number string
	 */
	String mysqlVersion(JDBCChannel channel) {
		// query database for version
		if (_mysqlVersion == null) {
			NSDictionary row = rowForExpressionString(channel, "SELECT VERSION() AS VER");
			if (row != null)
				_mysqlVersion = (String)row.objectForKey("VER");

			// Falls back to "0.00.00" when the query failed or returned no VER value.
			if (_mysqlVersion == null)
				_mysqlVersion = "0.00.00";

		}
		
		return _mysqlVersion;
	}
	
	public NSArray newPrimaryKeys(int keyCount, EOEntity entity, JDBCChannel channel) {
		NSArray result = null;
		if("3.23.41".compareTo(mysqlVersion(channel)) <= 0) {
		}
		// The channel must be open before the LOCK and SELECT statements run on it.
		if(!channel.isOpen())
			channel.openChannel();
		result = _newPrimaryKeys(keyCount, entity, channel);
		// Clears any fetch still open so the channel can be used by the next operation.
		if(channel.isFetchInProgress())
			channel.cancelFetch();
		NSLog.debug.appendln(String.valueOf(result));
		return result;
	}
	
	private NSArray _newPrimaryKeys(int keyCount, EOEntity entity, JDBCChannel channel) {
		NSArray primaryKeyAttributes = entity.primaryKeyAttributes();
		NSMutableArray results = null;
		// Returns null for compound primary keys.
		if(primaryKeyAttributes.count() != 1)
			return (NSArray) (results);
		EOAttribute primAttribute = (EOAttribute)primaryKeyAttributes.objectAtIndex(0);
		// Also returns null for primary keys that are not numeric.
		if(primAttribute.adaptorValueType() != EOAttribute.AdaptorNumberType)
			return (NSArray) (results);
		String pkTableName = primaryKeyTableName();
		entity.name();
		String externalName = entity.externalName();
		String pkName = primAttribute.name();
		String pkExternalName = primAttribute.columnName();
		boolean didLock = false;
		try {
			// Locks the key table for writing and the entity table for reading. MySQL requires
			// every table used while locked to be in the lock list, and the seeding INSERT reads
			// the entity table. If the lock fails, the key table is assumed missing: it is created
			// and the lock is retried once.
			if(!evaluateExpressionString(channel, new StringBuffer().append("LOCK TABLE ").append(pkTableName).append(" WRITE, ").append(externalName).append(" READ").toString())) {
				if(!evaluateExpressionString(channel, new StringBuffer().append("CREATE TABLE ").append(pkTableName).append(" ( NAME CHAR(40), PK INT )").toString()))
					throw new RuntimeException("Can't create the table");
				if(!evaluateExpressionString(channel, new StringBuffer().append("LOCK TABLE ").append(pkTableName).append(" WRITE, ").append(externalName).append(" READ").toString()))
					throw new RuntimeException("Can't lock the table, even though we created it");
			}
			// Set only after a lock succeeded, so UNLOCK TABLES is issued only when there is
			// something to release.
			didLock = true;
			// Selects the stored counter plus keyCount, which is the highest key of the new block.
			NSDictionary row = rowForExpressionString(channel, 
					new StringBuffer().append("SELECT PK + ").append(keyCount).append(" AS PK FROM ")
						.append(pkTableName).append(" WHERE NAME = '").append(externalName).append("'").toString()
					);
			int max;
			if(row == null) {
				
				// On a table's first use, the counter is seeded from the current maximum key
				// column, or 0 for an empty table.
				if(!evaluateExpressionString(channel, 
						new StringBuffer().append("INSERT INTO ").append(pkTableName).append(" (NAME, PK) ")
							.append("SELECT '").append(externalName).append("', IF(MAX(").append(pkExternalName).append(") IS NULL,0,MAX(").append(pkExternalName).append(")) ")
							.append("FROM ").append(externalName).toString()
						)) throw new RuntimeException("Can't insert current pk values");				
				row = rowForExpressionString(channel, new StringBuffer().append("SELECT PK + ").append(keyCount).append(" AS PK FROM ")
						.append(pkTableName).append(" WHERE NAME = '").append(externalName).append("'").toString()
					);
				if(row == null) throw new RuntimeException("Can't fetch new pk");
			} 
			
			// Example: stored PK 10 and keyCount 3 give max 13. The row is updated to 13 and the
			// keys 11, 12 and 13 are returned.
			max = ((Number)row.objectForKey("PK")).intValue();
			if(!evaluateExpressionString(channel,
					new StringBuffer().append("UPDATE ").append(pkTableName).append(" SET PK = ").append(max)
						.append(" WHERE NAME = '").append(externalName).append("'").toString()
					))
				throw new RuntimeException("Can't update " + pkTableName);
			results = new NSMutableArray(keyCount);
			// The block runs from max - keyCount + 1 to max, so a keyCount of 0 yields an empty
			// array.
			for(int i = max - keyCount + 1; i <= max; i++)
				results.addObject(new NSDictionary(new Integer(i), pkName));
			
		} catch(Throwable ex) {
			// Failures are logged, and results stays null unless the key block was already built.
			_logger.error(new StringBuffer().append("MysqlPlugin - exception while generating PK: ").append(ex.toString()).toString(), ex);
		} finally {
			// Runs in finally so the table locks are released even after a failure.
			if(didLock) evaluateExpressionString(channel, "UNLOCK TABLES");
		}
		return (NSArray) (results);
	}
	
	
}
