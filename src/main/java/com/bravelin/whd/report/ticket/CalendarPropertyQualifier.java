/*
 * Tests whether the date found at a key path has a given value for one calendar field. An example
 * is a timestamp whose Calendar.MONTH field equals a required number. The superclass stores the
 * key and the required value as an equality test, and this class keeps the field number and a
 * Calendar. evaluateWithObject reads the key path and turns a single timestamp, an array of
 * timestamps or null into one list. It accepts the object when at least one timestamp in that list
 * gives the required value for the field.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.util.LoggerUtils;
import com.webobjects.eocontrol.EOKeyValueQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSKeyValueCodingAdditions;
import com.webobjects.foundation.NSTimestamp;

import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class CalendarPropertyQualifier extends EOKeyValueQualifier {
	static final long serialVersionUID = 1L;

	private static Logger _logger = 
		LoggerUtils.getLogger(CalendarPropertyQualifier.class); 

	/**
	 * Supplied by the caller, so its time zone and locale decide which field values a timestamp
	 * yields; it is locked while in use.
	 */
	private Calendar _cal;
	/**
	 * Field constant passed to Calendar.get, such as Calendar.MONTH or Calendar.DAY_OF_WEEK.
	 */
	private int _calKey;
	
	public CalendarPropertyQualifier(String key, int calValue, Calendar cal, 
			int calKey) {
		// The required value is boxed as an Integer so that it can be compared with equals against
		// the Integer built from each timestamp's field.
		super(key, EOQualifier.QualifierOperatorEqual, new Integer(calValue));
		_cal = cal;
		_calKey = calKey;
	}
	
	public boolean evaluateWithObject(Object object) {
		NSKeyValueCodingAdditions container;
		boolean result;
		
		// By default, applies to the object argument.  If, instead,
		// the key path contains a toMany relationship (e.g. GLEntries.date),
		// then the container will (should) be the NSArray containing the
		// objects (GLEntries, in this case). 
		container = (NSKeyValueCodingAdditions)object;
		result = false;
		if (container != null) {
			Object value;
			Collection parts;
			
			_logger.debug("CalendarPropertyQualifier.evaluateWithObject(): key = " + key() + " container = " + container + " container.valueForKeyPath() = " + container.valueForKeyPath(key()));
			value = container.valueForKeyPath(key());
			
			// A null value gives an empty list, so the object is rejected; a value that is neither
			// a timestamp nor an array raises a RuntimeException.
			if (value == null) {
				parts = new NSArray();
			} else if (value instanceof NSTimestamp) {
				parts = new NSArray(value);
			} else if (value instanceof NSArray) {
				parts = (NSArray) value;
			} else {
				throw new RuntimeException("Unrecognized type for '" + key() + "' attribute: " + value.getClass().getName() + " -- " + value);
			} 

			Iterator partsIter;
			boolean found = false;
			partsIter = parts.iterator(); 
			while (partsIter.hasNext()) {
				NSTimestamp part;
				boolean fieldMatches = false;
				
				boolean valueIsIntegerAndEqualsKvalue;
				Object next = partsIter.next();
				// A to-many key path holds NullValue for an unset date, which matches nothing.
				if (next == NSKeyValueCoding.NullValue) continue;
				part = (NSTimestamp) next;
				
				// Locking keeps setTime and get paired when the same Calendar instance is reached
				// from more than one thread.
				synchronized(_cal) {
					_cal.setTime(part);
					int fieldValue = _cal.get(_calKey);
					// For example, with _calKey Calendar.DAY_OF_WEEK and a required value of
					// Calendar.MONDAY (2), a timestamp on a Monday gives 2 and matches.
					fieldMatches = new Integer(fieldValue).equals(value());
				}
				valueIsIntegerAndEqualsKvalue = fieldMatches;
				
				if (valueIsIntegerAndEqualsKvalue) {
					found = true;
					break;
				}
			}
			result = found; 
		}
		return result;
	}
}
