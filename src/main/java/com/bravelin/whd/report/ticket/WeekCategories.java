/*
 * Groups tickets by the calendar week of one date attribute. WeekCategory supplies the rewind to
 * the week's start, a label built with the current user's date formatter, and a fetch priority of
 * 2, so TicketReportTableCell puts these items into its pre-fetch qualifier. The four concrete
 * categories differ only in the ticket attribute they qualify on, their name and their numeric id.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.webobjects.foundation.NSTimestamp;

import java.util.Calendar;

public class WeekCategories {

public abstract static class WeekCategory extends AbstractDateCategory {

	public static final long serialVersionUID = 1L;

	public WeekCategory() {

	    super();
	}

	public WeekCategory(Report inReport, HelpdeskUser localizer) {
    	super(inReport,localizer);
	}

	/**
	 * Moves to 00:00:00.000 of the first day of the calendar's current week, as given by the
	 * calendar's first-day-of-week setting.
	 */
	protected void rewindCalendarToIntervalStart(Calendar calendar) {
    	calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
    	// The time fields are zeroed after the day is set, so the result is the very start of that
    	// day.
    	calendar.set(Calendar.HOUR_OF_DAY, 0);
    	calendar.set(Calendar.MINUTE, 0);
    	calendar.set(Calendar.SECOND, 0);
    	calendar.set(Calendar.MILLISECOND, 0);
    }

	protected abstract String attributeForQualifier();

    public abstract String name();

    public abstract int categoryId();

    protected String itemLabelForIntervalStartDate(NSTimestamp startDate) {
        // The item label is the week's start date, formatted by the current user's date formatter.
        return this.currentUser().timeZoneProvider().dateFormatter().format(startDate);
    }

	/**
	 * A nonzero priority places these categories in preQualifier rather than postQualifier.
	 */
	public int sqlFetchPriority() { return (2); }
}


public static class Closed extends WeekCategory {

	public static final long serialVersionUID = 1L;

	public Closed() {
	    super();
	}

	public Closed(Report report, HelpdeskUser localizer) {
    	super(report,localizer);
	}

	/**
	 * Each subclass chooses the ticket attribute that the week interval is matched against.
	 */
	protected String attributeForQualifier() { return ("closeDate"); }

    public String name() {
        return "Week Closed";
    }

    public int categoryId() {
        // The ids 133 to 136 are distinct from each other and from the year category ids 121 to
        // 123.
        return 133;
    }

}



public static class Opened extends WeekCategory {

	public static final long serialVersionUID = 1L;

	public Opened() {
	    super();
	}

	public Opened(Report report,HelpdeskUser localizer) {
    	super(report,localizer);
	}

	protected String attributeForQualifier() { return ("reportDate"); }
	
    public String name() {
        return "Week Opened";
    }

    public int categoryId() {
        return 134;
    }

}



public static class WorkedOn extends WeekCategory {

	public static final long serialVersionUID = 1L;

	public WorkedOn() {
	    super();
	}

	public WorkedOn(Report report, HelpdeskUser localizer) {
    	super(report,localizer);
	}

	/**
	 * A key path through the tickets' tech notes rather than a date field on the ticket itself.
	 */
	protected String attributeForQualifier() { return ("technotes.date"); }

    public String name() {
        return "Week Worked On";
    }

    public int categoryId() {
        return 135;
    }

   
}

public static class Scheduled extends WeekCategory {

	public static final long serialVersionUID = 1L;

	public Scheduled() {
	    super();
	}

	public Scheduled(Report report, HelpdeskUser localizer) {
    	super(report,localizer);
	}

	/**
	 * Qualifies on the scheduled work start date.
	 */
	protected String attributeForQualifier() { return ("workStartDate"); }

	public String name() {
        return "Week Scheduled";
    }

    public int categoryId() {
        return 136;
    }

}

}
