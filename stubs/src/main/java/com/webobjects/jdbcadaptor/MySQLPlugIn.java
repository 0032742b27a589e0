/* Stand-in for WebObjects' com.webobjects.jdbcadaptor.MySQLPlugIn: a small working replacement for this program (see README). */
package com.webobjects.jdbcadaptor;

import com.webobjects.eoaccess.EOAdaptor;
import com.webobjects.eoaccess.EOEntity;
import com.webobjects.eoaccess.EOSQLExpression;
import com.webobjects.eoaccess.EOSchemaSynchronization;
import com.webobjects.eoaccess.EOSynchronizationFactory;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;

/** The plug-in for MySQL and MariaDB. */
public class MySQLPlugIn extends JDBCPlugIn {

	/** MySQL's SQL: '|' escapes LIKE patterns, as a backslash would need escaping in string literals. */
	public static class MySQLExpression extends JDBCExpression {
		public MySQLExpression(EOEntity entity) {
			super(entity);
		}

		@Override
		public char sqlEscapeChar() {
			return '|';
		}
	}

	/** MySQL's DDL: MODIFY to change a column, RENAME TABLE. */
	public static class MySQLSynchronizationFactory extends EOSynchronizationFactory {
		public MySQLSynchronizationFactory(EOAdaptor adaptor) {
			super(adaptor);
		}

		@Override
		public NSArray statementsToConvertColumnType(String columnName, String tableName, EOSchemaSynchronization.ColumnTypes type,
				EOSchemaSynchronization.ColumnTypes newType, NSDictionary options) {
			EOSQLExpression expression = _expressionForString(null);
			expression.setStatement("ALTER TABLE " + expression.sqlStringForSchemaObjectName(tableName) + " MODIFY "
					+ expression.sqlStringForSchemaObjectName(columnName) + " " + _columnTypeString(newType));
			return new NSArray<>(expression);
		}

		@Override
		public NSArray statementsToRenameTableNamed(String tableName, String newName, NSDictionary options) {
			EOSQLExpression expression = _expressionForString(null);
			expression.setStatement("RENAME TABLE " + expression.sqlStringForSchemaObjectName(tableName) + " TO " + expression.sqlStringForSchemaObjectName(newName));
			return new NSArray<>(expression);
		}
	}

	public MySQLPlugIn(JDBCAdaptor adaptor) {
		super(adaptor);
	}

	@Override
	public String defaultDriverName() {
		return "com.mysql.jdbc.Driver";
	}

	@Override
	public String databaseProductName() {
		return "MySQL";
	}

	@Override
	public Class defaultExpressionClass() {
		return MySQLExpression.class;
	}

	@Override
	public EOSynchronizationFactory createSynchronizationFactory() {
		return new MySQLSynchronizationFactory(_adaptor);
	}
}
