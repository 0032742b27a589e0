/*
 * Groups four categories that split records by calendar day, differing only in the date attribute
 * they bucket on, their display name and their id. The abstract DayCategory holds the shared day
 * logic on top of AbstractDateCategory. It rewinds a calendar to midnight to find where a day
 * starts, labels each day by formatting its start with the current user's date formatter, and
 * reports a fetch priority of 2. Subclasses supply only the attribute key path, such as closeDate
 * or technotes.date.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.webobjects.foundation.NSTimestamp;

import java.util.Calendar;

public class DayCategories {
    
    public static class DayScheduledCategory extends DayCategory {
        public static final long serialVersionUID = 1L;
        
        public DayScheduledCategory() {
        }
        
        public DayScheduledCategory(Report report, HelpdeskUser user) {
            super(report, user);
        }

        protected String attributeForQualifier() {
            return "workStartDate";
        }

        public String name() {
            return "Date Scheduled";
        }

        public int categoryId() {
            return 124;
        }
    }
    
    public static class DayWorkedOnCategory extends DayCategory {
        public static final long serialVersionUID = 1L;
        
        public DayWorkedOnCategory() {        
        }
        
        public DayWorkedOnCategory(Report report, HelpdeskUser user) {
            super(report, user);
        }

        /**
         * Unlike the other three subclasses, which name a direct attribute, this is a key path
         * through the technotes relationship, so the day comes from the related notes' dates.
         */
        protected String attributeForQualifier() {
            return "technotes.date";
        }

        public String name() {
            return "Date Worked On";
        }

        public int categoryId() {
            return 120;
        }
    }
    
    public static class DayOpenedCategory extends DayCategory {
        public static final long serialVersionUID = 1L;
        
        public DayOpenedCategory() {
        }

        public DayOpenedCategory(Report report, HelpdeskUser user) {
            super(report, user);
        }

        protected String attributeForQualifier() {
            return "reportDate";
        }

        public String name() {
            return "Date Opened";
        }

        public int categoryId() {
            return 119;
        }
    }
    
    public static class DayClosedCategory extends DayCategory {
        public static final long serialVersionUID = 1L;
        
        public DayClosedCategory() {
        }

        public DayClosedCategory(Report report, HelpdeskUser user) {
            super(report, user);
        }

        protected String attributeForQualifier() {
            return "closeDate";
        }

        public String name() {
            return "Date Closed";
        }

        public int categoryId() {
            return 118;
        }
    }
    
    public static abstract class DayCategory extends AbstractDateCategory {
        public static final  long serialVersionUID = 1L;
        
        public DayCategory() {
        }

        public DayCategory(Report report, HelpdeskUser user) {
            super(report, user);
        }

        protected abstract String attributeForQualifier();
        
        public abstract String name();

        public abstract int categoryId();

        /**
         * Formats the interval's start instant with the current user's date formatter, so the same
         * day can be labelled differently for users with different time zones or date formats.
         */
        protected String itemLabelForIntervalStartDate(NSTimestamp intervalStartDate) {
            return currentUser().timeZoneProvider().dateFormatter().format(intervalStartDate);
        }

        public int sqlFetchPriority() {
            return 2;
        }

        /**
         * Truncates to midnight of the calendar's current date in the calendar's own time zone,
         * e.g. 14:37:12.500 becomes 00:00:00.000 on the same date; year, month and day are left
         * untouched.
         */
        protected void rewindCalendarToIntervalStart(Calendar cal) {
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
        }
    }
}
