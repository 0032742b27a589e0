/* Stand-in for WebObjects' com.webobjects.jdbcadaptor.JDBCContext: a small working replacement for this program (see README). */
package com.webobjects.jdbcadaptor;

import com.webobjects.eoaccess.EOAdaptorChannel;
import com.webobjects.eoaccess.EOAdaptorContext;

import java.sql.Connection;
import java.sql.SQLException;

/** One JDBC connection, opened when first needed, shared by the context's channels; a transaction turns auto-commit off. */
public class JDBCContext extends EOAdaptorContext {
	private Connection _connection;
	private boolean _hasOpenTransaction;

	public JDBCContext(JDBCAdaptor adaptor) {
		super(adaptor);
	}

	public synchronized Connection connection() {
		try {
			if (_connection == null || _connection.isClosed()) {
				_connection = ((JDBCAdaptor)adaptor())._newConnection();
				_hasOpenTransaction = false;
			}
			return _connection;
		} catch (SQLException e) {
			throw new JDBCAdaptorException(e);
		}
	}

	/** Closes the connection, unless a transaction is open. */
	public synchronized void disconnect() {
		if (_connection != null && !_hasOpenTransaction) {
			try {
				_connection.close();
			} catch (SQLException e) {
				// the connection is gone either way
			}
			_connection = null;
		}
	}

	public EOAdaptorChannel createAdaptorChannel() {
		return new JDBCChannel(this);
	}

	public synchronized void beginTransaction() {
		try {
			connection().setAutoCommit(false);
			_hasOpenTransaction = true;
		} catch (SQLException e) {
			throw new JDBCAdaptorException(e);
		}
	}

	public synchronized void commitTransaction() {
		try {
			if (_hasOpenTransaction) {
				_connection.commit();
				_connection.setAutoCommit(true);
			}
		} catch (SQLException e) {
			throw new JDBCAdaptorException(e);
		} finally {
			_hasOpenTransaction = false;
		}
	}

	public synchronized void rollbackTransaction() {
		try {
			if (_hasOpenTransaction) {
				_connection.rollback();
				_connection.setAutoCommit(true);
			}
		} catch (SQLException e) {
			throw new JDBCAdaptorException(e);
		} finally {
			_hasOpenTransaction = false;
		}
	}

	public synchronized boolean hasOpenTransaction() {
		return _hasOpenTransaction;
	}
}
