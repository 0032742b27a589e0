/*
 * Turns a cell into an Integer, rounding decimal text. Empty or null input gives null, and
 * unparsable text throws ImporterException quoting the input.
 */
package com.bravelin.util.importer;

import com.bravelin.util.MDSUtils;

public class IntegerParser extends ObjectParserImpl {

    public static ObjectParser instance = new IntegerParser();

    public Object parse(String data) throws ImporterException {
        Integer integerObj = null;
        try {
            if (!MDSUtils.isEmptyOrNullString(data)) {
                // Math.round rounds half up, so "2.5" gives 3 and "-2.5" gives -2.
                integerObj = new Integer(
                                (int)Math.round(Double.parseDouble(data)));
            }
            return integerObj;
        } catch (NumberFormatException e) {
            throw new ImporterException("Invalid number format: \"" +
                data + "\"");
        }
    }
}
