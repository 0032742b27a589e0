/* Stand-in for WebObjects' com.webobjects.jdbcadaptor.JDBCExpression: a small working replacement for this program (see README). */
package com.webobjects.jdbcadaptor;

import com.webobjects.eoaccess.EOEntity;
import com.webobjects.eoaccess.EOSQLExpression;

/** The SQL expression class of the JDBC adaptor; the plug-ins' expressions extend it. */
public class JDBCExpression extends EOSQLExpression {

	public JDBCExpression(EOEntity entity) {
		super(entity);
	}
}
