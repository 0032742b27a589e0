/*
 * A WebObjects component for editing a time of day as an hour from 1 to 12, a minute in
 * five-minute steps and an AM/PM flag, converted to and from a count of minutes since midnight.
 * setMinuteOfDay splits a minute count into the hour, minute and isAM fields, and minuteOfDay
 * combines those fields back into a count. appendToResponse records the element ID, which
 * uniqueAmPmRadioButtonName uses so that each instance on a page gets its own AM/PM radio group.
 */
package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;

public class MDSTimeSelection extends WOComponent {

    public MDSTimeSelection(WOContext context) {
        super(context);
    }

    public boolean editMode;
    public boolean isAM = true;
    
    private String _elementId;
    
    public NSArray hours = new NSArray( new String[]{"1","2","3","4","5","6",
                                                     "7","8","9","10","11",
                                                     "12"} );
    public NSArray minutes = new NSArray( new String[]{"00","05","10","15","20","25",
                                                       "30","35","40","45","50",
                                                       "55"} );
    
    private String _selectedHour = "";
    private String _selectedMinute = "";
    
    /**
     * A null value is ignored, so the earlier selection stays in place.
     */
    public void setSelectedHour(String value) {
        if (value != null) {
            _selectedHour = value;
         }
    }

    public String selectedHour() { return _selectedHour; }
    
    public void setSelectedMinute(String value) {
        if (value != null) {
            _selectedMinute = value;
         }
    }
    public String selectedMinute() { return _selectedMinute; }


    public String uniqueAmPmRadioButtonName() {
        return new StringBuffer().append("am_pm_radio_")
                                 .append(_elementId)
                                 .toString();
    }
    
    /**
     * Example: hour "12" with isAM gives 0, and hour "3" in PM gives 15, so with minute "30" the
     * result is 15*60+30 = 930. Both fields must already hold digits, because Integer.parseInt
     * throws on the initial empty strings.
     */
    public Integer minuteOfDay() {
        int hour = Integer.parseInt(_selectedHour);
        if (hour == 12 && isAM)
            hour = 0;
        else if (false == isAM && hour != 12)
            hour += 12;
        
        int minute = Integer.parseInt(_selectedMinute);
        
        return new Integer((hour * 60) + minute); 
    }


    /**
     * Trace: null is treated as 0, giving hour 0, which shows as 12 AM with minute "00". 930 gives
     * hour 15, so isAM is false and the hour shows as 3, with minute 30. 1440 gives hour 24, which
     * is reduced to 12 with isAM set back to true.
     */
    public void setMinuteOfDay(Integer minuteOfDayInteger) {

        int minuteOfDay = (minuteOfDayInteger != null ? minuteOfDayInteger.intValue() : 0);
        
        int hour = (minuteOfDay / 60);
        
        if (hour >= 12) {
            isAM = false;
            if (hour > 12) {
                hour -= 12;
                if (hour == 12) 
                    isAM = true;
            }
        }else {
            isAM = true;
            if (hour < 1 && isAM)
                hour = 12;                
        }
        
        int minute = minuteOfDay % 60;
        // Integer division rounds down to a multiple of five so the value matches an entry in
        // minutes; for example, 7 becomes 5.
        minute = ((minute / 5 ) * 5 );

        _selectedHour = Integer.toString(hour);
        _selectedMinute = Integer.toString(minute);
        // Pads single digits, so 5 becomes "05", the form used in the minutes list.
        if (minute < 10) {
            _selectedMinute = new StringBuffer().append("0")
                                                .append(_selectedMinute)
                                                .toString();
        }
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // The ID is stored before rendering so that uniqueAmPmRadioButtonName uses the ID of the
        // current render.
        _elementId = aContext.elementID();
        super.appendToResponse(aResponse, aContext);
    }


}
