package com.bravelin.whd.report.ticket;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.WorkCalendar;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Report;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

import java.util.Calendar;

import org.apache.log4j.Logger;

/**
 * Category whose subclasses are to have CategoryItems that 
 * represent a type of time range.
 */
public abstract class AbstractDateCategory extends AbstractCategory 
{
	private static final long serialVersionUID = 1L;
	protected static transient Logger _logger = LoggerUtils.getLogger(MonthCategories.class);
	/**
	 * Default cap of 100 interval items before the remaining range is folded into one item.
	 */
	private static final int _MAX_ITEMS = 100;


	public AbstractDateCategory() {
		super();
	}

	public AbstractDateCategory(Report report, HelpdeskUser currentUser) {
		super(report, currentUser);
	}

	/**
	 * Unique identifier for category.
	 */
	public abstract int categoryId();

	/**
	 * The human-readable name for this categories type, for example, 
	 * "Month of Year".
	 */
	public abstract String name();

	public abstract int sqlFetchPriority();

	/**
	 * Label for the interval beginning at <code>intervalBegin</code>.
	 */
	protected abstract String itemLabelForIntervalStartDate(NSTimestamp intervalBegin);
	
	/**
	 * The relationship or attribute to filter on.
	 */
	protected abstract String attributeForQualifier();
	
	/**
	 * Maximum number of interval items generated; remaining
	 * earlier dates are grouped into a single "Earlier" item.
	 */
	protected int maxItemsIfUnspecifiedStartDate() { 
		return _MAX_ITEMS; 
	}
	
	/**
	 * Used to back the calendar up to the start of each
	 * interval. It is called for the report end date and
	 * then, each time, for the minute just before the 
	 * previous interval's start.
	 */
	protected abstract void rewindCalendarToIntervalStart(Calendar cal);

	private CategoryItem _catItemForDateRange(String label, String ticketAttrName, NSTimestamp beginDate, NSTimestamp endDate) {
		// Half-open range [begin, end), so adjacent intervals sharing a boundary never both match
		// a ticket. The object is null and beginDate is the row identifier.
		EOQualifier qual = EOQualifier.qualifierWithQualifierFormat(
			"("+ ticketAttrName +" >= %@) and ("+ ticketAttrName +" < %@) ", 
			new NSArray(new Object[] {beginDate, endDate})
		);
		_logger.debug("MonthCategory.createCategoryItems(): qual = "+ qual);
		return new CategoryItem(this.report(), this, null, label, qual, beginDate);
	}

	
	private NSTimestamp _earliestTicketReportDate() 
	{
		// If no ticket has a report date, this returns the current time.
		NSTimestamp earliestDate = new NSTimestamp();
		
		EOFetchSpecification fetchSpec = new EOFetchSpecification(
				"JobTicket",
				EOQualifier.qualifierWithQualifierFormat(
								"(deleted=0 or deleted=nil) and (subscriberId = %@) and not(reportDate = nil)",  // Must have non-null report date
								new NSArray(
										this.report().subscriberId()
								)
				),
				new NSArray(
							new EOSortOrdering("reportDate", EOSortOrdering.CompareAscending)
				)
		);
		// Ascending sort with a limit of 1 yields only the earliest ticket. Refreshing avoids a
		// stale cached report date.
		fetchSpec.setFetchLimit(1);
		fetchSpec.setRefreshesRefetchedObjects(true);
		NSArray tickets = this.report().editingContext().objectsWithFetchSpecification(fetchSpec);
		if (tickets.count() > 0) { 
			earliestDate = ((JobTicket)tickets.objectAtIndex(0)).reportDate();
		}
		return earliestDate;
	}

	/**
	 * Generates a list of <code>CategoryItem</code>, one for each interval,
	 * going back from the report end date (or now) to the report start date
	 * (or the earliest ticket report date), up to
	 * {@link #maxItemsIfUnspecifiedStartDate()} items. The remaining range
	 * is added as a final item.
	 */
	protected NSArray createCategoryItems() {
		Report report = this.report();
		if (report == null) {
			throw new RuntimeException("INTERNAL ERROR: Attempt to create categoryItems without setting report for category "+ this);
		}
		
		// only need date attribute name
		TicketReport ticketReport = new TicketReport(report, this.currentUser());

		NSTimestamp beginDate = report.startDate();
		NSTimestamp endDate = report.endDate();

		// A missing start falls back to the earliest ticket date, and a missing end falls back to
		// now.
		if (beginDate == null) {
			beginDate = this._earliestTicketReportDate();
		}
		if (endDate == null) {
			endDate = new NSTimestamp();
		}
		
		// Interval boundaries follow the current user's time zone, so currentUser must be set.
		WorkCalendar calendar = this.currentUser().timeZoneProvider().newWorkCalendarForTimestamp(endDate);

		Calendar cal = calendar;

		NSTimestamp mutableEndDate = endDate;
		// The first interval runs from the start of the interval containing the end date up to the
		// end date itself.
		this.rewindCalendarToIntervalStart(cal);
		NSTimestamp mutableBeginDate = new NSTimestamp(calendar.getTime());
		
		int itemEventI = 0;
		
		NSMutableArray categoryItems = new NSMutableArray();
		// Walks backwards until the cap is reached or an interval start is no longer after
		// beginDate.
		while (itemEventI++ < this.maxItemsIfUnspecifiedStartDate() && mutableBeginDate.after(beginDate) ) {
			_logger.debug("AbstractDateCategory.createCategoryItems(): From: "+ mutableBeginDate +" To: "+ mutableEndDate );
			categoryItems.addObject(
					this._catItemForDateRange(
									this.itemLabelForIntervalStartDate(mutableBeginDate), 
									this.attributeForQualifier(),
									mutableBeginDate,
									mutableEndDate
					)
			);

			// Update to the previous interval: one minute back, then rewind.
			mutableEndDate = mutableBeginDate;
			// One minute before the current start lies in the previous interval, so rewinding
			// gives that interval's start.
			cal.add(Calendar.MINUTE, -1);
			this.rewindCalendarToIntervalStart(cal);
			mutableBeginDate = new NSTimestamp(cal.getTime());
		}
		
		// Covers the remainder from beginDate to the last start, qualified on
		// ticketReport.attributeNameForDates(). It is labelled "Earlier" once the counter passes
		// the cap.
		if (mutableEndDate.after(beginDate)) {
			// The earliest date must be trimmed to match the begin date.

			String itemLabel = 
				(itemEventI > this.maxItemsIfUnspecifiedStartDate()
					?  "Earlier"	
					: this.itemLabelForIntervalStartDate(beginDate)
				);

			
			categoryItems.addObject(
					this._catItemForDateRange(
									itemLabel,
									ticketReport.attributeNameForDates(),
									beginDate, 
									mutableEndDate
					)
			);
		}
		
		return categoryItems;
	}

}
