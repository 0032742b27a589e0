/*
 * Groups four report categories that split tickets into calendar-month intervals, each by a
 * different date: opened ("reportDate"), closed ("closeDate"), worked on ("technotes.date") and
 * scheduled ("workStartDate"). The abstract MonthCategory holds the month-specific logic for
 * AbstractDateCategory. It rewinds a Calendar to the first instant of the month and labels each
 * interval start as "MMM yy" in the current user's time zone. Each concrete subclass adds only a
 * display name, a numeric id and the key path that its qualifier tests.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.webobjects.foundation.NSTimestamp;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Only a container for static nested classes; it holds no state or methods of its own.
 */
public class MonthCategories {

	// Interval by Month categories.
	// ----------------------------------------------------------------------
	
	public static abstract class MonthCategory extends AbstractDateCategory {
	    
	    // Static members -----------------------------------------------------
	    public static final long serialVersionUID = 1L;
        
        // Instance constructors ----------------------------------------------
        public MonthCategory() {
            super();
        }        
        public MonthCategory(Report report, HelpdeskUser currentUser) {
            super(report, currentUser);
        }
        
        // Business methods ---------------------------------------------------
        public abstract String name();      // Name of category to display to user.
        /**
         * The four subclasses return 115, 116, 117 and 125, and none of these matches an id used
         * by the other categories in this package (101 to 105 and 138).
         */
        public abstract int categoryId();   // Unique value for identifying category.
        
        public int sqlFetchPriority() {return 2;}
        
        /**
         * Labels one interval by its start. For example, a start of 1 March 2024 00:00 in the
         * user's zone gives "Mar 24". "yy" keeps only two year digits, and the month abbreviation
         * follows the JVM default locale.
         */
        protected String itemLabelForIntervalStartDate(NSTimestamp intervalStartDate) {
            // A new formatter is built on each call because SimpleDateFormat keeps mutable state,
            // so one shared instance would be unsafe across threads.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM yy"); 
            // Without the user's zone, a start at midnight on 1 March in that zone could format in
            // the server zone as still 28 or 29 February, giving "Feb 24".
            dateFormat.setTimeZone(currentUser().timeZoneProvider().timeZoneObject());
            return dateFormat.format(intervalStartDate);
        }
        
        /**
         * Key path on the ticket that each subclass compares against the interval bounds, such as
         * "closeDate" for MonthClosedCategory.
         */
        protected abstract String attributeForQualifier();

        /**
         * Year and month stay unchanged, so 17 March 14:35:12.250 becomes 1 March 00:00:00.000.
         * Midnight is taken in whatever time zone the caller's Calendar carries.
         */
        protected void rewindCalendarToIntervalStart(Calendar c) {
            // To get to the first day of the interval we rewind the
            // calendar to day one of the month. All other fields must
            // be zeroed out.
            c.set(Calendar.DAY_OF_MONTH, 1);
            // HOUR_OF_DAY is used rather than HOUR so that a PM time also goes to midnight,
            // because HOUR alone would keep the AM/PM field.
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            // Milliseconds must be cleared too, or two interval starts in the same month could
            // differ and fail to compare equal.
            c.set(Calendar.MILLISECOND, 0);
        }
        
    }
    
    public static class MonthOpenedCategory extends MonthCategory {

        // Static members -----------------------------------------------------
        public static final long serialVersionUID = 1L;

        // Instance constructors ----------------------------------------------
        public MonthOpenedCategory() {
            super();
        }
        public MonthOpenedCategory(Report report, HelpdeskUser currentUser) {
            super(report, currentUser);
        }
        
        // Business methods ---------------------------------------------------
        public String name() {return "Month Opened";}
        public int categoryId() {return 116;}

        protected String attributeForQualifier() {
            return "reportDate";
        }
        
    }
    
    public static class MonthClosedCategory extends MonthCategory {

        // Static members -----------------------------------------------------
        public static final long serialVersionUID = 1L;

        // Instance constructors ----------------------------------------------
        public MonthClosedCategory() {
            super();
        }
        public MonthClosedCategory(Report report, HelpdeskUser currentUser) {
            super(report, currentUser);
        }
        
        // Business methods ---------------------------------------------------
        public String name() {return "Month Closed";}
        public int categoryId() {return 115;}
        protected String attributeForQualifier() {
            return "closeDate";
        }
        
    }
    
    public static class MonthWorkedOnCategory extends MonthCategory {

        // Static members -----------------------------------------------------
        public static final long serialVersionUID = 1L;

        // Instance constructors ----------------------------------------------
        public MonthWorkedOnCategory() {
            super();
        }
        public MonthWorkedOnCategory(Report report, HelpdeskUser currentUser) {
            super(report, currentUser);
        }
        
        // Business methods ---------------------------------------------------
        public String name() {return "Month Worked On";}
        public int categoryId() {return 117;}
        protected String attributeForQualifier() {
            // This path goes through the technotes relationship, so the date tested belongs to a
            // tech note and not to a field on the ticket itself.
            return "technotes.date";
        }
        
    }
    
    public static class MonthScheduledCategory extends MonthCategory {

        // Static members -----------------------------------------------------
        public static final long serialVersionUID = 1L;

        // Instance constructors ----------------------------------------------
        public MonthScheduledCategory() {
            super();
        }
        public MonthScheduledCategory(Report report, HelpdeskUser currentUser) {
            super(report, currentUser);
        }
        
        // Business methods ---------------------------------------------------
        public String name() {return "Month Scheduled";}
        public int categoryId() {return 125;}
        protected String attributeForQualifier() {
            // Scheduled means the ticket's work start date, which can be a future month, unlike
            // the opened and closed dates.
            return "workStartDate";
        }
        
    }
	
		
}
