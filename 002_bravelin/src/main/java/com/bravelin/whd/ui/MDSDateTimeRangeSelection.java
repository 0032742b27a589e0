/*
 * Edits a start and end timestamp as one calendar date plus two minute-of-day values. The getters
 * derive the minutes from the startDate and endDate bindings. On submission the private fields are
 * seeded from the bindings, the framework overwrites them through the setters, and
 * updateDateBindings recombines them into both bindings. Times use the dateFormatter binding's
 * time zone, or else the JVM default, and the fields are cleared after each render.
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
    
    public MDSDateTimeRangeSelection(WOContext context) {
        super(context);
    }

    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    private TimeZone timeZone() {
        //Return the default Java time zone.
        TimeZone tz = TimeZone.getDefault();
        //See if we have a defined timezone from the NSTimestampFormatter.
        NSTimestampFormatter formatter = (NSTimestampFormatter)valueForBinding("dateFormatter");
        if(formatter != null) {
            //Use the time zone of the formatter.
            tz = TimeZone.getTimeZone(formatter.defaultFormatTimeZone().getID());
        }
        return tz;
    }


    public NSTimestamp dateValue() {
        // Reads the startDate binding rather than _dateValue, so the date shown follows the bound
        // start.
        NSTimestamp dateValue = (NSTimestamp)valueForBinding("startDate");
        return dateValue;
    }

    NSTimestamp _dateValue = null;
    private Integer _minuteOfDayStart;
    private Integer _minuteOfDayEnd;
    
    public void setDateValue(NSTimestamp date) {
        _dateValue = date;
    }

    public Integer minuteOfDayStart() {
        return minuteOfDayForDate((NSTimestamp)valueForBinding("startDate"));
    }

    public void setMinuteOfDayStart(Integer minute) {
        _minuteOfDayStart = minute;
    }

    public Integer minuteOfDayEnd() {
        return minuteOfDayForDate((NSTimestamp)valueForBinding("endDate"));
    }
    public void setMinuteOfDayEnd(Integer minute) {
        _minuteOfDayEnd = minute;
    }

    private Integer minuteOfDayForDate(Date date) {
        // A null date gives 0; otherwise the minutes come from WorkCalendar in the zone from
        // timeZone().
        Integer minuteOfDay = new Integer(0);
        if(date!=null) {
            WorkCalendar cal=new WorkCalendar();
            cal.setTimeZone(timeZone());
            cal.setTime(date);
            minuteOfDay = new Integer(cal.timeOfDayInMinutes());
        }
        return minuteOfDay;
    }
    
    private void updateDateBindings() {
        // A null date clears both bindings, whatever the minute fields hold.
        if(_dateValue==null) {
            //Clear all the bindings.
            setValueForBinding(null,"startDate");
            setValueForBinding(null,"endDate");
        }
        else {
            WorkCalendar cal=new WorkCalendar();
            cal.setTimeZone(timeZone());
            cal.setTime(_dateValue);
            cal.setTimeOfDayInMinutes(_minuteOfDayStart);
            setValueForBinding(new NSTimestamp(cal.getTime()),"startDate");

            //If the end time of day is less than the start time of day, assume that
            //that end time is on the next day.
            if(_minuteOfDayStart.intValue() > _minuteOfDayEnd.intValue()) {
                //Move forward one day keeping the same time of day.
                cal.add(Calendar.DATE,1);
            }
            // With start 1320 and end 120 the day was advanced above, so the end falls on the next
            // date; equal minutes keep both on the same date.
            cal.setTimeOfDayInMinutes(_minuteOfDayEnd);
            setValueForBinding(new NSTimestamp(cal.getTime()),"endDate");
        }
    }
        
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        // Seeding from the bindings first means that a date, start or end value missing from the
        // request keeps its current value when the bindings are recombined.
        _dateValue = (NSTimestamp)valueForBinding("startDate");
        _minuteOfDayStart = minuteOfDayForDate((NSTimestamp)valueForBinding("startDate"));
        _minuteOfDayEnd = minuteOfDayForDate((NSTimestamp)valueForBinding("endDate"));
        super.takeValuesFromRequest(aRequest, aContext);
        // Runs after super so the setters have received the submitted values before the bindings
        // are rewritten.
        updateDateBindings();
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        super.appendToResponse(aResponse, aContext);
        // Cleared after rendering so values from this cycle are not reused; takeValuesFromRequest
        // seeds them again from the bindings.
        _dateValue=null;
        _minuteOfDayStart=null;
        _minuteOfDayEnd=null;
    }

}
