/*
 * Holds a persistent priority setting whose values are all read and written by key through
 * storedValueForKey and takeStoredValueForKey: the due-time period, two reminder intervals,
 * display order, and links to job tickets, a subscriber and alerts. Each amount/unit pair is
 * wrapped as an MDSTimePeriod. The reminder amount is also offered as a cached IntervalOption
 * picked from a fixed list of day counts. Due hours come from running the due period against the
 * business zone's work calendar, starting at the ticket's start time.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.util.WorkCalendar;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

import org.apache.log4j.Logger;

public class PriorityType extends MDSGenericRecord {
	protected static Logger _logger = LoggerUtils.getLogger(PriorityType.class);

	/**
	 * Whole-day choices from 0 to 30. Only each option's value is matched against the stored
	 * reminder amount; the reminder unit is never consulted.
	 */
	private IntervalOption intervalOptionsArray [] = {
			new IntervalOption("None", 0),
			new IntervalOption("1 Day", 1),
			new IntervalOption("2 Days", 2),
			new IntervalOption("3 Days", 3),
			new IntervalOption("4 Days", 4),
			new IntervalOption("5 Days", 5),
			new IntervalOption("6 Days", 6),
			new IntervalOption("7 Days", 7),
			new IntervalOption("8 Days", 8),
			new IntervalOption("9 Days", 9),
			new IntervalOption("10 Days", 10),
			new IntervalOption("11 Days", 11),
			new IntervalOption("12 Days", 12),
			new IntervalOption("13 Days", 13),
			new IntervalOption("14 Days", 14),
			new IntervalOption("15 Days", 15),
			new IntervalOption("16 Days", 16),
			new IntervalOption("17 Days", 17),
			new IntervalOption("18 Days", 18),
			new IntervalOption("19 Days", 19),
			new IntervalOption("20 Days", 20),
			new IntervalOption("21 Days", 21),
			new IntervalOption("22 Days", 22),
			new IntervalOption("23 Days", 23),
			new IntervalOption("24 Days", 24),
			new IntervalOption("25 Days", 25),
			new IntervalOption("26 Days", 26),
			new IntervalOption("27 Days", 27),
			new IntervalOption("28 Days", 28),
			new IntervalOption("29 Days", 29),
			new IntervalOption("30 Days", 30),
	};

	/**
	 * Wraps the same option instances, so a cached selection is always one of this list's
	 * elements.
	 */
	public NSArray intervalOptions = new NSArray(intervalOptionsArray);
	private IntervalOption selectedOption = null;

	/**
	 * Lazily finds the option whose value equals the stored reminder amount. If the amount is null
	 * or matches nothing, it falls back to the first entry ("None").
	 */
	public IntervalOption selectedOption () {
		if (selectedOption == null) {
			IntervalOption opt = intervalOptionsArray[0];
			for (int i=0; i<intervalOptionsArray.length; i++) {
				// Integer.equals is true only for an Integer of equal value. A stored Integer 7
				// picks "7 Days", but a Long 7 would not match and leaves "None".
				if (new Integer(intervalOptionsArray[i].value).equals(reminderInterval())) {
					opt = intervalOptionsArray[i];
					break;
				}
			}
			// Only setSelectedOption and setReminderIntervalPeriod change this cache afterwards.
			selectedOption = opt;
		}
		return selectedOption;
	}
	public void setSelectedOption (IntervalOption option) {
		selectedOption = option;
		// Stores only the amount; the reminder unit keeps whatever value it already had.
		setReminderInterval(new Integer(option.value));
	}

	/**
	 * An inner (non-static) class, so each option is tied to the PriorityType that built it.
	 */
	public class IntervalOption {
		public String name;
		public int value;
		public IntervalOption (String name, int value) {
			this.name  = name;
			this.value = value;
		}
	}

	/**
	 * Returns null when the period is never; otherwise the working hours the period spans, counted
	 * from the ticket's start in the given business zone.
	 */
	public Number dueHoursBasedOnStartDateAndBusinessZone(NSTimestamp ticketStartDate, BusinessZone zone) {
		Long workHoursUntilDue;
		// A period of never yields null before the zone is touched, so a null zone only fails for
		// real periods.
		if (timePeriodUntilDue().isNever()) {
			workHoursUntilDue = null;
		} else {
			WorkCalendar cal = zone.newWorkCalendarForTimestamp(ticketStartDate);
			// Integer division truncates partial hours; for example, 150 working minutes become 2
			// hours.
			workHoursUntilDue = new Long(timePeriodUntilDue().minutesFromCalendarDate(cal) / 60L);
		}
		return workHoursUntilDue;
	}

	public MDSTimePeriod timePeriodUntilDue() {
		// The casts require the stored values to be Integers or null; any other Number type throws
		// ClassCastException.
		return new MDSTimePeriod((Integer) timeNumber(), (Integer) timeUnit());
	}
	public void setTimePeriodUntilDue(MDSTimePeriod value) {
		setTimeNumber(value.amount());
		setTimeUnit(value.unit());
	}


	public Number timeNumber() {
		return (Number) storedValueForKey("timeNumber");
	}

	public void setTimeNumber(Number value) {
		takeStoredValueForKey(value, "timeNumber");
	}

	public Number timeUnit() {
		return (Number) storedValueForKey("timeUnit");
	}

	public void setTimeUnit(Number value) {
		takeStoredValueForKey(value, "timeUnit");
	}




	public Number priorityTypeId() {
		return (Number) storedValueForKey("priorityTypeId");
	}

	public void setPriorityTypeId(Number value) {
		takeStoredValueForKey(value, "priorityTypeId");
	}

	public Number deleted() {
		return (Number) storedValueForKey("deleted");
	}

	public void setDeleted(Number value) {
		takeStoredValueForKey(value, "deleted");
	}

	/**
	 * For example, a name "Urgent" with no stored amount gives "Urgent (No due date)".
	 */
	public String priorityTypeNameWithDueHours() {
		return new StringBuffer()
		.append(priorityTypeName())
		.append(" (")
		.append(timePeriodUntilDue().amount() == null ? "No due date" : timePeriodUntilDue().toString())
		.append(")")
		.toString();
	}

	public String priorityTypeName () {
		return (String) storedValueForKey("priorityTypeName");
	}

	public void setPriorityTypeName (String value) {
		takeStoredValueForKey(value, "priorityTypeName");
	}

	public Number displayOrder() {
		return (Number) storedValueForKey("displayOrder");
	}

	public void setDisplayOrder(Number value) {
		takeStoredValueForKey(value, "displayOrder");
	}

	public NSArray jobtickets() {
		return (NSArray) storedValueForKey("jobtickets");
	}

	public void setJobtickets(NSMutableArray value) {
		takeStoredValueForKey(value, "jobtickets");
	}

	/**
	 * Assumes the stored relation array is mutable. willChange runs before the mutation so the
	 * object's change is noticed before its contents differ.
	 */
	public void addToJobtickets(JobTicket object) {
		NSMutableArray array = (NSMutableArray) jobtickets();
		willChange();
		array.addObject(object);
	}

	public void removeFromJobtickets(JobTicket object) {
		NSMutableArray array = (NSMutableArray) jobtickets();
		willChange();
		array.removeObject(object);
	}

	public MDSTimePeriod reminderIntervalPeriod() {
		return new MDSTimePeriod((Integer) reminderInterval(), (Integer) reminderIntervalUnit());
	}
	public void setReminderIntervalPeriod(MDSTimePeriod value) {
		// Clears the cached option so that the next selectedOption() call re-matches it against
		// the new amount.
		selectedOption = null;
		setReminderInterval(value.amount());
		setReminderIntervalUnit(value.unit());
	}


	/** How often clients are reminded of their open tickets; never when no amount is stored. */
	public MDSTimePeriod clientReminderIntervalPeriod() {
		Number amount = (Number) storedValueForKey("clientReminderInterval");
		Number unit = (Number) storedValueForKey("clientReminderIntervalUnit");
		// Unlike the other period getters, this accepts any Number and converts it, so a stored
		// Long 3 becomes Integer 3.
		return new MDSTimePeriod(amount == null ? null : new Integer(amount.intValue()), unit == null ? null : new Integer(unit.intValue()));
	}

	public Number reminderIntervalUnit() {
		return (Number) storedValueForKey("reminderIntervalUnit");
	}

	public void setReminderIntervalUnit(Number value) {
		takeStoredValueForKey(value, "reminderIntervalUnit");
	}

	public Number reminderInterval() {
		return (Number) storedValueForKey("reminderInterval");
	}

	public void setReminderInterval(Number value) {
		takeStoredValueForKey(value, "reminderInterval");
	}






	public Number subscriberId() {
		return (Number) storedValueForKey("subscriberId");
	}

	public void setSubscriberId(Number value) {
		takeStoredValueForKey(value, "subscriberId");
	}

	public Subscriber subscriber() {
		return (Subscriber) storedValueForKey("subscriber");
	}

	public void setSubscriber(Subscriber value) {
		takeStoredValueForKey(value, "subscriber");
	}




	/**
	 * Returns the first alert in stored order, not by level, and throws when the alerts array is
	 * empty.
	 */
	public Alert anAlert() {
		return (Alert)alerts().objectAtIndex(0);
	}


	
	public NSArray alerts() {
		return (NSArray) storedValueForKey("alerts");
	}

	public NSArray reverseSortedAlerts () {
		NSArray alerts = alerts();
		
		if (alerts != null) {
			// Sorts highest level first into a new array; the stored relation is left in its own
			// order, and null passes through unchanged.
			NSArray sortOrderings = new NSArray(new EOSortOrdering("level", EOSortOrdering.CompareDescending));		
			alerts = EOSortOrdering.sortedArrayUsingKeyOrderArray(alerts, sortOrderings);
		}
		return alerts;
	}
	
	public NSArray sortedAlerts () {
		NSArray alerts = alerts();
		
		if (alerts != null) {
			// Same as reverseSortedAlerts but with the lowest level first.
			NSArray sortOrderings = new NSArray(new EOSortOrdering("level", EOSortOrdering.CompareAscending));		
			alerts = EOSortOrdering.sortedArrayUsingKeyOrderArray(alerts, sortOrderings);
		}
		return alerts;
	}
	
	public void setAlerts(NSArray value) {
		takeStoredValueForKey(value, "alerts");
	}

	public void addToAlerts(EOEnterpriseObject object) {
		// Goes through the enterprise-object helper instead of casting and mutating the stored
		// array, as the job-ticket methods do.
		includeObjectIntoPropertyWithKey(object, "alerts");
	}

	public void removeFromAlerts(EOEnterpriseObject object) {
		excludeObjectFromPropertyWithKey(object, "alerts");
	}


}
