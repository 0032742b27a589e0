package com.bravelin.util;

import com.webobjects.foundation.NSTimestamp;

import java.util.Calendar;

/**
 * Class that contains useful time-related methods used to calculate times for various reasons...
 * 
 * 
 */
public class TimeCalculator {
	
	public static final int NO_DUE_DATE = -1;
	public static final int HOURS = 1;
	public static final int DAYS = 2;
	public static final int WEEKS = 3;
	public static final int MONTHS = 4;

	/**
	 * Returns the number of minutes that need to be added to a given date to reach the 
	 * time period specified.  Days count only work hours; weeks and months count only work time. 
	 * 
	 * @param startDate the date to start from
	 * @param cal the work calendar to count work time with
	 * @param timeNumber the number of time units
	 * @param timeUnit one of HOURS, DAYS, WEEKS or MONTHS
	 * @return the number of minutes, or NO_DUE_DATE for an unknown unit
	 */
	public long minutesFromDate(NSTimestamp startDate, WorkCalendar cal, int timeNumber, int timeUnit) {
		// An unknown unit returns NO_DUE_DATE (-1).
		long minutes = NO_DUE_DATE;
		
		if (timeUnit == HOURS) {
			// Hours are plain clock minutes: 3 gives 180. The product is computed in int before
			// widening to long.
			minutes = timeNumber * 60;
			
		} else if (timeUnit == DAYS) {
			int workTimeEndMinute = cal.workTimeEndMinute();
			int workTimeStartMinute = cal.workTimeStartMinute();
			// Example: work from minute 540 to minute 1020 gives 480 minutes per day, so 2 days
			// give 960.
			int minutesInDay = workTimeEndMinute - workTimeStartMinute;
			minutes = minutesInDay * timeNumber;
			
		} else if (timeUnit == WEEKS) {
			// calculate the end date
			WorkCalendar newCal = new WorkCalendar();
			newCal.setTime(startDate);
			// The end date is startDate plus calendar weeks, and cal then counts only work minutes
			// up to it.
			newCal.add(Calendar.WEEK_OF_MONTH, timeNumber);
			NSTimestamp endTime = new NSTimestamp(newCal.getTime());

			minutes = cal.minutesOfWorkTimeUntilDate(endTime);

		} else if (timeUnit == MONTHS) {
			// calculate the end date
			WorkCalendar newCal = new WorkCalendar();
			newCal.setTime(startDate);
			// Calendar clamps the day of month, so January 31 plus one month lands on the last day
			// of February.
			newCal.add(Calendar.MONTH, timeNumber);
			NSTimestamp endTime = new NSTimestamp(newCal.getTime());

			minutes = cal.minutesOfWorkTimeUntilDate(endTime);

		}
		return minutes;
	}
}
