/*
 * A WebObjects component that edits one timestamp binding as two parts, a day and a minute of the
 * day. During appendToResponse it clears its per-render caches, reads the "date" binding and
 * splits it into the public day and minuteOfDay fields that the template works with. During
 * takeValuesFromRequest, when edit mode is on, it joins those fields back into a timestamp and
 * writes it to "date". Both directions use the same time zone, taken from the bound formatter or
 * else the JVM default, so a split followed by a join uses one zone throughout.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.WorkCalendar;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSTimestamp;
import com.webobjects.foundation.NSTimestampFormatter;

import java.util.TimeZone;

import org.apache.log4j.Logger;

public class MDSDateTimeSelection extends WOComponent {

	private Logger _logger = LoggerUtils.getLogger(MDSDateTimeSelection.class); 

	private static final String _DATE_FORMATTER_KEY = "dateFormatter";
	private static final String _DATE_VALUE_KEY = "date";
	private static final String _EDIT_MODE_KEY = "editMode";
	private static final String _DISPLAY_STRING_IF_NULL_KEY = "displayStringIfNull";
	
	private Boolean _editMode;
	private NSTimestampFormatter _dateFormatter;
	NSTimestamp _dateValue;
	private String _displayStringIfNull;
	/**
	 * Set from the bound date on each render and changed by the template on submit; it is joined
	 * with day in _dateFromDayAndTimeBindings.
	 */
	public Number minuteOfDay;
	public NSTimestamp day;

	private TimeZone _timeZone;
	
	/**
	 * Bindings are not synchronized automatically; they are read and written manually
	 * in the takeValuesFromRequest...appendToResponse phases.
	 */
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}
	
    public MDSDateTimeSelection(WOContext context) {
        super(context);
    }

	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest, aContext);
		if (Boolean.TRUE.equals(editMode())) {
			// The joined value always overwrites the binding, so an empty day clears the bound
			// date to null.
			setValueForBinding(_dateFromDayAndTimeBindings(),_DATE_VALUE_KEY);
		}
	}

	public void appendToResponse(WOResponse aResponse, WOContext aContext) {

		// reset cacheable values
		_dateValue = null;
		// The cached values are cleared so that each render reads the current bindings instead of
		// values left from an earlier render.
		_dateFormatter = null;
		_timeZone = null;
		_editMode = null;
		_displayStringIfNull = null;
		
		// Taking advantage of state not saved between requests, store value on which
		// selections in "day" and "minuteOfDay" will be based.
		day = dateValue() == null ? null : (NSTimestamp) dateValue().clone();
		// A null date gives a minuteOfDay of 0.
		minuteOfDay = new Integer(_minuteOfDayFromTimestampAndTimeZone(dateValue(),_timeZone()));

		super.appendToResponse(aResponse, aContext);
	}
	
	public Boolean editMode() {
		if (_editMode == null)
		{
			// The cast means a non-Boolean value for this binding throws ClassCastException. When
			// the binding is missing, the component stays editable by default.
			_editMode = (Boolean) valueForBinding(_EDIT_MODE_KEY);
			if (_editMode == null) {
				_editMode = Boolean.TRUE;
			}
		}
		return _editMode;
	}

	public NSTimestampFormatter dateFormatter() {
		if (_dateFormatter == null) 
		{
			_dateFormatter = (NSTimestampFormatter) valueForBinding(_DATE_FORMATTER_KEY);
		}
		return _dateFormatter;
	}
	
	public NSTimestamp dateValue() {
		if (_dateValue == null)
		{
			_dateValue = (NSTimestamp) valueForBinding(_DATE_VALUE_KEY);
		}
		return _dateValue;
	}

	public String displayStringIfNull() {
		if (_displayStringIfNull == null) {
			_displayStringIfNull = (String) valueForBinding(_DISPLAY_STRING_IF_NULL_KEY);
			if (_displayStringIfNull == null) {
				// The empty-string default means callers always get a non-null string.
				_displayStringIfNull = "";
				
			}
		}
		return _displayStringIfNull;
	}
	
	private TimeZone _timeZone() { 
		if (_timeZone == null) {
			_timeZone = TimeZone.getDefault();
			// With a formatter bound, its default format zone (passed through
			// calendarSafeTimeZone) replaces the JVM default.
			if (dateFormatter() != null) {
				_timeZone = MDSUtils.calendarSafeTimeZone(dateFormatter().defaultFormatTimeZone());
			}
		}
		return _timeZone;
	}
	
	private NSTimestamp _dateFromDayAndTimeBindings() {
		
		_logger.debug("MDSDateTimeSelection._dateFromDayAndTimeBindings(): day = " + this.day + " _minuteOfDay = " + this.minuteOfDay);
		
		NSTimestamp date = null;
		WorkCalendar cal = null;

		// With no day there is no date, even if minuteOfDay is set.
		if (this.day != null) {
		
			cal = new WorkCalendar();

			cal.setTimeZone(_timeZone());
			cal.setTime(this.day);
			
			// Without a minute of the day, the time part carried by day is kept.
			if (this.minuteOfDay != null) {
				cal.setTimeOfDayInMinutes(this.minuteOfDay.intValue());
			}
			date = new NSTimestamp(cal.getTime());
		}
		
		_logger.debug("MDSDateTimeSelection._dateFromDayAndTimeBindings() = " + cal);
		
		return date;
	}
	
	private int _minuteOfDayFromTimestampAndTimeZone(NSTimestamp timestamp, TimeZone tz) {
		int minuteOfDay = 0;
		if (timestamp != null) {
			WorkCalendar cal = new WorkCalendar();
			cal.setTimeZone(tz);
			cal.setTime(timestamp);
			minuteOfDay = cal.timeOfDayInMinutes();
		}
		_logger.debug("MDSDateTimeSelection._minuteOfDayFromTimestampAndTimeZone() = " + minuteOfDay);
		return minuteOfDay;
	}
}
