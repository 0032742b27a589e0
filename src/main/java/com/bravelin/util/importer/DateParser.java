/*
 * Turns date strings into timestamps and timestamps back into strings, both through the one
 * NSTimestampFormatter given to the constructor. The constructor builds a pattern list: the
 * formatter's own pattern with several time-of-day suffixes, then the bare pattern, then fixed
 * fallback patterns. parse passes that list and the formatter's default parse time zone to
 * MDSUtils. format writes timestamps with the formatter, writes any other object through toString
 * after logging an error, and writes null as the empty string.
 */
package com.bravelin.util.importer;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSTimestamp;
import com.webobjects.foundation.NSTimestampFormatter;

import java.text.ParseException;

import org.apache.log4j.Logger;

public class DateParser extends ObjectParserImpl {

    private static Logger _logger = LoggerUtils.getLogger(DateParser.class);
    private NSTimestampFormatter _dateFormatter = null;

    public DateParser (NSTimestampFormatter dateFormatter) {
        _dateFormatter = dateFormatter;
        // The formatter must be non-null, since its pattern is read here to build the list.
        _formatsToTry = new String[] {
            _dateFormatter.pattern() + " %I:%M:%S %p",
            _dateFormatter.pattern() + " %I:%M:%S%p",
            _dateFormatter.pattern() + " %I:%M %p",
            _dateFormatter.pattern() + " %H:%M:%S",
            _dateFormatter.pattern() + " %I:%M%p",
            _dateFormatter.pattern() + " %H:%M",
            _dateFormatter.pattern(),
            "%d-%b-%Y",
            "%m/%d/%Y",
            "%B %d, %Y",
            "%m/%d/%y",
            "%d-%b-%y",
            "%m/%d/%y %I:%M %p",
            "%m/%d/%y %H:%M"
        };
    }

    /**
     * Java runs this null initializer before the constructor body, even though it sits after the
     * constructor in the source, so it never overwrites the array the constructor assigns.
     */
    private String[] _formatsToTry = null;

    public Object parse (String data)  throws ImporterException {
        Object date = null;
        // Null or empty input returns null without trying any pattern.
        if (!MDSUtils.isEmptyOrNullString(data)) {
            try {
            date = MDSUtils.parseTimestampFromStringUsingFormats(
                data, _formatsToTry, _dateFormatter.defaultParseTimeZone());
            }
            catch (ParseException e) {
                // A ParseException becomes an ImporterException whose message quotes the raw
                // input.
                throw new ImporterException(
                    "Unable to parse date from '" + data + "'.");
            }
        }
        return date;
    }

    public String format (Object obj, EOEnterpriseObject rootObject) 
            throws ExporterException {
        String str = "";
        if (obj != null) {
            if (!(obj instanceof NSTimestamp)) {
                // Not a timestamp: log the problem and fall back to toString().
                _logger.error("DateParser.format(): Attempt to parse date " +
                    "from object of type " + obj.getClass().getName()
                    + " (" + obj + ")");
                str = obj.toString();
            }
            else {
                str = _dateFormatter.format(obj);
            }
        }
        return str;
    }

}
