package com.bravelin.util;

import com.webobjects.foundation.NSTimeZone;
import com.webobjects.foundation.NSTimestamp;

import java.util.Calendar;

import org.apache.log4j.Logger;

/**
 * ScheduleCalculator provides useful functions for calculating scheduled event dates.
 * 
 */
public class ScheduleCalculator {

	/**
	 * Log4j logger.
	 */
    protected static Logger _logger = LoggerUtils.getLogger(ScheduleCalculator.class); 
	
    /**
     * Given the arguments, this method returns <code>true</code> if an event with the given schedule 
     * is due to be executed now.  This method uses the {@link #lastScheduledTriggerDate(int, int, NSTimeZone)} method to 
     * determine if the given lastTriggerDate is not after the last scheduled trigger date for an event with 
     * the given schedule.
     * 
     * @param daysOfWeekBitfieldInteger a set of flags describing what days of the week are desired
     * @param minuteOfDayInteger the minute of the day the event should occur
     * @param lastTriggerDate the date and time of the last trigger for this given event
     * @param timeZone the timezone that all date calculations should be performed in 
     * @return <code>true</code> if the trigger is "due"
     * 
     */
	public static boolean isTriggerDue(Number daysOfWeekBitfieldInteger, Number minuteOfDayInteger, 
			NSTimestamp lastTriggerDate, NSTimeZone timeZone) {
		
		// A null bitfield becomes 0, which matches no day, so the trigger is never due. A null
		// minute means midnight.
		int daysOfWeekBitfield = (daysOfWeekBitfieldInteger == null ? 0 : daysOfWeekBitfieldInteger.intValue());
		int minuteOfDay = (minuteOfDayInteger == null ? 0 : minuteOfDayInteger.intValue());
		boolean isDue = false;
				
		// find the last trigger time for this event
		NSTimestamp lastScheduledTriggerDate = lastScheduledTriggerDate(daysOfWeekBitfield, minuteOfDay, timeZone);
	
		if (lastScheduledTriggerDate != null) {
    		
			// an event that never triggered is treated as having triggered in the distant past
	    	if (lastTriggerDate == null) {
	    		lastTriggerDate = NSTimestamp.DistantPast;
	    	}
	    	        	
	    	// due if the event hasn't triggered since the last scheduled time
	    	if (lastTriggerDate.compareTo(lastScheduledTriggerDate) <= 0) {
	    		isDue = true;
	    	}
    	
		}
        	
        return isDue;
	}
	
	/**
	 * This method returns <code>true</code> if the given day of the week is one of the days 
	 * specified in the given bitfield.  Bit <code>n - 1</code> of the bitfield stands for the 
	 * java.util.Calendar DAY_OF_WEEK value <code>n</code>.  For example, to specify only Sunday:
	 * <pre><code>(1 &lt;&lt; (Calendar.SUNDAY - 1))</code></pre>
	 * 
	 * @param dayOfWeek day of the week, using a 1-based value
	 * @param daysOfWeekBitfield the bitfield containing days of the week that are included, using a 0-based value
	 * @return <code>true</code> if the given day occurs in the given bitfield
	 */
	public static boolean isTriggerScheduledOnDayOfWeek(int dayOfWeek, int daysOfWeekBitfield) {
		
        // Example: Calendar.MONDAY is 2, which tests bit 1 (mask 2). A bitfield of 0x7F covers all
        // seven days.
        return ((daysOfWeekBitfield & (1 << (dayOfWeek-1))) != 0);
        
	}
	
	/**
	 * This method returns the last date/time that the event would have been executed, relative to now,
	 * looking back at most seven days.  Returns <code>null</code> if no day in the bitfield matches.
	 * 
	 * @param daysOfWeekBitfield bitfield of days of the week that are enabled
	 * @param minuteOfDay minute of day to execute the event 
	 * @param timeZone timezone that will be used to do the date manipulations
	 * @return date representing the last scheduled trigger date for this event
	 */
	public static NSTimestamp lastScheduledTriggerDate(int daysOfWeekBitfield, int minuteOfDay, NSTimeZone timeZone) {
		
		WorkCalendar curCal = new WorkCalendar();
		curCal.setTimeZone(MDSUtils.calendarSafeTimeZone(timeZone));
		
		// If the scheduled minute is now or already past, today is the first candidate; otherwise
		// the search starts yesterday.
		boolean startWithToday = (curCal.timeOfDayInMinutes() >= minuteOfDay);
		if (!startWithToday) {
			curCal.add(Calendar.DAY_OF_WEEK, -1);
		}
		// The time is set after any day shift, so every candidate falls at minuteOfDay.
		curCal.setTimeOfDayInMinutes(minuteOfDay);
		
		NSTimestamp lastScheduledTriggerDate = null;
		// Seven steps visit each weekday once, so any bit from 0 to 6 is found. Example: on
		// Wednesday at 08:00, a Monday 09:00 schedule starts from Tuesday and ends at Monday
		// 09:00.
		for (int dayCount=0; dayCount < 7; ++dayCount) {
			if (isTriggerScheduledOnDayOfWeek(curCal.get(Calendar.DAY_OF_WEEK), daysOfWeekBitfield)) {
				// we've found the last trigger point
				lastScheduledTriggerDate = new NSTimestamp(curCal.getTime());
				break;
			}
			curCal.add(Calendar.DAY_OF_WEEK, -1);
		}
		
		return lastScheduledTriggerDate;
	}
	
}
