/*
 * Drives the "Report Details" tab of the ticket report editor, supplying the list of categories a
 * report can be grouped by and the label for a metric index. categories() builds that list from
 * the subscriber's preferences and custom field definitions and caches it in _categories.
 * appendToResponse clears the cache before each render, so every page shows the current department
 * setting and custom fields while building the list at most once per render. metricLabel reads
 * aMetric, which must be set before it is called.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.CustomField;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.CustomFieldUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class TicketReportDetailsTab extends TicketReportTabComponent {
	protected static Logger _logger = LoggerUtils.getLogger(TicketReportDetailsTab.class);

	public CategoryProvider aCategory;
	/**
	 * Cached result of categories(); null means the list is rebuilt on the next call.
	 */
	private NSArray _categories;
	/**
	 * Metric index read by metricLabel; it must be non-null there, because intValue() is called on
	 * it directly.
	 */
	public Number aMetric;

	public TicketReportDetailsTab(WOContext context){
        super(context);
    }

	/**
	 * Returning false stops WebObjects from pushing and pulling binding values automatically, so
	 * the component only sees parent values it asks for.
	 */
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Clearing the cache here makes the category list follow preference or custom field
		// changes made since the last render.
		_categories = null;
		_logger.debug("ReportDetailsTab.hashCode = " + hashCode());
		super.appendToResponse(aResponse, aContext);
	}

	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest, aContext);
	}

	public String tabLabel() {
		return "Report Details";
	}

	/**
	 * catLabels and catValues each return a new empty array on every call.
	 */
	public NSArray catLabels() {
		return new NSArray();
	}

	public NSArray catValues() {
		return new NSArray();
	}

	public WOComponent saveAction() {
		return super.saveAction();
	}

	/**
	 * List order is display order: fixed ticket categories, the department pair when enabled,
	 * option-style custom fields, then date-based and time-of-day categories.
	 */
	public NSArray categories() {
		if (_categories == null) {
			NSMutableArray categories = new NSMutableArray();
			categories.addObject(new AlertLevelCategory());
			categories.addObject(new AlertConditionCategory());
			categories.addObject(new StatusTypeCategory());
			categories.addObject(new PriorityTypeCategory());
			categories.addObject(new ProblemTypeCategory());
			categories.addObject(new CreatorTechCategory());
			categories.addObject(new TechCategory());
			categories.addObject(new TechGroupCategory());
			categories.addObject(new TechGroupLevelCategory());
			categories.addObject(new LocationCategory());
			categories.addObject(new LocationGroupCategory());
			// The two department categories are offered only while the subscriber's preference has
			// departments turned on.
			if ( report().subscriber().preference().useDepartmentsBoolean() ) {
				categories.addObject(new DepartmentCategory());
				categories.addObject(new DepartmentGroupCategory());
			}
			categories.addObject(new OnTimeStatusCategory());

			// Definitions are gathered ticket first, then client, then location; only those whose
			// display style requires options become categories, and the rest are skipped.
			NSMutableArray customFieldDefs = new NSMutableArray();
			customFieldDefs.addObjectsFromArray(CustomFieldUtils.getCustomFieldDefsForPreferenceAndType(
				report().subscriber().preference(), CustomField.TICKET_TYPE));
			customFieldDefs.addObjectsFromArray(CustomFieldUtils.getCustomFieldDefsForPreferenceAndType(
				report().subscriber().preference(), CustomField.CLIENT_TYPE));
			customFieldDefs.addObjectsFromArray(CustomFieldUtils.getCustomFieldDefsForPreferenceAndType(
				report().subscriber().preference(), CustomField.LOCATION_TYPE));
			Enumeration enumeration = customFieldDefs.objectEnumerator();
			while (enumeration.hasMoreElements()) {
				CustomFieldDefinition customFieldDef = (CustomFieldDefinition)enumeration.nextElement();
				if (customFieldDef.displayStyleRequiresOptions())
					categories.addObject(new TicketCustomFieldCategory(customFieldDef));
			}
			// Day, week and month each get opened, worked-on, scheduled and closed variants; year
			// has no scheduled variant.
			categories.addObject(new DayCategories.DayOpenedCategory());
			categories.addObject(new DayCategories.DayWorkedOnCategory());
			categories.addObject(new DayCategories.DayScheduledCategory());
			categories.addObject(new DayCategories.DayClosedCategory());
			categories.addObject(new WeekCategories.Opened());
			categories.addObject(new WeekCategories.WorkedOn());
			categories.addObject(new WeekCategories.Scheduled());
			categories.addObject(new WeekCategories.Closed());
			categories.addObject(new MonthCategories.MonthOpenedCategory());
			categories.addObject(new MonthCategories.MonthWorkedOnCategory());
			categories.addObject(new MonthCategories.MonthScheduledCategory());
			categories.addObject(new MonthCategories.MonthClosedCategory());
			categories.addObject(new YearCategories.YearOpenedCategory());
			categories.addObject(new YearCategories.YearWorkedOnCategory());
			categories.addObject(new YearCategories.YearClosedCategory());

			categories.addObject(new HourOfDayCategories.Opened());
			categories.addObject(new HourOfDayCategories.WorkedOn());
			categories.addObject(new HourOfDayCategories.Scheduled());
			categories.addObject(new HourOfDayCategories.Closed());
			categories.addObject(new DayOfWeekCategories.Opened());
			categories.addObject(new DayOfWeekCategories.WorkedOn());
			categories.addObject(new DayOfWeekCategories.Scheduled());
			categories.addObject(new DayOfWeekCategories.Closed());

			_categories = categories;
		}
		return _categories;
	}

	/**
	 * Passes the int value of aMetric to TicketReport.metricLabel, so aMetric holding
	 * TicketReport.METRIC_COUNT yields the label for that constant.
	 */
	public String metricLabel() {
		return TicketReport.metricLabel(aMetric.intValue());
	}
}
