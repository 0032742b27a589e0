/*
 * Reads a component's "type" binding and returns it only if it matches one of the accepted names.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.webobjects.appserver.WOComponent;

import org.apache.log4j.Logger;

public class CustomFieldComponentUtils {

	protected static Logger _logger = LoggerUtils.getLogger(CustomFieldComponentUtils.class);


	//
	// Bindings / Parameters
	///////////////////////////////////////////////////////////////////////////////////////////////////////

	public static final String _TYPE_KEY				= "type";


	public static String validatedTypeBinding(WOComponent component, String[] recognizedTypes) {
		String type = null;

		// Validate the "type" binding
		type = (String) component.valueForBinding(_TYPE_KEY);
		boolean found = false;
		for(int i=0; i < recognizedTypes.length; i++) {
			// A null binding never matches, so it throws; for example, accepted names {"asset",
			// "client"} with binding "ticket" throw too.
			if (recognizedTypes[i].equals(type)) {
				found = true;
				break;
			}
		}
		if (!found) {
			throw new RuntimeException("INTERNAL ERROR: Unrecognized type binding: " + type);
		}

		return type;
	}

}
