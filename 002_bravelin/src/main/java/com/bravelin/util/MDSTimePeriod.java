package com.bravelin.util;

import com.webobjects.foundation.NSTimestamp;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * A period of time given as an amount of a unit such as {@link #DAYS days} or {@link #HOURS hours}, or
 * {@link #NEVER never}. A WorkCalendar is used to turn the period into work minutes or a timestamp.
 * @see WorkCalendar
 */
public class MDSTimePeriod implements Serializable, Cloneable
	{		
	/** Special designation for time periods where time denotes 'Never'. */
	public static final transient Integer NEVER = new Integer(-1);
	public static final transient Integer HOURS = new Integer(1);
	public static final transient Integer DAYS = new Integer(2);
	public static final transient Integer WEEKS = new Integer(3);
	public static final transient Integer MONTHS = new Integer(4);
	public static final transient Integer MINUTES = new Integer(5);
	private Integer _amount;
	private Integer _unit;
	
	/** Creates a time period of 'Never'. */
	public MDSTimePeriod()
		{
		setAmount(NEVER);
		setUnit(HOURS);
		}
	/**
	 * Complementary to the default constructor for hand-creation of a MDSTimePeriod.
	 * @param amount <code>Integer</code> amount for length of period (number of units of unit based time).
	 * @param unit <code>Integer</code> unit describing the first argument.
	 */
	public MDSTimePeriod(Integer amount, Integer unit)
		{
		setAmount(amount);
		setUnit(unit);
		}
	
	/** Clone implementation allows objects to be copied to their values at the moment of cloning. */
	public Object clone()
		{
		return new MDSTimePeriod(amount(), unit());
		}
		
	// Properties
	/** Amount of time, in units given by {@link #unit() unit}. */
	public Integer amount()
		{
		Integer dummy = new Integer(0);
		dummy = _amount;
		_amount = dummy;
		return _amount;
		}
	/** Units of time to be associated with this MDSTimePeriod's value. */
	public Integer unit()
		{
		if(isNever())
			_unit = HOURS;
		return _unit;
		}
	
	public void setAmount(Integer amount)
		{
		_amount = (amount == null ) ? NEVER : amount;
		}
		
	/** Set the unit value of this time period. */
	public void setUnit(Integer unit)
		{
		_unit = unit;
		}

	
	// Convenience
	public boolean isNever()
		{
		return (amount().equals(NEVER));
		}
	
	/** Returns the unit of time specified as a lowercase display string, or an empty string for 'Never'. */
	public String unitString()
		{
		String s;

		if(isNever())
			s = "";
		else
			{
			if(unit() == null)
				throw new IllegalStateException("Attempt to generate unit string from null unit.");
			
		if(MINUTES.equals(unit()))
			if(amount().intValue() == 1)
				s = "min";
			else
				s = "mins";
		else if(HOURS.equals(unit()))
			if(amount().intValue() == 1)
				s = "hr";
			else
				s = "hrs";
		else if(DAYS.equals(unit()))
			if(amount().intValue() == 1)
				s = "day";
			else
				s = "days";
		else if(WEEKS.equals(unit()))
			if(amount().intValue() == 1)
				s = "wk";
			else
				s = "wks";
		else if(MONTHS.equals(unit()))
			if(amount().intValue() == 1)
				s = "month";
			else
				s = "months";
		else
			throw new IllegalStateException("Unit id " + unit() + " not recognized.");
		
			}
		return s;
		}

	/** Returns the contents of this time period as a display String. */
	public String toString()
		{
		String str;
		
		if(isNever())
			str = "Never";
		else
			str = "" + amount() + " " + unitString();
		
		return str;
		}		

	/**
	* Returns a copy of this MDSTimePeriod, converted to the specified <code>toUnit</code>, rounding half up. 
	* @param toUnit the unit this time period is to be expressed in, 
	*	the constants defined in the class, such as {@link #MINUTES MINUTES}.
	* @param cal the calendar to use for calculating the work time in the time period. 
	*/
	public MDSTimePeriod convertedToUnit(Integer toUnit, WorkCalendar cal)
		{
		return ((MDSTimePeriod)clone()).convertedToUnit(toUnit, cal, BigDecimal.ROUND_HALF_UP);
		}
	
	/**
	* Returns a copy of this MDSTimePeriod, converted to the specified <code>toUnit</code>. 
	* @param toUnit the unit this time period is to be expressed in, 
	*	the constants defined in the class, such as {@link #MINUTES MINUTES}.
	* @param cal the calendar to use for calculating the work time in the time period. 
	* @param roundingMode a <code>BigDecimal</code> rounding mode, see
	*	{@link java.math.BigDecimal#divide(java.math.BigDecimal,int) BigDecimal#divide(java.math.BigDecimal,int)}.
	*/
	public MDSTimePeriod convertedToUnit(Integer toUnit, WorkCalendar cal, int roundingMode)
		{
		MDSTimePeriod r = (MDSTimePeriod)clone();
		r.convertToUnit(toUnit, cal, roundingMode);
		return r;
		}
	
	/**
	* Converts this MDSTimePeriod to the specified <code>toUnit</code>, rounding half up. 
	* @param toUnit the unit this time period is to be expressed in, 
	*	the constants defined in the class, such as {@link #MINUTES MINUTES}.
	* @param cal the calendar to use for calculating the work time in the time period. 
	*/
	public void convertToUnit(Integer toUnit, WorkCalendar cal)
		{
		convertToUnit(toUnit, cal, BigDecimal.ROUND_HALF_UP);
		}
	
	/**
	* Converts this MDSTimePeriod to the specified <code>toUnit</code>. 
	* @param toUnit the unit this time period is to be expressed in, 
	*	the constants defined in the class, such as {@link #MINUTES MINUTES}.
	* @param cal the calendar to use for calculating the work time in the time period. 
	* @param roundingMode a <code>BigDecimal</code> rounding mode, see
	*	{@link java.math.BigDecimal#divide(java.math.BigDecimal,int) BigDecimal#divide(java.math.BigDecimal,int)}.
	*/
	public void convertToUnit(Integer toUnit, WorkCalendar cal, int roundingMode)
		{
		if(!isNever() && !unit().equals(toUnit))
			{
			BigDecimal divisor = null;
			
			// Simplified conversion: months are treated as four work weeks.
			if(MINUTES.equals(toUnit))
				divisor = new BigDecimal(1D);
			else if(HOURS.equals(toUnit))
				divisor = new BigDecimal((double)60);
			else if(DAYS.equals(toUnit))
				divisor = new BigDecimal((double)cal.minutesInWorkDay());
			else if(WEEKS.equals(toUnit))
				divisor = new BigDecimal((double)(cal.minutesInWorkDay() * cal.workDaysInWeek()));
			else if(MONTHS.equals(toUnit))
				// four work weeks
				divisor = new BigDecimal((double)(cal.minutesInWorkDay() * cal.workDaysInWeek() * 4));
			else
				throw new IllegalArgumentException("Attempt to convert to unrecognized unit type '" + toUnit + "'");
			
			BigDecimal dividend = new BigDecimal((double)workMinutesFromWorkCalendarDate(cal));
			BigDecimal quotient = dividend.divide(divisor, roundingMode);
			setAmount(new Integer(quotient.intValue()));
			
			setUnit(toUnit);
			}
		}
	
	/**
	 * Returns an NSTimestamp this MDSTimePeriod's work time ahead of the supplied calendar's date, or
	 * {@link NSTimestamp#DistantFuture} for 'Never'.
	 */
	public NSTimestamp timeFromWorkCalendarDate(WorkCalendar startCal)
		{
		NSTimestamp time;
		if(isNever())
			time = NSTimestamp.DistantFuture;
		else
			{
			long workMinutes = workMinutesFromWorkCalendarDate(startCal);
			
			time = new NSTimestamp(startCal.dateForWorkMinutesAhead((int)workMinutes));
			}
		return time;
		}
	
	/**
	 * Returns the number of work minutes in this time period, or -1 for 'Never'.
	 * @param startCal <code>WorkCalendar</code> instance to be used for providing the "start" moment
	 * and a definition of work time to be used for calculating the number of minutes.
	 * @see #amount()
	 * @see #unit()
	 */
	public long workMinutesFromWorkCalendarDate(WorkCalendar startCal)
		{
		if((unit() == null) || (amount() == null))
			throw new IllegalArgumentException("Attempt to calculate minutes without unit and amount.");
		
		int timeNumber = amount();
		long minutes = 0;
		if(isNever())
			{
			minutes = -1;
			}
		else if(MINUTES.equals(unit()))
			{
			minutes = timeNumber;
			}
		else if(HOURS.equals(unit()))
			{
			minutes = timeNumber * 60;
			}
		else if(DAYS.equals(unit()))
			{
			int workTimeEndMinute = startCal.workTimeEndMinute();
			int workTimeStartMinute = startCal.workTimeStartMinute();
			int minutesInDay = (workTimeEndMinute - workTimeStartMinute);
			minutes = minutesInDay * timeNumber;
			}
		else if(WEEKS.equals(unit()))
			{
			NSTimestamp endTime = new NSTimestamp(startCal.dateForWeeksAhead(timeNumber));
			minutes = startCal.minutesOfWorkTimeUntilDate(endTime);
			}
		else if(MONTHS.equals(unit()))
			{
			NSTimestamp endTime = new NSTimestamp(startCal.dateForMonthsAhead(timeNumber));
			minutes = startCal.minutesOfWorkTimeUntilDate(endTime);
			}
		return minutes;
		}					
	}
