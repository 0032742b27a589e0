package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.ResettableComponent;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSComparator;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimeZone;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Month grid of events produced by CalendarPageGenerator. It is resettable, so a parent can return
 * it from ticket editing to the grid view.
 */
public class HtmlCalendar extends WOComponent implements ResettableComponent {
        protected static Logger		   _logger		       = LoggerUtils.getLogger(HtmlCalendar.class);
        
        
	public NSArray aWeek;
	public Day aDay;
	public SimpleEvent anEvent;
	public Calendar firstDayOfMonthCal;
	public boolean embedded;
	public boolean showCalendar;

	public class Day {
		public Integer dayOfMonth;
		public NSArray dayEvents;
		public boolean isInCurrentMonth;
		public boolean isToday;
	}
	
	// when true, the cached binding values are not cleared before rendering
	// (e.g. when changing to the next month)
	public boolean ignoreBindings = false;

	//these variables are used for the new/edit pages	
    public JobTicket aJobTicket;
    public boolean isNew;
    public boolean showJobInfo;
    public boolean showMessage;
    public boolean editMode;
    public boolean firstView;
    public WODisplayGroup ticketDG;
    public DialogMessage dialogMessageObject = new DialogMessage();

	/**
	 * Indexed by Calendar.MONTH, where 0 is January.
	 */
	private String[] MONTHS = { "January","February","March","April","May","June",
		"July","August","September","October","November","December" };

	// caching variables
	private String _host;
	private Number _subscriberId;
	private Number _id;
	private Number _calendarType;
	
	public HtmlCalendar(WOContext context) {
		super(context);
		showCalendar = true;
		firstDayOfMonthCal = new GregorianCalendar();
	}
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}
	
	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest, aContext);
	}
	
	/**
	 * Precedence: the timeZone binding, then the current tech's business-zone formatter, then the
	 * default zone.
	 */
	public NSTimeZone timeZone() {
		NSTimeZone tz = (NSTimeZone) valueForBinding("timeZone");
		if (tz == null) {
			tz = ((Session) session()).currentTech().resolvedBusinessZone().
                                dateTimeFormatter().defaultFormatTimeZone();
		}
		if (tz == null) {
			tz = NSTimeZone.defaultTimeZone();
		}
		return tz;
	}
	
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {

		// set timezone for date calculations
		firstDayOfMonthCal.setTimeZone(TimeZone.getTimeZone(timeZone().getID()));

		// set the start time of the first day of month
		firstDayOfMonthCal.set(Calendar.DAY_OF_MONTH, 1);
		// Day offsets are measured from midnight. An event at 00:30 on the 3rd gives (48.5 h + 1 s) /
		// 24 h, rounded down to 2, which is the offset of the 3rd.
		firstDayOfMonthCal.set(Calendar.HOUR_OF_DAY, 0);
		firstDayOfMonthCal.set(Calendar.MINUTE, 0);
		firstDayOfMonthCal.set(Calendar.SECOND, 0);
		
        // Built only once, from the events cached at the first render. Later month changes do not
        // rebuild it.
        if (ticketDG == null) {
            ticketDG = new WODisplayGroup();
            ticketDG.setObjectArray(_ticketArrayForEvents());
         }
		// clear caching variables
		_weeksInMonth = null;
		_eventsForBindings = null;
		// ignoreBindings keeps values set through the setters, so that changing the month does not
		// re-read the bindings.
		if (!ignoreBindings) {
			_host = null;
			_calendarType = null;
			_id = null;
			_subscriberId = null;
		}
		
		// hand this component to the parent so that it can be reset
        if (hasBinding("currentResettableComponent")) {
            setValueForBinding(this,"currentResettableComponent");
        }
		
		super.appendToResponse(aResponse, aContext);
		
		// Reset transient state
		detailEvent = null;
		
	}
	
	public void setHost(String host) {
		_host = host;
	}
    
    public WOComponent resetComponent() {
        return hideDetail();
    }
	
	public String host() {
		if (_host == null) {
			_host = (String) valueForBinding("host");
			if (_host == null) {
				_host = ((Session) session()).aPreference().hostAddressAndPortForLinks();
			}
		}
		return _host;
	}
	
	public void setSubscriberId(Number subscriberId) {
		_subscriberId = subscriberId;
	}
	
	public Number subscriberId() {
		if (_subscriberId == null) {
			_subscriberId = (Number) valueForBinding("subscriberId");
			if (_subscriberId == null) {
				_subscriberId = ((Session) session()).aPreference().subscriber().id();
			}
		}
		return _subscriberId;
	}
	
	public void setId(Number id) {
		_id = id;
	}
	
	public Number id() {
		if (_id == null) {
			_id = (Number) valueForBinding("id");
			if (_id == null) {
				_id = MDSDatabaseUtils.primaryKeyForObject(((Session) session()).currentTech());
			}
		}
		return _id;
	}

	public void setCalendarType(Number calendarType) {
		_calendarType = calendarType;
	}

	/**
	 * Defaults to 0 when neither a setter nor the binding supplies a value.
	 */
	public Number calendarType() {
		if (_calendarType == null) {
			_calendarType = (Number) valueForBinding("calendarType");
			if (_calendarType == null) {
				_calendarType = new Integer(CalendarPageGenerator.TECH_CAL);
			}
		}
		return _calendarType;
	}
	
	public String dayBgColor() {
		if (aDay.isToday) {
			return "#2683ff";
		} else {
			return "#ffffff";
		}
	}
	
	private NSArray _weeksInMonth = null;
	/**
	 * The grid's first cell is the Sunday on or before the 1st. Each cell is keyed by its day
	 * offset, which is negative for days of the previous month, matching the keys in eventsDict().
	 */
	public NSArray weeksInMonth() {
		if (_weeksInMonth == null) {
			// Build the weeks shown for the month, starting on the first
			// day of the week that contains the first of the month
			
			int currentMonth = firstDayOfMonthCal.get(Calendar.MONTH);
			int numWeeksInMonth = (firstDayOfMonthCal.getActualMaximum(Calendar.DAY_OF_MONTH)
					- firstCalendarDayRelativeToFirstOfMonth() + 6) / 7;
			// The week count includes the Sunday-based leading days, as the grid does.
			NSDictionary eventsDict = eventsDict();
			int curDayIdx = firstCalendarDayRelativeToFirstOfMonth();
			Calendar curDayCal = (Calendar) firstDayOfMonthCal.clone();
			curDayCal.add(Calendar.DAY_OF_MONTH, curDayIdx);
			
			NSMutableArray weeksInMonth = new NSMutableArray(numWeeksInMonth);
			for (int weekIdx=0; weekIdx<numWeeksInMonth; weekIdx++) {
				
				NSMutableArray daysInWeek = new NSMutableArray();
				for (int dayOfWeekIdx=0; dayOfWeekIdx<7; dayOfWeekIdx++) {
					Day aDay = new Day();
					aDay.dayOfMonth = new Integer(curDayCal.get(Calendar.DAY_OF_MONTH));
					aDay.isInCurrentMonth = curDayCal.get(Calendar.MONTH) == currentMonth;
					aDay.dayEvents = (NSArray)eventsDict.objectForKey(String.valueOf(curDayIdx));
					
					try {
						if (aDay.dayEvents != null)
						    aDay.dayEvents = aDay.dayEvents.sortedArrayUsingComparator(new SimpleEvent.Comparator());
					} catch(NSComparator.ComparisonException e) {
						_logger.error("INTERNAL ERROR: Exception while sorting events for day: " + e, e);
					}
					
					aDay.isToday = _dateIsToday(curDayCal.getTime());
					daysInWeek.addObject(aDay);
					
					curDayIdx++;
					curDayCal.add(Calendar.DAY_OF_MONTH, 1);
				}
				weeksInMonth.addObject(daysInWeek);
			}
			
			_weeksInMonth = weeksInMonth;
		}
		return _weeksInMonth;
	}
	
	public SimpleEvent detailEvent;
	public WOComponent showEventDescription() {
		detailEvent = anEvent;
		return null;
	}
	
	public WOComponent goToPreviousMonth() {
		firstDayOfMonthCal.add(Calendar.MONTH,-1);
		return null;
	}
	
	public WOComponent goToPreviousYear() {
		firstDayOfMonthCal.add(Calendar.YEAR,-1);
		return null;
	}

	public WOComponent goToNextMonth() {
		firstDayOfMonthCal.add(Calendar.MONTH,1);
		return null;
	}

	public WOComponent goToNextYear() {
		firstDayOfMonthCal.add(Calendar.YEAR,1);
		return null;
	}

	public String monthString() {
		return MONTHS[firstDayOfMonthCal.get(Calendar.MONTH)];
	}

	public int yearString() {
		return firstDayOfMonthCal.get(Calendar.YEAR);
	}
	
	/**
	 * Returns the event objects in SimpleEvent.Comparator order. These feed ticketDG.
	 */
	public NSArray _ticketArrayForEvents(){
	 NSArray events = eventsForBindings();
	 try {
	      events = eventsForBindings().sortedArrayUsingComparator(new SimpleEvent.Comparator());
        } catch (NSComparator.ComparisonException e) {
          _logger.error("INTERNAL ERROR: Exception while sorting events for day: " + e, e);
        }
        return (NSArray)events.valueForKey("eventObject");
	}
	
	/**
	 * An event is listed under every day it spans. For example, an event from the 2nd to the 4th
	 * goes under keys "1", "2" and "3". An end before the start adds nothing.
	 */
	private NSDictionary eventsDict() {
		
		NSMutableDictionary eventsDict = new NSMutableDictionary();
		
		// for each event, add an entry for each day that the event spans. The
		// days are counted from the first day of the month.
		Enumeration objEnum = eventsForBindings().objectEnumerator();
		while (objEnum.hasMoreElements()) {
			SimpleEvent event = (SimpleEvent) objEnum.nextElement();
			
			// calculate start and end
			int curDay = (int) daysRelativeToFirstOfMonthForDate(event.startTime());
			int endDay = (int) daysRelativeToFirstOfMonthForDate(event.endTime());
				
			// keep adding to the list until we have reached the end day
			for (;curDay <= endDay; curDay++) {
				String key = String.valueOf(curDay);
				if (eventsDict.objectForKey(key) == null) {
					eventsDict.setObjectForKey(new NSMutableArray(),key);
				}
				((NSMutableArray) eventsDict.objectForKey(key)).addObject(event);
			}
		}
		return eventsDict;
	}

	/**
	 * DAY_OF_WEEK is 1 for Sunday. A month starting on a Wednesday (4) gives -3, so the grid
	 * begins three days before the 1st.
	 */
	private int firstCalendarDayRelativeToFirstOfMonth() {
		int daysBeforeMonthStarts = firstDayOfMonthCal.get(Calendar.DAY_OF_WEEK) - 1;
		return -daysBeforeMonthStarts;
	}

	/**
	 * calStartDay is always 0, since 1000 ms / one day rounds down to 0. Times before the 1st map
	 * to negative offsets.
	 */
	private long daysRelativeToFirstOfMonthForDate(Date date) {
		// day offset of the date, counted from the first of the month
		long calStartDay = daysSinceFirstOfMonth(firstDayOfMonthCal.getTime());
		long thisDay = daysSinceFirstOfMonth(date);
		return  thisDay - calStartDay;
	}

	/**
	 * Counts the day steps that stay strictly before the later date. Dates exactly 3 days apart
	 * give 2, equal dates give 0, and the result is negated when dateB is before dateA.
	 */
	private static long daysBetweenDates(Date dateA, Date dateB, Calendar cal) {
		
		// Clone incoming arguments, just in case the objects are changed by this method.
		Date firstDate = (Date) dateA.clone();
		Date lastDate = (Date) dateB.clone();
		boolean reverse = false;
		
		// if dateB is before dateA, switch them and reverse the sign 
		if (lastDate.before(firstDate)) {
			reverse = true;
			Date temp = firstDate;
			firstDate = lastDate;
			lastDate = temp;
		}

		// add one day to the firstDate each time after comparing it to lastDate.
		// as soon as firstDate is no longer before lastDate, return.
		
		long count = 0;
		// Works on a clone, so the caller's calendar is never moved. Its zone decides how each day
		// is added.
		Calendar countCal = (Calendar) cal.clone();
		countCal.setTime(firstDate);
		do {
			countCal.add(Calendar.DAY_OF_YEAR,1);
			if (countCal.getTime().before(lastDate)) {
				count++;
			}
		} while (countCal.getTime().before(lastDate));

		// return count
		return count * (reverse ? -1 : 1);
	}
	
	/**
	 * The extra second counts a time just short of a full day as that day. For example, 23:59:59
	 * on the 1st gives (86399000 + 1000) / 86400000 = 1.
	 */
	private long daysSinceFirstOfMonth(Date date) {	
		// whole days between the first of the month and the date,
		// with a tolerance of one second
		long dayMs = 86400000;
		Calendar tmpCal = (Calendar) firstDayOfMonthCal.clone();
			tmpCal.setTime(date);
		// Daylight saving time is added on both sides, so days are counted from local midnight.
		double fraction = (
				((double)date.getTime() + tmpCal.get(Calendar.DST_OFFSET)
				- firstDayOfMonthCal.getTime().getTime() - firstDayOfMonthCal.get(Calendar.DST_OFFSET) + 1000)
				/ dayMs);
		return (long) Math.floor(fraction);
	}

	private NSArray _eventsForBindings = null;
	/**
	 * Cached until the next appendToResponse. A failure is logged with id, type and subscriber and
	 * then rethrown. A null page or null events becomes an empty array.
	 */
	private NSArray eventsForBindings() {
		if (_eventsForBindings == null) {
			CalendarPageGenerator calendarPageGenerator = new CalendarPageGenerator();
			PublishCalendarPage page = null;
			try {
				page = (PublishCalendarPage) calendarPageGenerator.calendarPageFilteredAccordingToCurrentTechPermissions(id().intValue(),
						((Session) session()).currentTech(),
						calendarType().intValue(),
						subscriberId().intValue(),
						host(),
						context(),
						session().defaultEditingContext(),
						false,
						((Session)session()).translationDict());
			} catch (Exception e) {
				_logger.error("Exception while generating htmlCalendar: " + e, e);
				_logger.error("id() = " + id() + ", calendarType() = " + calendarType() + ", subscriberId() = " + subscriberId());
				
				if (session() == null) {
					_logger.error("session() returned null!");
				}
				
				throw new RuntimeException(e.toString() + " id() = " + id() + ", calendarType() = " + calendarType() + ", subscriberId() = " + subscriberId(),e);
			}
			_eventsForBindings = (page == null ? null : page.events());
			if (_eventsForBindings == null) {
				_eventsForBindings = new NSArray();
			}
		}
		return _eventsForBindings;
	}

	// compares the year, month, and day of the given date to today's date
	public boolean _dateIsToday(Date date){
		// Cloned from the grid calendar, so "today" is judged in the same time zone.
		Calendar todayCal = (Calendar) firstDayOfMonthCal.clone();
		todayCal.setTime(new Date());
		Calendar aDayCal = (Calendar) firstDayOfMonthCal.clone();
		aDayCal.setTime(date);		
		return todayCal.get(Calendar.YEAR) == aDayCal.get(Calendar.YEAR)
			&& todayCal.get(Calendar.MONTH) == aDayCal.get(Calendar.MONTH)
			&& todayCal.get(Calendar.DAY_OF_MONTH) == aDayCal.get(Calendar.DAY_OF_MONTH);
	}
	
	public boolean embedded() {
		Boolean embedded = (Boolean)valueForBinding("embedded");
		return embedded == null ? false : embedded.booleanValue();
	}
	
    /**
     * Switches from the grid to ticket editing. This relies on ticketDG having been built in
     * appendToResponse.
     */
    public WOComponent editTicket() {
        aJobTicket = (JobTicket) anEvent.eventObject;
        ticketDG.setSelectedObject(aJobTicket);
        isNew = false;
        showCalendar = false;
        firstView = true;
        return null;
    }
    
    public WOComponent hideDetail() {
    	showCalendar = true;
    	return null;
    }
    
    
}
