/*
 * Keeps a list of distinct string values in a single cookie, separated by "|". The constructor
 * reads and parses the request cookie, containsValue and addValue compare values by toString, and
 * writeCookieToMessage joins the list and adds it to the outgoing message.
 */
package com.bravelin.util;

import com.webobjects.appserver.WOCookie;
import com.webobjects.appserver.WOMessage;
import com.webobjects.appserver.WORequest;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

import org.apache.log4j.Logger;

public class CookieListHandler {
	
	private static Logger _logger = LoggerUtils.getLogger (CookieListHandler.class);

	private String _cookieKey;
	private WORequest _request;
	private String _cookie;
	private NSMutableArray _values;
	
	private static final int MAX_COOKIE_DESC_LENGTH = 4000;
	
	public CookieListHandler (String cookieKey, WORequest request) {
	
		_cookieKey = cookieKey;
		_request = request;
		_cookie = _request.cookieValueForKey (_cookieKey);
		_values = MDSUtils.parseValuesFromDelimitedString (_cookie, "|");
		
		_logger.debug ("New CookieListHandler for key '" + cookieKey + "': " + "cookie = '" + _cookie + "' values = " + _values);
	}
	
	
	public boolean containsValue (Object value) {
		boolean contains = false;
		if (value != null) {
			contains = _values.containsObject (value.toString());
		}
		_logger.debug ("CookieListHandler.containsValue( '" + value + "' ) = " + contains);
		return contains;
	}
	
	
	/**
	 * New values go to the end, so the end of the list holds the most recent ones; duplicates and
	 * null are ignored.
	 */
	public void addValue (Object value) {
		if (value != null) {
			if (!_values.containsObject (value.toString())) {
				_values.addObject (value.toString());
			}
		}
		_logger.debug ("CookieListHandler.addValue( '" + value + "' ): values = " + _values);
	}
	
	
	public void writeCookieToMessage (WOMessage aMessage) {
		String valuesStr;
		WOCookie cookie;
		int startIdx;
		
		valuesStr = _values.componentsJoinedByString ("|");
		if (MDSUtils.isEmptyOrNullString (valuesStr)) {
			// An empty list is written as a lone delimiter rather than as an empty value.
			valuesStr = "|";
		}
		String desc = _cookieKey + "=" + valuesStr;
		if (desc.length() > MAX_COOKIE_DESC_LENGTH ) {
			// keep only the most recent values that fit, starting at a delimiter
			startIdx = valuesStr.length() - (MAX_COOKIE_DESC_LENGTH - ("=" + _cookieKey).length());
			valuesStr = valuesStr.substring ( startIdx );
			// Drops the partial value at the start of the tail, so the result begins with "|".
			startIdx = valuesStr.indexOf ("|");
	        if (startIdx != -1) {
	                valuesStr = valuesStr.substring (startIdx);
	        }
		}
		_logger.debug ("CookieListHandler.writeCookieToMessage(): setting cookie to '" + valuesStr + "'...");
		// Path "/", no domain, not secure, expiring 25 years from now.
		cookie = new WOCookie (_cookieKey, valuesStr, "/", null, new NSTimestamp().timestampByAddingGregorianUnits (25, 0, 0, 0, 0, 0), false);
		aMessage.addCookie (cookie);
	}  //  ----------------------- public void writeCookieToMessage ----------------------

}
