/* Stand-in for WebObjects' com.webobjects.jdbcadaptor.JDBCAdaptorException: a small working replacement for this program (see README). */
package com.webobjects.jdbcadaptor;

import com.webobjects.eoaccess.EOGeneralAdaptorException;

import java.sql.SQLException;

/** A database error of the JDBC adaptor, with the SQLException behind it (if any). */
public class JDBCAdaptorException extends EOGeneralAdaptorException {
	private final SQLException _sqlException;

	public JDBCAdaptorException(SQLException exception) {
		this(exception.getMessage(), exception);
	}

	public JDBCAdaptorException(String message, SQLException exception) {
		super(message);
		_sqlException = exception;
		if (exception != null) {
			initCause(exception);
		}
	}

}
