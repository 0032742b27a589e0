/* Stand-in for WebObjects' com.webobjects.jdbcadaptor.PostgresqlPlugIn: a small working replacement for this program (see README). */
package com.webobjects.jdbcadaptor;

import com.webobjects.eoaccess.EOEntity;

/** The plug-in for PostgreSQL. */
public class PostgresqlPlugIn extends JDBCPlugIn {

	public static class PostgresqlExpression extends JDBCExpression {
		public PostgresqlExpression(EOEntity entity) {
			super(entity);
		}
	}

	public PostgresqlPlugIn(JDBCAdaptor adaptor) {
		super(adaptor);
	}

	@Override
	public String defaultDriverName() {
		return "org.postgresql.Driver";
	}

	@Override
	public String databaseProductName() {
		return "PostgreSQL";
	}

	@Override
	public Class defaultExpressionClass() {
		return PostgresqlExpression.class;
	}
}
