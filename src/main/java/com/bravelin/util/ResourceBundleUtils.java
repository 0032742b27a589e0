package com.bravelin.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ResourceBundleUtils {

	/**
	 * The bundle's string for the key, or defaultValue when the bundle has no such key.
	 */
	public static String getStringUsingDefault(ResourceBundle bundle, String key, String defaultValue) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return defaultValue;
		}
	}
}
