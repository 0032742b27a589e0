/* Stand-in for WebObjects' com.webobjects.jdbcadaptor.JDBCPlugIn: a small working replacement for this program (see README). */
package com.webobjects.jdbcadaptor;

import com.webobjects.eoaccess.EOAttribute;
import com.webobjects.eoaccess.EOEntity;
import com.webobjects.eoaccess.EOSQLExpressionFactory;
import com.webobjects.eoaccess.EOSynchronizationFactory;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * What the JDBC adaptor needs to know about one database: driver, URL, expression class,
 * synchronization factory and primary key generation. This generic plug-in keeps a counter per
 * table in the primary key table (EO_PK_TABLE, made on first use).
 */
public class JDBCPlugIn {
	protected JDBCAdaptor _adaptor;
	private EOSynchronizationFactory _synchronizationFactory;
	private NSDictionary _jdbcInfo;

	public JDBCPlugIn(JDBCAdaptor adaptor) {
		_adaptor = adaptor;
	}

	public JDBCAdaptor adaptor() {
		return _adaptor;
	}

	/** The URL of the adaptor's connection dictionary; plug-ins may add options to it. */
	public String connectionURL() {
		return _adaptor.connectionURL();
	}

	/** The driver class to load when the connection dictionary names none. */
	public String defaultDriverName() {
		return null;
	}

	public String databaseProductName() {
		return "JDBC";
	}

	public Class defaultExpressionClass() {
		return JDBCExpression.class;
	}

	public EOSQLExpressionFactory expressionFactory() {
		return _adaptor.expressionFactory();
	}

	public EOSynchronizationFactory createSynchronizationFactory() {
		return new EOSynchronizationFactory(_adaptor);
	}

	public synchronized EOSynchronizationFactory synchronizationFactory() {
		if (_synchronizationFactory == null) {
			_synchronizationFactory = createSynchronizationFactory();
		}
		return _synchronizationFactory;
	}

	public String primaryKeyTableName() {
		return "EO_PK_TABLE";
	}

	/**
	 * Facts about the database from the driver: product and driver names and versions, and under
	 * "typeInfo" per type name its JDBC type and how many parameters its column definition takes
	 * ("createParams": 0, 1 for a width, 2 for precision and scale).
	 */
	public synchronized NSDictionary jdbcInfo() {
		if (_jdbcInfo == null) {
			NSMutableDictionary<String, Object> info = new NSMutableDictionary<>();
			NSMutableDictionary<String, Object> typeInfo = new NSMutableDictionary<>();
			try (Connection connection = _adaptor._newConnection()) {
				DatabaseMetaData metaData = connection.getMetaData();
				info.setObjectForKey(metaData.getDatabaseProductName(), "databaseProductName");
				info.setObjectForKey(metaData.getDatabaseProductVersion(), "databaseProductVersion");
				info.setObjectForKey(metaData.getDriverName(), "driverName");
				info.setObjectForKey(metaData.getDriverVersion(), "driverVersion");
				try (ResultSet types = metaData.getTypeInfo()) {
					while (types.next()) {
						String name = types.getString("TYPE_NAME");
						NSMutableDictionary<String, Object> type = new NSMutableDictionary<>();
						type.setObjectForKey(new NSArray<>(String.valueOf(types.getInt("DATA_TYPE"))), "defaultJDBCType");
						type.setObjectForKey(String.valueOf(_createParams(name)), "createParams");
						type.setObjectForKey(String.valueOf(types.getInt("PRECISION")), "precision");
						typeInfo.setObjectForKey(type, name.toUpperCase());
					}
				}
			} catch (SQLException e) {
				throw new JDBCAdaptorException(e);
			}
			info.setObjectForKey(typeInfo, "typeInfo");
			_jdbcInfo = info;
		}
		return _jdbcInfo;
	}

	private static int _createParams(String type) {
		String t = type.toUpperCase();
		if (t.contains("DECIMAL") || t.contains("NUMERIC") || t.equals("NUMBER")) {
			return 2;
		}
		return (t.contains("CHAR") || t.contains("BINARY")) && !t.contains("LOB") ? 1 : 0;
	}

	/** Sets dictionary[key][subKey] to the value, replacing the inner dictionary by a changed copy. */
	protected void _takeValueForKeyPath(NSMutableDictionary dictionary, Object value, String key, String subKey) {
		Object inner = dictionary.objectForKey(key);
		NSMutableDictionary<Object, Object> copy = inner instanceof NSDictionary ? new NSMutableDictionary<>((NSDictionary)inner) : new NSMutableDictionary<>();
		copy.setObjectForKey(value, subKey);
		dictionary.setObjectForKey(copy, key);
	}

	/** The bytes of a binary column (as NSData), or null. */
	public Object fetchBLOB(ResultSet resultSet, int column, EOAttribute attribute, boolean materialize) throws SQLException {
		byte[] bytes = resultSet.getBytes(column);
		return bytes == null ? null : new NSData(bytes);
	}

	/**
	 * New keys for a single-attribute numeric primary key: the table's counter in the primary key
	 * table is raised by count in a transaction of its own (started at the highest key in the
	 * table for a table it does not know yet). Null for other primary keys.
	 */
	public NSArray newPrimaryKeys(int count, EOEntity entity, JDBCChannel channel) {
		NSArray<EOAttribute> primaryKey = entity.primaryKeyAttributes();
		if (primaryKey.count() != 1 || primaryKey.objectAtIndex(0).adaptorValueType() != EOAttribute.AdaptorNumberType) {
			return null;
		}
		EOAttribute attribute = primaryKey.objectAtIndex(0);
		JDBCExpression names = new JDBCExpression(entity);
		String keyTable = names.sqlStringForSchemaObjectName(primaryKeyTableName());
		Connection connection = ((JDBCContext)channel.adaptorContext()).connection();
		for (int attempt = 0; ; attempt++) {
			try {
				connection.setAutoCommit(false);
				long last;
				try (PreparedStatement update = connection.prepareStatement("UPDATE " + keyTable + " SET PK = PK + ? WHERE NAME = ?")) {
					update.setInt(1, count);
					update.setString(2, entity.externalName());
					if (update.executeUpdate() == 0) {
						long highest = 0;
						try (Statement select = connection.createStatement();
								ResultSet max = select.executeQuery("SELECT MAX(" + names.sqlStringForSchemaObjectName(attribute.columnName()) + ") FROM "
										+ names.sqlStringForSchemaObjectName(entity.externalName()))) {
							if (max.next()) {
								highest = max.getLong(1);
							}
						}
						try (PreparedStatement insert = connection.prepareStatement("INSERT INTO " + keyTable + " (NAME, PK) VALUES (?, ?)")) {
							insert.setString(1, entity.externalName());
							insert.setLong(2, highest + count);
							insert.executeUpdate();
						}
					}
				}
				try (PreparedStatement select = connection.prepareStatement("SELECT PK FROM " + keyTable + " WHERE NAME = ?")) {
					select.setString(1, entity.externalName());
					try (ResultSet result = select.executeQuery()) {
						result.next();
						last = result.getLong(1);
					}
				}
				connection.commit();
				connection.setAutoCommit(true);
				NSMutableArray<NSDictionary> keys = new NSMutableArray<>();
				for (long key = last - count + 1; key <= last; key++) {
					keys.addObject(new NSDictionary<String, Object>(attribute._numberOfValueType(BigDecimal.valueOf(key)), attribute.name()));
				}
				return keys;
			} catch (SQLException e) {
				try {
					connection.rollback();
					connection.setAutoCommit(true);
				} catch (SQLException e2) {
					// the first error is the one to report
				}
				if (attempt > 0) {
					throw new JDBCAdaptorException(e);
				}
				try (Statement create = connection.createStatement()) {
					create.executeUpdate("CREATE TABLE " + keyTable + " (NAME CHAR(40) PRIMARY KEY, PK INT)");
				} catch (SQLException e2) {
					// it is there already: the first error was another one, retried once
				}
			}
		}
	}
}
