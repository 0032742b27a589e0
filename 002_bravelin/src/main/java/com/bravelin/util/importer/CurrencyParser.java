/*
 * Parses amounts with the inherited decimal parsing and exports them through the supplied number
 * formatter, writing an empty string for null.
 */
package com.bravelin.util.importer;

import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSNumberFormatter;

public class CurrencyParser extends BigDecimalParser {

	private NSNumberFormatter _formatter;

	public CurrencyParser(NSNumberFormatter formatter) {
		_formatter = formatter;
	}

	public String format(Object object, EOEnterpriseObject rootObject)
			throws ExporterException {
		String str = "";
		if (object != null) {
			str = _formatter.format((Number) object);
		}
		return str;
	}
}
