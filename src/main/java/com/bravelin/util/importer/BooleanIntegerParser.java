package com.bravelin.util.importer;

import com.webobjects.eocontrol.EOEnterpriseObject;

public class BooleanIntegerParser extends ObjectParserImpl {

    private boolean _negate = false;

    public static BooleanIntegerParser instance = new BooleanIntegerParser(false);
    public static BooleanIntegerParser negateInstance = new BooleanIntegerParser(true);

    /** Constructor. If <code>negate</code> is false, the underlying column
      * results in a field where 1 means true. If <code>negate</code> is
      * true, the underlying column contents represents a boolean, but the
      * meaning of the values is reversed (i.e. 1 means false and 0 means true).
      */
    public BooleanIntegerParser (boolean negate) {
        _negate = negate;
    }

    /**
     * Null, or any text other than "yes", "y" or "1" after trimming and lower-casing, counts as
     * false. Negation is applied afterwards, so with negate set, null parses to 1.
     */
    public Object parse(String data) {
        boolean value = false;
        if (data != null) {
            data = data.trim().toLowerCase();
            if ("yes".equals(data) || "y".equals(data)
                || "1".equals(data)) {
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
        // Only an Integer equal to 1 counts as true. Null, other numbers such as a Long 1, and
        // other types all count as false before negation.
        boolean value = (new Integer(1)).equals(obj);
        if (_negate)
            value = !value;
        return value ? "Y" : "N";
    }
}
