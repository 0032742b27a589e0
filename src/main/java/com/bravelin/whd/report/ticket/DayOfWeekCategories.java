/*
 * Provides four categories that bucket records into the seven weekdays, each by one date
 * attribute: close date, scheduled work start, technote date or report date. The private
 * AbstractDayOfWeekCategory builds the items for all four, and the subclasses only give the
 * attribute, a display name and an id. Each item pairs a short day label with a
 * CalendarPropertyQualifier on the DAY_OF_WEEK field and a Calendar weekday constant. It also
 * carries that same constant as an Integer in its supplementary data.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.WorkCalendar;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

import java.util.Calendar;

import org.apache.log4j.Logger;

/**
 * Defines the outermost container associated with DayOfWeek categories.
 */
public class DayOfWeekCategories {
    static final long serialVersionUID = 1L;
    protected static transient Logger _logger = LoggerUtils.getLogger(DayOfWeekCategories.class);
    
    public static class Closed extends AbstractDayOfWeekCategory {
        static final long serialVersionUID = 1L;
        
        public Closed() {
        }
        
        public Closed(Report report, HelpdeskUser user) {
            super(report, user);
        }

        public int categoryId() {
            return 137;
        }
        
        public String name() {
            return "Day of Week Closed";
        }

        protected String dateAttributeName() {
            return "closeDate";
        }
    }
    
    public static class Scheduled extends AbstractDayOfWeekCategory {
        static final long serialVersionUID = 1L;
        
        public Scheduled() {
        }

        public Scheduled(Report report, HelpdeskUser user) {
            super(report, user);
        }
        
        public int categoryId() {
            return 128;
        }
        
        public String name() {
            return "Day of Week Scheduled";
        }
        
        protected String dateAttributeName() {
            return "workStartDate";
        }
    }
    
    public static class WorkedOn extends AbstractDayOfWeekCategory {
        static final long serialVersionUID = 1L;
        
        public WorkedOn() {
        }

        public WorkedOn(Report report, HelpdeskUser user) {
            super(report, user);
        }
        
        public int categoryId() {
            return 127;
        }


        public String name() {
            return "Day of Week Worked On";
        }
        
        /**
         * Unlike the other subclasses this is a key path across the technotes relationship rather
         * than a direct attribute, so the weekday comes from the related notes' dates.
         */
        protected String dateAttributeName() {
            return "technotes.date";
        }
    }
    
    public static class Opened extends AbstractDayOfWeekCategory {
        static final long serialVersionUID = 1L;
        
        public Opened() {
        }
        
        public Opened(Report report, HelpdeskUser user) {
            super(report, user);
        }
        
        public int categoryId() {
            return 126;
        }

        public String name() {
            return "Day of Week Opened";
        }
        
        protected String dateAttributeName() {
            return "reportDate";
        }
    }
    
    /**
     * Private, so only the four nested subclasses here can extend it; its sqlFetchPriority of 0
     * differs from the 2 returned by DayCategory and by the department and location categories.
     */
    private static abstract class AbstractDayOfWeekCategory extends AbstractCategory {
        public AbstractDayOfWeekCategory() {
        }

        public AbstractDayOfWeekCategory(Report report, HelpdeskUser user) {
            super(report, user);
        }
        
        protected abstract String dateAttributeName();
        
        public abstract int categoryId();

        public abstract String name();

        /**
         * Returns seven items in fixed Sunday-to-Saturday order, whatever the locale's first day
         * of week. Each item's supplementary data is the Calendar constant, from 1 for Sunday
         * through 7 for Saturday, so the Integer equals the value handed to that item's qualifier.
         */
        protected NSArray createCategoryItems() {
            NSMutableArray items = new NSMutableArray();
            // One calendar, obtained from the current user's time-zone provider for the current
            // moment, is shared by all seven qualifiers rather than created per item.
            WorkCalendar cal = currentUser().timeZoneProvider().newWorkCalendarForTimestamp(new NSTimestamp());
            CalendarPropertyQualifier qual = null;
            Object suppData = null;
            // The qualifier receives the attribute path, the weekday constant, the shared calendar
            // and DAY_OF_WEEK as the field that constant refers to; e.g. for the Wed item below
            // the constant is Calendar.WEDNESDAY, which is 4.
            qual = new CalendarPropertyQualifier(dateAttributeName(), Calendar.SUNDAY, cal, Calendar.DAY_OF_WEEK);
            suppData = new Integer(Calendar.SUNDAY);
            // The null third argument and the pattern repeat for every item; only the label, the
            // weekday constant in the qualifier and the supplementary Integer change between the
            // seven blocks.
            items.addObject(new CategoryItem(report(), this, null, "Sun", qual, suppData));
            qual = new CalendarPropertyQualifier(dateAttributeName(), Calendar.MONDAY, cal, Calendar.DAY_OF_WEEK);
            suppData = new Integer(Calendar.MONDAY);
            items.addObject(new CategoryItem(report(), this, null, "Mon", qual, suppData));
            qual = new CalendarPropertyQualifier(dateAttributeName(), Calendar.TUESDAY, cal, Calendar.DAY_OF_WEEK);
            suppData = new Integer(Calendar.TUESDAY);
            items.addObject(new CategoryItem(report(), this, null, "Tues", qual, suppData));
            qual = new CalendarPropertyQualifier(dateAttributeName(), Calendar.WEDNESDAY, cal, Calendar.DAY_OF_WEEK);
            suppData = new Integer(Calendar.WEDNESDAY);
            items.addObject(new CategoryItem(report(), this, null, "Wed", qual, suppData));
            qual = new CalendarPropertyQualifier(dateAttributeName(), Calendar.THURSDAY, cal, Calendar.DAY_OF_WEEK);
            suppData = new Integer(Calendar.THURSDAY);
            items.addObject(new CategoryItem(report(), this, null, "Thur", qual, suppData));
            qual = new CalendarPropertyQualifier(dateAttributeName(), Calendar.FRIDAY, cal, Calendar.DAY_OF_WEEK);
            suppData = new Integer(Calendar.FRIDAY);
            items.addObject(new CategoryItem(report(), this, null, "Fri", qual, suppData));
            qual = new CalendarPropertyQualifier(dateAttributeName(), Calendar.SATURDAY, cal, Calendar.DAY_OF_WEEK);
            suppData = new Integer(Calendar.SATURDAY);
            items.addObject(new CategoryItem(report(), this, null, "Sat", qual, suppData));
            return items;
        }

        public int sqlFetchPriority() {
            return 0;
        }
    }
}
