/*
 * Tells its template whether a scheduled start and end fall on the same calendar day in the bound
 * time zone.
 */
package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSTimeZone;
import com.webobjects.foundation.NSTimestamp;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ScheduledDateTimeDisplay extends WOComponent {
	
    public ScheduledDateTimeDisplay(WOContext context) {
        super(context);
    }
    
    public boolean synchronizesVariablesWithBindings() {
		return false;
	}


    /**
     * Compares year and day of year in the timeZone binding, which must be set or this throws; a
     * missing start or end counts as the same day. For example, 23:30 to 00:30 the next day gives
     * false, even though the span is one hour.
     */
    public boolean endsOnSameDay() {
    	boolean endsOnSameDay = true;
    	NSTimestamp startDate = (NSTimestamp)valueForBinding("startDate");
    	NSTimestamp endDate = (NSTimestamp)valueForBinding("endDate");
    	NSTimeZone timeZone = (NSTimeZone)valueForBinding("timeZone");
    	if (timeZone == null) {throw new RuntimeException("INTERNAL ERROR: No "
    			+ "'timeZone' binding for ScheduledDateTimeDisplay.");}
    	if (startDate == null || endDate == null) {
    		endsOnSameDay = true;
    	} else {
	    	Calendar startCal = new GregorianCalendar(timeZone);
	    	startCal.setTime(startDate);
	    	Calendar endCal = new GregorianCalendar(timeZone);
	    	endCal.setTime(endDate);
	    	if (startCal.get(Calendar.YEAR) != endCal.get(Calendar.YEAR)
	    				|| startCal.get(Calendar.DAY_OF_YEAR) != endCal.get(Calendar.DAY_OF_YEAR)){
	    		endsOnSameDay = false;
	    	}
    	}
    	return endsOnSameDay;
    }
}
