package com.bravelin.whd.report;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSApplication;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.ResourceBundleUtils;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Report;
import com.bravelin.whd.ReportGroup;
import com.bravelin.whd.ReportVersionInfo;
import com.bravelin.whd.Subscriber;
import com.webobjects.appserver.WOApplication;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;
import com.webobjects.foundation._NSStringUtilities;
import com.webobjects.foundation._NSUtilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;

import org.apache.log4j.Logger;

/**
 * <p>This is the registry that keeps track of all available reports.
 **/
public class ReportRegistry {
	private static Logger _logger = LoggerUtils
			.getLogger(ReportRegistry.class);

	// The registeredReports variable maps aReportId ->
	// ReportDescriptor
	private HashMap _registeredReports = new HashMap();

	private static ReportRegistry _defaultInstance;

	private ReportRegistry() {
	}

	public static ReportRegistry getDefaultInstance() {
		if (_defaultInstance == null) {
			_defaultInstance = new ReportRegistry();
		}
		return _defaultInstance;
	}

	/**
	 * Every entry in the folder becomes a URL, not only jar files. An entry that fails is logged
	 * and left out.
	 */
	private NSArray _createJarUrlArray(File pluginFolder) {
		NSMutableArray urls = new NSMutableArray();
		File[] pluginFiles = pluginFolder.listFiles();

		_logger.info("Finding report jars...");
		if (pluginFiles == null || pluginFiles.length == 0) {
			_logger.warn("No report plugins found in " + pluginFolder);
		} else
			for (int i = 0; i < pluginFiles.length; i++) {
				try {
					_logger.info("Found '" + pluginFiles[i] + "'...");
					urls.addObject(pluginFiles[i].toURL());
				} catch (Exception e) {
					_logger.error("ERROR while attempting to obtain URL for '"
							+ pluginFiles[i] + "': " + e, e);
				}
			}
		return urls;
	}

	// Properties in the Report.properties file are as follows.
	// The first four are required. The rest are optional.
	//
	// reportId The integer reportId of the report plugin
	//
	// reportName A brief name of the report that describes its function
	//
	// reportEngine The classname of the plugin's ReportEngine
	//
	// reportTabs A comma-delimited list of names of the tab
	// components that should appear when a report instance is
	// being edited. The report plugin provides these components.
	//
	// components A comma-delimited list of component classnames
	// that should be made available to WOD files of the report
	// engine & report tab components.
	//
	// version The version of the report plugin. Used to ensure
	// that reports' data is updated accordingly
	//
	// requiresAppVersion The version of Web Help Desk that the plugin
	// requires to run.
	public void loadReports(File pluginFolder) {
		NSArray allReportUrls = _createJarUrlArray(pluginFolder);
		File[] pluginFiles = pluginFolder.listFiles();

		// listFiles returns null when the folder is missing or is not a directory. Every entry is
		// then tried as a plugin, so non-plugin files fail on the missing Report.properties and
		// are logged.
		if (pluginFiles == null || pluginFiles.length == 0) {
			_logger.warn("No report plugins found in " + pluginFolder);
		} else {
			// One loader covers every entry in the folder and is shared by all plugins, so a
			// plugin's classes can resolve classes from any other jar there; lookups go to this
			// class's loader first.
			URLClassLoader classLoader = new URLClassLoader(
					(URL[]) allReportUrls.vector().toArray(new URL[0]),
					this.getClass().getClassLoader());

			for (int i = 0; i < pluginFiles.length; i++) {
				try {
					_logger.info("Loading report '" + pluginFiles[i] + "'...");
					this.loadReport(pluginFiles[i].toURL(), classLoader);
				} catch (Exception e) {
					_logger.error(
							"ERROR while attempting to load report '"
									+ pluginFiles[i] + "': " + e, e);
				}
			}
		}
	}

	/**
	 * Returns null instead of throwing when the key is absent.
	 */
	private static String _getOptionalStringProperty(
			PropertyResourceBundle props, String key) {
		String str = null;
		try {
			str = props.getString(key);
		} catch (MissingResourceException mre) { /* Means not found. */
		}
		return str;
	}

	private static void _closeLoader(URLClassLoader loader) {
		try {
			loader.close();
		} catch (IOException ex) {
			_logger.error("Unable to close plugin class loader: " + ex, ex);
		}
	}

	/**
	 * Any failure is thrown as an IllegalArgumentException or IllegalStateException; loadReports
	 * logs it and goes on with the next file.
	 */
	public void loadReport(URL url, URLClassLoader classLoader) {
		// Create new classLoader. Search only plugin at 'url'. Fall back on this
		// one's classLoader if !found
		URLClassLoader propsClassLoader = new URLClassLoader(new URL[] { url },
				this.getClass().getClassLoader());

		// findResource searches only this plugin's URL and never the parent, so each plugin's own
		// Report.properties is read even though all plugins use the same file name.
		URL reportPropsUrl = propsClassLoader.findResource("Report.properties");
		if (reportPropsUrl == null) {
			_closeLoader(propsClassLoader);
			throw new IllegalArgumentException("Invalid report plugin '" + url
					+ "': missing Report.properties.");
		}

		InputStream is = null;
		ReportDescriptor descriptor = new ReportDescriptor();

		try {
			is = reportPropsUrl.openStream();
			PropertyResourceBundle props = new PropertyResourceBundle(is);
			try {
				// Keys are Integer. A non-numeric reportId throws NumberFormatException, which is
				// not caught here.
				descriptor.reportId = new Integer(props.getString("reportId"));
				descriptor.reportName = props.getString("reportName");
				descriptor.engineName = props.getString("reportEngine");
				descriptor.tabNames = MDSUtils.parseValuesFromDelimitedString(
						props.getString("reportTabs"), null);
				// components is optional and defaults to an empty string.
				descriptor.componentNames = MDSUtils
						.parseValuesFromDelimitedString(ResourceBundleUtils
								.getStringUsingDefault(props, "components", ""),
								null);
				descriptor.version = _getOptionalStringProperty(props, "version");
				descriptor.requiresAppVersion = _getOptionalStringProperty(
						props, "requiresAppVersion");
			} catch (MissingResourceException e) {
				throw new IllegalArgumentException(
						"Invalid Report.properties file: " + e.getMessage());
			}

			if (descriptor.requiresAppVersion != null) {
				// Check for minimum version of WHD required
				String currentVersion = AppProperties.appVersion();
				// The plugin is rejected only when the running version compares lower than the one
				// it requires.
				if (MDSUtils.compareVersions(currentVersion,
						descriptor.requiresAppVersion) < 0) {
					throw new IllegalArgumentException(
							"Plugin requires Web Help Desk "
									+ descriptor.requiresAppVersion
									+ " or later.");
				}
			}

			try {
				descriptor.engineClass = classLoader
						.loadClass(descriptor.engineName);
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException(
						"Report plugin does not provide engine class '"
								+ descriptor.engineName
								+ ",' as specified in Report.properties.");
			}

			// A class named here but missing throws before the put below, so such a plugin is
			// never registered.
			_loadClasses(classLoader, descriptor.componentNames);
			_loadClasses(classLoader, descriptor.tabNames);
			LocalizationUtils.addToClassLoaders(classLoader);

			// Keep the plugin class loader on the descriptor.
			descriptor.classLoader = classLoader;

			// Register report
			_registeredReports.put(descriptor.reportId, descriptor);
			// Instantiate report engine
			try {
				this.createReportEngine(descriptor.reportId);
			} catch (RuntimeException e) {
				_registeredReports.remove(descriptor.reportId);
				throw e;
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("Unable to load " + url + ": "
					+ e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception ex) {
					_logger.error(
							"Unable to close Report.properties input stream: "
									+ ex, ex);
				}
			}
			_closeLoader(propsClassLoader);
		}

		_logger.info("Registered reports: " + _registeredReports);
	}

	private void _loadClasses(URLClassLoader classLoader, NSArray componentNames) {
		if (componentNames == null)
			return;
		Enumeration iter = componentNames.objectEnumerator();
		// Load each class listed under the "components" key
		while (iter.hasMoreElements()) {
			String componentName = (String) iter.nextElement();
			if (componentName == null)
				continue;
			// Names are trimmed, since delimited lists may carry spaces around the separators.
			componentName = componentName.trim();

			try {
				_logger.info("Loading report class '" + componentName + "'...");
				@SuppressWarnings("unchecked")
				Class aClass = classLoader.loadClass(componentName);
				// The class is registered under both its full name and its last component, e.g.
				// both a.b.Chart and Chart.
				_NSUtilities.setClassForName(aClass, componentName);
				// Also set the class for just the class name
				_NSUtilities.setClassForName(aClass, _NSStringUtilities
						.lastComponentInString(componentName, '.'));
				// Add the extra component definition...
				((MDSApplication) WOApplication.application())
						.addExternalComponentDefinition(componentName);
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException("Report plugin does not provide class '"
						+ componentName
						+ "', as specified in Report.properties.");
			}
		}
	}

	/**
	 * Gets the descriptors of all reports that are visible on the preference
	 * supplied.
	 **/
	public NSArray getDescriptorsForPreference(Preference aPreference) {
		NSArray descriptors = getDescriptors();
		NSMutableArray descriptorsForPreference = new NSMutableArray();
		Enumeration objEnum = descriptors.objectEnumerator();
		while (objEnum.hasMoreElements()) {
			ReportDescriptor aDescriptor = (ReportDescriptor) objEnum
					.nextElement();
			// This uses the cached engine, and the order stays sorted by report name.
			if (this.reportEngineForReportId(aDescriptor.reportId)
					.isVisibleForPreference(aPreference)) {
				descriptorsForPreference.addObject(aDescriptor);
			}
		}
		return descriptorsForPreference;
	}

	/**
	 * This builds a new array on each call, sorted case-insensitively by reportName. It is empty
	 * when nothing is registered.
	 */
	public NSArray getDescriptors() {
		Collection descriptors = _registeredReports.values();
		return EOSortOrdering
				.sortedArrayUsingKeyOrderArray(new NSArray(descriptors
						.toArray(new ReportDescriptor[0])), new NSArray(
						new EOSortOrdering("reportName",
								EOSortOrdering.CompareCaseInsensitiveAscending)));
	}

	/**
	 * The map compares keys with equals, so a Long with the same value as a registered Integer
	 * finds nothing.
	 */
	public ReportDescriptor getDescriptor(Number reportId) {
		return (ReportDescriptor) _registeredReports
				.get(reportId);
	}

	/**
	 * Just a dictionary of reportId -> ReportEngine
	 **/
	private static NSMutableDictionary _reportEngines = new NSMutableDictionary();

	/**
	 * Returns an existing instance of ReportEngine only if a report engine for
	 * this instance has already been created. Otherwise, returns a newly
	 * created one.
	 **/
	public ReportEngine reportEngineForReportId(Number reportId) {
		// Engines are cached per reportId and reused. An unregistered id makes createReportEngine
		// throw.
		ReportEngine engine = (ReportEngine) _reportEngines
				.objectForKey(reportId);
		if (engine == null) {
			engine = this.createReportEngine(reportId);
			if (engine != null) {
				_reportEngines.setObjectForKey(engine, reportId);
			}
		}
		return engine;
	}

	public boolean isAvailable(Number reportId) {
		return (_registeredReports.get(reportId) == null ? false : true);
	}

	/**
	 * Creates a new instance of the engine class of the registered report.
	 **/
	public ReportEngine createReportEngine(Number reportId) {
		if (!isAvailable(reportId))
			throw new IllegalArgumentException(
					"ERROR: Attempt to create report engine of unregistered id '"
							+ reportId + "'");
		ReportDescriptor descriptor = (ReportDescriptor) _registeredReports
				.get(reportId);
		try {
			// This needs a public no-argument constructor. Any failure, including a class that is
			// not a ReportEngine, becomes IllegalStateException. Every call returns a new engine.
			Object obj = descriptor.engineClass.newInstance();
			_logger.info("Created new report engine of type "
					+ obj.getClass().getName());
			ReportEngine engine = (ReportEngine) obj;
			engine.setDescriptor(descriptor);
			return engine;
		} catch (Exception e) {
			String msg = "ERROR: Unable to instantiate ReportEngine for report id '"
					+ reportId + "': " + e;
			_logger.error(msg, e);
			throw new IllegalStateException(msg);
		}
	}

	/**
	 * Allow sample reports to reside in their own
	 * "Sample Reports" groups.
	 */
	private ReportGroup _getOrCreateSampleReportGroup(
			EOEditingContext ec, Subscriber subscriber) {
		ReportGroup reportGroup = null;
		NSMutableDictionary bindings = new NSMutableDictionary();

		// Try to find existing reports group.
		bindings.setObjectForKey(subscriber.id(), "subscriberId");
		bindings.setObjectForKey("Sample Reports", "name");
		NSArray sampleReportGroups = MDSDatabaseUtils
				.objectsWithFetchSpecificationAndBindings(ec,
						"ReportGroup", "ReportGroups", bindings);
		if (sampleReportGroups.count() > 0) {
			// Use existing "Sample Reports" group.
			reportGroup = (ReportGroup) sampleReportGroups.objectAtIndex(0);
		} else {
			// Create new ReportGroup.
			reportGroup = (ReportGroup) EOUtilities.createAndInsertInstance(
					ec, "ReportGroup");
			reportGroup.setName("Sample Reports");
			reportGroup.setSubscriber(subscriber);
			reportGroup.setSubscriberId(subscriber.id());
			// The save at once writes the group, so the fetch for this subscriber on the next
			// descriptor finds it instead of inserting another. If several groups match, the first
			// is used.
			ec.saveChanges();
		}
		return reportGroup;
	}

	public void createSampleReportsForSubscribers(EOEditingContext ec,
			NSArray subscribers) {
		NSArray descriptors = getDescriptors();
		Enumeration objEnum = descriptors.objectEnumerator();
		Enumeration subscriberEnum = null;

		while (objEnum.hasMoreElements()) {
			ReportDescriptor descriptor = (ReportDescriptor) objEnum
					.nextElement();
			// One new engine per report type is used for all subscribers. The group lookup runs
			// once per report and subscriber pair.
			ReportEngine engine = this
					.createReportEngine(descriptor.reportId);

			subscriberEnum = subscribers.objectEnumerator();
			while (subscriberEnum.hasMoreElements()) {
				Subscriber aSubscriber = (Subscriber) subscriberEnum
						.nextElement();
				_logger.info("  Creating samples of " + descriptor.reportName
						+ " for subscriber " + aSubscriber.id() + "...");

				// Create or get ReportGroup associated with sample
				// reports. This allows the sample reports to be in their own
				// group (called "Sample Reports").
				ReportGroup reportGroup = _getOrCreateSampleReportGroup(
						ec, aSubscriber);

				engine.createSampleReportsInReportGroupForSubscriber(
						descriptor, ec, reportGroup, aSubscriber);
			}
		}
	}

	public void updateReports(EOEditingContext ec) {
		NSArray descriptors = getDescriptors();

		_logger.info("Updating report data (as needed)...");
		Enumeration objEnum = descriptors.objectEnumerator();
		while (objEnum.hasMoreElements()) {
			ReportDescriptor descriptor = (ReportDescriptor) objEnum
					.nextElement();
			_updateReportsForDescriptor(ec, descriptor);
		}
	}

	private void _updateReportsForDescriptor(EOEditingContext ec,
			ReportDescriptor descriptor) {
		String pluginVersion = descriptor.version;
		// Plugins without a version never run update methods and never get a version record.
		if (pluginVersion == null)
			return; // No version specified for this report - do not update
		AppProperties.appVersion();
		ReportEngine engine = this.reportEngineForReportId(descriptor.reportId);
		ReportVersionInfo versionInfo = null;
		NSArray versionInfoObjects = EOUtilities.objectsMatchingKeyAndValue(ec,
				"ReportVersionInfo", "reportTypeId", descriptor.reportId);
		// A new record starts at "0", so any versioned plugin compares newer and every update
		// method within range runs. If several records exist, only the first is used.
		if (versionInfoObjects.count() == 0) {
			// No existing ReportVersionInfo object. Create one.
			versionInfo = (ReportVersionInfo) EOUtilities.createAndInsertInstance(ec, 
					"ReportVersionInfo");
			versionInfo.setReportTypeId(descriptor.reportId);
			versionInfo.setVersion("0");
		} else {
			// Use exising object.
			versionInfo = (ReportVersionInfo) versionInfoObjects
					.objectAtIndex(0);
		}

		if (MDSUtils.compareVersions(versionInfo.version(),
				descriptor.version) < 0) {
			/*
			 * Versions of this plugin's reports were found to be older than the
			 * plugin version, so we need to update the report data to the new
			 * version. However, we do not update the instance's version yet, in
			 * case the application is quit before the method completes. That
			 * way on the next run, the method will attempt to update the data
			 * again.
			 */

			// Obtain all instances of the "updateDataToVersionX_Y_Z" update
			// methods.
			Method[] methods = descriptor.engineClass.getDeclaredMethods();
			// Obtain all Report objects for this report type, so we can
			// update them.
			NSArray reports = EOUtilities.objectsMatchingKeyAndValue(
					ec, "Report", "reportTypeId", descriptor.reportId);

			_updateReportsToVersion(reports, versionInfo.version(),
					pluginVersion, methods, engine);

			// Now we update the instance so the update methods' won't be called
			// again.
			versionInfo.setVersion(descriptor.version);
			versionInfo.setUpdateDate(new NSTimestamp());
			// NOTE: It is possible to call a plugin's update method
			// but not update the plugin's version in the database if
			// the method threw an exception. We do not catch the exception
			// right here because we do not know what to do with it.
			// Therefore, if a report fails to update, we may try to
			// update its data repeatedly.

			ec.saveChanges();
		}
	}

	private void _updateReportsToVersion(NSArray reports,
			String databaseVersion, String pluginVersion, Method[] methods,
			ReportEngine engine) {
		// Locate update methods between databaseVersion & pluginVersion.
		// Sorts versions in increasing order, and makes sure to update
		// to the latest version.
		AppProperties.appVersion();

		NSMutableArray versionsToInvoke = new NSMutableArray();
		NSMutableDictionary versionMethodDict = new NSMutableDictionary();
		String methodName;
		String version;
		for (int i = 0; i < methods.length; i++) {
			methodName = methods[i].getName();
			if (methodName.startsWith("updateDataToVersion")) {
				// For a method named updateDataToVersion2_1_3 this gives "2.1.3". The method must
				// take a single Report.
				version = methodName.substring("updateDataToVersion".length())
						.replace('_', '.');
				_logger.info("Found method to update reports to version "
						+ version);
				if (MDSUtils.versionIsBetweenVersions(version,
						databaseVersion, pluginVersion)) {
					versionsToInvoke.addObject(version);
					versionMethodDict.setObjectForKey(methods[i], version);
				}
			}
		}

		NSArray sortedVersions = null;
		try {
			sortedVersions = versionsToInvoke
					.sortedArrayUsingComparator(new MDSUtils.VersionStringComparator());
		} catch (Throwable e) {
			e = MDSUtils.originalException(e);
			_logger.error("INTERNAL ERROR: Failed to sort array of versions. "
					+ e, e);
			throw new RuntimeException(e.toString(), e);
		}

		String latestVersion = "0";
		int iCount = sortedVersions.count();
		// Versions run in ascending order, each over every report, with a save after each call. A
		// failure stops the rest, and reports already saved keep their change while the stored
		// version stays old. The next start therefore runs the same methods again, so they must
		// tolerate already updated reports.
		for (int i = 0; i < iCount; i++) {
			Method updateMethod;
			version = (String) sortedVersions.objectAtIndex(i);
			latestVersion = version;
			updateMethod = (Method) versionMethodDict.objectForKey(version);
			methodName = updateMethod.getName();
			Enumeration objEnum = reports.objectEnumerator();
			while (objEnum.hasMoreElements()) {
				Report aReport = (Report) objEnum.nextElement();
				try {
					_logger.debug("Attempting to call update method '"
							+ updateMethod + "'...");
					updateMethod.invoke(engine, new Object[] { aReport });
					aReport.editingContext().saveChanges();
				} catch (Throwable e) {
					e = MDSUtils.originalException(e);
					_logger.error("INTERNAL ERROR: " + e, e);
					throw new RuntimeException("Error while updating data to version "
							+ version + ": " + e, e);
				}
			}
		}
	}
}
