/* Stand-in for WebObjects' com.webobjects.jdbcadaptor.JDBCChannel: a small working replacement for this program (see README). */
package com.webobjects.jdbcadaptor;

import com.webobjects.eoaccess.EOAdaptorChannel;
import com.webobjects.eoaccess.EOAttribute;
import com.webobjects.eoaccess.EOEntity;
import com.webobjects.eoaccess.EOModel;
import com.webobjects.eoaccess.EOSQLExpression;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Runs statements on its context's connection: a statement with bind variables as a
 * PreparedStatement, one without as a plain statement (the program's own SQL). Rows of a
 * SELECT are read one by one with fetchRow.
 */
public class JDBCChannel extends EOAdaptorChannel {
	private boolean _isOpen;
	private Statement _statement;
	private ResultSet _resultSet;
	private String[] _labels;
	private NSArray<EOAttribute> _attributesToFetch;
	private int _updateCount;

	public JDBCChannel(JDBCContext context) {
		super(context);
	}

	private JDBCContext _context() {
		return (JDBCContext)adaptorContext();
	}

	private JDBCPlugIn _plugIn() {
		return ((JDBCAdaptor)adaptorContext().adaptor()).plugIn();
	}

	public void openChannel() {
		_context().connection();
		_isOpen = true;
	}

	/** Ends any fetch; the last channel to close closes the connection (unless a transaction is open). */
	public void closeChannel() {
		cancelFetch();
		_isOpen = false;
		if (!adaptorContext().hasOpenChannels()) {
			_context().disconnect();
		}
	}

	public boolean isOpen() {
		return _isOpen;
	}

	public void evaluateExpression(EOSQLExpression expression) {
		if (!_isOpen) {
			openChannel();
		}
		cancelFetch();
		_attributesToFetch = null;
		_updateCount = -1;
		String sql = expression.statement();
		NSArray<NSDictionary> bindings = expression.bindVariableDictionaries();
		Statement statement = null;
		try {
			Connection connection = _context().connection();
			boolean hasResults;
			if (bindings.count() == 0) {
				statement = connection.createStatement();
				hasResults = statement.execute(sql);
			} else {
				PreparedStatement prepared = connection.prepareStatement(sql);
				statement = prepared;
				for (int i = 0; i < bindings.count(); i++) {
					NSDictionary binding = bindings.objectAtIndex(i);
					_bind(prepared, i + 1, binding.objectForKey(EOSQLExpression.BindVariableValueKey),
							(EOAttribute)binding.objectForKey(EOSQLExpression.BindVariableAttributeKey));
				}
				hasResults = prepared.execute();
			}
			if (hasResults) {
				_statement = statement;
				_resultSet = statement.getResultSet();
				ResultSetMetaData metaData = _resultSet.getMetaData();
				_labels = new String[metaData.getColumnCount()];
				for (int i = 0; i < _labels.length; i++) {
					_labels[i] = metaData.getColumnLabel(i + 1).toUpperCase();
				}
			} else {
				_updateCount = statement.getUpdateCount();
				statement.close();
			}
		} catch (SQLException e) {
			_close(statement);
			throw new JDBCAdaptorException(e.getMessage() + " (SQL: " + sql + ")", e);
		}
	}

	private static void _close(Statement statement) {
		if (statement != null) {
			try {
				statement.close();
			} catch (SQLException e) {
				// nothing more to do with it
			}
		}
	}

	public void selectAttributes(NSArray attributes, EOFetchSpecification fetchSpecification, boolean lock, EOEntity entity) {
		evaluateExpression(adaptorContext().adaptor().expressionFactory().selectStatementForAttributes(attributes, lock, fetchSpecification, entity));
		setAttributesToFetch(attributes);
	}

	public NSArray attributesToFetch() {
		return _attributesToFetch;
	}

	public void setAttributesToFetch(NSArray attributes) {
		_attributesToFetch = attributes == null ? null : new NSArray<EOAttribute>((NSArray<EOAttribute>)attributes);
	}

	public NSMutableDictionary fetchRow() {
		if (_resultSet == null) {
			return null;
		}
		try {
			if (!_resultSet.next()) {
				cancelFetch();
				return null;
			}
			NSMutableDictionary<String, Object> row = new NSMutableDictionary<>();
			if (_attributesToFetch != null) {
				for (int i = 0; i < _attributesToFetch.count(); i++) {
					EOAttribute attribute = _attributesToFetch.objectAtIndex(i);
					Object value = _value(_resultSet, i + 1, attribute);
					row.setObjectForKey(value == null ? NSKeyValueCoding.NullValue : value, attribute.name());
				}
			} else {
				for (int i = 0; i < _labels.length; i++) {
					Object value = _rawValue(_resultSet.getObject(i + 1));
					row.setObjectForKey(value == null ? NSKeyValueCoding.NullValue : value, _labels[i]);
				}
			}
			return row;
		} catch (SQLException e) {
			cancelFetch();
			throw new JDBCAdaptorException(e);
		}
	}

	public boolean isFetchInProgress() {
		return _resultSet != null;
	}

	public void cancelFetch() {
		if (_resultSet != null) {
			try {
				_resultSet.close();
			} catch (SQLException e) {
				// the fetch ends either way
			}
		}
		_close(_statement);
		_resultSet = null;
		_statement = null;
	}

	public void insertRow(NSDictionary row, EOEntity entity) {
		evaluateExpression(adaptorContext().adaptor().expressionFactory().insertStatementForRow(row, entity));
		if (_updateCount != 1) {
			throw new JDBCAdaptorException("Insert of a row into " + entity.externalName() + " inserted " + _updateCount + " rows.", null);
		}
	}

	public int updateValuesInRowsDescribedByQualifier(NSDictionary row, EOQualifier qualifier, EOEntity entity) {
		evaluateExpression(adaptorContext().adaptor().expressionFactory().updateStatementForRow(row, qualifier, entity));
		return _updateCount;
	}

	public int deleteRowsDescribedByQualifier(EOQualifier qualifier, EOEntity entity) {
		evaluateExpression(adaptorContext().adaptor().expressionFactory().deleteStatementWithQualifier(qualifier, entity));
		return _updateCount;
	}

	public NSArray primaryKeysForNewRowsWithEntity(int count, EOEntity entity) {
		return _plugIn().newPrimaryKeys(count, entity, this);
	}

	/** The tables of the connection's catalog (and schema). */
	public NSArray describeTableNames() {
		NSMutableArray<String> names = new NSMutableArray<>();
		try {
			Connection connection = _context().connection();
			try (ResultSet tables = connection.getMetaData().getTables(connection.getCatalog(), _schema(connection), "%", new String[] {"TABLE"})) {
				while (tables.next()) {
					names.addObject(tables.getString("TABLE_NAME"));
				}
			}
		} catch (SQLException e) {
			throw new JDBCAdaptorException(e);
		}
		return names;
	}

	private static String _schema(Connection connection) {
		try {
			return connection.getSchema();
		} catch (SQLException | AbstractMethodError e) {
			return null;
		}
	}

	/**
	 * A model of the tables as they are: per table an entity named by the upper-case table name,
	 * attributes named by the upper-case column names, with the column's type, width (of
	 * character and binary types), precision and scale (of decimals) and nullability.
	 */
	public EOModel describeModelWithTableNames(NSArray tableNames) {
		NSMutableArray<NSDictionary> entities = new NSMutableArray<>();
		try {
			Connection connection = _context().connection();
			DatabaseMetaData metaData = connection.getMetaData();
			for (Object t : tableNames) {
				String table = (String)t;
				NSMutableArray<NSDictionary> attributes = new NSMutableArray<>();
				try (ResultSet columns = metaData.getColumns(connection.getCatalog(), _schema(connection), table, "%")) {
					while (columns.next()) {
						String column = columns.getString("COLUMN_NAME");
						String type = columns.getString("TYPE_NAME");
						NSMutableDictionary<String, Object> attribute = new NSMutableDictionary<>();
						attribute.setObjectForKey(column.toUpperCase(), "name");
						attribute.setObjectForKey(column, "columnName");
						attribute.setObjectForKey(type, "externalType");
						attribute.setObjectForKey(columns.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls ? "N" : "Y", "allowsNull");
						int size = columns.getInt("COLUMN_SIZE");
						if (_createParameterCount(type) == 1) {
							attribute.setObjectForKey(String.valueOf(size), "width");
						} else if (_createParameterCount(type) == 2) {
							attribute.setObjectForKey(String.valueOf(size), "precision");
							attribute.setObjectForKey(String.valueOf(columns.getInt("DECIMAL_DIGITS")), "scale");
						}
						attributes.addObject(attribute);
					}
				}
				NSMutableArray<String> primaryKey = new NSMutableArray<>();
				try (ResultSet keys = metaData.getPrimaryKeys(connection.getCatalog(), _schema(connection), table)) {
					while (keys.next()) {
						primaryKey.addObject(keys.getString("COLUMN_NAME").toUpperCase());
					}
				}
				NSMutableDictionary<String, Object> entity = new NSMutableDictionary<>();
				entity.setObjectForKey(table.toUpperCase(), "name");
				entity.setObjectForKey(table, "externalName");
				entity.setObjectForKey(attributes, "attributes");
				entity.setObjectForKey(primaryKey, "primaryKeyAttributes");
				entities.addObject(entity);
			}
		} catch (SQLException e) {
			throw new JDBCAdaptorException(e);
		}
		return EOModel._modelWithEntityPlists("described", entities);
	}

	private static int _createParameterCount(String type) {
		String t = type == null ? "" : type.toUpperCase();
		if (t.contains("DECIMAL") || t.contains("NUMERIC") || t.equals("NUMBER")) {
			return 2;
		}
		return (t.contains("CHAR") || t.contains("BINARY")) && !t.contains("LOB") ? 1 : 0;
	}

	// values

	/** The column value as the attribute's value class: Number of its value type, String, NSTimestamp, NSData. */
	private Object _value(ResultSet resultSet, int column, EOAttribute attribute) throws SQLException {
		switch (attribute.adaptorValueType()) {
			case EOAttribute.AdaptorNumberType:
				if ("java.lang.Boolean".equals(attribute.className())) {
					boolean value = resultSet.getBoolean(column);
					return resultSet.wasNull() ? null : Boolean.valueOf(value);
				}
				BigDecimal number = resultSet.getBigDecimal(column);
				return number == null ? null : attribute._numberOfValueType(number);
			case EOAttribute.AdaptorDateType:
				Timestamp timestamp = resultSet.getTimestamp(column);
				return timestamp == null ? null : new NSTimestamp(timestamp);
			case EOAttribute.AdaptorBytesType:
				Object data = _plugIn().fetchBLOB(resultSet, column, attribute, true);
				return data instanceof byte[] ? new NSData((byte[])data) : data;
			default:
				return resultSet.getString(column);
		}
	}

	/** A value of the program's own SQL: dates as NSTimestamp, binary data as NSData, character objects as String. */
	private static Object _rawValue(Object value) throws SQLException {
		if (value instanceof java.util.Date) {
			return new NSTimestamp((java.util.Date)value);
		}
		if (value instanceof byte[]) {
			return new NSData((byte[])value);
		}
		if (value instanceof Blob) {
			Blob blob = (Blob)value;
			return new NSData(blob.getBytes(1, (int)blob.length()));
		}
		if (value instanceof Clob) {
			Clob clob = (Clob)value;
			return clob.getSubString(1, (int)clob.length());
		}
		return value;
	}

	private static void _bind(PreparedStatement statement, int index, Object value, EOAttribute attribute) throws SQLException {
		if (value == null || value == NSKeyValueCoding.NullValue) {
			int type = Types.VARCHAR;
			switch (attribute == null ? EOAttribute.AdaptorCharactersType : attribute.adaptorValueType()) {
				case EOAttribute.AdaptorNumberType:
					type = "java.lang.Boolean".equals(attribute.className()) ? Types.BOOLEAN : Types.NUMERIC;
					break;
				case EOAttribute.AdaptorDateType:
					type = Types.TIMESTAMP;
					break;
				case EOAttribute.AdaptorBytesType:
					type = Types.BINARY;
					break;
				default:
					break;
			}
			statement.setNull(index, type);
		} else if (value instanceof NSData) {
			statement.setBytes(index, ((NSData)value).bytes());
		} else if (value instanceof byte[]) {
			statement.setBytes(index, (byte[])value);
		} else if (value instanceof Timestamp) {
			statement.setTimestamp(index, (Timestamp)value);
		} else if (value instanceof java.util.Date) {
			statement.setTimestamp(index, new Timestamp(((java.util.Date)value).getTime()));
		} else if (value instanceof BigDecimal) {
			statement.setBigDecimal(index, (BigDecimal)value);
		} else if (value instanceof Double || value instanceof Float) {
			statement.setDouble(index, ((Number)value).doubleValue());
		} else if (value instanceof Number) {
			statement.setLong(index, ((Number)value).longValue());
		} else if (value instanceof String) {
			statement.setString(index, (String)value);
		} else {
			statement.setObject(index, value);
		}
	}
}
