package com.bravelin.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

/**
 * Extends GregorianCalendar with a work-time window, given as minutes after midnight, and an
 * option to count weekends as work days. All work-time arithmetic assumes the end minute is later
 * than the start minute.
 */
public class WorkCalendar extends GregorianCalendar implements Cloneable {
	protected static Logger _logger = LoggerUtils.getLogger(WorkCalendar.class);
		
	protected int workTimeStartMinute = 60 * 9;  	// 9:00am
	protected int workTimeEndMinute = 60 * 17;		// 5:00pm
	
	protected boolean includeWeekends = false;
		
	public WorkCalendar() {
		super();
	}
	
	public WorkCalendar(int year, int month, int day) {
		super(year, month, day);
	}
	
	public WorkCalendar(int year, int month, int day, 
		int hour, int minute)
	{
		super(year, month, day, hour, minute);
	}
	
	public WorkCalendar(int year, int month, int day, 
		int hour, int minute, int second)
	{
		super(year, month, day, hour, minute, second);
	}
	
	/**
	 * note that this is a "shallow" clone of a Calendar object. Only the timezone,
	 * time value and work time settings are copied from the original.
	 */
	public Object clone() {
		WorkCalendar cloneCal = new WorkCalendar();
		
		cloneCal.setTimeZone(this.getTimeZone());
		cloneCal.setTime(this.getTime());
		
		cloneCal.setWorkTimeStartMinute(this.workTimeStartMinute());
		cloneCal.setWorkTimeEndMinute(this.workTimeEndMinute());
		cloneCal.setIncludeWeekends(this.includeWeekends());
		
		return cloneCal;	
	}
	
	public Date dateForWorkMinutesAhead(int minutesAhead) {
		return this.calendarForWorkMinutesAhead(minutesAhead).getTime();
	}
	
	public WorkCalendar calForWeeksAhead(int number) {
		WorkCalendar endCal = (WorkCalendar)this.clone();
		
		endCal.add(Calendar.WEEK_OF_MONTH, number);
		
		return endCal;
	}
	
	public WorkCalendar calForMonthsAhead(int number) {
		WorkCalendar endCal = (WorkCalendar)this.clone();
		
		endCal.add(Calendar.MONTH, number);
		
		return endCal;
	}

	public Date dateForWeeksAhead(int number) {
		return this.calForWeeksAhead(number).getTime();
	}

	public Date dateForMonthsAhead(int number) {
		return this.calForMonthsAhead(number).getTime();
	}

	public Date dateForWeeksBehind(int number) {
		return this.calForWeeksAhead(-number).getTime();
	}

	public Date dateForMonthsBehind(int number) {
		return this.calForMonthsAhead(-number).getTime();
	}

	public Date dateForYearsAhead(int number) {
		WorkCalendar endCal = (WorkCalendar)this.clone();
		endCal.add(Calendar.YEAR, number);
		return endCal.getTime();
	}

	public Date dateForYearsBehind(int number) {
		return this.dateForYearsAhead(-number);
	}

	/**
	 * The work minutes from the given start date up to this calendar's time.
	 */
	public long minutesOfWorkTimeAfterDate(Date startDate) {
		WorkCalendar startCal = (WorkCalendar)this.clone();
		startCal.setTime(startDate);
		return startCal.minutesOfWorkTimeUntilDate(this.getTime());
	}

	public Date dateForWorkMinutesBehind(int minutesBehind) {
		return this.calendarForWorkMinutesBehind(minutesBehind).getTime();
	}
	
	public int minutesInWorkDay() {
		return this.workTimeEndMinute() - this.workTimeStartMinute();
	}
	
	/**
	 * This method adds the appropriate number of minutes so as to advance
	 * a given number of minutes during actual work time.
	 */
	public WorkCalendar calendarForWorkMinutesAhead(int minutesAhead) {
		
		WorkCalendar newCal = (WorkCalendar)this.clone();
		
		// Each pass first moves onto work time, then fills the rest of that work day. With 9:00 to
		// 17:00, asking for 120 minutes from Friday 16:00 adds 60 minutes, reaching 17:00. The
		// next pass moves to Monday 9:00 and adds the other 60, ending at Monday 10:00.
		while (minutesAhead > 0) {
			// if the new cal is not on a work day, we need to put it on a day.
			// if the new cal is on a weekend (like sat after 4pm), forward
			// it to the next business day (mon at work start).
			newCal.forwardToNearestWorkDay();
			
			// add according to whatever is less, the number of minutes needed
			// or the number of minutes until the end of the work day (so that
			// we can roll over remaining minutes into the next work day)
			int minutesUntilEndOfWorkDay = newCal.workTimeEndMinute() - newCal.timeOfDayInMinutes();
			// Needs workTimeEndMinute greater than workTimeStartMinute. Otherwise a pass can move
			// by zero or fewer minutes.
			int minutesToMoveForward = Math.min(minutesAhead, minutesUntilEndOfWorkDay);
			
			newCal.add(Calendar.MINUTE, minutesToMoveForward);				
			minutesAhead -= minutesToMoveForward;
		}
		
		return newCal;
	}

	/**
	 * The mirror of calendarForWorkMinutesAhead: goes back a given number of
	 * minutes of actual work time.
	 */
	public WorkCalendar calendarForWorkMinutesBehind(int minutesBehind) {
		WorkCalendar newCal = (WorkCalendar)this.clone();
		while (minutesBehind > 0) {
			newCal.rewindToNearestWorkDay();
			// After the rewind, 00:00 can only be a work day's end of 24:00 (end minute 1440).
			int minutesSinceStartOfWorkDay = (newCal.timeOfDayInMinutes() == 0 ? 24 * 60 : newCal.timeOfDayInMinutes()) - newCal.workTimeStartMinute();
			int minutesToMoveBack = Math.min(minutesBehind, minutesSinceStartOfWorkDay);
			newCal.add(Calendar.MINUTE, -minutesToMoveBack);
			minutesBehind -= minutesToMoveBack;
		}
		return newCal;
	}
	
	public boolean isWeekend() {
		return (super.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) 
			|| (super.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY);
	}
	
	public int workTimeStartMinute() {
		return workTimeStartMinute;
	}
	
	public void setWorkTimeStartMinute(int minute) {
		workTimeStartMinute = minute;
	}
	
	public void setWorkTimeEndMinute(int minute) {
		// Midnight is stored as 1440 so the window still ends after it starts. For example, 9:00
		// to midnight gives 1440 - 540 = 900 work minutes a day.
		if (minute == 0) minute = 24 * 60;  // midnight is like 12 am, but that's technically the start of the day
		
		workTimeEndMinute = minute;
	}
	
	public int workTimeEndMinute() {
		return workTimeEndMinute;
	}
	
	public int workDaysInWeek() {
		return this.includeWeekends() ? 7 : 5;
	}
	
	public void setIncludeWeekends(boolean flag) {
		includeWeekends = flag;
	}
	
	public boolean includeWeekends() {
		return includeWeekends;
	}
	
	public int timeOfDayInMinutes() {
		return (this.get(Calendar.HOUR_OF_DAY) * 60) + this.get(Calendar.MINUTE);
	}

	/**
	 * gets the millisecond value
	 * divides that by 60000 to get minutes
	 */
	public long timeInMinutes() {
		return this.getTimeInMillis() / 60000;
	}

	public  void setTimeOfDayInMinutes(int minutes) {
		this.set(Calendar.HOUR_OF_DAY, minutes / 60);
		this.set(Calendar.MINUTE, minutes % 60);
		this.set(Calendar.SECOND, 0);
	}
	
	public void forwardToNearestWorkDay() {
		boolean needAdjustTimeOfDay = false;
		
		int timeOfDayInMinutes = this.timeOfDayInMinutes();
		int workTimeStartMinute = this.workTimeStartMinute();
		
		// A time at or after the end minute belongs to the next work day. A time before the start
		// minute stays on the same day but moves to the start.
		if (timeOfDayInMinutes >= this.workTimeEndMinute()) { 
			// if the time of day is after the end of the work time,
			// then we need to move to the next day
			
			this.add(Calendar.DAY_OF_WEEK, 1);			
			needAdjustTimeOfDay = true;
			
		} else if (timeOfDayInMinutes < workTimeStartMinute) {
			needAdjustTimeOfDay = true;
		}
		
		if (!this.includeWeekends()) {
			if (this.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
				this.add(Calendar.DAY_OF_WEEK, 2);
				needAdjustTimeOfDay = true;
				
			} else if (this.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
				this.add(Calendar.DAY_OF_WEEK, 1);
				needAdjustTimeOfDay = true;
			}
		}
		
		if (needAdjustTimeOfDay) {
			// Uses the start minute read before any day was added. Seconds are set to zero, and
			// milliseconds keep their value.
			this.setTimeOfDayInMinutes(workTimeStartMinute);
		}
		
		// we may end up in outside of work time after the above conditionals,
		// let's assume that will be handled by the caller (it may have to
		// just advance the necessary number of minutes).
	}
	
	public void rewindToNearestWorkDay() {
		boolean needAdjustTimeOfDay = false;
		
		int timeOfDayInMinutes = this.timeOfDayInMinutes();
		int workTimeEndMinute = this.workTimeEndMinute();
		
		// This is the mirror of the forward case. A time at or before the start moves to the
		// previous day's end, and a time exactly at the end stays where it is.
		if (timeOfDayInMinutes <= workTimeStartMinute) {
			this.add(Calendar.DAY_OF_WEEK, -1);
			needAdjustTimeOfDay = true;
			
		} else if (timeOfDayInMinutes > workTimeEndMinute) {
			needAdjustTimeOfDay = true;
		}
		
		if (!this.includeWeekends()) {
			// Saturday goes back one day and Sunday back two, so both land on Friday.
			if (this.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
				this.add(Calendar.DAY_OF_WEEK, -1);
				needAdjustTimeOfDay = true;
			
			} else if (this.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
				this.add(Calendar.DAY_OF_WEEK, -2);
				needAdjustTimeOfDay = true;
			}
		}
		
		if (needAdjustTimeOfDay) {
			this.setTimeOfDayInMinutes(workTimeEndMinute);
		}
	}
	
	public boolean isInSameDayAsDate(Date otherDay) {
		// The other date is read in this calendar's time zone.
		Calendar otherDayCal = new GregorianCalendar();
		otherDayCal.setTimeZone(this.getTimeZone());
		otherDayCal.setTime(otherDay);
		
		return this.get(Calendar.YEAR) == otherDayCal.get(Calendar.YEAR)
			&& this.get(Calendar.MONTH) == otherDayCal.get(Calendar.MONTH)
			&& this.get(Calendar.DATE) == otherDayCal.get(Calendar.DATE);
	}
	
	public boolean isInSameWeekAsDate(Date otherDay) {
		// the week is taken to start on monday at midnight; a sunday is
		// moved back before computing that monday
		boolean isInSameWeek = false;
		
 		WorkCalendar weekStartCal = new WorkCalendar();
		weekStartCal.setTimeZone(this.getTimeZone());
		weekStartCal.setTime(this.getTime());
		
		if (weekStartCal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
			weekStartCal.add(Calendar.DAY_OF_WEEK, -7);
		} 
		
		// Adds MONDAY minus the current day number. For example, Wednesday (4) gets -2 and lands
		// on Monday. Sunday is 1, so it would move forward, which is why it is handled first.
		weekStartCal.add(Calendar.DAY_OF_WEEK, -weekStartCal.get(Calendar.DAY_OF_WEEK) + Calendar.MONDAY);
		weekStartCal.setTimeOfDayInMinutes(0);
	
		
		WorkCalendar weekEndCal = new WorkCalendar();
		weekEndCal.setTimeZone(this.getTimeZone());
		weekEndCal.setTime(weekStartCal.getTime());
		weekEndCal.add(Calendar.DAY_OF_WEEK, 7);
		
		WorkCalendar otherDayCal = new WorkCalendar();
		otherDayCal.setTime(otherDay);
		otherDayCal.setTimeZone(this.getTimeZone());
		
		// Compares absolute minutes, so the week runs from Monday 0:00 up to, but not including,
		// the next Monday 0:00.
		if (otherDayCal.timeInMinutes() >= weekStartCal.timeInMinutes()
			&& otherDayCal.timeInMinutes() < weekEndCal.timeInMinutes())
		{
			isInSameWeek = true;
		}	
		
		return isInSameWeek;
	}
	
	public String timeOfDayStringForMinute(long minute) {
		int hr = (int)(minute / 60);
		int min = (int)(minute % 60);
		
		// For example, 545 gives "9:05". Minutes are padded and hours are not.
		return hr + ":" + (min < 10 ? "0" : "") + min;
	}
	
	public long minutesOfWorkTimeUntilDate(Date endDate) {
		// A null end date counts as no work time.
		if (endDate == null) return 0;
		
		boolean debug = false;
		
		WorkCalendar toCal = new WorkCalendar();
		toCal.setTimeZone(this.getTimeZone());
		toCal.setTime(endDate);
		toCal.setIncludeWeekends(this.includeWeekends());
		
		boolean includeWeekends = this.includeWeekends();
		
		WorkCalendar startCal = (WorkCalendar)this.clone();
		startCal.forwardToNearestWorkDay();
		
		WorkCalendar endCal = (WorkCalendar)this.clone();
		endCal.setTime(endDate);
		endCal.rewindToNearestWorkDay();

		// don't allow end cal to be before start cal
		if (endCal.before(startCal)) endCal.setTime(startCal.getTime());
		
		// startCal and endCal now represent the actual work times
		
		int fullWeeks = 0;
		int fullDaysInSingleWeek = 0;
		int fullDaysUntilFirstFullWeek = 0;
		int fullDaysAfterLastFullWeek = 0;
		
		int minutesUntilFirstFullDay = 0;
		int minutesAfterLastFullDay = 0;
		
		// determine the first full week (the first monday at work time start)
		WorkCalendar firstFullWeekCal = (WorkCalendar)startCal.clone();
		if (firstFullWeekCal.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY || firstFullWeekCal.timeOfDayInMinutes() != this.workTimeStartMinute()) {
			if (firstFullWeekCal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
				firstFullWeekCal.add(Calendar.DAY_OF_WEEK, 1);
			} else {
				// Adds 9 minus the day number, which moves forward to the next Monday. For
				// example, Tuesday (3) gets +6, and Monday after the start minute gets +7.
				firstFullWeekCal.add(Calendar.DAY_OF_WEEK, Calendar.SATURDAY - firstFullWeekCal.get(Calendar.DAY_OF_WEEK) + Calendar.MONDAY);
			}
		}
		
		firstFullWeekCal.setTimeOfDayInMinutes(this.workTimeStartMinute());
		
		
		// determine the last full week (the end date moves to the next day if it hits work time end)
		WorkCalendar lastFullWeekCal = (WorkCalendar)endCal.clone();
		// An end exactly at the work-day end counts that whole day, so the boundary becomes the
		// next day's start.
		if (endCal.timeOfDayInMinutes() == this.workTimeEndMinute()) {
			lastFullWeekCal.add(Calendar.DAY_OF_WEEK, 1);
		}
		
		lastFullWeekCal.setTimeOfDayInMinutes(this.workTimeStartMinute());
		
		
		// 10080 is the number of minutes in a week (7 * 24 * 60). Partial weeks are dropped, and a
		// negative span counts as zero weeks.
		fullWeeks = Math.max((int)((lastFullWeekCal.timeInMinutes() - firstFullWeekCal.timeInMinutes()) / 10080), 0);
		lastFullWeekCal.setTime(firstFullWeekCal.getTime());
		// lastFullWeekCal now marks the end of the whole weeks actually counted, not the raw end
		// date.
		lastFullWeekCal.add(Calendar.WEEK_OF_MONTH, fullWeeks);
					
		WorkCalendar firstFullDay = (WorkCalendar)startCal.clone();
		// A start after the start minute makes its own day partial, so the first full day is the
		// next day.
		if (firstFullDay.timeOfDayInMinutes() > this.workTimeStartMinute()) {
			firstFullDay.add(Calendar.DAY_OF_WEEK, 1);
			firstFullDay.setTimeOfDayInMinutes(this.workTimeStartMinute());
		}
		
		WorkCalendar lastFullDay = (WorkCalendar)endCal.clone();
		if (lastFullDay.timeOfDayInMinutes() == this.workTimeEndMinute()) {
			lastFullDay.add(Calendar.DAY_OF_WEEK, 1);
		}
		lastFullDay.setTimeOfDayInMinutes(this.workTimeStartMinute());
		
		if (!startCal.isInSameDayAsDate(endCal.getTime()) && !firstFullDay.isInSameWeekAsDate(lastFullDay.getTime()))  
		{
			// Divides by 1440, the number of minutes in a calendar day, so this counts calendar
			// days rather than work days.
			fullDaysUntilFirstFullWeek = (int)((firstFullWeekCal.timeInMinutes() - firstFullDay.timeInMinutes()) / (24 * 60));
			fullDaysAfterLastFullWeek = (int)((lastFullDay.timeInMinutes() - lastFullWeekCal.timeInMinutes()) / (24 * 60));
		
		} else {
			if (lastFullDay.before(firstFullDay)) {
				fullDaysInSingleWeek = 0;
			} else {
				fullDaysInSingleWeek = (int)((lastFullDay.timeInMinutes() - firstFullDay.timeInMinutes()) / (24 * 60));
			}
		}
		
		if (startCal.isInSameDayAsDate(endCal.getTime())) {
			if (fullDaysInSingleWeek != 1) {
				// so long as the end date is not just one day beyond the start
				// get the minutes until the end date
				minutesUntilFirstFullDay = endCal.timeOfDayInMinutes() - startCal.timeOfDayInMinutes();
			}
		} else {
			if (startCal.timeOfDayInMinutes() > this.workTimeStartMinute()) {
				// Covers the partial first day. For example, with 9:00 to 17:00, a start at 16:00
				// gives 60.
				minutesUntilFirstFullDay = this.workTimeEndMinute() - startCal.timeOfDayInMinutes();
			}
			
			if (endCal.timeOfDayInMinutes() < this.workTimeEndMinute()) {
				// Covers the partial last day. For example, an end at 10:30 gives 90.
				minutesAfterLastFullDay = endCal.timeOfDayInMinutes() - this.workTimeStartMinute();
			}

		}
		
		int minutesInDay = this.workTimeEndMinute() - this.workTimeStartMinute();
		
		long totalMinutes = 0;
		
		// Full weeks are counted as 7 days here. Without weekends, 2 days per week are taken off
		// below. With 9:00 to 17:00 that is 3360 - 960 = 2400 minutes a week.
		totalMinutes += (7 * minutesInDay) * fullWeeks;
		totalMinutes += minutesInDay * fullDaysUntilFirstFullWeek;
		totalMinutes += minutesInDay * fullDaysAfterLastFullWeek;
		totalMinutes += minutesInDay * fullDaysInSingleWeek;
		totalMinutes += minutesUntilFirstFullDay;
		totalMinutes += minutesAfterLastFullDay;
		
		if (!includeWeekends) {
			// remove the two weekend days for each full week (if any full weeks)
			if (fullWeeks > 0) {
				totalMinutes -= 2 * minutesInDay * fullWeeks;
			}
			
			// if the startCal is not in the same week as the endCal and does not
			// start on monday at work time start, remove one more weekend
			if (!startCal.isInSameWeekAsDate(endCal.getTime())
				&& (startCal.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY	|| startCal.timeOfDayInMinutes() != this.workTimeStartMinute()))
			{
				totalMinutes -= 2 * minutesInDay; 
			}
			
			
		}
		
		return totalMinutes;
	}
	
	public String minutesToTestString(long minutes) {
		int minutesInDay = this.workTimeEndMinute() - this.workTimeStartMinute();
		int daysInWeek = this.includeWeekends() ? 7 : 5;
		
		// For example, with 9:00 to 17:00 and 5 days, 2950 minutes gives 1 wk, 1 day, 1 hr and 10
		// mins.
		int weeks = (int)(minutes / (minutesInDay * daysInWeek));
		int days = (int)((minutes - (weeks * daysInWeek * minutesInDay)) / minutesInDay);
		int hours = (int)((minutes - ((weeks * daysInWeek * minutesInDay) + (days * minutesInDay))) / 60);
		int mins = (int)((minutes - ((weeks * daysInWeek * minutesInDay) + (days * minutesInDay))) % 60);
		
		return weeks + " wks " + days + " days " + hours + " hrs " + mins + " mins";
	}
	
	public String minutesToPrettyString(long minutesElapsed) {
		int minutesInDay = this.workTimeEndMinute() - this.workTimeStartMinute();
		int daysInWeek = this.includeWeekends() ? 7 : 5;
		
		int weeks = (int)(minutesElapsed / (minutesInDay * daysInWeek));
		int days = (int)((minutesElapsed - (weeks * daysInWeek * minutesInDay)) / minutesInDay);
		int hours = (int)((minutesElapsed 
							- ((weeks * daysInWeek * minutesInDay) 
								+ (days * minutesInDay))) / 60);
		int minutes = (int)((minutesElapsed 
							- ((weeks * daysInWeek * minutesInDay) 
								+ (days * minutesInDay))) % 60);
		
		String openTime = "";
		
		// Shows only the two largest units, and shows hours and minutes as hh:mm when under a day.
		if (weeks > 0) {
			openTime = weeks + " wk " + days + " dy";
		} else if (days > 0) {
			openTime = days + " dy " + hours + " hr";
		} else if (hours > 0) {
			openTime = (hours < 10 ? "0" : "") + hours + ":" + (minutes < 10 ? "0" : "") + minutes;
		} else {
			openTime = "00:" + (minutes < 10 ? "0" : "") + minutes;
		}
		
		return openTime;
	}
	
	public String toString() {
		return this.get(Calendar.YEAR) 
			+ "/" + (this.get(Calendar.MONTH)+1)
			+ "/" + this.get(Calendar.DATE)
			+ " " + this.get(Calendar.HOUR_OF_DAY)
			+ ":" + this.get(Calendar.MINUTE)
			+ ":" + this.get(Calendar.SECOND);
	}
	
	public static void main(String[] args) {
		_logger.info("BizHours test\n");
		
		WorkCalendar startCal = new WorkCalendar(2003, Calendar.JANUARY, 10, 16, 0, 0);
		WorkCalendar endCal = new WorkCalendar(2003, Calendar.JANUARY, 11, 16, 1, 0);
		
		startCal.setIncludeWeekends(false);
		
		long minutes = startCal.minutesOfWorkTimeUntilDate(endCal.getTime());
		
		_logger.info("minutes of work time = " + minutes + " = " 
			+ startCal.minutesToTestString(minutes));
		
	}
}
