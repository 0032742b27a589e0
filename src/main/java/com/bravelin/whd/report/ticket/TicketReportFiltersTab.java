/*
 * Drives the "Report Filters" tab: it lists the report's filter settings, offers the filter
 * providers a new setting can use, and runs an inline editor to add, edit, delete, save or cancel
 * one setting. listDG and filterProviders are built on first use and cached; actions that change
 * the stored list null _listDG so the next render rebuilds it, and switchedTab drops every cache.
 * showFilterEditor and editingNewRecord are the editor's mode flags. The save, cancel and delete
 * actions branch on them, and when the editor is closed, save and cancel go straight to the
 * superclass.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.CustomField;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.CustomFieldUtils;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class TicketReportFiltersTab extends TicketReportTabComponent {
	protected static Logger _logger = LoggerUtils.getLogger(TicketReportFiltersTab.class);

	/**
	 * Display group over the report's filter settings; null means it is rebuilt on the next
	 * listDG() call.
	 */
	private WODisplayGroup _listDG;
	private NSMutableArray _filterProviders;
	/**
	 * True while the editor holds a setting made by addFilterSetting that is not yet part of the
	 * report.
	 */
	public boolean editingNewRecord;
	public boolean showFilterEditor = false;
	public CategoryFilterProvider aFilterProvider;
	public CategoryFilterSetting aFilterSetting = null;
	/**
	 * Setting open in the editor: either a new, unattached one or an existing one picked by
	 * editAction from aFilterSetting.
	 */
	public CategoryFilterSetting selectedFilterSetting = null;
	public CategoryItem aCategoryItem;

	public TicketReportFiltersTab(WOContext context){
        super(context);
    }

	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		super.appendToResponse(aResponse, aContext);
	}

	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest, aContext);
	}

	public String tabLabel() {
		return "Report Filters";
	}

	public WODisplayGroup listDG() {
		if (_listDG == null) {
			_listDG = new WODisplayGroup();
			// The list comes from the report's filter settings initialised for the current tech.
			_listDG.setObjectArray(ticketReport().initializedFilterSettings(_currentUser()));
		}
		return _listDG;
	}

	/**
	 * Uses the same department and option-style custom field rules as the details tab's category
	 * list, but offers only hour-of-day and day-of-week time filters. Each provider is built with
	 * the report and the current tech.
	 */
	public NSArray filterProviders() {
		if (_filterProviders == null) {
			_filterProviders = new NSMutableArray();
			_filterProviders.addObject(new AlertLevelFilter(ticketReport().report(), _currentUser()));
			_filterProviders.addObject(new AlertConditionFilter(ticketReport().report(), _currentUser()));
			_filterProviders.addObject(new StatusTypeFilter(ticketReport().report(), _currentUser()));
			_filterProviders.addObject(new PriorityTypeFilter(ticketReport().report(), _currentUser()));
			_filterProviders.addObject(new ProblemTypeFilter(ticketReport().report(), _currentUser()));
			_filterProviders.addObject(new CreatorTechFilter(ticketReport().report(), _currentUser()));
			_filterProviders.addObject(new TechFilter(ticketReport().report(), _currentUser()));
			_filterProviders.addObject(new TechGroupFilter(ticketReport().report(), _currentUser()));
			_filterProviders.addObject(new TechGroupLevelFilter(ticketReport().report(), _currentUser()));
			_filterProviders.addObject(new LocationFilter(ticketReport().report(), _currentUser()));
			_filterProviders.addObject(new LocationGroupFilter(ticketReport().report(), _currentUser()));
			if ( report().subscriber().preference().useDepartmentsBoolean() ) {
				_filterProviders.addObject(new DepartmentFilter(ticketReport().report(), _currentUser()));
				_filterProviders.addObject(new DepartmentGroupFilter(ticketReport().report(), _currentUser()));
			}
			_filterProviders.addObject(new OnTimeStatusFilter(ticketReport().report(), _currentUser()));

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
				// Logged for every definition found, including ones skipped below.
				_logger.debug("TicketReportFiltersTab.filterProviders(): Found custom field: " + customFieldDef.label());
				if (customFieldDef.displayStyleRequiresOptions()) {
					_filterProviders.addObject(new TicketCustomFieldFilter(ticketReport().report(),
						_currentUser(), customFieldDef));
				}
			}
			_filterProviders.addObject(new HourOfDayFilters.Opened(ticketReport().report(), _currentUser()));
			_filterProviders.addObject(new HourOfDayFilters.WorkedOn(ticketReport().report(), _currentUser()));
			_filterProviders.addObject(new HourOfDayFilters.Scheduled(ticketReport().report(), _currentUser()));
			_filterProviders.addObject(new HourOfDayFilters.Closed(ticketReport().report(), _currentUser()));
			_filterProviders.addObject(new DayOfWeekFilters.Opened(ticketReport().report(), _currentUser()));
			_filterProviders.addObject(new DayOfWeekFilters.WorkedOn(ticketReport().report(), _currentUser()));
			_filterProviders.addObject(new DayOfWeekFilters.Scheduled(ticketReport().report(), _currentUser()));
			_filterProviders.addObject(new DayOfWeekFilters.Closed(ticketReport().report(), _currentUser()));
		}
		return _filterProviders;
	}

	public WOComponent updateDisplay() {
		return null;
	}

	public WOComponent addFilterSetting() {
		editingNewRecord = true;
		showFilterEditor = true;
		// The new setting is attached to the report only later, by saveAction.
		selectedFilterSetting = new CategoryFilterSetting();
		return null;
	}

	public WOComponent deleteFilterSetting() {
		showFilterEditor = false;
		// A new, unsaved setting has nothing to delete; an existing one is removed and saved at
		// once. The list is reset in both cases.
		if (! editingNewRecord) {
			ticketReport().deleteFilterSetting(selectedFilterSetting);
			ticketReport().report().editingContext().saveChanges();
		}
		//clear display group
		_listDG = null;
		return null;
	}

	public WOComponent editAction() {
		selectedFilterSetting = aFilterSetting;
		showFilterEditor = true;
		editingNewRecord = false;
		return null;
	}

	public WOComponent saveAction() {
		WOComponent component = null;
		if (showFilterEditor) {
			if (editingNewRecord) {
				_logger.debug("TicketReportFiltersTab.saveAction(): Adding filter setting: " + selectedFilterSetting);

				// A new setting with no provider, or with zero selected items once current-user
				// items are counted, is deleted instead of added. For example, picking
				// StatusTypeFilter but selecting no statuses discards the setting.
				if (selectedFilterSetting.provider() == null ||
				selectedFilterSetting.selectedCategoryItemsIncludingCurrentUserItems().count() == 0) {
					ticketReport().deleteFilterSetting(selectedFilterSetting);
				} else {
					ticketReport().addFilterSetting(selectedFilterSetting);
				}
			}
			_listDG = null;
			// The superclass result is discarded so the tab stays on this page; the editor closes
			// only if no error message is showing.
			super.saveAction();
			if (! dialogMessageObject().isShowingErrorMessage() ) {
				showFilterEditor = false;
			}
		} else {
			component = super.saveAction();
		}
		return component;
	}

	public WOComponent shiftSaveAction() {
		// On success this returns super.cancelAction(), which bypasses this class's cancelAction
		// and so skips its revert.
		WOComponent component = saveAction();
		if (! dialogMessageObject().isShowingErrorMessage() ) {
			showFilterEditor = false;
			component = super.cancelAction();
		}
		return component;
	}

	public WOComponent altSaveAction() {
		// After a successful save, a fresh blank setting is opened in the editor and a note is
		// added to the existing message.
		WOComponent component = saveAction();
		if (! dialogMessageObject().isShowingErrorMessage() ) {
			component = addFilterSetting();
			dialogMessageObject().appendInfoMessage("<br>Editing new filter.");
		}
		return component;
	}

	public WOComponent cancelAction() {
		WOComponent component = null;
		if (showFilterEditor) {
			// revert discards every unsaved change in the report's editing context, not only the
			// edited filter setting.
			ticketReport().report().editingContext().revert();
			showFilterEditor = false;
		} else {
			component = super.cancelAction();
		}
		return component;
	}

	public WOComponent switchedTab() {
		_logger.debug("TicketReportFiltersTab.switchedTab()...");
		// Resetting the caches makes the provider list pick up preference or custom field changes
		// when the tab is shown again.
		showFilterEditor = false;
		_listDG = null;
		_filterProviders = null;

		return null;
	}

	public WOComponent nextItem() {
		// Caches are dropped before moving, so the list built for the previous report is not
		// reused for the next one.
		switchedTab();
		return super.nextItem();
	}
	public WOComponent prevItem() {
		switchedTab();
		return super.prevItem();
	}



	protected HelpdeskUser _currentUser() {
		// Casts session() to the application's Session class to get the current tech.
		return ((Session)session()).currentTech();
	}
}
