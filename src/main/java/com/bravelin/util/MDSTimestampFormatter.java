package com.bravelin.util;

import com.webobjects.foundation.NSTimeZone;
import com.webobjects.foundation.NSTimestamp;
import com.webobjects.foundation.NSTimestampFormatter;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Special subclass of NSTimestampFormatter that treats parsing differently and
 * provides support for some special format symbols.
 * <p />
 * <h2>Parsing</h2>
 * Parsing is done by a separate NSTimestampFormatter whose pattern has "%Y"
 * replaced by "%y".
 * <p />
 * <h2>Special Formattting</h2>
 * In addition to the formatting symbols available in NSTimestampFormatter,
 * this class adds three C-style strftime(3) formatting symbols:  "%Z"
 * represents the abbreviated time zone (like PST, EST, etc.), "%I" represents
 * the hour in 12 hour format and "%p" represents the lower case am/pm marker.
 * <p />
 * DistantFuture is formatted as "Never", DistantPast and the database safe
 * distant past as "Past".
 */
public class MDSTimestampFormatter extends NSTimestampFormatter {

    private static Logger _logger = LoggerUtils.getLogger(MDSTimestampFormatter.class);

    /**
     * These markers stand in for %I, %p and %Z in the pattern handed to the superclass. format()
     * relies on them appearing unchanged in its output and replaces them afterwards.
     */
    private static final String _TWELVE_HOUR_MARKER = "__I__";
    private static final String _AM_PM_MARKER = "__p__";
    private static final String _TIME_ZONE_MARKER = "__Z__";

    private SimpleDateFormat _hourFormat = new SimpleDateFormat("h");
    private SimpleDateFormat _amPmFormat = new SimpleDateFormat("a");
    private NSTimestampFormatter _parsingFormatter;

    /**
     * Creates an MDSTimestampFormatter with the given pattern.
     */
    public MDSTimestampFormatter(String format) {
        super(format);
        this.setPattern(format);
    }

    /**
     * Sets the pattern to use for formatting.  This method also changes some
     * things under the hood as well.
     */
    public void setPattern(String format) {
        // Built from the original pattern, before the markers go in, so parsing never sees them;
        // %Y becomes %y.
        _parsingFormatter = new NSTimestampFormatter(format.replaceAll("%Y","%y"));
        format = format.replaceAll("%I",_TWELVE_HOUR_MARKER);
        format = format.replaceAll("%p",_AM_PM_MARKER);
        format = format.replaceAll("%Z",_TIME_ZONE_MARKER);
        super.setPattern(format);
    }

    public void setDefaultParseTimeZone(NSTimeZone zone) {
        super.setDefaultParseTimeZone(zone);
        // Parsing is delegated, so the parse time zone has to be kept in step on both formatters.
        _parsingFormatter.setDefaultParseTimeZone(zone);
    }

    public StringBuffer format(Object obj, StringBuffer toAppendTo, java.text.FieldPosition pos) {
        if (NSTimestamp.DistantFuture.equals(obj)) {
            toAppendTo.append("Never");
        } else if (NSTimestamp.DistantPast.equals(obj) || MDSDatabaseUtils.dbSafeDistantPast().equals(obj)) {
            toAppendTo.append("Past");
        } else if (obj != null) {
            // Formatting into a fresh buffer confines the marker replacement to this value and
            // leaves any text already in toAppendTo untouched.
            StringBuffer newAppendTo = new StringBuffer();
            super.format(obj, newAppendTo, pos);
            String formatted = newAppendTo.toString();

            NSTimeZone nsTz = this.defaultFormatTimeZone();
            TimeZone tz = MDSUtils.calendarSafeTimeZone(nsTz);
            // Both helpers take the format time zone on every call, so the hour and the am/pm
            // marker agree with the fields the superclass wrote.
            _hourFormat.setTimeZone(tz);
            _amPmFormat.setTimeZone(tz);
            formatted = formatted.replaceAll(_TWELVE_HOUR_MARKER,_hourFormat.format(obj));
            formatted = formatted.replaceAll(_AM_PM_MARKER,_amPmFormat.format(obj).toLowerCase());
            formatted = formatted.replaceAll(_TIME_ZONE_MARKER,nsTz.abbreviation());
            toAppendTo.append(formatted);
        }
        return toAppendTo;
    }

    public Object parseObject(String text, ParsePosition pos) {
        return _parsingFormatter.parseObject(text,pos);
    }
}
