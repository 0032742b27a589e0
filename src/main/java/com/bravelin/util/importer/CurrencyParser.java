package com.bravelin.util.importer;

import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSNumberFormatter;

/** An object parser for handling currency data. It can be configured to use
  * a provided NSNumberFormatter to format Number objects into String's.
  * The parsing is handled by its superclass, BigDecimalParser.
  */
public class CurrencyParser extends BigDecimalParser {

    private NSNumberFormatter _formatter;

    public CurrencyParser (NSNumberFormatter formatter) {
        _formatter = formatter;
    }

    /**
     * Null formats to an empty string. Any other value must be a Number, and the formatter must be
     * non-null here.
     */
    public String format(Object object, EOEnterpriseObject rootObject) 
                    throws ExporterException {
        String str = "";
        if (object != null) {
            str = _formatter.format((Number)object);
        }
        return str;
    }

}
