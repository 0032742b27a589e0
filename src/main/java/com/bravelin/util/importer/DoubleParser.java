/*
 * Parses text to a Double, returning null for null or empty input; unparseable text throws
 * NumberFormatException.
 */
package com.bravelin.util.importer;

import com.bravelin.util.MDSUtils;

public class DoubleParser extends ObjectParserImpl {
	public static ObjectParser instance = new DoubleParser();

	public Object parse(String data) {
		Double doubleObject = null;

		if (!MDSUtils.isEmptyOrNullString(data)) {
			doubleObject = new Double(Double.parseDouble(data));
		}
		return doubleObject;
	}
}
