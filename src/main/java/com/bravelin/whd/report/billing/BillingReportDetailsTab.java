/*
 * Builds the list of category providers that a billing report can be grouped by, and otherwise
 * relies on the ticket report tab superclass for rendering and saving. categories() builds the
 * list on first access and caches it in _categories. appendToResponse clears that cache before
 * each page render, so the list is rebuilt against the subscriber's current preferences. Those
 * preferences decide whether department categories and custom field categories are included. The
 * order in which providers are added is the order in which they are returned.
 */
package com.bravelin.whd.report.billing;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.CustomField;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.CustomFieldUtils;
import com.bravelin.whd.report.ticket.AlertConditionCategory;
import com.bravelin.whd.report.ticket.AlertLevelCategory;
import com.bravelin.whd.report.ticket.CategoryProvider;
import com.bravelin.whd.report.ticket.DayCategories;
import com.bravelin.whd.report.ticket.DayOfWeekCategories;
import com.bravelin.whd.report.ticket.DepartmentCategory;
import com.bravelin.whd.report.ticket.DepartmentGroupCategory;
import com.bravelin.whd.report.ticket.HourOfDayCategories;
import com.bravelin.whd.report.ticket.LocationCategory;
import com.bravelin.whd.report.ticket.LocationGroupCategory;
import com.bravelin.whd.report.ticket.MonthCategories;
import com.bravelin.whd.report.ticket.OnTimeStatusCategory;
import com.bravelin.whd.report.ticket.PriorityTypeCategory;
import com.bravelin.whd.report.ticket.ProblemTypeCategory;
import com.bravelin.whd.report.ticket.StatusTypeCategory;
import com.bravelin.whd.report.ticket.TechGroupCategory;
import com.bravelin.whd.report.ticket.TechGroupLevelCategory;
import com.bravelin.whd.report.ticket.TicketCustomFieldCategory;
import com.bravelin.whd.report.ticket.TicketReportDetailsTab;
import com.bravelin.whd.report.ticket.TicketReportTabComponent;
import com.bravelin.whd.report.ticket.WeekCategories;
import com.bravelin.whd.report.ticket.YearCategories;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Component for rendering the basic controls for the Billing Report Details
 * tab.
 */
public class BillingReportDetailsTab extends TicketReportTabComponent
{
    /**
     * Generic logger for this class
     */
    protected static Logger _logger =
    LoggerUtils.getLogger(TicketReportDetailsTab.class);

    public CategoryProvider aCategory;

    /**
     * Null means the list must be rebuilt on the next call to categories(); appendToResponse sets
     * it back to null on every response.
     */
    private NSArray _categories; // Master list o' cats!


    /**
     * Constructor for the billing report details tab.
     *
     * @param aContext The context of this component.
     */
    public BillingReportDetailsTab(WOContext aContext)
    {
        super(aContext);
    }


    /**
     * Bindings are read manually rather than synchronized.
     */
    public boolean synchronizesVariablesWithBindings()
    {
        // Returning false means WebObjects does not copy instance variables to and from the
        // parent's bindings, so any binding values must be read explicitly.
        return false;
    }


    /**
     * Overridden to handle releasing objects each refresh of the page if
     * necessary.
     */
    public void appendToResponse(WOResponse aResponse, WOContext aContext)
    {
        // Reset our display cats as the categories used to build this
        // component may have changed.
        _categories = null;
        // Logs the instance hash so a reader of the log can tell whether the same tab instance is
        // reused across requests.
        _logger.debug("ReportDetailsTab.hashCode = " + this.hashCode());

        // The cache is cleared before the superclass renders, so any categories() call made during
        // rendering builds a fresh list.
        super.appendToResponse(aResponse, aContext);
    }


    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext)
    {
        super.takeValuesFromRequest(aRequest, aContext);
    }


    /**
     * Fixed label for this tab.
     */
    public String tabLabel()
    {
        return "Report Details";
    }


    /**
     * Returns a new empty array on each call.
     */
    public NSArray catLabels(){
        return new NSArray();
    }


    /**
     * Returns a new empty array on each call.
     */
    public NSArray catValues(){
        return new NSArray();

    }

    public WOComponent saveAction()
    {
        _logger.debug("In BillingReportDetailsTab.saveAction()...");
        // Adds only a debug log entry; the save itself and the component it returns come from the
        // superclass.
        return super.saveAction();
    }


    public NSArray categories()
    {
        // Builds the list at most once per render, because appendToResponse resets the cache
        // first; later calls in the same response reuse the same provider instances.
        if (_categories == null) {

            NSMutableArray categories = new NSMutableArray();

            // Standard general categories

            categories.addObject(new AlertLevelCategory());
            categories.addObject(new AlertConditionCategory());
            categories.addObject(new StatusTypeCategory());
            categories.addObject(new PriorityTypeCategory());
            categories.addObject(new ProblemTypeCategory());

            // Billing-specific tech category
            categories.addObject(new BillingReportTechCategory());

            categories.addObject(new TechGroupCategory());
            categories.addObject(new TechGroupLevelCategory());
            categories.addObject(new LocationCategory());
            categories.addObject(new LocationGroupCategory());

            // Department and department group categories are added only when the subscriber's
            // preference enables departments; a change to that setting shows up on the next
            // render.
            if (report().subscriber().preference().useDepartmentsBoolean()) {
                categories.addObject(new DepartmentCategory());
                categories.addObject(new DepartmentGroupCategory());
            }
            categories.addObject(new OnTimeStatusCategory());

            // Custom field categories

            NSMutableArray _ticketCFDs = new NSMutableArray();
            // Custom field definitions are gathered in a fixed order: ticket type first, then
            // client type, then location type, so their categories follow that order in the list.
            _ticketCFDs.addObjectsFromArray(
                CustomFieldUtils.getCustomFieldDefsForPreferenceAndType(
                    report().subscriber().preference(),
                    CustomField.TICKET_TYPE));
            _ticketCFDs.addObjectsFromArray(
                CustomFieldUtils.getCustomFieldDefsForPreferenceAndType(
                    report().subscriber().preference(),
                    CustomField.CLIENT_TYPE));
            _ticketCFDs.addObjectsFromArray(
                CustomFieldUtils.getCustomFieldDefsForPreferenceAndType(
                    report().subscriber().preference(),
                    CustomField.LOCATION_TYPE));

            Enumeration cfdEnum = _ticketCFDs.objectEnumerator();
            CustomFieldDefinition cfd;

            while (cfdEnum.hasMoreElements()) {
                cfd = (CustomFieldDefinition)cfdEnum.nextElement();
                // Only definitions whose display style requires options become categories; other
                // custom fields are skipped.
                if (cfd.displayStyleRequiresOptions()) {
                    categories.addObject(new TicketCustomFieldCategory(cfd));
                }
            }

            // Time-based categories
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

            // Year has only opened, worked-on and closed variants, with no scheduled one, unlike
            // the day, week, month, hour-of-day and day-of-week groups, which have four each.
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

            // With departments off and no qualifying custom fields, the list holds 34 providers:
            // 11 general ones (5 standard, 1 billing tech, 4 group and location, 1 on-time) plus
            // 23 time-based ones (4+4+4+3+4+4); with departments on it holds 36.
            _categories = categories;
        }

        return _categories;
    }
}
