/*
 * Plain public-field holder for one report plugin's metadata: its ids, versions, names, tab and
 * component class names, engine class and the class loader that loads its classes.
 */
package com.bravelin.whd.report;

import com.webobjects.foundation.NSArray;

import java.net.URLClassLoader;

public class ReportDescriptor {
	public Number reportId;
	public String version;
	public String requiresAppVersion;
	public String reportName;
	public String engineName;
	public NSArray tabNames;
	public NSArray componentNames;
	public Class engineClass;

	public URLClassLoader classLoader;


	public ReportDescriptor() {
	}

	/**
	 * Gives the quoted name followed by the engine name, for example "Volume": VolumeEngine.
	 */
	public String toString() {
		return "\"" + reportName + "\": " + engineName;
	}

}
