/*
 * Edits a start and end timestamp as a date plus a minute of the day, writing the combined
 * timestamps back to the startDate and endDate bindings. takeValuesFromRequest seeds the input
 * fields from the current bindings, lets the form overwrite them through the setters, and then
 * rebuilds the bindings. appendToResponse clears the fields afterwards. All calendar arithmetic
 * uses the zone of the dateFormatter binding, or the JVM default.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.WorkCalendar;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSTimestamp;
import com.webobjects.foundation.NSTimestampFormatter;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class MDSDateTimeRangeSelection extends WOComponent {

	public MDSDateTimeRangeSelection(WOContext context) { super(context); }
	
	/** Bindings are read manually through valueForBinding. */
	public boolean synchronizesVariablesWithBindings() { return false; }

	private TimeZone timeZone() {
		TimeZone tz = TimeZone.getDefault();
		NSTimestampFormatter formatter = (NSTimestampFormatter)valueForBinding("dateFormatter");
		if (formatter != null)
			tz = TimeZone.getTimeZone(formatter.defaultFormatTimeZone().getID());
		return tz;
	}

	private Boolean _allowMultipleDays;
	public boolean allowMultipleDays() {
		if (_allowMultipleDays == null) {
			_allowMultipleDays = (Boolean)valueForBinding("allowMultipleDays");
			if (_allowMultipleDays == null) {
				_allowMultipleDays = Boolean.FALSE;
			}
		}
		return _allowMultipleDays.booleanValue();
	}
	public boolean endsOnSameDay() {
		boolean rtrnvalue = false;
		WorkCalendar wc1 = new WorkCalendar();
		wc1.setTimeZone(timeZone());
		wc1.setTime(dateValue());
		WorkCalendar wc2 = new WorkCalendar();
		wc2.setTimeZone(timeZone());
		wc2.setTime(endDateValue());
		// Same day means the same year and the same day of the year in the chosen zone.
		if (wc1.get(Calendar.YEAR) == wc2.get(Calendar.YEAR) &&
		    wc1.get(Calendar.DAY_OF_YEAR) == wc2.get(Calendar.DAY_OF_YEAR))
			rtrnvalue = true;

		return rtrnvalue;
	}

	public NSTimestamp dateValue() {
		return (NSTimestamp)valueForBinding("startDate");
	}
	NSTimestamp _dateValue = null;
	public void setDateValue(NSTimestamp date) { _dateValue = date; }

	public NSTimestamp endDateValue() {
		return (NSTimestamp)valueForBinding("endDate");
	}
	NSTimestamp _endDateValue = null;
	public void setEndDateValue(NSTimestamp date) { _endDateValue = date; }

	private Integer _minuteOfDayStart;
	public Integer minuteOfDayStart() {
		// The getters read the bindings, while the setters store submitted values in fields. What
		// the user enters is held apart until updateDateBindings combines it.
		return minuteOfDayForDate((NSTimestamp)valueForBinding("startDate"));
	}
	public void setMinuteOfDayStart(Integer minute) { _minuteOfDayStart = minute; }

	private Integer _minuteOfDayEnd;
	public Integer minuteOfDayEnd() {
		return minuteOfDayForDate((NSTimestamp)valueForBinding("endDate"));
	}
	public void setMinuteOfDayEnd(Integer minute) { _minuteOfDayEnd = minute; }

	private Integer minuteOfDayForDate(Date date) {
		// A null date counts as minute 0.
		Integer minuteOfDay = new Integer(0);
		if (date != null) {
			WorkCalendar cal = new WorkCalendar();
			cal.setTimeZone(timeZone());
			cal.setTime(date);
			minuteOfDay = new Integer(cal.timeOfDayInMinutes());
		}
		return minuteOfDay;
	}
	
	/**
	 * Set the new startDate and endDate values based on the values the user entered.
	 */
	private void updateDateBindings() {
		// Clearing the start date clears both bindings, whatever end was entered.
		if (_dateValue == null) {
			setValueForBinding(null, "startDate");
			setValueForBinding(null, "endDate");
		} else {
			WorkCalendar cal = new WorkCalendar();
			cal.setTimeZone(timeZone());
			cal.setTime(_dateValue);
			cal.setTimeOfDayInMinutes(_minuteOfDayStart);
			setValueForBinding(new NSTimestamp(cal.getTime()), "startDate");
			// if an end date was not selected, then we'll set it to be the date above
			if (_endDateValue == null) {
				_endDateValue = _dateValue;
			}
			// In single-day mode the end lands on the start date, or on the next day when the
			// start minute is later. For example, start 1320 (22:00) and end 120 (02:00) give an
			// end at 02:00 the following day. The entered end date is not used here.
			if (allowMultipleDays() == false) {
				// if the start minute is later than the end minute,
				// we add a day to the end day (as it must be the next day)
				if (_minuteOfDayStart.intValue() > _minuteOfDayEnd.intValue()) {
					cal.add(Calendar.DATE, 1);
				}
				cal.setTimeOfDayInMinutes(_minuteOfDayEnd);
				setValueForBinding(new NSTimestamp(cal.getTime()), "endDate");
			// users can select multiple days
			} else {
				WorkCalendar endCal = new WorkCalendar();
				endCal.setTimeZone(timeZone());
				endCal.setTime(_endDateValue);
				endCal.setTimeOfDayInMinutes(_minuteOfDayEnd);
				// With multiple days allowed, an end before the start is moved up to the start.
				// For example, a start at 600 and an end at 540 on the same day both become 10:00.
				if (endCal.getTime().before(cal.getTime())) {
					endCal.setTime(cal.getTime());
				}
				setValueForBinding(new NSTimestamp(endCal.getTime()), "endDate");
			}
		}
	}

    /** public method called during the request-response loop to get component
     * values from the request.
     */
	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		_dateValue = (NSTimestamp)valueForBinding("startDate");
		_endDateValue = (NSTimestamp)valueForBinding("endDate");
		// Seeding from the bindings first keeps any values the form does not submit, so
		// updateDateBindings can rely on both minutes being non-null.
		_minuteOfDayStart = minuteOfDayForDate((NSTimestamp)valueForBinding("startDate"));
		_minuteOfDayEnd = minuteOfDayForDate((NSTimestamp)valueForBinding("endDate"));
		super.takeValuesFromRequest(aRequest, aContext);
		updateDateBindings();
	}
	
    /** public method called during the request-response loop to build
     * the response object.
     */
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		super.appendToResponse(aResponse, aContext);
		_dateValue = null;
		_minuteOfDayStart= null;
		_minuteOfDayEnd= null;
		_allowMultipleDays = null;
	}
}
