/* Stand-in for WebObjects' com.webobjects.jdbcadaptor.JDBCAdaptor: a small working replacement for this program (see README). */
package com.webobjects.jdbcadaptor;

import com.webobjects.eoaccess.EOAdaptor;
import com.webobjects.eoaccess.EOAdaptorContext;
import com.webobjects.eoaccess.EOSynchronizationFactory;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation._NSUtilities;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The JDBC adaptor. Its connection dictionary holds URL, username, password and optionally
 * driver and plugin. The plug-in is the class the "plugin" key names (a full name, a name in this
 * package, or a short name _NSUtilities.classWithName finds), else the one of the URL's
 * subprotocol (Subprotocol + "PlugIn", or this package's MySQL, PostgreSQL, Oracle or FrontBase
 * plug-in), else JDBCPlugIn.
 */
public class JDBCAdaptor extends EOAdaptor {
	public static final String URLKey = "URL";
	public static final String UsernameKey = "username";
	public static final String PasswordKey = "password";
	public static final String DriverKey = "driver";
	public static final String PlugInKey = "plugin";

	private JDBCPlugIn _plugIn;

	public JDBCAdaptor(String name) {
		super(name);
	}

	@Override
	public synchronized void setConnectionDictionary(NSDictionary dictionary) {
		super.setConnectionDictionary(dictionary);
		_plugIn = null;
	}

	private String _value(String key) {
		Object value = connectionDictionary().objectForKey(key);
		return value == null ? null : value.toString();
	}

	/** The URL of the connection dictionary. */
	public String connectionURL() {
		return _value(URLKey);
	}

	public String username() {
		return _value(UsernameKey);
	}

	public String password() {
		return _value(PasswordKey);
	}

	public String driverName() {
		String driver = _value(DriverKey);
		return driver != null && driver.length() > 0 ? driver : plugIn().defaultDriverName();
	}

	public synchronized JDBCPlugIn plugIn() {
		if (_plugIn == null) {
			Class<?> plugInClass = _plugInClass();
			try {
				_plugIn = (JDBCPlugIn)plugInClass.getConstructor(JDBCAdaptor.class).newInstance(this);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Cannot create the JDBC plug-in " + plugInClass.getName() + ": " + e, e);
			}
		}
		return _plugIn;
	}

	private Class<?> _plugInClass() {
		String name = _value(PlugInKey);
		if (name != null && name.length() > 0) {
			Class<?> found = _plugInClassNamed(name);
			if (found != null) {
				return found;
			}
		}
		String url = connectionURL();
		if (url != null && url.startsWith("jdbc:") && url.indexOf(':', 5) > 5) {
			String subprotocol = url.substring(5, url.indexOf(':', 5));
			Class<?> found = _plugInClassNamed(Character.toUpperCase(subprotocol.charAt(0)) + subprotocol.substring(1) + "PlugIn");
			if (found != null) {
				return found;
			}
			switch (subprotocol.toLowerCase()) {
				case "mysql":
					return MySQLPlugIn.class;
				case "postgresql":
					return PostgresqlPlugIn.class;
				case "oracle":
					return OraclePlugIn.class;
				case "frontbase":
					return FrontbasePlugIn.class;
				default:
					break;
			}
		}
		return JDBCPlugIn.class;
	}

	private static Class<?> _plugInClassNamed(String name) {
		for (String candidate : new String[] {name, JDBCAdaptor.class.getPackage().getName() + "." + name}) {
			try {
				Class<?> found = Class.forName(candidate);
				if (JDBCPlugIn.class.isAssignableFrom(found)) {
					return found;
				}
			} catch (ClassNotFoundException | NoClassDefFoundError e) {
				// try the next name
			}
		}
		Class<?> found = _NSUtilities.classWithName(name);
		return found != null && JDBCPlugIn.class.isAssignableFrom(found) ? found : null;
	}

	/** A new connection for the plug-in's URL, after loading the driver class. */
	Connection _newConnection() throws SQLException {
		String driver = driverName();
		if (driver != null) {
			try {
				Class.forName(driver);
			} catch (ClassNotFoundException e) {
				// a JDBC 4 driver on the class path registers itself
			}
		}
		String url = plugIn().connectionURL();
		if (url == null) {
			throw new SQLException("The connection dictionary has no URL.");
		}
		return DriverManager.getConnection(url, username(), password());
	}

	/** Opens (and closes) a connection; throws JDBCAdaptorException when that fails. */
	public void assertConnectionDictionaryIsValid() {
		try (Connection connection = _newConnection()) {
			connection.getMetaData();
		} catch (SQLException e) {
			throw new JDBCAdaptorException(e);
		}
	}

	public EOAdaptorContext createAdaptorContext() {
		return new JDBCContext(this);
	}

	public Class defaultExpressionClass() {
		return plugIn().defaultExpressionClass();
	}

	public EOSynchronizationFactory synchronizationFactory() {
		return plugIn().synchronizationFactory();
	}
}
