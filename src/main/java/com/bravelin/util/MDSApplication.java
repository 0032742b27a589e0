package com.bravelin.util;

import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation._NSUtilities;

import org.apache.log4j.Logger;

/**
 * Common superclass of the applications. It keeps application-wide state in globalInfo(),
 * takes components from report plug-ins, and makes contexts that can be forced to write
 * complete URLs (MDSContextExtensions).
 */
public class MDSApplication extends WOApplication {
	private static Logger _logger = LoggerUtils.getLogger(MDSApplication.class);

	/**
	 * Read and written by request threads and by the long-response thread of a database update,
	 * so every access is synchronized.
	 */
	private final NSMutableDictionary _globalInfo = new NSMutableDictionary() {
		@Override
		public synchronized Object objectForKey(Object key) {
			return super.objectForKey(key);
		}

		@Override
		public synchronized void setObjectForKey(Object value, Object key) {
			super.setObjectForKey(value, key);
		}

		@Override
		public synchronized Object removeObjectForKey(Object key) {
			return super.removeObjectForKey(key);
		}

		@Override
		public synchronized String toString() {
			return super.toString();
		}
	};

	public MDSApplication() {
		super();
	}

	/**
	 * The application's root logger: the one named after the application (LoggerInfo.appName()),
	 * which LoggerUtils gives its appenders.
	 */
	public static Logger rootLogger() {
		return Logger.getLogger(LoggerInfo.appName());
	}

	/** Application-wide values, e.g. "isDbUpdateInProgress" and "dbUpdateSession". */
	public NSMutableDictionary globalInfo() {
		return _globalInfo;
	}

	/**
	 * Makes a component class that a report plug-in loaded (and registered with
	 * _NSUtilities.setClassForName) available to pageWithName under its full and its short name.
	 * Its template comes from the plug-in, through the component's own template().
	 */
	public void addExternalComponentDefinition(String componentClassName) {
		Class componentClass = _NSUtilities.classWithName(componentClassName);
		if (componentClass == null || !WOComponent.class.isAssignableFrom(componentClass)) {
			throw new IllegalArgumentException("'" + componentClassName + "' is not a component class known to the application.");
		}
		_NSUtilities.setClassForName(componentClass, componentClassName);
		_NSUtilities.setClassForName(componentClass, componentClassName.substring(componentClassName.lastIndexOf('.') + 1));
		_logger.info("Added external component " + componentClassName);
	}

	/**
	 * An MDSServletContext for a request that came through a servlet container (its user info
	 * holds the "HttpServletRequest"), an MDSContext otherwise.
	 */
	@Override
	public WOContext createContextForRequest(WORequest request) {
		if (request.userInfo() != null && request.userInfo().objectForKey("HttpServletRequest") != null) {
			return new MDSServletContext(request);
		}
		return new MDSContext(request);
	}
}
