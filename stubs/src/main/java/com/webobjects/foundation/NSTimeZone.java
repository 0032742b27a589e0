/* Stand-in for WebObjects' com.webobjects.foundation.NSTimeZone: a small working replacement for this program (see README). */
package com.webobjects.foundation;

import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** A java.util.TimeZone that delegates to the JDK's zone of the same name. */
public class NSTimeZone extends TimeZone {
    private static final long serialVersionUID = 1L;

    private static NSTimeZone _defaultTimeZone;

    private final TimeZone _zone;

    protected NSTimeZone(TimeZone zone) {
        _zone = (TimeZone) zone.clone();
        super.setID(zone.getID());
    }

    public static synchronized NSTimeZone defaultTimeZone() {
        if (_defaultTimeZone == null || !_defaultTimeZone.getID().equals(TimeZone.getDefault().getID())) {
            _defaultTimeZone = new NSTimeZone(TimeZone.getDefault());
        }
        return _defaultTimeZone;
    }

    public static NSTimeZone localTimeZone() {
        return defaultTimeZone();
    }

    /** Null when the name is unknown; names like "PST" or "GMT+05:00" are taken as the JDK takes them. */
    public static NSTimeZone timeZoneWithName(String name, boolean tryAbbreviation) {
        // The tryAbbreviation flag is ignored in this stub, whereas WebObjects uses it to decide
        // whether the name may also be matched as a zone abbreviation; here any name the JDK
        // accepts, abbreviations such as "PST" included, is taken whatever the flag says.
        if (name == null) {
            return null;
        }
        TimeZone zone = TimeZone.getTimeZone(name);
        if (zone.getID().equals("GMT") && !name.equals("GMT")) {
            return null;
        }
        return new NSTimeZone(zone);
    }

    public static NSArray<String> knownTimeZoneNames() {
        String[] names = TimeZone.getAvailableIDs();
        Arrays.sort(names);
        return new NSArray<>(names);
    }

    public String name() {
        return getID();
    }

    /** The short name of the zone now, e.g. "PST" or "PDT". */
    public String abbreviation() {
        return _zone.getDisplayName(_zone.inDaylightTime(new Date()), TimeZone.SHORT, Locale.US);
    }

    // java.util.TimeZone

    public int getOffset(int era, int year, int month, int day, int dayOfWeek, int milliseconds) {
        return _zone.getOffset(era, year, month, day, dayOfWeek, milliseconds);
    }

    public int getOffset(long date) {
        return _zone.getOffset(date);
    }

    public void setRawOffset(int offset) {
        throw new UnsupportedOperationException("NSTimeZone is immutable.");
    }

    public int getRawOffset() {
        return _zone.getRawOffset();
    }

    public boolean useDaylightTime() {
        return _zone.useDaylightTime();
    }

    public boolean observesDaylightTime() {
        return _zone.observesDaylightTime();
    }

    public boolean inDaylightTime(Date date) {
        return _zone.inDaylightTime(date);
    }

    public int getDSTSavings() {
        return _zone.getDSTSavings();
    }

    public String getDisplayName(boolean daylight, int style, Locale locale) {
        return _zone.getDisplayName(daylight, style, locale);
    }

    public boolean hasSameRules(TimeZone other) {
        return _zone.hasSameRules(other);
    }

    public boolean equals(Object other) {
        return other instanceof NSTimeZone && getID().equals(((NSTimeZone) other).getID());
    }

    public int hashCode() {
        return getID().hashCode();
    }

    public String toString() {
        return getID();
    }

    public Object clone() {
        return this;
    }
}
