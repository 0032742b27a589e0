package com.bravelin.util;

import com.webobjects.foundation.NSTimestamp;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

/**
 * <h2>MDSTimePeriod</h2> is a utility class for converting units of time and
 * calculating times in the past/future.
 */
public class MDSTimePeriod implements Serializable, Cloneable {

    /** logging support */
    private static transient Logger _logger = LoggerUtils.getLogger(MDSTimePeriod.class);
    private static final long serialVersionUID = 5670940709304933437L;

    /** Constant specifying a unit of 'never'.  */
    public static final transient Integer NEVER = new Integer(-1);
    /** Constant specifying a unit of 'hours'.  */
    public static final transient Integer HOURS = new Integer(1);
    /** Constant specifying a unit of 'days'.  */
    public static final transient Integer DAYS = new Integer(2);
    /** Constant specifying a unit of 'weeks'.  */
    public static final transient Integer WEEKS = new Integer(3);
    /** Constant specifying a unit of 'months'.  */
    public static final transient Integer MONTHS = new Integer(4);
    /** Constant specifying a unit of 'minutes'.  */
    public static final transient Integer MINUTES = new Integer(5);
    /** Constant specifying a unit of 'years'.  */
    public static final transient Integer YEARS = new Integer(6);

    /** Constant specifying forward direction in time.  */
    public static final transient int FORWARD = 1;
    /** Constant specifying backward direction in time.  */
    public static final transient int BACKWARD = 2;


    /**
     * The amount counts units of the unit code. NEVER (-1) means no period at all, and the time
     * methods then return DistantFuture, DistantPast or -1 minutes. Unit codes are compared with
     * equals(), so any Integer with the same value matches.
     */
    private Integer _amount;
    private Integer _unit;

    /** Constructs a new MDSTimePeriod with unit of hours and amount of never. */
    public MDSTimePeriod() {
        setAmount(MDSTimePeriod.NEVER);
        setUnit(MDSTimePeriod.HOURS);
    }

    /**
     * Convenience constructor for creating an MDSTimePeriod based on the
     * passed in amount and unit.
     * @param amount the number of time units we are interested in
     * @param unit one of HOURS, DAYS, etc... listed above
     */
    public MDSTimePeriod(Integer amount, Integer unit) {
        setAmount(amount);
        setUnit(unit);
    }

    public Object clone() {
        // Built through the constructor from the normalized getters, so a null amount becomes
        // NEVER and a never period gets HOURS. The Integer values are shared, which is harmless
        // because Integer is immutable.
        return new MDSTimePeriod(this.amount(),this.unit());
    }

    /** The number of time units (amount).  Defaults to -1 (never). */
    public Integer amount() {
        // A null field reads as NEVER, so callers never see a null amount.
        return (_amount == null) ? MDSTimePeriod.NEVER : _amount;
    }

    /** Unit of time (hours, days, etc).  Always specified as Integer constants listed above. */
    public Integer unit() {
        // Only a never period gets a default unit, and that default is stored. A counted period
        // with no unit still returns null, which unitString() shows as hrs and
        // minutesFromCalendarDate() rejects.
        if (this.isNever() && (_unit == null)) {
            _unit = MDSTimePeriod.HOURS;
        }
        return _unit;
    }

    /** Sets the number of time units (amount).  */
    public void setAmount(Integer amount) {
        _amount = (amount == null) ? MDSTimePeriod.NEVER : amount;
    }

    /** Sets the unit of time (hours, days, etc).  Specified as Integer constant listed above. */
    public void setUnit(Integer unit) {
        _unit = unit;
    }

    /** Returns true if the amount() is MDSTimePeriod.NEVER */
    public boolean isNever() {
        return this.amount().equals(MDSTimePeriod.NEVER);
    }

    public String unitString() {
        String result;
        // Only exactly 1 takes the singular form; 0 and negative amounts use the plural.
        boolean isSingular = new Integer(1).equals(this.amount());
        if (this.isNever()) {
            result = "";
        } else if (this.unit() == null) {
            result = "hrs";
        } else {
            if (MDSTimePeriod.MINUTES.equals(this.unit())) {
                result = isSingular ? "min": "mins";
            } else if (MDSTimePeriod.HOURS.equals(this.unit())) {
                result = isSingular ? "hr": "hrs";
            } else if (MDSTimePeriod.DAYS.equals(this.unit())) {
                result = isSingular ? "day": "days";
            } else if (MDSTimePeriod.WEEKS.equals(this.unit())) {
                result = isSingular ? "wk": "wks";
            } else if (MDSTimePeriod.MONTHS.equals(this.unit())) {
                result = isSingular ? "month": "months";
            } else if (MDSTimePeriod.YEARS.equals(this.unit())) {
                result = isSingular ? "year": "years";
            } else {
                throw new IllegalStateException("Unit id " + this.unit() + " not recognized.");
            }
        }
        return result;
    }

    /** Returns the time period as a human readable String. */
    public String toString() {
        String result;
        if (this.isNever()) {
            result = "Never";
        } else {
            result = "" + this.amount() + " " + this.unitString();
        }
        return result;
    }

    /**
     * Returns the number of minutes represented by this time period,
     * calculated from the current time in a plain GregorianCalendar (24 hours
     * per day).
     */
    public int inMinutes() {
        // Months and years depend on today's date. For example, 1 month from 31 January in a
        // non-leap year ends on 28 February, giving 28 * 1440 = 40320.
        return this.convertedToUnit(MDSTimePeriod.MINUTES, new GregorianCalendar()).amount().intValue();
    }

    /** Returns a new MDSTimePeriod in the passed in units.  Will round the
     * result based on BigDecimal.ROUND_HALF_UP.
     * @param toUnit the units to changed to... HOURS, DAYS, etc
     * @param cal - Calendar to calculate the time in
     */
    public MDSTimePeriod convertedToUnit(Integer toUnit, Calendar cal) {
        // The receiver is left unchanged; the result is a separate copy.
        return ((MDSTimePeriod)this.clone()).convertedToUnit(toUnit, cal, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Returns a new MDSTimePeriod in the passed in units using the passed in
     * rounding mode.
     * @param toUnit the units to changed to... HOURS, DAYS, etc
     * @param cal - Calendar to calculate the time in
     * @param roundingMode the rounding mode to apply for the division.
     * @see java.math
     */
    public MDSTimePeriod convertedToUnit(Integer toUnit, Calendar cal, int roundingMode) {
        MDSTimePeriod timePeriod = (MDSTimePeriod)this.clone();
        timePeriod.convertToUnit(toUnit, cal, roundingMode);
        return timePeriod;
    }

    /**
     * Changes the units (amount/unit) to the passed in units using
     * BigDecimal.ROUND_HALF_UP.  Using this method is the same as passing in
     * BigDecimal.ROUND_HALF_UP.
     * @param toUnit the units to changed to... HOURS, DAYS, etc
     * @param cal - Calendar to calculate the time in
     */
    public void convertToUnit(Integer toUnit, Calendar cal) {
        this.convertToUnit(toUnit, cal, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Changes the units (amount/unit) to the passed in units.  Takes into
     * account the work days/hours if the passed in calendar is a WorkCalendar.
     * @param toUnit the units to changed to... HOURS, DAYS, etc
     * @param cal - Calendar to calculate the time in
     * @param roundingMode the rounding mode to apply for the division.
     * @see java.math
     */
    public void convertToUnit(Integer toUnit, Calendar cal, int roundingMode) {
        WorkCalendar workCal = (cal instanceof WorkCalendar) ? (WorkCalendar)cal : null;
        // Returning early also skips rounding, so an amount already in the target unit comes back
        // exactly as stored.
        if (this.isNever() || this.unit().equals(toUnit)) {
            // If we are never, we cannot go from never to any other units.
            return;
        }
        // The divisor is minutes per target unit. Months are taken as 4 weeks here, while
        // minutesFromCalendarDate() counts real calendar months. So 1 year from a non-leap start
        // (525600 minutes) becomes 525600 / 40320 = 13.04, which rounds to 13 months.
        BigDecimal divisor = null;
        if (MDSTimePeriod.MINUTES.equals(toUnit)) {
            divisor = new BigDecimal(1);
        } else if (MDSTimePeriod.HOURS.equals(toUnit)) {
            divisor = new BigDecimal(60);
        } else if (MDSTimePeriod.DAYS.equals(toUnit)) {
            if (cal instanceof WorkCalendar) {
                divisor = new BigDecimal(workCal.minutesInWorkDay());
            } else {
                divisor = new BigDecimal(24 * 60);
            }
        } else if (MDSTimePeriod.WEEKS.equals(toUnit)) {
            if (cal instanceof WorkCalendar) {
                divisor = new BigDecimal(workCal.minutesInWorkDay() * workCal.workDaysInWeek());
            } else {
                divisor = new BigDecimal(7 * 24 * 60);
            }
        } else if (MDSTimePeriod.MONTHS.equals(toUnit)) {
            if (cal instanceof WorkCalendar) {
                divisor = new BigDecimal(workCal.minutesInWorkDay() * workCal.workDaysInWeek() * 4);
            } else {
                divisor = new BigDecimal(4 * 7 * 24 * 60);
            }
        } else if (MDSTimePeriod.YEARS.equals(toUnit)) {
            // A year is taken as 52.177457 weeks.
            if (cal instanceof WorkCalendar) {
                // 52.177457 * 10080 gives about 525948.77 minutes per plain year, so 525600
                // minutes divides to 0.9993 and rounds half up to 1 year.
                divisor = new BigDecimal(workCal.minutesInWorkDay() * workCal.workDaysInWeek() * 52.177457);
            } else {
                divisor = new BigDecimal(52.177457 * 7 * 24 * 60);
            }
        } else {
            throw new IllegalArgumentException("Attempt to convert to unrecognized unit type '" + toUnit + "'");
        }
        // We always calculate how many minutes we have, then divide to get much we have of the passed in unit.
        this.setAmount(new Integer(new BigDecimal((double)minutesFromCalendarDate(cal)).divide(divisor,roundingMode).intValue()));
        // The minute count has scale 0, so the quotient is a whole number. For example, 90 minutes
        // to HOURS is 1.5, giving 2 with ROUND_HALF_UP and 1 with ROUND_DOWN. Minutes are counted
        // forward from cal, so for months and years the result depends on its date.
        this.setUnit(toUnit);
    }

    /**
     * Returns a time from today's date that is the amount of time from now.
     * For example, if your time period represents 4 weeks, this method returns
     * a timestamp equal to 4 weeks from the current time.
     */
    public NSTimestamp timeFromNow() {
        // Uses a plain GregorianCalendar in the default time zone, so work calendar rules never
        // apply on this path.
        return this.timeFromDate(new NSTimestamp());
    }

    /**
     * Returns the time that is this time period before the passed in calendar
     * date, rounded down to the beginning of the period's unit (minute, hour,
     * day, week, month or year).
     */
    public NSTimestamp timeRoundedToBeginningOfTimePeriodBeforeCalendarDate(Calendar cal) {
        NSTimestamp exactTime = this.timeBeforeCalendarDate(cal);
        // Rounding happens on a clone, so the caller's calendar is untouched, and the clone keeps
        // cal's class and time zone.
        Calendar roundedCal = (Calendar)cal.clone();
        roundedCal.setTime(exactTime);
        NSTimestamp roundedTime;
        if (this.isNever()) {
            roundedTime = NSTimestamp.DistantPast;
        } else {
            // A counted period with a null unit skips rounding and returns the exact time.
            if (this.unit() != null) {
                if (MDSTimePeriod.MINUTES.equals(this.unit())) {
                    // Milliseconds are not cleared for any unit, so rounded times keep the
                    // millisecond part of exactTime.
                    roundedCal.set(Calendar.SECOND,0);
                } else if (MDSTimePeriod.HOURS.equals(this.unit())) {
                    roundedCal.set(Calendar.MINUTE,0);
                    roundedCal.set(Calendar.SECOND,0);
                } else if (MDSTimePeriod.DAYS.equals(this.unit())) {
                    roundedCal.set(Calendar.HOUR_OF_DAY,0);
                    roundedCal.set(Calendar.MINUTE,0);
                    roundedCal.set(Calendar.SECOND,0);
                } else if (MDSTimePeriod.WEEKS.equals(this.unit())) {
                    // Moves to the first day of the week cal is in, as given by cal's
                    // first-day-of-week setting.
                    roundedCal.set(Calendar.DAY_OF_WEEK,roundedCal.getFirstDayOfWeek());
                    roundedCal.set(Calendar.HOUR_OF_DAY,0);
                    roundedCal.set(Calendar.MINUTE,0);
                    roundedCal.set(Calendar.SECOND,0);
                } else if (MDSTimePeriod.MONTHS.equals(this.unit())) {
                    roundedCal.set(Calendar.DAY_OF_MONTH,1);
                    roundedCal.set(Calendar.HOUR_OF_DAY,0);
                    roundedCal.set(Calendar.MINUTE,0);
                    roundedCal.set(Calendar.SECOND,0);
                } else if (MDSTimePeriod.YEARS.equals(this.unit())) {
                    roundedCal.set(Calendar.DAY_OF_YEAR,1);
                    roundedCal.set(Calendar.HOUR_OF_DAY,0);
                    roundedCal.set(Calendar.MINUTE,0);
                    roundedCal.set(Calendar.SECOND,0);
                } else {
                    throw new IllegalStateException("Unit id " + this.unit() + " not recognized.");
                }
            }
            roundedTime = new NSTimestamp(roundedCal.getTime());
        }
        _logger.debug("MDSTimePeriod.timeRoundedToBeginningOfTimePeriodBeforeCalendarDate(): Rounded from " + exactTime + " to " + roundedTime);
        return roundedTime;
    }

    /**
     * Returns a time a date that is amount of time from date.  For example,
     * if your time period represents 3 days, this method returns a timestamp
     * equal to the passed in date + 3 days.  Use this if you have a calendar
     * reference start time (like the beginning of the day) to work from
     * instead of the current time.
     */
    public NSTimestamp timeFromDate(NSTimestamp date) {
        // A fresh GregorianCalendar means months and years follow the default time zone and a
        // plain 24-hour day.
        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        return this.timeFromCalendarDate(cal);
    }


    /** Returns the amount of time ago (into the past) from the current time. */
    public NSTimestamp timeBeforeNow() {
        return this.timeBeforeDate(new NSTimestamp());
    }

    /** Returns the amount of time ago (into the past) from the passed in date. */
    public NSTimestamp timeBeforeDate(NSTimestamp date) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        return this.timeBeforeCalendarDate(cal);
    }

    /**
     * Returns the time into the future from the passed in calendar.  Uses the
     * minute count from minutesFromCalendarDate() to get the time.
     */
    public NSTimestamp timeFromCalendarDate(Calendar startCal) {
        NSTimestamp time;
        // A never period has no end, so it maps to DistantFuture.
        if (this.isNever()) {
            time = NSTimestamp.DistantFuture;
        } else {
            // Narrowed to int for Calendar.add and the work calendar lookup. A WorkCalendar counts
            // only work minutes ahead; a plain calendar adds wall-clock minutes to a clone,
            // leaving startCal unchanged.
            int minutes = (int)this.minutesFromCalendarDate(startCal);
            if (startCal instanceof WorkCalendar) {
                time = new NSTimestamp(((WorkCalendar)startCal).dateForWorkMinutesAhead(minutes));
            } else {
                Calendar cal = (Calendar)startCal.clone();
                cal.add(Calendar.MINUTE,minutes);
                time = new NSTimestamp(cal.getTime());
            }
        }
        return time;
    }

    /**
     * Returns the time into the past from the passed in calendar.  Uses the
     * minute count from minutesBeforeCalendarDate() to get the time.
     */
    public NSTimestamp timeBeforeCalendarDate(Calendar startCal) {
        NSTimestamp time;
        if (this.isNever()) {
            // A never period reaches back without limit, so it maps to DistantPast.
            time = NSTimestamp.DistantPast;
        } else {
            // Uses the BACKWARD count, which for WorkCalendar weeks, months and years is measured
            // over the span before startCal and can differ from the forward count.
            int minutes = (int)this.minutesBeforeCalendarDate(startCal);
            _logger.debug("MDSTimePeriod.timeBeforeCalendarDate(): date = " + startCal.getTime() + ", minutes = " + minutes);
            if (startCal instanceof WorkCalendar) {
                time = new NSTimestamp(((WorkCalendar)startCal).dateForWorkMinutesBehind(minutes));
                _logger.debug("  time = " + time);
            } else {
                Calendar cal = (Calendar)startCal.clone();
                cal.add(Calendar.MINUTE,-minutes);
                time = new NSTimestamp(cal.getTime());
            }
        }
        return time;
    }

    /**
     * Returns the number of minutes represented by this time period after
     * the passed in calendar date.
     */
    public long minutesFromCalendarDate(Calendar startCal) {
        return this.minutesFromCalendarDate(startCal,MDSTimePeriod.FORWARD);
    }

    /**
     * Returns the number of minutes represented by this time period before
     * the passed in calendar date.
     */
    public long minutesBeforeCalendarDate(Calendar startCal) {
        return this.minutesFromCalendarDate(startCal,MDSTimePeriod.BACKWARD);
    }

    /**
     * Returns the number of minutes represented by this time period before or
     * after the passed in calendar date.  All math is calculated from the
     * passed Calendar.  This method handles weeks, days, hours no differently
     * than minutes in that it means a specific number of minutes.  These are
     * NOT calendar days/weeks in a literal sense but a 7 * 24 style day/week.
     * However months and years and handled as they are on a calendar - WARNING
     * 5 months does not mean 5 * 4 weeks * 7 days... rather just 5 months
     * as on a calendar.
     */
    public long minutesFromCalendarDate(Calendar startCal, int direction) {
        long minutes = 0;
        // amount() is never null, so this only rejects a counted period whose unit was set to
        // null.
        if (this.unit() == null || this.amount() == null) {
            throw new IllegalArgumentException("Attempt to calculate minutes without unit and amount.");
        }
        int timeNumber = this.amount().intValue();
        WorkCalendar workStartCal = (startCal instanceof WorkCalendar) ? (WorkCalendar)startCal : null;
        // A never period yields -1 whatever the unit or calendar.
        if (this.isNever()) {
            return -1;
        }
        if (MDSTimePeriod.MINUTES.equals(this.unit())) {
            minutes = timeNumber;
        } else if (MDSTimePeriod.HOURS.equals(this.unit())) {
            minutes = timeNumber * 60;
        } else if (MDSTimePeriod.DAYS.equals(this.unit())) {
            int minutesInDay;
            if (startCal instanceof WorkCalendar) {
                int workTimeEndMinute = workStartCal.workTimeEndMinute();
                int workTimeStartMinute = workStartCal.workTimeStartMinute();
                // A work day runs from workTimeStartMinute to workTimeEndMinute. For example, 540
                // to 1020 gives 480 minutes, so 3 work days are 1440 minutes.
                minutesInDay = workTimeEndMinute - workTimeStartMinute;
            } else {
                minutesInDay = 24 * 60;
            }
            minutes = (minutesInDay * timeNumber);
        } else if (MDSTimePeriod.WEEKS.equals(this.unit())) {
            if (startCal instanceof WorkCalendar) {
                // On a WorkCalendar, weeks, months and years count only the work minutes between
                // startCal and the date that many units ahead or behind.
                NSTimestamp endTime = new NSTimestamp((direction == FORWARD) ? workStartCal.dateForWeeksAhead(timeNumber) : workStartCal.dateForWeeksBehind(timeNumber));
                if (direction == FORWARD) {
                    minutes = workStartCal.minutesOfWorkTimeUntilDate(endTime);
                } else {
                    minutes = workStartCal.minutesOfWorkTimeAfterDate(endTime);
                }
            } else {
                minutes = 7 * 24 * 60 * timeNumber;
            }
        } else if (MDSTimePeriod.MONTHS.equals(this.unit())) {
            if (startCal instanceof WorkCalendar) {
                NSTimestamp endTime = new NSTimestamp((direction == FORWARD) ? workStartCal.dateForMonthsAhead(timeNumber) : workStartCal.dateForMonthsBehind(timeNumber));
                _logger.debug("MDSTimePeriod.minutesFromCalendarDate(): startCal = " + startCal.getTime() + " timeNumber = " + timeNumber + " endTime = " + endTime);
                if (direction == FORWARD) {
                    minutes = workStartCal.minutesOfWorkTimeUntilDate(endTime);
                } else {
                    minutes = workStartCal.minutesOfWorkTimeAfterDate(endTime);
                }
                _logger.debug("  minutesOfWorkTimeUntil/AfterDate = " + minutes);
            } else {
                // On a plain calendar, the span is measured forward or backward from startCal
                // according to direction. Month lengths and DST changes are included, and the
                // millisecond difference is truncated to whole minutes.
                Calendar endCal = (Calendar)startCal.clone();
                endCal.add(Calendar.MONTH,(direction == FORWARD) ? timeNumber : -timeNumber);
                minutes = ((direction == FORWARD) ? 1 : -1) * (endCal.getTime().getTime() - startCal.getTime().getTime()) / (60 * 1000);
            }
        } else if (MDSTimePeriod.YEARS.equals(this.unit())) {
            if (startCal instanceof WorkCalendar) {
                NSTimestamp endTime = new NSTimestamp((direction == FORWARD) ? workStartCal.dateForYearsAhead(timeNumber) : workStartCal.dateForYearsBehind(timeNumber));
                if (direction == FORWARD) {
                    minutes = workStartCal.minutesOfWorkTimeUntilDate(endTime);
                } else {
                    minutes = workStartCal.minutesOfWorkTimeAfterDate(endTime);
                }
            } else {
                Calendar endCal = (Calendar)startCal.clone();
                endCal.add(Calendar.YEAR,(direction == FORWARD) ? timeNumber : -timeNumber);
                minutes = ((direction == FORWARD) ? 1 : -1) * (endCal.getTime().getTime() - startCal.getTime().getTime()) / (60 * 1000);
            }
        }
        // An unrecognized non-null unit falls through every branch and returns 0.
        return minutes;
    }
}
