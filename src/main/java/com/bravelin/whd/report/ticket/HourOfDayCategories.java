/*
 * Provides four categories that bucket records into the 24 hours of the day, each by one date
 * attribute: close date, scheduled work start, technote date or report date. The private
 * AbstractHourOfDayCategory builds the items for all four, and the subclasses only give the
 * attribute, a display name and an id. Each item carries a label formatted by the current user's
 * time formatter. It also holds a CalendarPropertyQualifier on the HOUR_OF_DAY field and the hour
 * as an Integer.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.WorkCalendar;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

import java.text.Format;
import java.util.Calendar;

import org.apache.log4j.Logger;

/**
 * Defines the outermost container associated with HourOfDay categories.
 */
public class HourOfDayCategories {
    static final long serialVersionUID = 1L;
    protected static transient Logger _logger = LoggerUtils.getLogger(HourOfDayCategories.class);

    public static class Closed extends AbstractHourOfDayCategory {
        static final long serialVersionUID = 1L;

        public Closed() {
        }

        public Closed(Report report, HelpdeskUser user) {
            super(report, user);
        }

        public int categoryId() {
            return 132;
        }

        public String name() {
            return "Hour of Day Closed";
        }

        protected String dateAttributeName() {
            return "closeDate";
        }
    }

    public static class Scheduled extends AbstractHourOfDayCategory {
        static final long serialVersionUID = 1L;

        public Scheduled() {
        }

        public Scheduled(Report report, HelpdeskUser user) {
            super(report, user);
        }

        public int categoryId() {
            return 131;
        }

        public String name() {
            return "Hour of Day Scheduled";
        }

        protected String dateAttributeName() {
            return "workStartDate";
        }
    }

    public static class WorkedOn extends AbstractHourOfDayCategory {
        static final long serialVersionUID = 1L;

        public WorkedOn() {
        }

        public WorkedOn(Report report, HelpdeskUser user) {
            super(report, user);
        }

        public int categoryId() {
            return 130;
        }


        public String name() {
            return "Hour of Day Worked On";
        }

        protected String dateAttributeName() {
            return "technotes.date";
        }
    }

    public static class Opened extends AbstractHourOfDayCategory {
        static final long serialVersionUID = 1L;

        public Opened() {
        }

        public Opened(Report report, HelpdeskUser user) {
            super(report, user);
        }

        public int categoryId() {
            return 129;
        }

        public String name() {
            return "Hour of Day Opened";
        }

        protected String dateAttributeName() {
            return "reportDate";
        }
    }

    /**
     * Private, so only the nested subclasses here extend it; like the weekday categories it
     * reports a fetch priority of 0.
     */
    private static abstract class AbstractHourOfDayCategory extends AbstractCategory {
        public AbstractHourOfDayCategory() {
        }

        public AbstractHourOfDayCategory(Report report, HelpdeskUser user) {
            super(report, user);
        }

        protected abstract String dateAttributeName();

        public abstract int categoryId();

        public abstract String name();

        /**
         * Returns exactly 24 items, ordered from hour 0 to hour 23.
         */
        protected NSArray createCategoryItems() {
            NSMutableArray items = new NSMutableArray();
            // A single calendar from the current user's time-zone provider, set to the current
            // moment, is reused for every label and every qualifier.
            WorkCalendar cal = currentUser().timeZoneProvider().newWorkCalendarForTimestamp(new NSTimestamp());
            Format formatter = currentUser().timeZoneProvider().timeFormatter();
            CalendarPropertyQualifier qual = null;
            Object suppData = null;
            // Zeroing minute and second makes each label show a whole hour; the date stays the
            // current one, so the labels are times on today's date.
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            for (int hour = 0; hour < 24; hour++) {
                cal.set(Calendar.HOUR_OF_DAY, hour);
                // The label follows the user's time format; e.g. at hour 13 the calendar reads
                // today at 13:00:00 and timeFormatter renders that instant, so the same bucket can
                // read differently for different users.
                String label = formatter.format(new NSTimestamp(cal.getTime()));
                // The hour goes in as the value to compare, separately from the shared calendar,
                // which is passed as it stands and set again on the next pass; after the loop it
                // holds hour 23.
                qual = new CalendarPropertyQualifier(dateAttributeName(), hour, cal, Calendar.HOUR_OF_DAY);
                // Supplementary data equals the hour, 0 through 23, the same value given to the
                // qualifier.
                suppData = new Integer(hour);
                items.addObject(new CategoryItem(report(), this, null, label, qual, suppData));
            }
            return items;
        }

        public int sqlFetchPriority() {
            return 0;
        }
    }
}
