/*
 * Converts yes/no text to Integer 1 or 0 on import and back to "Y" or "N" on export. The negating
 * instance inverts both directions, so a value that is imported and then exported keeps its
 * letter.
 */
package com.bravelin.util.importer;

import com.webobjects.eocontrol.EOEnterpriseObject;

public class BooleanIntegerParser extends ObjectParserImpl {

	private boolean _negate = false;

	public BooleanIntegerParser(boolean negate) {
		_negate = negate;
	}

	public static BooleanIntegerParser instance = new BooleanIntegerParser(false);
	public static BooleanIntegerParser negateInstance = new BooleanIntegerParser(true);

	public Object parse(String data) {
		boolean value = false;

		if (data != null) {
			data = data.trim().toLowerCase();
			// The text is trimmed and lowercased before matching, so " YES " counts as true, while
			// null or any other text, including "true", gives false before negation.
			if ("yes".equals(data) || "y".equals(data) || "1".equals(data)) {
				value = true;
			}
		}

		if (_negate) {
			value = !value;
		}

		return new Integer(value ? 1 : 0);
	}

	public String format(Object obj, EOEnterpriseObject rootObject)
			throws ExporterException {
		// Only an Integer equal to 1 counts as true; null, 0 or an object of another type all give
		// false.
		boolean value = new Integer(1).equals(obj);

		if (_negate) {
			value = !value;
		}

		return value ? "Y" : "N";
	}
}
