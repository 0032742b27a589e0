/*
 * Groups tickets by the calendar year of one date attribute, following the same pattern as the
 * week categories. YearCategory rewinds to midnight on the first day of the year, labels each
 * interval with its four-digit year in the current user's time zone, and reports a fetch priority
 * of 2, so TicketReportTableCell uses it in its pre-fetch qualifier. The three concrete categories
 * (closed, opened and worked on) supply only the attribute, name and id.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.webobjects.foundation.NSTimestamp;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class YearCategories {

    public abstract static class YearCategory extends AbstractDateCategory {

        public static final long serialVersionUID = 1L;

        public YearCategory() {

            super();
        }

        public YearCategory(Report report, HelpdeskUser localizer) {
            super(report, localizer);
        }

        protected void rewindCalendarToIntervalStart(Calendar calendar) {
            // Day 1 of the year is January 1; the time fields below are zeroed to midnight.
            calendar.set(Calendar.DAY_OF_YEAR, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        }

        protected abstract String attributeForQualifier();

        public abstract String name();

        public abstract int categoryId();

        protected String itemLabelForIntervalStartDate(NSTimestamp startDate) {

            // A new formatter is created on each call, with the pattern giving only the year.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy");
            // The formatter uses the user's time zone, so a timestamp near midnight at a year
            // boundary is labeled with the year as seen in that zone rather than the JVM default.
            dateFormat.setTimeZone( this.currentUser().timeZoneProvider().timeZoneObject() );
            return dateFormat.format(startDate);
        }

        /**
         * A nonzero priority places these categories in preQualifier.
         */
        public int sqlFetchPriority() { return (2); }
    }



    public static class YearClosedCategory extends YearCategory {

        public static final long serialVersionUID = 1L;

        public YearClosedCategory() {
            super();
        }

        public YearClosedCategory(Report report, HelpdeskUser localizer) {
            super(report, localizer);
        }

        /**
         * Matched on the ticket's close date.
         */
        protected String attributeForQualifier() { return ("closeDate"); }

        public String name() {
            return "Year Closed";
        }

        public int categoryId() {
            // The ids 121 to 123 are distinct from the week ids 133 to 136.
            return 121;
        }

    }

    public static class YearOpenedCategory extends YearCategory {

        public static final long serialVersionUID = 1L;

        public YearOpenedCategory() {
            super();
        }

        public YearOpenedCategory(Report report,HelpdeskUser localizer) {
            super(report, localizer);
        }

        /**
         * Matched on the ticket's report date.
         */
        protected String attributeForQualifier() { return ("reportDate"); }

        public String name() {
            return "Year Opened";
        }

        public int categoryId() {
            return 122;
        }

    }


  public static class YearWorkedOnCategory extends YearCategory {

        public static final long serialVersionUID = 1L;

        public YearWorkedOnCategory() {
            super();
        }

        public YearWorkedOnCategory(Report report, HelpdeskUser localizer) {
            super(report,localizer);
        }

        /**
         * A key path through the tickets' tech notes rather than a date field on the ticket
         * itself.
         */
        protected String attributeForQualifier() { return ("technotes.date"); }

        public String name() {
            return "Year Worked On";
        }

        public int categoryId() {
            return 123;
        }

    }

}
