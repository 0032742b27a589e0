/*
 * Ticket report engine: it hands out the interactive chart component and the PDF component for its
 * report, seeds a report group with six sample reports, and migrates stored report arguments to
 * the 2.0 layout. Each sample is a Report created and inserted into the caller's editing context,
 * wrapped in a TicketReport whose setters configure categories, chart type, metric, table flag and
 * date attribute. Nothing here saves the editing context; that is left to the caller.
 * closedStatusTypesFilterSetting is shared by samples 5 and 6 and builds a status filter from the
 * subscriber's closed, cancelled and resolved status types.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.bravelin.whd.ReportGroup;
import com.bravelin.whd.StatusType;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.report.AbstractReportEngine;
import com.bravelin.whd.report.ReportDescriptor;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;

import org.apache.log4j.Logger;

public class TicketReportEngine extends AbstractReportEngine {
	private Logger _logger = LoggerUtils.getLogger(TicketReportEngine.class);


	public TicketReportEngine() {
		super();
	}

	/**
	 * Each call builds a new component for the engine's current report; foComponent does the same
	 * for the PDF output.
	 */
	public WOComponent chartComponent(WOContext context) {
		return new TicketReportComponent(report(), context);
	}

	public WOComponent foComponent(WOContext context) {
		return new TicketReportPDF(report(), context);
	}

	public void createSampleReportsInReportGroupForSubscriber(ReportDescriptor reportDescriptor,
	EOEditingContext localEC, ReportGroup reportGroup, Subscriber subscriber) {
		// tech stays null for every sample report and filter setting created here.
		HelpdeskUser tech = null;

		/* report 1: technician status this month */
		Report report = createAndInsertReportWithName(localEC, "Technician status this month", subscriber);
		report.setReportGroup(reportGroup);
		// Reassigning report and ticketReport for each sample moves on to a new record, while the
		// earlier ones stay inserted in localEC.
		TicketReport ticketReport = new TicketReport(report, tech);
			ticketReport.setMajorCategory(new StatusTypeCategory());
			ticketReport.setRepeatCategory(new TechCategory());
			ticketReport.setChartType(TicketReport.PIE_CHART);
			// Metrics and date attributes are stored as Integer objects wrapping TicketReport
			// constants.
			ticketReport.setChartMetric(new Integer(TicketReport.METRIC_COUNT));
			ticketReport.setShowTable(true);
			ticketReport.setAttributeForDates(new Integer(TicketReport.DATE_OPENED));
		//report range
		report.setIsDateRangeRelativeBoolean( true );
		report.setIsDateRoundingEnabledBoolean( true );
		//report from
		report.setFromTimePeriod(new MDSTimePeriod(new Integer(0), MDSTimePeriod.MONTHS));

		/* report 2: location status this month */
		report = createAndInsertReportWithName(localEC, "Location status this month", subscriber);
		report.setReportGroup(reportGroup);
		ticketReport = new TicketReport(report, tech);
			ticketReport.setMajorCategory(new StatusTypeCategory());
			ticketReport.setRepeatCategory(new LocationCategory());
			ticketReport.setChartType(TicketReport.PIE_CHART);
			ticketReport.setChartMetric(new Integer(TicketReport.METRIC_COUNT));
			ticketReport.setShowTable(true);
			ticketReport.setAttributeForDates(new Integer(TicketReport.DATE_OPENED));
		//report range
		report.setIsDateRangeRelativeBoolean( true );
		report.setIsDateRoundingEnabledBoolean( true );
		//report from
		report.setFromTimePeriod(new MDSTimePeriod(new Integer(0), MDSTimePeriod.MONTHS));

		/* report 3: average work time this month */
		report = createAndInsertReportWithName(localEC, "Average work time this month", subscriber);
		report.setReportGroup(reportGroup);
		ticketReport = new TicketReport(report, tech);
			// Samples 3 to 5 pair a major and a minor category on a bar chart, where samples 1, 2
			// and 6 use a repeat category on a pie chart.
			ticketReport.setMajorCategory(new TechCategory());
			ticketReport.setMinorCategory(new StatusTypeCategory());
			ticketReport.setChartType(TicketReport.BAR_CHART);
			ticketReport.setChartMetric(new Integer(TicketReport.METRIC_AVG_WORK_TIME));
			ticketReport.setShowTable(true);
		//report range
		report.setIsDateRangeRelativeBoolean( true );
		report.setIsDateRoundingEnabledBoolean( true );
		//report from
		report.setFromTimePeriod(new MDSTimePeriod(new Integer(0), MDSTimePeriod.MONTHS));

		// Unlike reports 1 and 2, reports 3 and 4 set attributeForDates after the date range;
		// report 5 uses DATE_CLOSED where the others use DATE_OPENED.
		ticketReport.setAttributeForDates(new Integer(TicketReport.DATE_OPENED));

		/* report 4: average open time this month */
		report = createAndInsertReportWithName(localEC, "Average open time this month", subscriber);
		report.setReportGroup(reportGroup);
		ticketReport = new TicketReport(report, tech);
			ticketReport.setMajorCategory(new TechCategory());
			ticketReport.setMinorCategory(new StatusTypeCategory());
			ticketReport.setChartType(TicketReport.BAR_CHART);
			ticketReport.setChartMetric(new Integer(TicketReport.METRIC_AVG_OPEN_TIME));
			ticketReport.setShowTable(true);
		//report range
		report.setIsDateRangeRelativeBoolean( true );
		report.setIsDateRoundingEnabledBoolean( true );
		//report from
		report.setFromTimePeriod(new MDSTimePeriod(new Integer(0), MDSTimePeriod.MONTHS));

		ticketReport.setAttributeForDates(new Integer(TicketReport.DATE_OPENED));

		/* report 5: closed tickets this month */
		report = createAndInsertReportWithName(localEC, "Closed tickets this month", subscriber);
		report.setReportGroup(reportGroup);
		ticketReport = new TicketReport(report, tech);
			ticketReport.setMajorCategory(new TechCategory());
			ticketReport.setMinorCategory(new PriorityTypeCategory());
			ticketReport.setChartType(TicketReport.BAR_CHART);
			ticketReport.setChartMetric(new Integer(TicketReport.METRIC_COUNT));
			ticketReport.setShowTable(true);
		//report range
		report.setIsDateRangeRelativeBoolean( true );
		report.setIsDateRoundingEnabledBoolean( true );
		//report from
		report.setFromTimePeriod(new MDSTimePeriod(new Integer(0), MDSTimePeriod.MONTHS));

		ticketReport.setAttributeForDates(new Integer(TicketReport.DATE_CLOSED));

		// Sample 5 keeps the helper's inclusive setting, selecting the closed, cancelled and
		// resolved status items.
		ticketReport.filterSettings().addObject(closedStatusTypesFilterSetting(report, tech));

		/* report 6: open tickets by problem type */
		report = createAndInsertReportWithName(localEC, "Open tickets by problem type", subscriber);
		report.setReportGroup(reportGroup);
		ticketReport = new TicketReport(report, tech);
			ticketReport.setMajorCategory(new ProblemTypeCategory());
			ticketReport.setRepeatCategory(new TechCategory());
			ticketReport.setChartType(TicketReport.PIE_CHART);
			ticketReport.setChartMetric(new Integer(TicketReport.METRIC_COUNT));
			// Sample 6 is the only one created with its table turned off.
			ticketReport.setShowTable(false);
			ticketReport.setAttributeForDates(new Integer(TicketReport.DATE_OPENED));

		CategoryFilterSetting closedStatusTypesSetting = closedStatusTypesFilterSetting(report, tech);
		// Sample 6 reuses the helper but clears the inclusive flag the helper sets to true, the
		// opposite of sample 5.
		closedStatusTypesSetting.setIsInclusiveFilter(false);
		ticketReport.filterSettings().addObject(closedStatusTypesSetting);
	}

	/**
	 * Matches the subscriber's closed, cancelled and resolved status types against the items of a
	 * StatusTypeCategory and stores the matches as the selected items of an inclusive setting
	 * whose provider is a StatusTypeFilter. The category, setting and provider are each
	 * initialised with report and tech before use; categoryItems() is read only after
	 * category.init.
	 */
	public static CategoryFilterSetting closedStatusTypesFilterSetting(Report report, HelpdeskUser tech) {
		// Each category item's "object" key is compared with the three status types, which fill
		// the %@ placeholders in order.
		EOQualifier qualifier = EOQualifier.qualifierWithQualifierFormat(
			"(object = %@) or (object = %@) or (object = %@)",
			new NSArray( new StatusType[]{
				report.subscriber().preference().statusTypeClosed(),
				report.subscriber().preference().statusTypeCancelled(),
				report.subscriber().preference().statusTypeResolved()
			} )
		);

		StatusTypeCategory category = new StatusTypeCategory();
		category.init(report, tech);
		// If no item matches any of the three types, the setting ends up with an empty selection.
		NSArray matchingCategoryItems = EOQualifier.filteredArrayWithQualifier(category.categoryItems(), qualifier);

		CategoryFilterSetting setting = new CategoryFilterSetting();
		setting.init(report, tech);
		setting.setIsInclusiveFilter(true);
		setting.setSelectedCategoryItems(matchingCategoryItems);

		StatusTypeFilter filterProvider = new StatusTypeFilter();
		filterProvider.init(report, tech);
		setting.setProvider(filterProvider);

		return setting;
	}

	/**
	 * Rewrites a stored report in place through a TicketReport wrapper, with no user, and logs the
	 * report name at error level first.
	 */
	public void updateDataToVersion2_0(Report report) {
		_logger.error("Updating report \"" + report.name() + "\" to version 2.0...");

		TicketReport ticketReport = new TicketReport(report, null);

		//update groupingCategory
		if ( ticketReport.groupingCategory() != null ) {
			// With grouping Tech and repeat unset, repeat becomes Tech; with grouping Tech and
			// repeat Location, Location stays. The grouping category is cleared in both cases.
			if ( ticketReport.repeatCategory() == null ) {
				ticketReport.setRepeatCategory(ticketReport.groupingCategory());
			}
			ticketReport.setGroupingCategory(null);
		}

		//update showTable
		if ( ticketReport.isChart() && ticketReport.argForKey("showTable") == null ) {
			//without table metrics the table is turned off
			NSArray metricIndexes = (NSArray) ticketReport.argForKey("tableMetrics");
			if ( metricIndexes == null || metricIndexes.count() == 0 ) {
				ticketReport.setShowTable( false );
			}
		}
	}
}
