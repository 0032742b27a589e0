package com.bravelin.util;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import org.apache.log4j.Logger;

public class MDSCachedHashtable {
    protected static Logger _logger = LoggerUtils.getLogger(MDSCachedHashtable.class);

    //
    // Constants
    //
    private final int KEY_LEN = 4;              // length of string keys, only the first four characters are taken
    private final int KEY_DIGITS = 32;          // how many different "digits" to use for key,  32 grants only "A-Z"

    //
    // Variables
    //
    private CacheElement[] cache = new CacheElement[(int)Math.pow(KEY_DIGITS, KEY_LEN)];
    private Hashtable hashtable = new Hashtable();


    //
    // Methods
    //
    public void put(String key, Object value) {
	int cacheIdx = cacheIdxForString(key);


	if (cache[cacheIdx] == null)
	    cache[cacheIdx] = new CacheElement();

	cache[cacheIdx].key = key;
	cache[cacheIdx].value = value;

	hashtable.put(key, value);
    }


    public Object get(String key) {
	int cacheIdx = cacheIdxForString(key);


	if (cache[cacheIdx] != null) {
	    if (key.equals(cache[cacheIdx].key))
		return cache[cacheIdx].value;
	    else
		return hashtable.get(key);
	} else {
	    return null;
	} // if (cache [cacheIdx] != null)

    }

    private int cacheIdxForString(String key) {
	int idx = 0;


	// we NORMALIZE THE KEY to at most its first KEY_LEN characters in upper case
	key = key.substring(0, Math.min(KEY_LEN, key.length())).toUpperCase();
	byte[] keyBytes;
	try { keyBytes = key.getBytes("US-ASCII"); } catch (UnsupportedEncodingException e) { throw new RuntimeException("INTERNAL ERROR: " + e); }

	int iCount = keyBytes.length;
	for (int i = 0; i < iCount; i++) {
	    byte charVal = (byte)(key.charAt(i) - (byte)'A');


	    // letters map to 0 .. 25, characters below 'A' become negative

	    // BELOW WE NORMALIZE THE VALUE BACK to be only values from KEY_DIGITS - 1  (= 31 or 0 - 31 )
	    if (charVal < 0 || charVal > KEY_DIGITS - 1)
		charVal = 0;
	    idx += charVal;
	    if (i + 1 < iCount)
		idx <<= 5;                 // * 32;

	} // for

	return idx;
    }

    //
    // some test code
    //
    public static void main(String[] argv) {
	MDSCachedHashtable hashtable = new MDSCachedHashtable();


	hashtable.put("Robin", "Robin Sample");

	hashtable.put("Robin2", "Casey Doe");

	_logger.debug("Robin = " + hashtable.get("Robin"));
	_logger.debug("Robin2 = " + hashtable.get("Robin2"));

    }

    //
    // inner helper class
    //
    private static class CacheElement {
	public String key;
	public Object value;
    }

   

}
