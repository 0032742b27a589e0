package com.bravelin.util;

import com.webobjects.foundation.NSTimeZone;
import com.webobjects.foundation.NSTimestamp;

import java.util.Calendar;

import org.apache.log4j.Logger;

/**
 * A utility class to check whether a given trigger is ready to fire,
 * given the current date and past datestamp for previous firings.
 */
public class ScheduleCalculator {
	
	// ++ Logger
	protected static Logger _logger = LoggerUtils.getLogger(ScheduleCalculator.class);
	// -- Logger

	/**
	 * Returns true if a trigger should be fired, based on it's run-interval
	 * and previous firing date. (Interval-Based Triggers only)
	 * 
	 * @param minutesBetweenTriggers
	 * @param lastTriggerDate
	 * 
	 * @return boolean true if trigger should fire, else false
	 */
	public static boolean isTriggerDue(Number minutesBetweenTriggers, NSTimestamp lastTriggerDate) {
		boolean isDue = false;
		// A null or zero interval means the trigger is never due.
		if ((minutesBetweenTriggers != null) && (minutesBetweenTriggers.doubleValue() != 0)) {
			// A trigger that has never fired is due at once.
			if (lastTriggerDate == null) {
				isDue = true;
			} else {
				// 60L keeps the millisecond arithmetic in long. The trigger is due from last
				// firing plus interval onward; for example, a firing at 10:00 with 15 minutes is
				// due from 10:15.
				NSTimestamp triggerDate = new NSTimestamp(minutesBetweenTriggers.intValue() * 60L * 1000, lastTriggerDate);
				if (!new NSTimestamp().before(triggerDate)) {
					isDue = true;
				}
			}
		}
		return isDue;
	}

	/**
	 * Returns true if a trigger should be fired, based on it's run-schedule
	 * bitfield and run-time. (Wall-Clock Based Triggers)
	 * 
	 * @param daysOfWeekBitfieldInteger
	 * @param minuteOfDayInteger
	 * @param lastTriggerDate
	 * @param timeZone
	 * 
	 * @return boolean true if trigger should fire, else false
	 */
	public static boolean isTriggerDue(Number daysOfWeekBitfieldInteger, Number minuteOfDayInteger, NSTimestamp lastTriggerDate,
			NSTimeZone timeZone) {
		int daysOfWeekBitfield;
		{
			// A null bitfield becomes 0: no day is set, so no scheduled date exists and the
			// trigger is never due.
			daysOfWeekBitfield = (daysOfWeekBitfieldInteger == null ? 0 : daysOfWeekBitfieldInteger.intValue());
		}
		int minuteOfDay;
		{
			minuteOfDay = (minuteOfDayInteger == null ? 0 : minuteOfDayInteger.intValue());
		}
		boolean isDue = false;

		NSTimestamp lastScheduledTriggerDate = lastScheduledTriggerDate(daysOfWeekBitfield, minuteOfDay, timeZone);

		if (lastScheduledTriggerDate != null) {
			if (lastTriggerDate == null) {
				lastTriggerDate = NSTimestamp.DistantPast;
			}

			// A firing stamped exactly at the scheduled instant still counts as due.
			if (lastTriggerDate.compareTo(lastScheduledTriggerDate) <= 0) {
				isDue = true;
			}
		}

		return isDue;
	}

	/**
	 * Checks to see if a trigger is scheduled to run on the given day of
	 * the week, given the values in the supplied daysOfWeekBitfield.
	 * 
	 * @param dayOfWeek
	 * @param daysOfWeekBitfield
	 * 
	 * @return boolean true if a trigger is scheduled to run on the given day
	 */
	public static boolean isTriggerScheduledOnDayOfWeek(int dayOfWeek, int daysOfWeekBitfield) {
		// Calendar numbers SUNDAY as 1 through SATURDAY as 7, so Sunday is bit 0 (value 1) and
		// Saturday bit 6 (value 64). For example, 62 means Monday to Friday.
		return (daysOfWeekBitfield & 1 << dayOfWeek - 1) != 0;
	}

	/**
	 * Returns the last date a trigger should have been running, relative to
	 * the current date, based on the supplied values in the run-schedule
	 * bitfield and run-time.
	 * 
	 * @param daysOfWeekBitfield
	 * @param minuteOfDay
	 * @param timeZone
	 * 
	 * @return NSTimestamp of the last date a trigger should have been
	 *         running, null if not schedule associated with trigger.
	 */
	public static NSTimestamp lastScheduledTriggerDate(int daysOfWeekBitfield, int minuteOfDay, NSTimeZone timeZone) {
		NSTimestamp lastScheduledTriggerDate = null;
		WorkCalendar curCal = new WorkCalendar();
		curCal.setTimeZone(MDSUtils.calendarSafeTimeZone(timeZone));

		// If today's run time has not been reached yet, the search starts from yesterday.
		boolean startWithToday = curCal.timeOfDayInMinutes() >= minuteOfDay;
		if (!startWithToday) {
			curCal.add(Calendar.DAY_OF_WEEK, -1);
		}
		curCal.setTimeOfDayInMinutes(minuteOfDay);

		// Walks back at most one week. A bitfield with none of the low seven bits set returns
		// null.
		for (int i = 0; i < 7; i++) {
			if (isTriggerScheduledOnDayOfWeek(curCal.get(Calendar.DAY_OF_WEEK), daysOfWeekBitfield)) {
				lastScheduledTriggerDate = new NSTimestamp(curCal.getTime());
				break;
			} else {
				curCal.add(Calendar.DAY_OF_WEEK, -1);
			}
		}
		return lastScheduledTriggerDate;
	}
}
