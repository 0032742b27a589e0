/*
 * Holds a subscriber's business calendar settings: the start and end of the work day in minutes
 * past midnight, weekend inclusion, a time zone name, a linked date format and a 12- or 24-hour
 * choice. newWorkCalendar turns these into a configured WorkCalendar, and minutesInWorkDay
 * measures the day's length, handling days that cross midnight. dateFormatter and timeFormatter
 * each build an MDSTimestampFormatter, and dateTimeFormatter joins their two patterns into one.
 * timeZoneObject resolves the stored name or falls back to the default zone; a formatter gets that
 * zone only when a name is stored. Insertion marks the record new and not default, and
 * validateForSave clears the new mark.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSTimestampFormatter;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.WorkCalendar;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSTimeZone;
import com.webobjects.foundation.NSTimestamp;
import com.webobjects.foundation.NSTimestampFormatter;

import org.apache.log4j.Logger;

/**
 * Represents a set of calendar constraints -- business
 * hours, weekend inclusion, time zone and date/time
 * display formats.
 */
public class BusinessZone extends MDSGenericRecord
implements Cloneable, TimeZoneProvider
{
    private static Logger _logger = LoggerUtils.getLogger(BusinessZone.class);
    private boolean _isNew = false;

    public void awakeFromInsertion(EOEditingContext ec)
    {
	super.awakeFromInsertion(ec);
	// New zones start with isDefault stored as 0.
	setIsDefaultBoolean(false);
        _isNew = true;
    }

    public void validateForSave()
    {
	super.validateForSave();
        // isNew is true only until the first validation, unless setIsNew changes it.
        _isNew = false;
    }

    public boolean isNew() {
        return _isNew;
    }

    public void setIsNew(boolean newIsNew) {
        _isNew = newIsNew;
    }

    public WorkCalendar newWorkCalendarForTimestamp(NSTimestamp time)
    {
        // Each call builds a new calendar, so setting its time does not affect other callers.
        WorkCalendar cal = newWorkCalendar();
        cal.setTime(time);
        return cal;
    }

    /**
     * Start 480 and end 1020 give 540; start 1320 and end 360 wrap to 1800 - 1320 = 480; equal
     * start and end count as a full 1440-minute day.
     */
    public int minutesInWorkDay()
    {
        int bizStartTime = bizStartTime().intValue();
        int bizEndTime = bizEndTime().intValue();

        // work day wraps past midnight
        if(bizEndTime <= bizStartTime)
            bizEndTime += 1440;

        return bizEndTime - bizStartTime;
    }

    public WorkCalendar newWorkCalendar()
    {
        WorkCalendar cal = new WorkCalendar();
        cal.setTimeZone(MDSUtils.calendarSafeTimeZone(timeZoneObject()));

        // Needs bizWeekendsIncluded to be stored, because, unlike the start and end times, its
        // getter has no default for null.
        cal.setIncludeWeekends((bizWeekendsIncluded().intValue() == 1));
        // When the times are unset, the getters supply 0 and 1440, a whole-day window.
        cal.setWorkTimeStartMinute(bizStartTime().intValue());
        cal.setWorkTimeEndMinute(bizEndTime().intValue());

        return cal;
    }

    public NSTimestampFormatter dateTimeFormatter()
    {
        return dateTimeFormatter(false);
    }

    public NSTimestampFormatter dateTimeFormatter(boolean includeTimeZone)
    {
	// Joins the two patterns with a space, for example "%m/%d/%y %I:%M%p", with " %Z" added at the
	// end when includeTimeZone is true.
	NSTimestampFormatter formatter = new MDSTimestampFormatter(
	    dateFormatter().pattern() + " " +
	    timeFormatter(includeTimeZone).pattern());
	// An empty but non-null name passes this check, and timeZoneObject then supplies the default
	// zone.
	if(timeZone() != null)
	{
	    formatter.setDefaultFormatTimeZone(this.timeZoneObject());
	    formatter.setDefaultParseTimeZone(this.timeZoneObject());
	}
	return formatter;
    }

    public NSTimestampFormatter dateFormatter()
    {
	// "%m/%d/%y" is used only when no DateFormat record is linked.
	NSTimestampFormatter formatter = new MDSTimestampFormatter("%m/%d/%y");
	if(dateformat() != null)
            formatter.setPattern(dateformat().formatString());
	if(timeZone() != null)
	{
	    formatter.setDefaultFormatTimeZone(timeZoneObject());
	    formatter.setDefaultParseTimeZone(timeZoneObject());
	}
	return formatter;
    }

    public NSTimestampFormatter timeFormatter()
    {
	return timeFormatter(false);
    }

    public NSTimestampFormatter timeFormatter(boolean includeTimeZone)
    {
        // The 24-hour pattern prints 14:05 and the 12-hour pattern prints 02:05PM for the same
        // time.
        String pattern = (use24HourTimeBoolean() ? "%H:%M" : "%I:%M%p");
        if(includeTimeZone)
            pattern += " %Z";

	NSTimestampFormatter formatter = new MDSTimestampFormatter(pattern);
        if(this.timeZone() != null)
        {
            formatter.setDefaultFormatTimeZone(this.timeZoneObject());
            formatter.setDefaultParseTimeZone(this.timeZoneObject());
        }
	return formatter;
    }

    public NSTimeZone timeZoneObject()
    {
	// A null or empty name gives NSTimeZone.defaultTimeZone().
	if(MDSUtils.isEmptyOrNullString(timeZone()))
	    return NSTimeZone.defaultTimeZone();
	return NSTimeZone.timeZoneWithName(timeZone(), true);
    }

// deleted
    public java.lang.Number deleted() {
        return (java.lang.Number)storedValueForKey("deleted");
    }
    public void setDeleted(java.lang.Number value) {
        takeStoredValueForKey(value, "deleted");
    }
// isDefault
    public java.lang.Number isDefault() {
        return (java.lang.Number)storedValueForKey("isDefault");
    }
    public void setIsDefault(java.lang.Number value) {
        takeStoredValueForKey(value, "isDefault");
    }
    public boolean isDefaultBoolean() {
        // True only for an Integer 1; null or 0 gives false.
        return new Integer(1).equals(isDefault());
    }
    public void setIsDefaultBoolean(boolean value) {
        // Stores 1 for true and 0 for false.
        setIsDefault(new Integer(value ? 1 : 0));
    }
// subscriberId
    public java.lang.Number subscriberId() {
        return (java.lang.Number)storedValueForKey("subscriberId");
    }
    public void setSubscriberId(java.lang.Number value) {
        takeStoredValueForKey(value, "subscriberId");
    }
// dateformat
    public com.bravelin.whd.DateFormat dateformat() {
        return (com.bravelin.whd.DateFormat)storedValueForKey("dateformat");
    }
    public void setDateformat(com.bravelin.whd.DateFormat value) {
        takeStoredValueForKey(value, "dateformat");
    }
    public boolean use24HourTimeBoolean() {
        return new Integer(1).equals(use24HourTime());
    }
// use24HourTime
    public java.lang.Number use24HourTime() {
        java.lang.Number value = (java.lang.Number)storedValueForKey("use24HourTime");
        // A missing value reads as 0, so timeFormatter uses the 12-hour pattern.
        return ((value != null) ? value : new Integer(0));
    }
    public void setUse24HourTime(java.lang.Number value) {
        takeStoredValueForKey(value, "use24HourTime");
    }
// timeZone
    public java.lang.String timeZone() {
        return (java.lang.String)storedValueForKey("timeZone");
    }
    public void setTimeZone(java.lang.String value) {
        takeStoredValueForKey(value, "timeZone");
    }
// bizEndTime
    public java.lang.Number bizEndTime() {
        java.lang.Number value = (java.lang.Number)storedValueForKey("bizEndTime");
        // A missing end reads as 1440, midnight at the end of the day.
        if(value == null)
            value = new Integer(1440);
        return value;
    }
    public void setBizEndTime(java.lang.Number value) {
        takeStoredValueForKey(value, "bizEndTime");
    }
// bizStartTime
    public java.lang.Number bizStartTime() {
        java.lang.Number value = (java.lang.Number)storedValueForKey("bizStartTime");
        // A missing start reads as 0, midnight at the start of the day.
        if(value == null)
            value = new Integer(0);
        return value;
    }
    public void setBizStartTime(java.lang.Number value) {
        takeStoredValueForKey(value, "bizStartTime");
    }
// bizWeekendsIncluded
    public java.lang.Number bizWeekendsIncluded() {
        return (java.lang.Number)storedValueForKey("bizWeekendsIncluded");
    }
    public void setBizWeekendsIncluded(java.lang.Number value) {
        takeStoredValueForKey(value, "bizWeekendsIncluded");
    }
// id
    public java.lang.Number id() {
        return (java.lang.Number)storedValueForKey("id");
    }
    public void setId(java.lang.Number value) {
        takeStoredValueForKey(value, "id");
    }
// name
    public java.lang.String name() {
        return (java.lang.String)storedValueForKey("name");
    }
    public void setName(java.lang.String value) {
        takeStoredValueForKey(value, "name");
    }
// subscriber
    public com.bravelin.whd.Subscriber subscriber() {
        return (com.bravelin.whd.Subscriber)storedValueForKey("subscriber");
    }
    public void setSubscriber(com.bravelin.whd.Subscriber value) {
        takeStoredValueForKey(value, "subscriber");
    }
}
