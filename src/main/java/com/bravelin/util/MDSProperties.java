package com.bravelin.util;

import java.util.Properties;

/**
 * A simple subclass of Properties that handles null values for keys
 */
public class MDSProperties extends Properties {
    public MDSProperties() {
        super();
    }
    
    public MDSProperties(Properties defaults) {
        super(defaults);
    }
    
    
    /**
     * Properties does not allow null values. if a null value is passed, 
     * then we substitute an empty string.
     */
    public Object setProperty(String key, String value) {
        // Hashtable rejects null values with NullPointerException, so null becomes "". A null key
        // still throws.
        if(value == null)
            value = "";
        
        return super.setProperty(key, value);
    }
}
