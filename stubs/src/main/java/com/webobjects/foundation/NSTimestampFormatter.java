/* Stand-in for WebObjects' com.webobjects.foundation.NSTimestampFormatter: a small working replacement for this program (see README). */
package com.webobjects.foundation;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats and parses timestamps with strftime-style patterns: %a %A %b %B %c %d %e %F %H %I %j %m %M %p %S %x %X %y %Y
 * %Z %z %%; other text is literal. Formatting uses the format time zone, parsing the parse time zone (both default to
 * NSTimeZone.defaultTimeZone()).
 */
public class NSTimestampFormatter extends Format {
    private static final long serialVersionUID = 1L;

    public static final String DefaultPattern = "%Y-%m-%d %H:%M:%S %Z";

    private String _pattern;
    private NSTimeZone _defaultFormatTimeZone;
    private NSTimeZone _defaultParseTimeZone;

    public NSTimestampFormatter() {
        this(DefaultPattern);
    }

    public NSTimestampFormatter(String pattern) {
        _pattern = pattern;
    }

    public String pattern() {
        return _pattern;
    }

    public void setPattern(String pattern) {
        _pattern = pattern;
    }

    public NSTimeZone defaultFormatTimeZone() {
        return _defaultFormatTimeZone != null ? _defaultFormatTimeZone : NSTimeZone.defaultTimeZone();
    }

    public void setDefaultFormatTimeZone(NSTimeZone zone) {
        _defaultFormatTimeZone = zone;
    }

    public NSTimeZone defaultParseTimeZone() {
        return _defaultParseTimeZone != null ? _defaultParseTimeZone : NSTimeZone.defaultTimeZone();
    }

    public void setDefaultParseTimeZone(NSTimeZone zone) {
        _defaultParseTimeZone = zone;
    }

    /** Formats an NSTimestamp or java.util.Date; null formats as nothing. */
    public StringBuffer format(Object object, StringBuffer toAppendTo, FieldPosition position) {
        if (object == null) {
            return toAppendTo;
        }
        if (!(object instanceof Date)) {
            throw new IllegalArgumentException("Cannot format a " + object.getClass().getName() + " as a timestamp.");
        }
        SimpleDateFormat format = _javaFormat(defaultFormatTimeZone());
        return toAppendTo.append(format.format((Date) object));
    }

    /** An NSTimestamp, or null with the error index set when the text does not match the pattern. */
    public Object parseObject(String text, ParsePosition position) {
        SimpleDateFormat format = _javaFormat(defaultParseTimeZone());
        format.setLenient(false);
        Date date = format.parse(text, position);
        return date == null ? null : new NSTimestamp(date);
    }

    private SimpleDateFormat _javaFormat(NSTimeZone zone) {
        SimpleDateFormat format = new SimpleDateFormat(_javaPattern(_pattern), Locale.US);
        format.setTimeZone(zone);
        return format;
    }

    /** Translates the strftime pattern into a SimpleDateFormat pattern. */
    static String _javaPattern(String pattern) {
        StringBuilder result = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            String field = null;
            if (c == '%' && i + 1 < pattern.length()) {
                field = _javaField(pattern.charAt(i + 1));
                if (field != null) {
                    i++;
                }
            }
            if (field == null) {
                literal.append(c);
            } else if (field.equals("%")) {
                literal.append('%');
            } else {
                _appendLiteral(result, literal);
                result.append(field);
            }
        }
        _appendLiteral(result, literal);
        return result.toString();
    }

    private static void _appendLiteral(StringBuilder result, StringBuilder literal) {
        if (literal.length() > 0) {
            result.append('\'').append(literal.toString().replace("'", "''")).append('\'');
            literal.setLength(0);
        }
    }

    private static String _javaField(char conversion) {
        switch (conversion) {
        case 'a': return "EEE";
        case 'A': return "EEEE";
        case 'b': return "MMM";
        case 'B': return "MMMM";
        case 'c': return "HH:mm:ss MM/dd/yy";
        case 'd': return "dd";
        case 'e': return "d";
        case 'F': return "SSS";
        case 'H': return "HH";
        case 'I': return "hh";
        case 'j': return "DDD";
        case 'm': return "MM";
        case 'M': return "mm";
        case 'p': return "a";
        case 'S': return "ss";
        case 'x': return "MM/dd/yy";
        case 'X': return "HH:mm:ss";
        case 'y': return "yy";
        case 'Y': return "yyyy";
        case 'Z': return "zzz";
        case 'z': return "Z";
        case '%': return "%";
        default: return null;
        }
    }
}
