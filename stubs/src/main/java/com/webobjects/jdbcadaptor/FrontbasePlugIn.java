/* Stand-in for WebObjects' com.webobjects.jdbcadaptor.FrontbasePlugIn: a small working replacement for this program (see README). */
package com.webobjects.jdbcadaptor;

import com.webobjects.eoaccess.EOEntity;

/** The plug-in for FrontBase (no FrontBase server is to be had here; the plug-in can be selected). */
public class FrontbasePlugIn extends JDBCPlugIn {

	public static class FrontbaseExpression extends JDBCExpression {
		public FrontbaseExpression(EOEntity entity) {
			super(entity);
		}
	}

	public FrontbasePlugIn(JDBCAdaptor adaptor) {
		super(adaptor);
	}

	@Override
	public String defaultDriverName() {
		return "com.frontbase.jdbc.FBJDriver";
	}

	@Override
	public String databaseProductName() {
		return "FrontBase";
	}

	@Override
	public Class defaultExpressionClass() {
		return FrontbaseExpression.class;
	}
}
