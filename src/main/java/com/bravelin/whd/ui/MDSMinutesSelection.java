package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import org.apache.log4j.Logger;

/**
 * Minute selection component (has binding 'minutes')
 * <p>
 * Bindings:
 * <table border="1">
 * <tr><th>Binding</th><th>Type</th><th>Description</th><tr>
 * <tr><td>minutes
 * <td>Number
 * <td>Aggregate minutes.  This is the "master" value that gets converted to days, hours, minutes.
 * <tr><td>minuteIncrement
 * <td>Number
 * <td>Defines interval in minutes for minutes (only) selection (default = 5).
 * <tr><td>maxDays
 * <td>Number
 * <td>Defines how many days to allow in selection (default = 30).
 * <tr><td>workStartMinute
 * <td>Number
 * <td>Defines the minute of day in which the working day "starts" (default = 0 - midnight).
 * <tr><td>workEndMinute
 * <td>Number
 * <td>Defines the minute of day in which the working day "ends" (default = 1440 - midnight of next day).
 * </table>
 */
public class MDSMinutesSelection extends WOComponent
{
    /**
     * The logger is keyed to this class.
     */
    protected static Logger _logger = LoggerUtils.getLogger(MDSMinutesSelection.class);

    //////////////////////////////////////////////////  Statics  ////////////////////////////////////////////////////

    // Used as defaults, and defined statically here to make apparent defaults...
    private static final int DEFAULT_MAX_DAYS = 30;
    private static final int DEFAULT_WORK_START_MINUTE = 0;
    /**
     * 1440 = 24 * 60. A bound workEndMinute of 0 is also replaced by this value.
     */
    private static final int DEFAULT_WORK_END_MINUTE = 1440;    // 24:00 hours (next midnight)
    private static final int DEFAULT_MINUTE_INCREMENT = 5;

    //////////////////////////////////  Construction and Initialization  ////////////////////////////////////////

    public MDSMinutesSelection(WOContext aContext)
    {
        super(aContext);
    }
    public boolean synchronizesVariablesWithBindings()
    {
        return false;
    }

    /////////////////////////////////////////////  Bindings  ////////////////////////////////////////////////////

    // To support repetition elements
    public Number aDay, aHour, aMinute;

    // Private
    private Number _minutes = null;

    // Public
    private Number _minuteIncrement = null;
    public Number minuteIncrement()
        {
        // Cached until takeValuesFromRequest clears it. appendToResponse leaves it as is.
        if (_minuteIncrement == null)
            {
            Number increment = (Number) valueForBinding("minuteIncrement");
            // If the user has not set the minuteIncrement, use the default...
            if (increment == null) increment = new Integer(DEFAULT_MINUTE_INCREMENT);
            _minuteIncrement = increment;
            }
        return _minuteIncrement;
        }

    // Private
    private Number _minutesInWorkDay = null;
    private Number minutesInWorkDay()
        {
        if (_minutesInWorkDay == null)
            {
            Number workStartMinute = (Number) valueForBinding("workStartMinute");
            // If the user has not set the workStartMinute, use the default...
            if (workStartMinute == null) workStartMinute = new Integer(DEFAULT_WORK_START_MINUTE);
            // A workEndMinute of null and one of 0 both mean the default 1440. A literal 0
            // therefore never marks the end of the day.
            Number workEndMinute = (Number) valueForBinding("workEndMinute");
            // If the user has not set the workEndMinute, use the default...
            if ((workEndMinute == null) || (workEndMinute.equals(new Integer(0)))) workEndMinute = new Integer(DEFAULT_WORK_END_MINUTE);
            // If start and end values are reversed, flip them...
            if (workEndMinute.intValue() < workStartMinute.intValue())
                {
                // Reversed bounds are swapped, so start 1020 with end 480 gives the same day as
                // start 480 with end 1020.
                Number temp = workEndMinute;
                workEndMinute = workStartMinute;
                workStartMinute = temp;
                }
            // Example: start 480, end 1020 gives a 540-minute work day. All day counts in this
            // class are work days of this length, not 24-hour days.
            _minutesInWorkDay = new Integer(workEndMinute.intValue() - workStartMinute.intValue());
            }
        return _minutesInWorkDay;
        }

    // Private
    private Number _maxDays = null;
    private Number maxDays()
        {
        if (_maxDays == null)
            {
            Number maxDaysNum = (Number) valueForBinding("maxDays");
            // If the user has not set the maxDays, use the default...
            if (maxDaysNum == null) maxDaysNum = new Integer(DEFAULT_MAX_DAYS);
            _maxDays = maxDaysNum;
            }
        return _maxDays;
        }

    // Private
    private NSArray _daysArray = null;
    public NSArray daysArray()
        {
        if (_daysArray == null)
            {
            NSMutableArray daysArray = new NSMutableArray();
            // The upper bound is inclusive: maxDays 30 gives 31 entries, 0 through 30.
            for(int i = 0; i <= maxDays().intValue(); i++)
                {
                daysArray.addObject(new Integer(i));
                }
            _daysArray = daysArray;
            }
        return _daysArray;
        }

    private Number _daySelection = null;
    public Number daySelection()
        {
        // Counts whole work days, e.g. 1237 minutes with a 540-minute day gives 2. Days are capped
        // at maxDays, and anything above the cap is left to the hour and minute parts.
        int days = _minutes.intValue() / minutesInWorkDay().intValue();
        // If the value is out of range set it to the max...
        if (days > maxDays().intValue()) days = maxDays().intValue();
        return new Integer(days);
        }
    public void setDaySelection(Number daySelection)
        {
        // Holds the submitted popup value for updateBindings. daySelection() ignores it and always
        // recomputes from _minutes.
        _daySelection = daySelection;
        }

    // Private
    private NSArray _hoursArray = null;
    public NSArray hoursArray()
        {
        if (_hoursArray == null)
            {
            // Use numHours as double in case the day isn't evenly divided into hours...
            double numHours = minutesInWorkDay().intValue() / 60.0;
            NSMutableArray hoursArray = new NSMutableArray();
            for(int i = 0; i < numHours; i++)
                {
                hoursArray.addObject(new Integer(i));
                }
            _hoursArray = hoursArray;
            }
        return _hoursArray;
        }

    // Private
    private Number _hourSelection = null;
    public Number hourSelection()
        {
        // Whole hours left after the whole days, e.g. (1237 - 2*540) / 60 = 2.
        int hours = (_minutes.intValue() - (daySelection().intValue() * minutesInWorkDay().intValue())) / 60;
        return new Integer(hours);
        }
    public void setHourSelection(Number hourSelection)
        {
        _hourSelection = hourSelection;
        }

    // Private
    private NSArray _minutesArray = null;
    public NSArray minutesArray()
        {
        if (_minutesArray == null)
            {
            NSMutableArray minutesArray = new NSMutableArray();
            // Example: an increment of 15 gives 0, 15, 30, 45. Increments that do not divide 60
            // stop at the last step below 60.
            for(int i = 0; i < 60; i += minuteIncrement().intValue())
                {
                minutesArray.addObject(new Integer(i));
                }
            _minutesArray = minutesArray;
            }
        return _minutesArray;
        }

    // Private
    private Number _minuteSelection = null;
    public Number minuteSelection()
        {
        // Example: 1237 - (2*540 + 2*60) = 37. With an increment of 10 this snaps to 30, so the
        // selection always matches an entry in minutesArray.
        int minutes = _minutes.intValue()- ((daySelection().intValue() * minutesInWorkDay().intValue()) + (hourSelection().intValue() * 60));
        // "Snap" the minutes down to a multiple of the increment (e.g., 37 with an increment of 10 becomes 30)...
        if (minutes % minuteIncrement().intValue() != 0) minutes = (minutes / minuteIncrement().intValue()) * minuteIncrement().intValue();
        return new Integer(minutes);
        }
    public void setMinuteSelection(Number minuteSelection)
        {
        _minuteSelection = minuteSelection;
        }

    // Delegate method to send minutes value back to bound entity.
    private void updateBindings()
        {
        // Note: If days, hours, or minutes are left unset *after* form (array values) are drawn,
        // their values should be ones we *want* to set them to.  This guards against the case
        // where first value in popup list is used, without the user actually changing a value.
        // (Note that clicking back and forth on the first value drawn only will not cause a resubmission)
        if (_daySelection == null) _daySelection = daySelection();
        if (_hourSelection == null) _hourSelection = hourSelection();
        if (_minuteSelection == null) _minuteSelection = minuteSelection();

        // Recombines the parts using the work-day length, e.g. 2 days, 2 hr, 30 min with a
        // 540-minute day gives 1230. Because minutes are snapped, the value written back can be
        // lower than the one read.
        int minutes = (_daySelection.intValue() * minutesInWorkDay().intValue()) + (_hourSelection.intValue() * 60) + _minuteSelection.intValue();
        setValueForBinding(new Integer(minutes), "minutes");
        }

    ////////////////////////////////////////// Override Methods  ///////////////////////////////////////////

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext)
    {
        // Set this binding early for use by the selection accessors...
        _minutes = (Number) valueForBinding("minutes");
        // A null minutes binding is treated as 0, so the accessors never unbox null during this
        // phase.
        if (_minutes == null) _minutes = new Integer(0);
        // Null out _ variables so they'll get recalculated from fresh if their accessor is called...
        _daysArray = null;
        // Cleared so that binding changes since the last request (work hours, increment, maxDays)
        // take effect.
        _minutesInWorkDay = null;
        _hoursArray = null;
        _minutesArray = null;
        _minuteIncrement = null;
        _maxDays = null;

        // Clear the submitted selections before the new values are taken
        _minuteSelection = null;
        _hourSelection = null;
        _daySelection = null;

        // The popups' setters run inside super. Any selection still null afterwards is filled from
        // the current minutes in updateBindings.
        super.takeValuesFromRequest(aRequest, aContext);

        // Update my value and all my bindings...
        updateBindings();
    }

    // Set this binding early for use by the selection accessors...
    public void appendToResponse(WOResponse aResponse, WOContext aContext)
    {
        // A bound value that is not a Number is logged before the cast just below.
        Object minutes = valueForBinding("minutes");
        if (!(minutes instanceof Number) && (minutes != null))
            _logger.info("MDSMinutesSelection.appendToResponse(): minutes is of class '"+minutes.getClass().getName()+"' (expected Number)");
        _minutes = (Number) valueForBinding("minutes");
        // _minutes must be set before rendering, because the selection accessors divide it into
        // days, hours and minutes.
        if (_minutes == null) _minutes = new Integer(0);
        super.appendToResponse(aResponse, aContext);
    }

    ////////////////////////////////////////// Computed Properties ////////////////////////////////////////////

    public String displayString()
        {
        // Leading zero units are dropped: 0 days shows hours and minutes, and 0 hours shows
        // minutes only, e.g. "2 days 2 hrs 30 mins" or "1 hr 0 mins".
        if (daySelection().intValue() > 0)
            {
            return daySelection() + " day" + ((daySelection().intValue() == 1) ? "" : "s") + " " +
                   hourSelection() + " hr" + ((hourSelection().intValue() == 1) ? "" : "s" ) + " " +
                   minuteSelection() + " min" + ((minuteSelection().intValue() == 1) ? "" : "s" );
            }
        else if (hourSelection().intValue() > 0)
            {
            return hourSelection() + " hr" + ((hourSelection().intValue() == 1) ? "" : "s" ) + " " +
                   minuteSelection() + " min" + ((minuteSelection().intValue() == 1) ? "" : "s" );
            }
        return minuteSelection() + " min" + ((minuteSelection().intValue() == 1) ? "" : "s" );
        }
}
