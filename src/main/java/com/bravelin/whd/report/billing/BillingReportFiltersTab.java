/*
 * Supplies the ordered list of filter providers shown on a billing report's filters tab. Each
 * provider is built from the ticket report's Report and the current user. The list covers status,
 * priority, problem type, a billing-specific tech filter, tech group, location, optional
 * department filters, on-time status, option-based custom fields, and hour-of-day and day-of-week
 * filters. filterProviders() builds the list on first call and caches it in _filterProviders.
 */
package com.bravelin.whd.report.billing;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.CustomField;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.CustomFieldUtils;
import com.bravelin.whd.report.ticket.DayOfWeekFilters;
import com.bravelin.whd.report.ticket.DepartmentFilter;
import com.bravelin.whd.report.ticket.DepartmentGroupFilter;
import com.bravelin.whd.report.ticket.HourOfDayFilters;
import com.bravelin.whd.report.ticket.LocationFilter;
import com.bravelin.whd.report.ticket.LocationGroupFilter;
import com.bravelin.whd.report.ticket.OnTimeStatusFilter;
import com.bravelin.whd.report.ticket.PriorityTypeFilter;
import com.bravelin.whd.report.ticket.ProblemTypeFilter;
import com.bravelin.whd.report.ticket.StatusTypeFilter;
import com.bravelin.whd.report.ticket.TechGroupFilter;
import com.bravelin.whd.report.ticket.TechGroupLevelFilter;
import com.bravelin.whd.report.ticket.TicketCustomFieldFilter;
import com.bravelin.whd.report.ticket.TicketReportFiltersTab;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Component for rendering the basic controls for the Billing Report Filters
 * tab. The available filters are listed in filterProviders().
 */
public class BillingReportFiltersTab extends TicketReportFiltersTab
{
    protected static Logger _logger = LoggerUtils.getLogger(BillingReportFiltersTab.class);
    /**
     * Cache for filterProviders(); it is assigned only there and nothing in this class resets it,
     * so the first list built lasts for the life of the component instance.
     */
    private NSMutableArray _filterProviders;
    
    
    public BillingReportFiltersTab(WOContext aContext)
    {
        super(aContext);
    }

    
    /**
     * Fixed label for this tab.
     */
    public String tabLabel()
    {
        return "Report Filters";
    }
    
    
    public NSArray filterProviders()
    {
        // Because the cache is never cleared here, preference changes such as enabling departments
        // or adding custom fields do not reach a list that has already been built.
        if (_filterProviders == null) {
            
            _filterProviders = new NSMutableArray();
            
            // The first three filters and the five that follow are always present, giving 8
            // filters before the optional department ones.
            _filterProviders.addObject(new StatusTypeFilter(
                ticketReport().report(), _currentUser()));
            _filterProviders.addObject(new PriorityTypeFilter(
                ticketReport().report(), _currentUser()));
            _filterProviders.addObject(new ProblemTypeFilter(
                ticketReport().report(), _currentUser()));
            
            // Billing-specific tech filter
            _filterProviders.addObject(new BillingReportTechFilter(
                ticketReport().report(), _currentUser()));
            
            // TechGroups
            _filterProviders.addObject(new TechGroupFilter(
                ticketReport().report(), _currentUser()));
            
            // Tech Groups Level
            _filterProviders.addObject(new TechGroupLevelFilter(
                ticketReport().report(), _currentUser()));
            
            // Location
            _filterProviders.addObject(new LocationFilter(
                ticketReport().report(), _currentUser()));
            // Location group
            _filterProviders.addObject(new LocationGroupFilter(
                ticketReport().report(), _currentUser()));
            
            // Department
            if (report().subscriber().preference().useDepartmentsBoolean()) {
                // The department and department group filters are added only when the subscriber's
                // preference enables departments.
                _filterProviders.addObject(new DepartmentFilter(ticketReport().report(), _currentUser()));
                _filterProviders.addObject(new DepartmentGroupFilter(ticketReport().report(), _currentUser()));
            }
            
            // The on-time status filter brings the always-present non-time filters to 9.
            _filterProviders.addObject(new OnTimeStatusFilter(
                ticketReport().report(), _currentUser()));
            
            // Custom fields
            NSMutableArray _ticketCFDs = new NSMutableArray();
            // Custom field definitions are collected in ticket, client, then location order, and
            // their filters appear in that order.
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
                // Only definitions whose display style requires options get a filter; each filter
                // is also given the definition itself.
                if (cfd.displayStyleRequiresOptions()) {
                    _filterProviders.addObject(new TicketCustomFieldFilter(
                        ticketReport().report(),
                        _currentUser(),
                        cfd));
                }
            }
            
            // Time filters
            
            _filterProviders.addObject(new HourOfDayFilters.Opened(
                ticketReport().report(), _currentUser()));
            // Hour-of-day filters cover opened, worked-on, scheduled and closed, four in all.
            _filterProviders.addObject(new HourOfDayFilters.WorkedOn(
                ticketReport().report(), _currentUser()));
            _filterProviders.addObject(new HourOfDayFilters.Scheduled(
                ticketReport().report(), _currentUser()));
            _filterProviders.addObject(new HourOfDayFilters.Closed(
                ticketReport().report(), _currentUser()));
            
            // Day-of-week filters follow the same four variants; there are no day, week, month or
            // year filters here.
            _filterProviders.addObject(new DayOfWeekFilters.Opened(
                ticketReport().report(), _currentUser()));
            _filterProviders.addObject(new DayOfWeekFilters.WorkedOn(
                ticketReport().report(), _currentUser()));
            _filterProviders.addObject(new DayOfWeekFilters.Scheduled(
                ticketReport().report(), _currentUser()));
            _filterProviders.addObject(new DayOfWeekFilters.Closed(
                ticketReport().report(), _currentUser()));
        }
        // With departments off and no qualifying custom fields, the list holds 17 filters (9
        // general plus 8 time filters); with departments on it holds 19.
        return _filterProviders;
    }
}
