package com.bravelin.util;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOElement;
import com.webobjects.foundation.NSMutableDictionary;

import java.net.URL;
import java.net.URLClassLoader;

import org.apache.log4j.Logger;

/**
 * PlugInTemplateLoader: Utility for loading website plugin components from shipped
 * wo bundles on command. Relies on a classloader for the searching the
 * resource folder to pickup the template string for the plugins. Templates
 * are stored in a NSMutableDictionary for reuse after loading them once.
 */

public class PlugInTemplateLoader {

	// ++ Logger
	private static Logger _logger = LoggerUtils.getLogger(PlugInTemplateLoader.class);
	// -- Logger

	////////// Member Variables //////////
	private URLClassLoader _classLoader;
	private String _resourcePath;

	////////// Constructors //////////
	public PlugInTemplateLoader(URLClassLoader classLoader, String resourcePath) {
		_classLoader = classLoader;
		_resourcePath = resourcePath;
	}

	////////// Templates loader //////////
	private NSMutableDictionary _templatesForComponents = new NSMutableDictionary();
	public WOElement getTemplateForComponent(WOComponent component) {
		WOElement template = null;
		// The cache is keyed by the full class name, so each component's template is parsed once
		// per loader. A failed load is not cached and is retried on the next call.
		template = (WOElement) _templatesForComponents.objectForKey(component.getClass().getName());

		if (template == null) {
			// Strips the package prefix from the class name. For example, "a.b.Foo" in package
			// "a.b" gives "Foo".
			String fullClassName = component.getClass().getName(), packageName = component.getClass().getPackage().getName(), componentName = fullClassName
					.replaceAll(packageName + ".", "");
			// A null or empty resource path looks up from the class loader's root; otherwise the
			// path is joined with '/'.
			String resourcePath = (MDSUtils.isEmptyOrNullString(_resourcePath) ? "" : _resourcePath + "/");

			try {
				_logger.debug("Loading plug-in component '" + componentName + "'...");

				// For example, resource path "plugins" and component "Foo" give
				// "plugins/Foo.wo/Foo.html".
				String htmlFileName = resourcePath + componentName + ".wo/" + componentName + ".html";
				String wodFileName = resourcePath + componentName + ".wo/" + componentName + ".wod";

				URL htmlURL = _classLoader.findResource(htmlFileName);
				URL wodURL = _classLoader.findResource(wodFileName);

				String htmlString = MDSUtils.stringFromUrlResource(htmlURL);
				String wodString = MDSUtils.stringFromUrlResource(wodURL);

				template = WOComponent.templateWithHTMLString(htmlString, wodString, null);
				_templatesForComponents.setObjectForKey(template, component.getClass().getName());

			} catch (Exception ex) {
				// Any failure, including a missing .html or .wod resource, surfaces as one
				// exception naming the component.
				throw new IllegalStateException("Unable to load template resource for MDSPlugInComponent '" + componentName + "': " + ex);
			}
		}
		return template;
	}
}
