/*
 * Chooses and saves the database connection settings for the application, and checks whether they
 * reach a live database. Constructing MDSDatabaseConnectionDescriptors builds one descriptor per
 * supported subprotocol. It then merges built-in defaults, the properties file, a deprecated
 * whd.db.url value and JVM system properties, picks the descriptor whose subprotocol matches,
 * loads the merged values into it and writes them straight back to the file. Each descriptor
 * subclass supplies its default port and its JDBC URL shape. The abstract base turns the fields
 * into a connection dictionary or properties and runs the throttled connection check. Every read
 * and write of the properties file goes through the static _propertiesFileLock monitor plus a
 * FileLock on the file.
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
import java.io.IOException;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

/** 
 * Utility class to handle different configuration needs for each supported database.
 */
public class MDSDatabaseConnectionDescriptors
{
    /**
     * Static and shared by the outer class and the nested descriptor classes, including
     * assertConnection.
     */
    protected static Logger _logger = LoggerUtils.getLogger(MDSDatabaseConnectionDescriptors.class);
 
    /**
     * Builds a fresh descriptors object on every call, so each check also reruns the full load and
     * rewrites the properties file before asking the saved descriptor to assert its connection.
     * Any Throwable is logged and turns into false, including a replayed failure from the
     * throttle. Only a normal return from assertConnection gives true.
     */
    public static boolean isValidDBConnection() {
        boolean isValid = false;
        
        MDSDatabaseConnectionDescriptors descriptors = new MDSDatabaseConnectionDescriptors();
        MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor descriptor = descriptors.currentlySavedDescriptor();
        
        try {
            // Within 5000 ms of an identical attempt, assertConnection replays its cached outcome
            // instead of connecting again.
            descriptor.assertConnection();
            isValid = true;
        } catch (Throwable exception) {
            _logger.error("Exception while asserting connection: " + exception, exception);
        }
        
        return isValid;
    }
    
    /**
     * The order of the array built in the constructor matters: when no subprotocol matches, the
     * loader falls back to element 0, the MDSFrontBaseDatabaseConnectionDescriptor.
     */
    NSArray descriptors = null;
    /**
     * Set during loading to one of the instances held in descriptors, so it is that same object
     * and not a separate copy.
     */
    MDSDatabaseConnectionDescriptor currentlySavedDescriptor = null;

    /**
     * Loading and saving happen inside the constructor, so creating this object creates or
     * rewrites the properties file as a side effect.
     */
    public MDSDatabaseConnectionDescriptors() {
        MDSDatabaseConnectionDescriptor[] arrayOfDescriptors = {
            new MDSFrontBaseDatabaseConnectionDescriptor(),
            new MDSMicrosoftDatabaseConnectionDescriptor(),
            new MDSMySQLDatabaseConnectionDescriptor(),
            new MDSOpenBaseDatabaseConnectionDescriptor(),
            new MDSOracleDatabaseConnectionDescriptor(),
            new MDSPostgreSQLDatabaseConnectionDescriptor(),
        };
        
        // Must be filled before the load, because the load walks descriptors() to match the
        // configured subprotocol.
        descriptors = new NSArray(arrayOfDescriptors);
        
        try {
            initCurrentlySavedDescriptorWithConfigFile();
        } catch (IOException ioe) {
            // The failure is logged and not rethrown, so construction still completes.
            _logger.error(ioe, ioe);
        }
    }
    
    public NSArray descriptors() {
        return descriptors;
    }
    
    public MDSDatabaseConnectionDescriptor currentlySavedDescriptor() {
        return currentlySavedDescriptor;
    }
    
    /**
     * Merges the descriptor into the current file contents and rewrites the file. Keys this code
     * does not manage survive, because the existing file is loaded first. If that load fails, a
     * warning is logged and the write still goes ahead from an otherwise empty MDSProperties. A
     * non-IOException save failure is wrapped in an IOException using its toString text.
     */
    public void updateConfigFileWithDescriptor(MDSDatabaseConnectionDescriptor descriptor) throws IOException {
        File propertiesFile = AppProperties.propertiesFile();
        MDSProperties props = new MDSProperties();
        try {
            // The static monitor keeps threads in this JVM from interleaving file access. The
            // FileLock is taken inside it and released in the finally block.
            synchronized (_propertiesFileLock) {
                FileInputStream fis = null;
                FileLock configFileLock = new FileLock(propertiesFile);
                try {
                    configFileLock.getLock();
                    // Assigning fis inside the call lets the finally block tell whether the stream
                    // was ever opened before it tries to close it.
                    props.load(fis = new FileInputStream(propertiesFile));
                } finally {
                    try {
                        if (fis != null)
                            fis.close();
                        configFileLock.releaseLock();
                    } catch (Exception closeException) {
                        // Well, we loaded the properties file, so if it can't be closed, we don't really care.
                        _logger.error("Error attempting to close file input stream while updating database config file: " + closeException, closeException);
                    }
                }
            }
        } catch (Exception ex) {
            _logger.warn("Unable to load properties file '"+propertiesFile+"'; using default values. ["+ex+"]");
        }
        
        // The order decides precedence. The descriptor values are written first, then any
        // non-empty system property with the same key replaces them, so a value given with -D is
        // what lands in the file.
        descriptor.setProps(props);
        _overwritePropertiesWithSystemProperties(props);
        
        // Clean out the deprecated 'whd.db.url' property.  If we don't do this, then our saved changes are thrown away the next time the app loads.
        if (props.getProperty("whd.db.url") != null)
            props.setProperty("whd.db.url", "");
        
        try {
            synchronized (_propertiesFileLock) {
                FileOutputStream fos = null;
                FileLock configFileLock = new FileLock(propertiesFile);
                try {
                    configFileLock.getLock();
                    // Properties.store rewrites the whole file, with the given text as its header
                    // comment.
                    props.store(fos = new FileOutputStream(propertiesFile), "Web Help Desk configuration file");
                } finally {
                    try {
                        if (fos != null)
                            fos.close();
                        configFileLock.releaseLock();
                    } catch (Exception closeException) {
                        // TODO: rewrite the message since we may get here whether the save succeeded or failed
                        _logger.error("Error attempting to close file output stream while updating database config file: " + closeException, closeException);
                    }
                }
            }
        } catch (Exception ex) {
            // A save failure is logged and then reported to the caller as an IOException.
            _logger.error("ERROR: Unable to save properties file '"+propertiesFile+"'. Check path & permissions.");
            throw (ex instanceof IOException) ? (IOException)ex : new IOException(ex.toString());
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    // LOAD
    ////////////////////////////////////////////////////////////////////////////////
    
    private void _setPropertyFromSystemPropertyNamed(Properties props, String systemPropertyName) {
        String value;
        
        // A null or empty system property leaves the existing value alone, so passing
        // -Dwhd.db.host= cannot blank out a configured host.
        if (!MDSUtils.isEmptyOrNullString(value = System.getProperty(systemPropertyName))) {
            props.setProperty(systemPropertyName, value);
        }
    }
    
    /**
     * Applies system-property overrides to the ten whd.db.* keys this class manages. The
     * deprecated whd.db.url key is not among them.
     */
    private void _overwritePropertiesWithSystemProperties(Properties props) {
        // db information
        _setPropertyFromSystemPropertyNamed(props, "whd.db.subprotocol");           // specifies specific subprotocol type
        _setPropertyFromSystemPropertyNamed(props, "whd.db.host");
        _setPropertyFromSystemPropertyNamed(props, "whd.db.embedded");
        _setPropertyFromSystemPropertyNamed(props, "whd.db.name");
        _setPropertyFromSystemPropertyNamed(props, "whd.db.username");
        _setPropertyFromSystemPropertyNamed(props, "whd.db.password");
        _setPropertyFromSystemPropertyNamed(props, "whd.db.port");
        _setPropertyFromSystemPropertyNamed(props, "whd.db.sid");
        _setPropertyFromSystemPropertyNamed(props, "whd.db.useCustomUrl");
        _setPropertyFromSystemPropertyNamed(props, "whd.db.customUrl");
    }
    
    /**
     * Static, so every instance in the JVM shares it. It also guards the copy from an older config
     * file in createNewConfigFileIfNecessary.
     */
    private static final Object _propertiesFileLock = new Object();
    
    /**
     * Builds the effective settings in layers, each overriding the one before: hard-coded
     * defaults, the properties file, values parsed from the deprecated whd.db.url, then non-empty
     * system properties. For example, a file with whd.db.host=a and a system property
     * whd.db.host=b ends with host b. The matching descriptor then loads those values, and they
     * are saved back.
     */
    private void initCurrentlySavedDescriptorWithConfigFile() throws IOException {
        // Runs first, so a missing file can be seeded from an older config before it is read.
        createNewConfigFileIfNecessary();

        File propertiesFile = AppProperties.propertiesFile();
        Properties props = new Properties();
        
        // Set defaults
        props.setProperty("whd.db.subprotocol", "FrontBase");    // specifies specific subprotocol type
        props.setProperty("whd.db.host", "127.0.0.1");
        props.setProperty("whd.db.embedded", "YES");
        props.setProperty("whd.db.name", "whd");
        props.setProperty("whd.db.username", "whd");
        props.setProperty("whd.db.password", "whd");
        props.setProperty("whd.db.useCustomUrl", "NO");
        // No whd.db.port or whd.db.sid default is set here. When neither the file nor a system
        // property supplies a port, loadWithProps falls back to the chosen descriptor's
        // defaultPort().
        props.setProperty("whd.db.customUrl", "");
        
        try {
            synchronized (_propertiesFileLock) {
                FileInputStream fis = null;
                FileLock configFileLock = new FileLock(propertiesFile);
                try {
                    configFileLock.getLock();
                    props.load(fis = new FileInputStream(propertiesFile));
                } finally {
                    try {
                        if (fis != null)
                            fis.close();

                        configFileLock.releaseLock();
                    } catch (Exception closeException) {
                        // Well, we loaded the properties file, so if it can't be closed, we don't really care.
                        _logger.error("Error attempting to close file input stream while loading database config file: " + closeException, closeException);
                    }
                }
            }
        } catch (Exception ex) {
            // A missing file also lands here, through FileNotFoundException, and the defaults
            // above are then used as they stand.
            _logger.warn("Unable to load properties file '"+propertiesFile+"'; using default values. ["+ex+"]");
        }
        
        // Strip off deprecated "whd.db.url" property and bust out its components into the new-style config keys.
        String urlProp = props.getProperty("whd.db.url");
        // Once the value has been blanked and saved, later loads see an empty string. It matches
        // none of the patterns below, so nothing changes.
        if (urlProp != null) {
            // Blank out the deprecated property so its value isn't saved back.
            props.setProperty("whd.db.url", "");
            
            urlProp = urlProp.trim();

            // Used only as a jump to the single catch below. No props value has been set when it
            // is thrown, so props stays as it was before the parse.
            class MDSInvalidUrlPropException extends Exception {
                public MDSInvalidUrlPropException() {
                }
                
                public MDSInvalidUrlPropException(String msg) {
                    super(msg);
                }
            }

            try {
                // Captures the shortest non-space run between the first two colons, e.g.
                // 'jdbc:xyz:rest' gives 'xyz'.
                RE urlRE = new RE("jdbc:(\\S*?):.*");   // e.g: jdbc:FrontBase:manager:WHD_ADMIN:ADMIN:....
                if (urlRE.match(urlProp)) {
                    String subprotocol = urlRE.getParen(1);
                    
                    if (subprotocol.equals("openbase") || subprotocol.equals("FrontBase") || subprotocol.equals("mysql")) {
                        urlRE = new RE("jdbc:(\\S*?)://(\\S*?)/(\\S*)");
                        if (urlRE.match(urlProp)) {
                            props.setProperty("whd.db.subprotocol", urlRE.getParen(1));
                            props.setProperty("whd.db.host", urlRE.getParen(2));
                            props.setProperty("whd.db.name", urlRE.getParen(3));
                        } else {
                            throw new MDSInvalidUrlPropException();
                        }
                    } else if (subprotocol.equals("oracle")) {
                        // Expects host, port and SID separated by colons after '@', e.g.
                        // '...thin:@dbhost:1521:ORCL' gives host dbhost, port 1521 and sid ORCL.
                        // The SID capture stops at the first non-word character.
                        urlRE = new RE("jdbc:oracle:thin:@(\\S*?):(\\d*?):(\\w*)");
                        if (urlRE.match(urlProp)) {
                            props.setProperty("whd.db.subprotocol", "oracle");
                            props.setProperty("whd.db.host", urlRE.getParen(1));
                            props.setProperty("whd.db.port", urlRE.getParen(2));
                            props.setProperty("whd.db.sid", urlRE.getParen(3));
                        } else {
                            throw new MDSInvalidUrlPropException();
                        }
                    } else if (subprotocol.equals("microsoft")) {
                        // The \\w before 'atabasename' accepts any single word character, so both
                        // 'Databasename' and 'databasename' match. The name capture stops at the
                        // first non-word character, such as ';'.
                        urlRE = new RE("jdbc:microsoft:sqlserver://(\\S*?):(\\d*?);\\watabasename=(\\w*)");
                        if (urlRE.match(urlProp)) {
                            props.setProperty("whd.db.subprotocol", "microsoft");
                            props.setProperty("whd.db.host", urlRE.getParen(1));
                            props.setProperty("whd.db.port", urlRE.getParen(2));
                            props.setProperty("whd.db.name", urlRE.getParen(3));
                        } else {
                            throw new MDSInvalidUrlPropException();
                        }
                    } else {
                        // Any other subprotocol, postgresql included, leaves the host and name
                        // values from the file untouched.
                        _logger.error("Unrecognized subprotocol specified in deprecated 'whd.db.url' property with value '" + urlProp + "'." +
                            " Reverting to default database arguments.");
                    }
                }
            } catch (RESyntaxException rese) {
                _logger.error("INTERNAL ERROR: Syntax exception error processing 'whd.db.url' property with value '" + urlProp + "': " + rese.toString() + "\nReverting to defaults.");
            } catch (MDSInvalidUrlPropException ex) {
                _logger.error("Couldn't parse needed components of 'whd.db.url' property with value '" + urlProp + "'. Reverting to defaults.");
            }
        }
        
        // Applied after the deprecated URL, so system properties win over it.
        _overwritePropertiesWithSystemProperties(props);
        
        // Retrieve database-specific information
        NSArray descriptors = descriptors();
        int iCount = descriptors.count();
        for (int i=0; i<iCount; i++) {
            MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor descriptor = (MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor)descriptors.objectAtIndex(i);
            
            // Matching ignores case, so a value that differs from a descriptor's subprotocol only
            // in letter case still selects it.
            if (props.getProperty("whd.db.subprotocol").equalsIgnoreCase(descriptor.subprotocol)) {
                currentlySavedDescriptor = descriptor;
                break;
            }
        }
        
        // In this fallback branch loadWithProps is not called. Descriptor 0 keeps its constructor
        // values, and those, not the file's, are what the save below writes for the managed keys.
        if (currentlySavedDescriptor == null) {
            String msg = "ERROR: Unsupported subprotocol '" + props.getProperty("whd.db.subprotocol") + "' specified in config file; reverting to default.";
            _logger.error(msg);
            currentlySavedDescriptor = (MDSDatabaseConnectionDescriptor)descriptors.objectAtIndex(0);
        } else {
            currentlySavedDescriptor.loadWithProps(props);
        }
        
        // Writing back right after loading normalizes the file. It now holds every managed key,
        // the port as validPort() and an empty whd.db.url if that key was present.
        updateConfigFileWithDescriptor(currentlySavedDescriptor);
    }
    
    /**
     * Acts only when the properties file is absent. It picks an older config path in this order:
     * the special-deployment file, if AppProperties.isStandardDeployment() is true and that file
     * exists; then the WHDconfig system property; then a fixed path chosen by os.name. If the
     * chosen file exists, its entries are copied into the new file. Otherwise nothing is created
     * here.
     */
    private void createNewConfigFileIfNecessary() throws IOException {
        File configFile = AppProperties.propertiesFile();
        String configFilePath = configFile.getPath();
        if (!configFile.exists()) {
            _logger.info("Configuration file '" + configFilePath + "' not found. Creating.");
            
            // Try to get the properties file path
            String oldConfigFilePath = null;

            // Look for an app-specific config file before looking at the "WHDconfig" system property.
            if (AppProperties.isStandardDeployment()) {
                oldConfigFilePath = AppProperties.specialDeploymentPropertiesFile().getPath();
                if (!new File(oldConfigFilePath).exists())
                    oldConfigFilePath = null;
            }
            
            if (oldConfigFilePath == null)
                oldConfigFilePath = System.getProperty("WHDconfig");
            
            if (oldConfigFilePath == null) {
                String osName = System.getProperty("os.name");
                
                // Reached only when neither earlier source gave a path. An os.name other than the
                // two checked gets the third path.
                if (osName.equals("Mac OS X"))
                    oldConfigFilePath = "/Library/WebHelpDesk/WebHelpDesk.properties"; //FIXME: ** hard-coded
                else if (osName.equals("Windows 2000"))
                    oldConfigFilePath = "\\Apple\\Local\\Library\\WebHelpDesk\\WebHelpDesk.properties"; //FIXME: ** hard-coded
                else
                    oldConfigFilePath = "/opt/Apple/Library/WebHelpDesk/WebHelpDesk.properties"; //FIXME: ** hard-coded
            }
            
            File oldConfigFile = new File(oldConfigFilePath);
            
            // Try to load it as a .properties file into the current config file.
            if (oldConfigFile.exists()) {
                _logger.info("Attempting to copy configuration parameters from '" + oldConfigFilePath + "'.");
                try {
                    Properties props = new Properties();
                    synchronized (_propertiesFileLock) {
                        FileInputStream fis = null;
                        FileOutputStream fos = null;
                        FileLock oldConfigFileLock = new FileLock(oldConfigFile);
                        FileLock configFileLock = new FileLock(configFile);
                        try {
                            // Both locks are taken, the old file's first, before one file is read
                            // and the other written.
                            oldConfigFileLock.getLock();
                            configFileLock.getLock();
                            props.load(fis = new FileInputStream(oldConfigFile));
                            // Load-then-store copies key/value pairs only. Comments and key order
                            // from the old file are not kept.
                            props.store(fos = new FileOutputStream(configFile), "Web Help Desk configuration file");
                        } finally {
                            try {
                                if (fis != null)
                                    fis.close();
                            
                                oldConfigFileLock.releaseLock();
                                configFileLock.releaseLock();
                            } catch (Exception closeException) {
                                _logger.error("Error attempting to close file input stream while creating new database config file: " + closeException, closeException);
                            }

                            // Closed in its own try, so the output stream is still closed when
                            // closing the input or releasing a lock throws.
                            try {
                                if (fos != null)
                                    fos.close();
                            } catch (Exception closeException) {
                                _logger.error("Error attempting to close file output stream while creating new database config file: " + closeException, closeException);
                            }
                        }
                    }
                } catch (Exception ex) {
                    // A failed copy only logs. The caller then reads whatever the new file holds,
                    // or uses its defaults if the file was never written.
                    _logger.error("Error attempting to copy old properties file '"+oldConfigFilePath+"' to '"+configFilePath+"'; using default values. ["+ex+"]");
                }
            }
        }
    }
        
    ////////////////////////////////////////////////////////////////////////////////
    // DBDescriptor
    ////////////////////////////////////////////////////////////////////////////////

    // Use NSKeyValueCoding.ErrorHandling to handle port == null
    static public abstract class MDSDatabaseConnectionDescriptor implements NSKeyValueCoding.ErrorHandling {
	/// MDS Data
        public String plugin;
        
	/// Database Info
	public String vendor;
	/**
	 * Compared case-insensitively with whd.db.subprotocol to pick the saved descriptor, and
	 * written back under that key by setProps.
	 */
	public String subprotocol;
	
	public String host;
	/**
	 * Zero or negative means unset: setPort() and validPort() substitute defaultPort() for it.
	 */
	public int port;
	public String sid;
	public String dbName;
	
	public String username;
	public String password;
	
        // FrontBase specific
	public boolean isEmbedded;

	// UI-specific data
	public boolean requiresPort;
	/**
	 * requiresDBName is protected and read through requiresDBName(). A subclass may override that
	 * method and ignore the field.
	 */
	public boolean requiresSID;
        protected boolean requiresDBName;
	public boolean requiresIsEmbedded;
	public boolean supportsBackup;
        public boolean supportsCustomUrl;
	
        // Custom URL support (used by Oracle)
        public boolean isCustomUrl;
        /**
         * Holds the full JDBC URL used when isCustomUrl is true. Of the subclasses here, only
         * MDSOracleDatabaseConnectionDescriptor reads it.
         */
        public String customUrl;
	
	/**
	 * Substituted whenever port is zero or negative. The two subclasses here that return 0 build
	 * URLs with no port in them.
	 */
	public abstract int defaultPort();
	
	/**
	 * True only for a descriptor that sets requiresIsEmbedded, which here is only the FrontBase
	 * subclass, and only while isEmbedded is set.
	 */
	public boolean supportsAndIsEmbedded()      { return requiresIsEmbedded && isEmbedded; }
	
	// Limit set/get validation   
	public void setPort(int aPort)   {port = (aPort <= 0 ? defaultPort() : aPort); }
	
	/**
	 * Falls back the same way as setPort: on the MySQL subclass a port of 0 reads as 3306, while
	 * the field stays 0.
	 */
	public int validPort() {
		return
                port <= 0 ? defaultPort() : port;
	}
	
	// UI
	public boolean supportsBackup()             { return false; }
	public boolean supportsCustomUrl()          { return false; }
	
	public boolean requiresDBName() {
    		return requiresDBName;
	}
	        
	
	/// Basic
	public String toString() {
		// Printing or logging a descriptor therefore shows its connection URL.
		return url();
	}
        
	public String url() {
	    // The base returns an empty string. Every subclass here overrides it with its own JDBC URL
	    // format.
	    return "";
	}
	
	public String databaseDescription() {
	    // A null dbName or host prints as 'null' in this text.
	    return vendor + " database '" + dbName + "' on host '" + host + "'";
	}
	
	/// Init
	public void loadWithProps(Properties props) {
		// Each field keeps its current value when its key is missing, with two exceptions. Port
		// falls to defaultPort(), and customUrl is taken as is, so it becomes null. A non-numeric
		// whd.db.port makes Integer.parseInt throw NumberFormatException out of this method.
		host = props.getProperty("whd.db.host") == null ? host : props.getProperty("whd.db.host");
		port = props.getProperty("whd.db.port") == null ? defaultPort() : Integer.parseInt(props.getProperty("whd.db.port"));
		username = props.getProperty("whd.db.username") == null ? username : props.getProperty("whd.db.username");
		password = props.getProperty("whd.db.password") == null ? password : props.getProperty("whd.db.password");
		
		sid = props.getProperty("whd.db.sid") == null ? sid : props.getProperty("whd.db.sid");
		dbName = props.getProperty("whd.db.name") == null ? dbName : props.getProperty("whd.db.name");
		// Only 'YES', in any letter case, turns these flags on. Any other value that is present,
		// such as 'true', turns them off.
		isCustomUrl = props.getProperty("whd.db.useCustomUrl") == null ? isCustomUrl : props.getProperty("whd.db.useCustomUrl").equalsIgnoreCase("YES");
		customUrl = props.getProperty("whd.db.customUrl");
		
		isEmbedded = props.getProperty("whd.db.embedded") == null ? isEmbedded : props.getProperty("whd.db.embedded").equalsIgnoreCase("YES");
	}
        
	/// Persist
	public NSDictionary connectionDictionary() {
	    return connectionDictionary(null);
	}
	/**
	 * Entries from defaults are copied first, then username, password, URL and plugin are set on
	 * top, so those four keys always come from this descriptor. A null username or password is
	 * sent as an empty string, while plugin is passed as is.
	 */
	public NSDictionary connectionDictionary(NSDictionary defaults) {
	    NSMutableDictionary connectDict = new NSMutableDictionary();

	    if (defaults != null)
		connectDict.addEntriesFromDictionary(defaults);

	    //Set the connection into the connectionDictionary
	    String u = username == null ? "" : username;
	    String p = password == null ? "" : password;

	    String url = url();
	    String pl = plugin;

	    connectDict.setObjectForKey(u, "username");
	    connectDict.setObjectForKey(p, "password");
	    connectDict.setObjectForKey(url, "URL");
	    connectDict.setObjectForKey(pl, "plugin");

	    return connectDict;
	}
	
        /**
         * Writes the fields back under the same keys loadWithProps reads. The port is written as
         * validPort(), so a stored 0 comes out as the default, and the two flags as 'YES' or 'NO'.
         */
        public void setProps(MDSProperties props) {
            props.setProperty("whd.db.subprotocol", subprotocol);
            props.setProperty("whd.db.host", host);
            props.setProperty("whd.db.port", String.valueOf(validPort()));
            props.setProperty("whd.db.sid", sid);
            props.setProperty("whd.db.name", dbName);
            props.setProperty("whd.db.username", username);
            props.setProperty("whd.db.password", password);
            props.setProperty("whd.db.embedded", (isEmbedded ? "YES" : "NO"));
            props.setProperty("whd.db.useCustomUrl", (isCustomUrl ? "YES" : "NO"));
            props.setProperty("whd.db.customUrl", customUrl);
        }
    
        ////////////////////////////////////////////////////////////////////////////////
        // Connection Verification
        ////////////////////////////////////////////////////////////////////////////////
        
        private static Date _lastAssertConnectionDate = null;
        /**
         * These statics are shared by all descriptor instances. assertConnection reads and writes
         * them only while holding the class monitor.
         */
        private static RuntimeException _lastAssertConnectionException = null;
        private static NSDictionary _lastAssertConnectionDictionary = null;
        
        /**
         * Builds the same four-key dictionary as connectionDictionary(null) and checks it with a
         * JDBC EOAdaptor. It returns normally on success and throws a RuntimeException otherwise.
         * Calls are serialized on the class, so concurrent checks wait for each other.
         */
        public void assertConnection() {
            NSMutableDictionary dict = new NSMutableDictionary();
            
            dict.setObjectForKey(username == null ? "" : username, "username");
            dict.setObjectForKey(password == null ? "" : password, "password");
            dict.setObjectForKey(url(), "URL");
            dict.setObjectForKey(plugin, "plugin");
            
            _logger.info("Asserting connection with " + url() + "...");
            
            synchronized (MDSDatabaseConnectionDescriptor.class) {
            // Throttle repeated attempts with the same settings to 1 call per 5 seconds
            if (_lastAssertConnectionDate != null && dict.equals(_lastAssertConnectionDictionary)) {
                // Example: an identical dictionary retried 3000 ms after the last attempt is
                // inside the window, so the cached outcome is replayed. A different username skips
                // the window entirely.
                long timeSinceLastAttempt = new Date().getTime() - _lastAssertConnectionDate.getTime();

                if (timeSinceLastAttempt < 5000) {
                    if (_lastAssertConnectionException != null) {
                        try {
                            // Refilling the trace makes the replayed exception point at this call
                            // instead of the attempt that first failed.
                            _lastAssertConnectionException.fillInStackTrace();
                        } catch (Throwable fillStackTraceException) {
                            // Do nothing.
                        }
                        
                        throw _lastAssertConnectionException;
                    }
                    // A cached success returns without connecting again.
                    return;
                }
            }
            
            // Stored as an immutable clone, so the throttle's comparison key is not affected by
            // anything that holds dict afterwards.
            _lastAssertConnectionDictionary = dict.immutableClone();
            // Cleared before the attempt, so a success leaves no earlier failure to replay.
            _lastAssertConnectionException = null;
            
            final EOAdaptor adaptor = EOAdaptor.adaptorWithName("JDBC");
            try {
                adaptor.setConnectionDictionary(dict);

                Keyboard.in.pause("About to assert connection dictionary...");
                // The validity check runs under a ThreadTimer given 10000 as its limit. Hitting
                // the limit raises TimeExpiredException, which is turned into the timeout
                // RuntimeException below.
                new ThreadTimer(10000, new ThreadTimer.Timeable() {
                    public void executeUntilTimeout() {
                        adaptor.assertConnectionDictionaryIsValid();
                    }
                }).execute();
            } catch (ThreadTimer.TimeExpiredException tee) {
                RuntimeException e = new RuntimeException("Timed out while trying to connect to database.");

                // Each failure path records its exception before throwing, so the next identical
                // call inside the window rethrows it.
                _lastAssertConnectionException = e;
                throw e;
            } catch (RuntimeException e) {
                _lastAssertConnectionException = e;
                throw e;
            } catch (Throwable t) {
                _logger.error("Error while asserting connection: " + t, t);
                // Checked exceptions and errors are wrapped with the original as the cause, so
                // callers only ever see a RuntimeException.
                RuntimeException e = new RuntimeException(t.toString(), t);

                try {
                    e.fillInStackTrace();
                } catch (Throwable t2) {
                    // Do nothing.
                }

                _lastAssertConnectionException = e;
                throw e;
            } finally {
                // Stamped in finally, so a failure starts a new throttle window just as a success
                // does.
                _lastAssertConnectionDate = new Date();
            }
            }
        }
	
	/// NSKeyValueCoding.ErrorHandling
	public void unableToSetNullForKey(String key) {
		// Key-value coding sends null for the int port here. 0 is stored, which validPort() then
		// turns into defaultPort(). A null for any other key is rejected.
		if (key.equals("port") == true) {
			port = 0;
		} else
            throw new IllegalArgumentException("Unable to assign null to key '" + key + "' in object of class '" + this.getClass().getName() + "'");
	}
	
	/**
	 * Reading or writing a key with no matching accessor or field fails with a RuntimeException.
	 */
	public Object handleQueryWithUnboundKey(String key) {
		throw new RuntimeException("INTERNAL ERROR: method not implemented.");
	}
	
	public void handleTakeValueForUnboundKey(Object value, String key) {
		throw new RuntimeException("INTERNAL ERROR: method not implemented.");
	}
    } 

	/// FrontBase
	static public class MDSFrontBaseDatabaseConnectionDescriptor extends MDSDatabaseConnectionDescriptor {
	
	    /**
	     * Starts in embedded mode with port 0. requiresDBName is set, but the overriding
	     * requiresDBName() below answers from isEmbedded instead.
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
        
	public int defaultPort() {
		return 0;
	}
	
	/**
	 * Backup support follows the embedded flag, so switching to a remote server turns it off.
	 */
	public boolean supportsBackup() {
		return isEmbedded;
	}
	
	public boolean requiresDBName() {
		return !isEmbedded;
	}
		
	/**
	 * In embedded mode the host and database name are left out, since the URL does not use the
	 * name then.
	 */
	public String databaseDescription() {
	    String str;
	    
            if (isEmbedded == true) 
		str = vendor + " embedded database";
	    else
                str = super.databaseDescription();

	    return str;
	}

	/**
	 * Non-embedded example: host dbhost and dbName whd give '...://dbhost/whd/tz=UTC'. The
	 * isolation and locking options are added only when AppProperties.frontbaseOptimisticLocking()
	 * returns true.
	 */
	public String url() {
	    // Embedded FrontBase is reached on port 20292; a remote server is addressed by database name.
            return "jdbc:FrontBase://" + host + ((isEmbedded) ? ":20292" : "/" + dbName) + "/tz=UTC" + ((AppProperties.frontbaseOptimisticLocking()) ? "/isolation=read_committed/locking=optimistic" : "");
        }	
    }

	/// MySQL
	static public class MDSMySQLDatabaseConnectionDescriptor extends MDSDatabaseConnectionDescriptor {
	    /**
	     * 3306 is both the starting port and defaultPort(), so an unset or non-positive port
	     * resolves to 3306 in url().
	     */
	    public MDSMySQLDatabaseConnectionDescriptor() {
                plugin = "MDSMySQLPlugIn";
                
                vendor = "MySQL";
                subprotocol = "mysql";
                
                host = "127.0.0.1";
                port = 3306;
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

		public int defaultPort() {
			return 3306;
		}
	
		public String url() {
		    // The query parameter is added to every URL. For example, host dbhost, port 0 and name
		    // whd give '...://dbhost:3306/whd?zeroDateTimeBehavior=convertToNull'.
		    return "jdbc:mysql://" + host + ":" + validPort() + "/" + dbName + "?zeroDateTimeBehavior=convertToNull";
		}
	}

	/// Oracle
	static public class MDSOracleDatabaseConnectionDescriptor extends MDSDatabaseConnectionDescriptor {
            /**
             * Addressed by SID rather than database name, so requiresSID is on and requiresDBName
             * is off. This is the only subclass here whose supportsCustomUrl() returns true.
             */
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
		isCustomUrl = false;
                
		requiresIsEmbedded = false;
		requiresPort = true;
		requiresSID = true;
                requiresDBName = false;
            }
        
            /**
             * Adds nothing to the base loading. isCustomUrl and customUrl are already filled by
             * the base method.
             */
            public void loadWithProps(Properties props) {
                super.loadWithProps(props);
            }
        
            public int defaultPort() {
                return 1521;
            }
	
            public boolean supportsCustomUrl() {
                return true;
            }
            
            /**
             * With a custom URL, host and SID may not describe the connection, so only a generic
             * label is given.
             */
            public String databaseDescription() {
                return vendor + (isCustomUrl ? " database" : " SID '" + sid + "' on host '" + host + "'");
            }
            
            /**
             * An empty or null customUrl reads back as the URL built from host, port and SID, so
             * this accessor never returns an empty string.
             */
            public String customUrl() {
                return MDSUtils.isEmptyOrNullString(customUrl) ? _urlFromParameters() : customUrl;
            }
            
            /**
             * An empty value makes customUrl() fall back to the URL built from the parameters.
             */
            public void setCustomUrl(String value) {
                customUrl = value;
            }
        
            private String _urlFromParameters() {
                return "jdbc:oracle:thin:@" + host + ":" + validPort() + ":" + sid;
            }
        
            /**
             * With isCustomUrl set but no custom URL stored, customUrl() still gives the parameter
             * form. For example, host dbhost, port 0 and sid ORACLEDB give
             * '...@dbhost:1521:ORACLEDB'.
             */
            public String url() {
                if (isCustomUrl)
                    return customUrl();
                else
                    return _urlFromParameters();
            }
	}

	/// Microsoft SQL Server
	static public class MDSMicrosoftDatabaseConnectionDescriptor extends MDSDatabaseConnectionDescriptor {
	    /**
	     * Uses host, port and database name. An unset port resolves to 1433 through defaultPort().
	     */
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
	
            public int defaultPort() {
                return 1433;
            }
	
            public String url() {
                // Parameters are separated by ';'. For example, host dbhost, port 0 and name whd
                // give '...://dbhost:1433;Databasename=whd;SelectMethod=direct'.
                return "jdbc:sqlserver://" + host + ":" + validPort() + ";Databasename="+dbName+";SelectMethod=direct";
            }
	}
        
	/**
	 * Connects by host, port and database name. The parser for the deprecated whd.db.url has no
	 * branch for its subprotocol.
	 */
	static public class MDSPostgreSQLDatabaseConnectionDescriptor extends MDSDatabaseConnectionDescriptor {
	    public MDSPostgreSQLDatabaseConnectionDescriptor() {
                plugin = "MDSPostgreSQLPlugIn";
                
                vendor = "PostgreSQL";
                subprotocol = "postgresql";
                
                host = "127.0.0.1";
                port = 5432;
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

            public int defaultPort() {
                return 5432;
            }
	
            public String url() {
                // Example: host dbhost, port 0 and name whd give '...://dbhost:5432/whd'.
                return "jdbc:postgresql://" + host + ":" + validPort() + "/"+dbName;
            }
	}
        
	/**
	 * Like the FrontBase subclass, it does not require a port. defaultPort() is 0 and url() leaves
	 * the port out.
	 */
	static public class MDSOpenBaseDatabaseConnectionDescriptor extends MDSDatabaseConnectionDescriptor {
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

	    public int defaultPort() {
		return 0;
	    }
	
	    public String url() {
		// The port field never appears in this URL, whatever its value. Host dbhost and name whd
		// give '...://dbhost/whd'.
		return "jdbc:openbase://" + host + "/"+dbName;
	    }
	}
}
