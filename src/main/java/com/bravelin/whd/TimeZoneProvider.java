/*
 * Declares the time-zone context an implementer supplies: the zone itself, whether to use 24-hour
 * time, three timestamp formatters, and a work calendar built for a given timestamp.
 */
package com.bravelin.whd;

import com.bravelin.util.WorkCalendar;
import com.webobjects.foundation.NSTimeZone;
import com.webobjects.foundation.NSTimestamp;
import com.webobjects.foundation.NSTimestampFormatter;

public interface TimeZoneProvider {
	
	public WorkCalendar newWorkCalendarForTimestamp(NSTimestamp aTimestamp);
	public boolean use24HourTimeBoolean();
	public NSTimestampFormatter dateTimeFormatter();
	public NSTimestampFormatter dateFormatter(); 
	public NSTimestampFormatter timeFormatter();
	public NSTimeZone timeZoneObject();
	
}
