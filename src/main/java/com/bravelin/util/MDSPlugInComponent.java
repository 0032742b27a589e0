/*
 * A WebObjects component whose template comes from ".html" and ".wod" files that its class loader
 * finds under a "Resources/<ShortName>.wo/" path, rather than from a registered component
 * definition. template() parses those two files once and caches the result in _template.
 * _componentDefinition() lazily makes a per-instance definition named after the runtime class,
 * with a placeholder file URL. Incoming key-value assignments are logged, and assignments to keys
 * the component cannot take are only logged.
 */
package com.bravelin.util;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOElement;
import com.webobjects.appserver._private.WOComponentDefinition;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;

public class MDSPlugInComponent extends WOComponent {
	private static Logger _logger = LoggerUtils.getLogger(MDSPlugInComponent.class);
	
	private static WOComponentDefinition _dummyComponentDefinition;
	
	private WOComponentDefinition _componentDefinition;
	private WOElement _template;
	
	public MDSPlugInComponent(WOContext context) {
        super(context);
    }

	/**
	 * The definition is keyed on the runtime class name, so each subclass gets its own; if URL
	 * creation throws, the field stays null and a later call tries again.
	 */
	public WOComponentDefinition _componentDefinition() {
		if (_componentDefinition==null) {
			try {
				_componentDefinition = new WOComponentDefinition(getClass().getName(), new URL("file://dummy"), null, null, null);
			} catch (MalformedURLException mfe) {
			}
		}
		return _componentDefinition;
	}
	
	public void takeValueForKey(Object value, String key) {
		_logger.debug("MDSPlugInComponent.takeValueForKey( " + value + ", " + key + " )...");
		super.takeValueForKey(value, key);
	}
	
	/**
	 * Does not call super, so a value for a key the component lacks is logged and dropped instead
	 * of raising an error.
	 */
	public void handleTakeValueForUnboundKey(Object value, String key) {
		_logger.debug("MDSPlugInComponent.handleTakeValueForUnboundKey( " + value + ", " + key + " )...");
	}
	
	/**
	 * A failed load throws and leaves _template null, so every later call retries the load.
	 */
	public WOElement template() {
		if (_template==null) {
			String fullClassName = getClass().getName();
			String packageName = getClass().getPackage().getName();
			// For example, com.bravelin.util.Foo gives Foo, and the resources are read from
			// "Resources/Foo.wo/Foo.html" and ".wod".
			String shortClassName = fullClassName.replaceAll(packageName+".","");
			// A null loader means the resources cannot be looked up at all, so the component fails
			// at once with its name in the message.
			ClassLoader classLoader = getClass().getClassLoader();
			if (classLoader != null) {
				String htmlFile = null, wodFile = null;
				String htmlString = null, wodString = null;
				try {
					_logger.debug("Loading plug-in component '" + shortClassName + "'...");
					// Use this line for Java/WebObjects-generated class
					htmlFile = "Resources/" + shortClassName + ".wo/" + shortClassName + ".html";
					wodFile  = "Resources/" + shortClassName + ".wo/" + shortClassName + ".wod";
					URL htmlUrl = classLoader.getResource(htmlFile);
					URL wodUrl = classLoader.getResource(wodFile);
					htmlString = MDSUtils.stringFromUrlResource(htmlUrl);
					wodString = MDSUtils.stringFromUrlResource(wodUrl);
					_template = templateWithHTMLString(htmlString,wodString,null);
				} catch (Exception e) {
					// Any exception from resource lookup, reading or parsing lands here; the text
					// read so far is logged, then the failure is rethrown as
					// IllegalStateException.
					_logger.debug("MDSPlugInComponent.template(): Unable to load template resource for '" + shortClassName + "': " + e, e);
					_logger.debug("Component resources:\n\n" + htmlFile + ":\n" + htmlString + "\n\n" + wodFile + ":\n" + wodString);
					throw new IllegalStateException("Unable to load template resource for MDSPlugInComponent '" + shortClassName + "': " + e);
				}
			} else {
				throw new IllegalStateException("MDSPlugInComponent '" + shortClassName + "' has no class loader.");
			}
		}
		return (_template);
	}
}
