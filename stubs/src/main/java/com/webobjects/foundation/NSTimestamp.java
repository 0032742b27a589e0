/* Stand-in for WebObjects' com.webobjects.foundation.NSTimestamp: a small working replacement for this program (see README). */
package com.webobjects.foundation;

import java.sql.Timestamp;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/** A point in time (milliseconds since 1970 GMT). */
public class NSTimestamp extends Timestamp {
    private static final long serialVersionUID = 1L;

    public static final NSTimestamp DistantPast = new NSTimestamp(_gmtMillis(1));
    public static final NSTimestamp DistantFuture = new NSTimestamp(_gmtMillis(4001));

    public NSTimestamp() {
        super(System.currentTimeMillis());
    }

    public NSTimestamp(long milliseconds) {
        super(milliseconds);
    }

    /** The time that lies the given milliseconds after the timestamp. */
    public NSTimestamp(long milliseconds, NSTimestamp timestamp) {
        super(timestamp.getTime() + milliseconds);
    }

    public NSTimestamp(Date date) {
        super(date.getTime());
        if (date instanceof Timestamp) {
            setNanos(((Timestamp) date).getNanos());
        }
    }

    private static long _gmtMillis(int year) {
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        calendar.clear();
        calendar.set(year, 0, 1);
        return calendar.getTimeInMillis();
    }

    /** Adds calendar units in the default time zone; the units may be negative. */
    public NSTimestamp timestampByAddingGregorianUnits(int years, int months, int days, int hours, int minutes, int seconds) {
        GregorianCalendar calendar = new GregorianCalendar(NSTimeZone.defaultTimeZone());
        calendar.setTimeInMillis(getTime());
        calendar.add(GregorianCalendar.YEAR, years);
        calendar.add(GregorianCalendar.MONTH, months);
        calendar.add(GregorianCalendar.DAY_OF_MONTH, days);
        calendar.add(GregorianCalendar.HOUR_OF_DAY, hours);
        calendar.add(GregorianCalendar.MINUTE, minutes);
        calendar.add(GregorianCalendar.SECOND, seconds);
        return new NSTimestamp(calendar.getTimeInMillis());
    }
}
