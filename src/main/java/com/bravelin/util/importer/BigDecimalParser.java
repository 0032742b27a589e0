package com.bravelin.util.importer;

import com.bravelin.util.MDSUtils;

import java.math.BigDecimal;

public class BigDecimalParser extends ObjectParserImpl {

	public static ObjectParser instance = new BigDecimalParser();

	public Object parse(String data) {
		BigDecimal object = null;

		if (!MDSUtils.isEmptyOrNullString(data)) {
			/**
			 * Strip non-numeric characters other than . and -
			 */
			data = data.replaceAll("[[^0-9]&&[^.]&&[^-]]", "");

			// Only digits, '.' and '-' survive, so '$1,234.50' becomes '1234.50'; if nothing is left,
			// NumberFormatException is thrown.
			object = new BigDecimal(data);
		}
		return object;
	}
}
