/*
 * Picks which database the application connects to and keeps the on-disk configuration properties
 * in step with that choice. The constructor builds one descriptor per supported subprotocol, then
 * reads the config file, seeding it from an older properties file when it is missing. It then
 * applies a deprecated whd.db.url value and system property overrides, selects the descriptor
 * whose subprotocol matches, and writes the result back. Each descriptor turns its host, port,
 * SID, name and credentials into a JDBC URL and an adaptor connection dictionary. Property file
 * reads and writes lock on one static object, and connection checks share a static five-second
 * result cache.
 */
package com.bravelin.util;

import com.bravelin.whd.AppProperties;
import com.webobjects.eoaccess.EOAdaptor;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableDictionary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

/****************************************************************************
 ** MDSDatabaseConnectionDescriptors.java ** a collection of MDSDatabaseConnectionDescriptor subclasses
 ****************************************************************************/

public class MDSDatabaseConnectionDescriptors {

/**
 * Cached Class used only to name the logger below; it is filled on first use by classForName.
 */
static Class descriptorsClass;

/**
 * Because descriptorsClass starts null, static initialization calls classForName with this class's
 * own name, stores the result and hands it to LoggerUtils.
 */
protected static Logger _logger = LoggerUtils.getLogger(descriptorsClass == null ? (descriptorsClass = classForName("com.bravelin.util.MDSDatabaseConnectionDescriptors")) : descriptorsClass);

/**
 * Shared by every instance: each load, store or copy of a properties file happens inside a
 * synchronized block on this object, but a load and the later store in one method are separate
 * blocks.
 */
private static Object _propertiesFileLock = new Object();

/**
 * Builds a fresh instance, so each call rereads and rewrites the config file before checking the
 * saved descriptor. Any Throwable from the check is logged and makes the result false instead of
 * propagating.
 */
public static boolean isValidDBConnection() {
	boolean isValid = false;
	MDSDatabaseConnectionDescriptor descriptor = new MDSDatabaseConnectionDescriptors().currentlySavedDescriptor();
	try {
		descriptor.assertConnection();
		isValid = true;
	} catch (Throwable e) {
		_logger.error(new StringBuffer("Exception while asserting connection: ").append(e).toString(), e);
	}
	return isValid;
}

/**
 * All candidate descriptors, in constructor order; that order decides both the first subprotocol
 * match and the fallback at index 0.
 */
NSArray descriptors = null;
/**
 * Set during construction and not left null once the constructor returns normally.
 */
MDSDatabaseConnectionDescriptor currentlySavedDescriptor = null;

public MDSDatabaseConnectionDescriptors() {
	// The order matters: the microsoft descriptor sits at index 0 and becomes the fallback for an
	// unrecognized subprotocol.
	MDSDatabaseConnectionDescriptor[] descriptors = {
		new MDSMicrosoftDatabaseConnectionDescriptor(),
		new MDSOracleDatabaseConnectionDescriptor(),
		new MDSMySQLDatabaseConnectionDescriptor(),
		new MDSFrontBaseDatabaseConnectionDescriptor(),
		new MDSOpenBaseDatabaseConnectionDescriptor()
	};
	this.descriptors = new NSArray(descriptors);
	// Must run after descriptors is assigned, because the selection loop reads descriptors().
	initCurrentlySavedDescriptorWithConfigFile();
}

public NSArray descriptors() { return descriptors; }

public MDSDatabaseConnectionDescriptor currentlySavedDescriptor() { return currentlySavedDescriptor; }

/**
 * Rewrites the config file from the existing entries. The descriptor's fields replace the database
 * keys, system properties then replace those, and the whole set is stored. Load and store failures
 * are logged, not thrown.
 */
public void updateConfigFileWithDescriptor(MDSDatabaseConnectionDescriptor descriptor) {

	String configFilePath = AppProperties.configFilePath();
	MDSProperties props = new MDSProperties();
	try {
		synchronized (_propertiesFileLock) {
			FileInputStream fis = null;
			try {
				props.load(fis = new FileInputStream(new File(configFilePath)));
			} finally {
				try {
					if (fis != null) {
						fis.close();
					}
				} catch (Exception e) {
					_logger.error(new StringBuffer()
							.append("Error attempting to close file input stream while updating database config file: ")
							.append(e)
							.toString(), e);
				}
			}
		}
	} catch (Exception e) {
		// A missing or unreadable file is not fatal: props holds only what the descriptor and
		// system properties add, and the store below still runs and creates the file.
		_logger.warn(new StringBuffer("Unable to load properties file '")
				.append(configFilePath)
				.append("'; using default values. [")
				.append(e)
				.append("]")
				.toString());
	}

	// Descriptor values go in before the system override, so a non-empty system property such as
	// whd.db.host wins in the file written out.
	descriptor.setProps(props);

	_overwritePropertiesWithSystemProperties(props);
	// Clear the deprecated url entry if it is present.
	if (props.getProperty("whd.db.url") != null) {
		props.setProperty("whd.db.url", "");
	}

	try {
		synchronized (_propertiesFileLock) {
			FileOutputStream fos = null;
			try {
				// Stores the whole merged set back to the same path; FileOutputStream creates the
				// file if the load found none.
				props.store(fos = new FileOutputStream(configFilePath), "Web Help Desk configuration file");
			} finally {
				try {
					if (fos != null) {
						fos.close();
					}
				} catch (Exception e) {
					_logger.error(new StringBuffer()
							.append("Error attempting to close file output stream while updating database config file: ")
							.append(e)
							.toString(), e);
				}
			}
		}
	} catch (Exception e) {
		_logger.error(new StringBuffer("ERROR: Unable to save properties file '")
				.append(configFilePath)
				.append("'. Check path & permissions.")
				.toString());
	}
}

/**
 * Copies the system property into props under the same key, skipping values that
 * MDSUtils.isEmptyOrNullString flags; the one name serves as both lookup and target key.
 */
private void _setPropertyFromSystemPropertyNamed(Properties props, String systemPropertyName) {
	String value;
	if (!MDSUtils.isEmptyOrNullString(value = System.getProperty(systemPropertyName))) {
		props.setProperty(systemPropertyName, value);
	}
}

/**
 * Applies eight database keys from system properties; keys not listed, such as whd.db.url, can't
 * be overridden this way.
 */
private void _overwritePropertiesWithSystemProperties(Properties props) {
	_setPropertyFromSystemPropertyNamed(props, "whd.db.subprotocol");
	_setPropertyFromSystemPropertyNamed(props, "whd.db.host");
	_setPropertyFromSystemPropertyNamed(props, "whd.db.embedded");
	_setPropertyFromSystemPropertyNamed(props, "whd.db.name");
	_setPropertyFromSystemPropertyNamed(props, "whd.db.username");
	_setPropertyFromSystemPropertyNamed(props, "whd.db.password");
	_setPropertyFromSystemPropertyNamed(props, "whd.db.port");
	_setPropertyFromSystemPropertyNamed(props, "whd.db.sid");
}

/**
 * Runs the full selection once. It ensures a config file exists, layers file values over built-in
 * defaults and translates any deprecated URL. It then applies system overrides, matches a
 * descriptor and saves it back.
 */
private void initCurrentlySavedDescriptorWithConfigFile() {

	createNewConfigFileIfNecessary();

	String configFilePath = AppProperties.configFilePath();

	// Built-in defaults. Port and sid have none, so descriptors keep their constructor values for
	// those unless the file or a system property supplies them.
	Properties props = new Properties();
	props.setProperty("whd.db.subprotocol", "FrontBase");
	props.setProperty("whd.db.host", "127.0.0.1");
	props.setProperty("whd.db.embedded", "YES");
	props.setProperty("whd.db.name", "whd");
	props.setProperty("whd.db.username", "whd");
	props.setProperty("whd.db.password", "whd");
	try {
		synchronized (_propertiesFileLock) {
			FileInputStream fis = null;
			try {
				props.load(fis = new FileInputStream(new File(configFilePath)));
			} finally {
				try {
					if (fis != null) {
						fis.close();
					}
				} catch (Exception e) {
					_logger.error(new StringBuffer()
							.append("Error attempting to close file input stream while loading database config file: ")
							.append(e)
							.toString(), e);
				}
			}
		}
	} catch (Exception e) {
		// On a load failure props still holds the defaults above, so the embedded FrontBase setup
		// is chosen unless system properties say otherwise.
		_logger.warn(new StringBuffer("Unable to load properties file '")
				.append(configFilePath)
				.append("'; using default values. [")
				.append(e)
				.append("]")
				.toString());
	}

	// Deprecated 'whd.db.url' property: still supported if it is in the config file.
	String urlProp = props.getProperty("whd.db.url");
	if (urlProp != null) {
		// Blanking the entry in memory keeps the URL from being carried forward;
		// updateConfigFileWithDescriptor blanks it again after its own reload.
		props.setProperty("whd.db.url", "");
		urlProp = urlProp.trim();
		try {
			// The lazy group stops at the first colon after 'jdbc:', so
			// 'jdbc:oracle:thin:@h:1521:S' yields 'oracle'.
			RE urlRE = new RE("jdbc:(\\S*?):.*");
			if (urlRE.match(urlProp)) {
				String subprotocol = urlRE.getParen(1);
				if (subprotocol.equals("openbase")
						|| subprotocol.equals("FrontBase")
						|| subprotocol.equals("mysql")) {
					// we've got a subprotocol from which we know how to 
					// extract the host and dbname.
					urlRE = new RE("jdbc:(\\S*?)://(\\S*?)/(\\S*)");
					if (urlRE.match(urlProp)) {
						props.setProperty("whd.db.subprotocol", urlRE.getParen(1));
						props.setProperty("whd.db.host", urlRE.getParen(2));
						props.setProperty("whd.db.name", urlRE.getParen(3));
					} else {
						// Thrown before any key is set, so the catch below logs once and the host,
						// name and subprotocol keys keep their earlier values.
						throw new MDSInvalidUrlPropException(this);
					}
				} else if (subprotocol.equals("oracle")) { // jdbc:oracle:thin:@host:port:SID
					// Example: 'jdbc:oracle:thin:@db1:1521:ORCL' sets host db1, port 1521 and sid
					// ORCL; whd.db.name is left alone.
					urlRE = new RE("jdbc:oracle:thin:@(\\S*?):(\\d*?):(\\w*)");
					if (urlRE.match(urlProp)) {
						props.setProperty("whd.db.subprotocol", "oracle");
						props.setProperty("whd.db.host", urlRE.getParen(1));
						props.setProperty("whd.db.port", urlRE.getParen(2));
						props.setProperty("whd.db.sid", urlRE.getParen(3));
					} else {
						throw new MDSInvalidUrlPropException(this);
					}
				} else if (subprotocol.equals("microsoft")) { //jdbc:microsoft:sqlserver://host:port;Databasename=name
					urlRE = new RE("jdbc:microsoft:sqlserver://(\\S*?):(\\d*?);\\watabasename=(\\w*)");
					if (urlRE.match(urlProp)) {
						props.setProperty("whd.db.subprotocol", "microsoft");
						props.setProperty("whd.db.host", urlRE.getParen(1));
						props.setProperty("whd.db.port", urlRE.getParen(2));
						props.setProperty("whd.db.name", urlRE.getParen(3));
					} else {
						throw new MDSInvalidUrlPropException(this);
					}
				} else {
					// An unknown subprotocol only logs; the file and default values stay in props,
					// and the descriptor match below runs on them.
					_logger.error(new StringBuffer()
							.append("Unrecognized subprotocol specified in deprecated 'whd.db.url' property with value '")
							.append(urlProp)
							.append("'.")
							.append(" Reverting to default database arguments.")
							.toString());
				}
			}
		} catch (RESyntaxException e) {
			_logger.error(new StringBuffer()
					.append("INTERNAL ERROR: Syntax exception error processing 'whd.db.url' property with value '")
					.append(urlProp)
					.append("': ")
					.append(e.toString())
					.append("\nReverting to defaults.")
					.toString());
		} catch (MDSInvalidUrlPropException ex) {
			_logger.error(new StringBuffer()
					.append("Couldn't parse needed components of 'whd.db.url' property with value '")
					.append(urlProp)
					.append("'. Reverting to defaults.")
					.toString());
		}
	}

	// The sysProps beat the config file every time:
	_overwritePropertiesWithSystemProperties(props);

	// Case-insensitive match against each descriptor's subprotocol, first hit wins; for example, a
	// configured 'MYSQL' still selects the mysql descriptor.
	NSArray descriptors = descriptors();
	int iCount = descriptors.count();
	for (int i = 0; i < iCount; i++) {
		MDSDatabaseConnectionDescriptor descriptor = (MDSDatabaseConnectionDescriptor) descriptors.objectAtIndex(i);
		// whd.db.subprotocol can't be null here, because a default was set before loading and
		// overrides only add non-empty values.
		if (props.getProperty("whd.db.subprotocol").equalsIgnoreCase(descriptor.subprotocol)) {
			currentlySavedDescriptor = descriptor;
			break;
		}
	}
	if (currentlySavedDescriptor == null) {
		String msg = new StringBuffer()
				.append("ERROR: Unsupported subprotocol '")
				.append(props.getProperty("whd.db.subprotocol"))
				.append("' specified in config file; reverting to default.")
				.toString();
		_logger.error(msg);
		// The fallback skips loadWithProps, so the index-0 descriptor keeps its constructor
		// defaults, and those, not the file values, are written back.
		currentlySavedDescriptor = (MDSDatabaseConnectionDescriptor) descriptors.objectAtIndex(0);
	} else {
		// Only the matched descriptor takes the merged values; a non-numeric whd.db.port makes
		// Integer.parseInt throw out of the constructor.
		currentlySavedDescriptor.loadWithProps(props);
	}

	// Saving here rewrites the file to match the chosen descriptor even when nothing changed, so
	// every construction writes the config file.
	updateConfigFileWithDescriptor(currentlySavedDescriptor);
}

/**
 * Acts only when the config file is absent. If no older file exists either, nothing is written
 * here, and the store in updateConfigFileWithDescriptor creates the file.
 */
private void createNewConfigFileIfNecessary() {

	String configFilePath = AppProperties.configFilePath();
	File configFile = new File(configFilePath);
	if (!configFile.exists()) {
		// The config file is missing: copy the values of the old properties file 
		// (named by the System property "WHDconfig", or the platform default 
		// location) into a new one, if that old file exists.
		_logger.info(new StringBuffer("Configuration file '")
				.append(configFilePath)
				.append("' not found. Creating.")
				.toString());
		String oldConfigFilePath = System.getProperty("WHDconfig");
		if (oldConfigFilePath == null) {
			// The default old location depends on an exact os.name match; any other value takes
			// the last branch.
			String osName = System.getProperty("os.name");
			if (osName.equals("Mac OS X")) {
				oldConfigFilePath = "/Library/WebHelpDesk/WebHelpDesk.properties";
			} else if (osName.equals("Windows 2000")) {
				oldConfigFilePath = "\\Apple\\Local\\Library\\WebHelpDesk\\WebHelpDesk.properties";
			} else {
				oldConfigFilePath = "/opt/Apple/Library/WebHelpDesk/WebHelpDesk.properties";
			}
		}
		File oldConfigFile = new File(oldConfigFilePath);
		if (oldConfigFile.exists()) {
			_logger.info(new StringBuffer()
					.append("Attempting to copy configuration parameters from '")
					.append(oldConfigFilePath)
					.append("'.")
					.toString());
			try {
				Properties props = new Properties();
				synchronized (_propertiesFileLock) {
					FileInputStream fis = null;
					FileOutputStream fos = null;
					try {
						// Loads and writes within one lock hold, copying every entry of the old
						// file as is; a failure in either step reaches the catch below, which logs
						// and continues.
						props.load(fis = new FileInputStream(oldConfigFile));
						props.save(fos = new FileOutputStream(configFilePath), "Web Help Desk configuration file");
					} finally {
						try {
							if (fis != null) {
								fis.close();
							}
						} catch (Exception e) {
							_logger.error(new StringBuffer()
									.append("Error attempting to close file input stream while creating new database config file: ")
									.append(e)
									.toString(), e);
						}
						try {
							if (fos != null) {
								fos.close();
							}
						} catch (Exception e) {
							_logger.error(new StringBuffer()
									.append("Error attempting to close file output stream while creating new database config file: ")
									.append(e)
									.toString(), e);
						}
					}
				}
			} catch (Exception e) {
				_logger.error(new StringBuffer("Error attempting to copy old properties file '")
						.append(oldConfigFilePath)
						.append("' to '")
						.append(configFilePath)
						.append("'; using default values. [")
						.append(e)
						.append("]")
						.toString());
			}
		}
	}
}

/**
 * Wraps Class.forName for the static logger setup, turning ClassNotFoundException into the
 * unchecked NoClassDefFoundError so it can run in an initializer.
 */
static Class classForName(String className) {
	try {
		return Class.forName(className);
	} catch (ClassNotFoundException e) {
		throw new NoClassDefFoundError(e.getMessage());
	}
}

///////////////////////////// nested classes ///////////////////////

public static class MDSFrontBaseDatabaseConnectionDescriptor extends MDSDatabaseConnectionDescriptor {
	/**
	 * Defaults to embedded mode; loadWithProps can change that.
	 */
	public MDSFrontBaseDatabaseConnectionDescriptor() {
		plugin = "MDSFrontBasePlugIn";
		vendor = "FrontBase";
		subprotocol = "FrontBase";
		host = "127.0.0.1";
		port = 0;
		sid = "";
		dbName = "whd";
		username = "whd";
		password = "whd";
		isEmbedded = true;
		requiresIsEmbedded = true;
		requiresPort = false;
		requiresSID = false;
		requiresDBName = true;
	}
	/**
	 * Backup is offered only in embedded mode.
	 */
	public boolean supportsBackup() { return isEmbedded; }
	public void loadWithProps(Properties props) {
		super.loadWithProps(props);
		// super clears isEmbedded first, so with no whd.db.embedded key the result is false; 'yes'
		// in any case gives true, and any other value gives false.
		isEmbedded = (props.getProperty("whd.db.embedded") == null) ? isEmbedded : props.getProperty("whd.db.embedded").equalsIgnoreCase("YES");
	}
	/**
	 * A database name is needed only when not embedded, since url() leaves dbName out in embedded
	 * mode.
	 */
	public boolean requiresDBName() {
		return !isEmbedded;
	}
	public String databaseDescription() {
		String str;
		if (isEmbedded) {
			str = new StringBuffer().append(vendor).append(" embedded database").toString();
		} else {
			str = super.databaseDescription();
		}
		return str;
	}
	public String url() {
		return new StringBuffer("jdbc:FrontBase://")
				.append(host)
				.append(isEmbedded ? ":20292" : new StringBuffer("/").append(dbName).toString())
				.toString();
	}
}

public static class MDSOpenBaseDatabaseConnectionDescriptor extends MDSDatabaseConnectionDescriptor {
	public MDSOpenBaseDatabaseConnectionDescriptor() {
		plugin = "MDSOpenBasePlugIn";
		vendor = "OpenBase";
		subprotocol = "openbase";
		host = "127.0.0.1";
		port = 0;
		sid = "";
		dbName = "whd";
		username = "whd";
		password = "whd";
		isEmbedded = false;
		requiresIsEmbedded = false;
		requiresPort = false;
		requiresSID = false;
		requiresDBName = true;
	}

	public String url() {
		return new StringBuffer("jdbc:openbase://")
				.append(host)
				.append("/")
				.append(dbName).toString();
	}
}

public static class MDSMySQLDatabaseConnectionDescriptor extends MDSDatabaseConnectionDescriptor {
	public MDSMySQLDatabaseConnectionDescriptor() {
		plugin = "MDSMySQLPlugIn";
		vendor = "MySQL";
		subprotocol = "mysql";
		host = "127.0.0.1";
		port = 0;
		sid = "";
		dbName = "whd";
		username = "whd";
		password = "whd";
		isEmbedded = false;
		requiresIsEmbedded = false;
		requiresPort = false;
		requiresSID = false;
		requiresDBName = true;
	}
	public String url() {
		return new StringBuffer("jdbc:mysql://")
				.append(host)
				.append("/")
				.append(dbName)
				.toString();
	}
}

public static class MDSMicrosoftDatabaseConnectionDescriptor extends MDSDatabaseConnectionDescriptor {
	public MDSMicrosoftDatabaseConnectionDescriptor() {
		plugin = "MDSMicrosoftPlugIn";
		vendor = "Microsoft SQL Server";
		subprotocol = "microsoft";
		host = "127.0.0.1";
		port = 1433;
		sid = "";
		dbName = "whd";
		username = "whd";
		password = "whd";
		isEmbedded = false;
		requiresIsEmbedded = false;
		requiresPort = true;
		requiresSID = false;
		requiresDBName = true;
	}
	public String url() {
		return new StringBuffer("jdbc:microsoft:sqlserver://")
				.append(host)
				.append(":")
				.append(port)
				.append(";Databasename=")
				.append(dbName)
				.toString();
	}
}

public static class MDSOracleDatabaseConnectionDescriptor extends MDSDatabaseConnectionDescriptor {
	public MDSOracleDatabaseConnectionDescriptor() {
		plugin = "MDSOraclePlugIn";
		vendor = "Oracle";
		subprotocol = "oracle";
		host = "127.0.0.1";
		port = 1521;
		sid = "ORACLEDB";
		dbName = "whd";
		username = "whd";
		password = "whd";
		isEmbedded = false;
		requiresIsEmbedded = false;
		requiresPort = true;
		requiresSID = true;
		requiresDBName = false;
	}
	/**
	 * Describes the database by SID, because this URL carries no database name.
	 */
	public String databaseDescription() {
		return new StringBuffer().append(vendor).append(" SID '").append(sid).append("' on host '").append(host).append("'").toString();
	}
	public String url() {
		return new StringBuffer("jdbc:oracle:thin:@")
				.append(host)
				.append(":")
				.append(port)
				.append(":")
				.append(sid)
				.toString();
	}
}

/**
 * Public fields hold one connection's settings; subclasses fill defaults in their constructors and
 * override url(). The key-value coding error hooks below decide what happens when null or unknown
 * keys are set.
 */
public static class MDSDatabaseConnectionDescriptor implements NSKeyValueCoding.ErrorHandling {
	public String plugin;
	public String vendor;
	public String subprotocol;
	public String host;
	public int port;
	public String sid;
	public String dbName;
	public String username;
	public String password;
	public boolean isEmbedded;
	public boolean requiresPort;
	public boolean requiresSID;
	/**
	 * Protected so callers go through requiresDBName(), which a subclass can make depend on other
	 * state.
	 */
	protected boolean requiresDBName;
	public boolean requiresIsEmbedded;
	public boolean supportsBackup;
	public boolean supportsBackup() { return false; }
	public boolean requiresDBName() { return requiresDBName; }
	/**
	 * Printing or logging a descriptor shows its URL, which is empty in this base class.
	 */
	public String toString() { return url(); }
	public String url() { return ""; }
	public String databaseDescription() { return new StringBuffer().append(vendor).append(" database '").append(dbName).append("' on host '").append(host).append("'").toString(); }

	/**
	 * Each key overrides its field only when present, and absent keys keep the current value.
	 * isEmbedded is always reset to false, so a subclass that uses it must set it after calling
	 * super.
	 */
	public void loadWithProps(Properties props) {
		host = (props.getProperty("whd.db.host") == null) ? host : props.getProperty("whd.db.host");
		port = (props.getProperty("whd.db.port") == null) ? port : Integer.parseInt(props.getProperty("whd.db.port"));
		username = (props.getProperty("whd.db.username") == null) ? username : props.getProperty("whd.db.username");
		password = (props.getProperty("whd.db.password") == null) ? password : props.getProperty("whd.db.password");
		sid = (props.getProperty("whd.db.sid") == null) ? sid : props.getProperty("whd.db.sid");
		dbName = (props.getProperty("whd.db.name") == null) ? dbName : props.getProperty("whd.db.name");
		isEmbedded = false;
	}
	public NSDictionary connectionDictionary() {
		return connectionDictionary(null);
	}
	/**
	 * Entries from defaults go in first, so the four fixed keys always replace them. Null
	 * credentials become empty strings.
	 */
	public NSDictionary connectionDictionary(NSDictionary defaults) {
		NSMutableDictionary connectDict = new NSMutableDictionary();
		if (defaults != null) {
			connectDict.addEntriesFromDictionary(defaults);
		}
		String username = (this.username == null) ? "" : this.username;
		String password = (this.password == null) ? "" : this.password;
		String url = url();
		String plugin = this.plugin;
		connectDict.setObjectForKey(username, "username");
		connectDict.setObjectForKey(password, "password");
		connectDict.setObjectForKey(url, "URL");
		connectDict.setObjectForKey(plugin, "plugin");
		return connectDict;
	}
	/**
	 * Writes the fields back under the same keys loadWithProps reads, with port as decimal text
	 * and isEmbedded as YES or NO, so a store and a later load round-trip.
	 */
	public void setProps(MDSProperties props) {
		props.setProperty("whd.db.subprotocol", subprotocol);
		props.setProperty("whd.db.host", host);
		props.setProperty("whd.db.port", String.valueOf(port));
		props.setProperty("whd.db.sid", sid);
		props.setProperty("whd.db.name", dbName);
		props.setProperty("whd.db.username", username);
		props.setProperty("whd.db.password", password);
		props.setProperty("whd.db.embedded", isEmbedded ? "YES" : "NO");
	}

	// The result of the last connection check is reused for 5 seconds when the connection dictionary is unchanged.

	private static Date _lastAssertConnectionDate = null;
	/**
	 * Static, so the cache is shared by all descriptor instances and subclasses; null here with a
	 * recent date means the last check succeeded.
	 */
	private static RuntimeException _lastAssertConnectionException = null;
	private static NSDictionary _lastAssertConnectionDictionary = null;

	/**
	 * Checks the current settings through the JDBC adaptor. It returns on success and throws a
	 * RuntimeException on any failure, reusing recent results as described above.
	 */
	public void assertConnection() {
		NSMutableDictionary dict = new NSMutableDictionary();
		// Built with the same four keys as connectionDictionary(null), so equal settings compare
		// equal for the cache.
		dict.setObjectForKey((username == null) ? "" : username, "username");
		dict.setObjectForKey((password == null) ? "" : password, "password");
		dict.setObjectForKey(url(), "URL");
		dict.setObjectForKey(plugin, "plugin");

		_logger.info(new StringBuffer("Asserting connection with ").append(url()).append("...").toString());

		// The class lock is held through the whole attempt, so concurrent checks wait and then see
		// the fresh cached result.
		synchronized (MDSDatabaseConnectionDescriptor.class) {
		if (_lastAssertConnectionDate != null && dict.equals(_lastAssertConnectionDictionary)) {
			long timeSinceLastAttempt = new Date().getTime() - _lastAssertConnectionDate.getTime();
			// Example: a check that fails at t=0 is rethrown, as the same exception object, to a
			// caller at t=3000 ms with equal settings; at t=6000 ms a real attempt runs again.
			if (timeSinceLastAttempt < 5000) {
				if (_lastAssertConnectionException != null) {
					try {
						_lastAssertConnectionException.fillInStackTrace();
					} catch (Throwable t) {
						// swallow fillInStackTrace exception too
					}
					throw _lastAssertConnectionException;
				}
				return; // _lastAssertConnectionException was null, so we just return
			}
		}

		// The cache key is replaced before the attempt, so a failed attempt is also cached against
		// these settings.
		_lastAssertConnectionDictionary = (NSDictionary) dict.immutableClone();
		_lastAssertConnectionException = null;
		final EOAdaptor adaptor = EOAdaptor.adaptorWithName("JDBC");
		try {
			adaptor.setConnectionDictionary(dict);
			Keyboard.in.pause("About to assert connection dictionary...");
			(new com.bravelin.util.ThreadTimer(10000, new ThreadTimer.Timeable() {
				public void executeUntilTimeout() {
					adaptor.assertConnectionDictionaryIsValid();
				}
			})).execute();
		} catch (ThreadTimer.TimeExpiredException tee) {
			// Timer expiry is reported as a plain RuntimeException with a timeout message, so
			// callers see one exception type.
			RuntimeException e = new RuntimeException("Timed out while trying to connect to database.");
			_lastAssertConnectionException = e;
			throw e;
		} catch (RuntimeException e) {
			_lastAssertConnectionException = e;
			throw e;
		} catch (Throwable t) {
			// Other throwables are wrapped so the cached value can always be rethrown as a
			// RuntimeException.
			RuntimeException e = new RuntimeException(t.toString());
			try {
				e.fillInStackTrace();
			} catch (Throwable t2) {
				// swallow fillInStackTrace exception
			}
			_lastAssertConnectionException = e;
			throw e;
		} finally {
			// Runs on every path, stamping successes and failures alike, so the 5000 ms window
			// starts when the attempt ends.
			_lastAssertConnectionDate = new Date();
		}
		// Reached only after a successful check; a failed attempt skips this call.
		MDSDatabaseUtils.closeAdaptorChannels(adaptor);
		}
	}

	// ERROR HANDLING
	public void unableToSetNullForKey(String key) {
		// Key-value coding calls this when null is set on a primitive key; only port has a
		// fallback (0), and any other key throws IllegalArgumentException.
		if (key.equals("port")) {
			port = 0;
			return;
		}
		throw new IllegalArgumentException(new StringBuffer("Unable to assign null to key '")
				.append(key)
				.append("' in object of class '")
				.append(this.getClass().getName())
				.append("'")
				.toString());
	}
	/**
	 * Reading or writing a key with no matching field or accessor always fails with a
	 * RuntimeException.
	 */
	public Object handleQueryWithUnboundKey(String key) {
		throw new RuntimeException("INTERNAL ERROR: method not implemented.");
	}
	public void handleTakeValueForUnboundKey(Object value, String key) {
		throw new RuntimeException("INTERNAL ERROR: method not implemented.");
	}
}

}
