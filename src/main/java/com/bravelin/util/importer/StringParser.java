package com.bravelin.util.importer;

public class StringParser extends ObjectParserImpl {

    public static ObjectParser instance = new StringParser();

    /**
     * Null and surrounding whitespace pass through untouched.
     */
    public Object parse(String data) {
        // Just return the string as is
        return data;
    }

}
