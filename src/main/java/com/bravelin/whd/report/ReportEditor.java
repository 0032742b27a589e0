/*
 * Edits one report as a tabbed panel. Tab 1 is Report Basics, followed by one tab for each plugin
 * tab class that the report's descriptor lists. The plugin tab components are built by reflection
 * through the plugin's class loader and cached until the report's descriptor object changes. The
 * selected tab is held as a 1-based index and defaults to the first plugin tab. Its name is read
 * from the semicolon-joined tab label string. Several derived values are cached in fields and
 * cleared at fixed points in the request cycle: tab names and descriptors after invokeAction, the
 * tab name before each render, and the tab index and group list on first view.
 */
package com.bravelin.whd.report;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.PlugInTemplateLoader;
import com.bravelin.whd.Report;
import com.bravelin.whd.ReportGroup;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation._NSStringUtilities;
import com.webobjects.foundation._NSUtilities;

import java.lang.reflect.Constructor;
import java.util.Enumeration;

import org.apache.log4j.Logger;

public class ReportEditor extends ReportTabComponent {
	protected static Logger _logger = LoggerUtils.getLogger(ReportEditor.class);

	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

	private ReportDescriptor _prevReportDescriptor = null;

	public ReportDescriptor aReportDescriptor;
	public ReportDescriptor selectedReportDescriptor;
	public ReportGroup aReportGroup;

	private NSArray _reportGroups;
	private NSArray _reportDescriptors;
	private String _selectedTabName;
	private Number _selectedTabIndex;
	private String _tabNames;
	public ReportTabComponent aTabComponent;
	private NSArray _tabComponents;

	public ReportEditor(WOContext context) {
		super(context);
	}
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	/**
	 * A true firstView binding resets the tab choice and group list, then writes FALSE back so the
	 * reset happens only once per first display.
	 */
	private void _checkFirstView() {
		boolean isFirstView = Boolean.TRUE.equals(valueForBinding("firstView"));

		if (isFirstView) {
			_selectedTabIndex = null;
			_reportGroups = null;
			setValueForBinding(Boolean.FALSE, "firstView");
		}
	}

	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest, aContext);
		if (_prevReportDescriptor != selectedReportDescriptor) {
			_prevReportDescriptor = selectedReportDescriptor;
		}
	}

	/**
	 * Clears the tab labels and descriptor list after the action has run, because the action may
	 * have changed the report type, and the render that follows must rebuild them.
	 */
	public WOActionResults invokeAction(WORequest aRequest, WOContext aContext) {
		WOActionResults results = super.invokeAction(aRequest, aContext);

		_tabNames = null;
		_reportDescriptors = null;

		return results;
	}

	/**
	 * The tab name is cleared before rendering so that selectedTabName rebuilds it from the
	 * current index.
	 */
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		_selectedTabName = null;

		_checkFirstView();

		super.appendToResponse(aResponse, aContext);
	}

	/**
	 * A null result means the report has a name and nothing required is missing.
	 */
	protected String requiredValuesMissingMessage() {
		String msg = null;

		if (MDSUtils.isEmptyOrNullString(report().name())) {
			msg = "Please provide a report name.";
		}
		return msg;
	}


	/**
	 * Keeps groups that are visible to the current tech. A hidden group is still listed when the
	 * report already belongs to it, so its current assignment can be shown. The list is cached
	 * until a first view clears it.
	 */
	public NSArray reportGroups() {
		if (_reportGroups == null) {
			NSMutableArray reportGroups = new NSMutableArray();
			Enumeration objEnum = ((Session)session()).reportGroupArray().objectEnumerator();
			ReportGroup aReportGroup;
			while (objEnum.hasMoreElements()) {
				aReportGroup = (ReportGroup)objEnum.nextElement();
				if (aReportGroup.isVisibleToUser(((Session)session()).currentTech())) {
					reportGroups.addObject(aReportGroup);
				} else if (MDSUtils.eoEqualsEo(report().reportGroup(), aReportGroup)) {
					reportGroups.addObject(aReportGroup);
				}
			}
			_reportGroups = reportGroups;
		}
		return _reportGroups;
	}

	public NSArray reportDescriptors() {
		if (_reportDescriptors == null) {
			// Descriptors are filtered by the subscriber's preference and cached until the next
			// invokeAction.
			_reportDescriptors = ReportRegistry.getDefaultInstance().getDescriptorsForPreference(report().subscriber().preference());
		}
		return _reportDescriptors;
	}


	/**
	 * Stores only the chosen descriptor's reportId as the report type. The descriptor shown
	 * afterwards is whatever report().descriptor() gives for that type.
	 */
	public void setSelectedReportDescriptor(ReportDescriptor descriptor) {
		report().setReportTypeId(descriptor.reportId);
	}

	public ReportDescriptor selectedReportDescriptor() {
		ReportDescriptor descriptor = null;
		try {
			descriptor = report().descriptor();
			_logger.debug("ReportEditor.selectedReportDescriptor(): report.descriptor = " + descriptor);
		} catch (IllegalArgumentException e) {
			_logger.warn("Could not obtain report descriptor for report id " + report().reportTypeId());
		}
		return descriptor;
	}

	/**
	 * Only set when plugin tabs exist. An index past the end is clamped to the name count. The
	 * default index 2 reads position 1, the first plugin label, because position 0 is Report
	 * Basics.
	 */
	public String selectedTabName() {
		if (_selectedTabName == null) {
			Number index = selectedTabIndex();
			if (index != null && tabComponents().count() > 0) {
				NSArray tabNames = MDSUtils.parseValuesFromDelimitedString(tabNames(), ";");
				if (index.intValue() > tabNames.count()) {
					index = new Integer(tabNames.count());
				}
				_selectedTabName = (String)tabNames.objectAtIndex(index.intValue() - 1);
			}
		}
		return _selectedTabName;
	}

	public void setSelectedTabName(String value) {
		_selectedTabName = value;
	}

	/**
	 * With no stored index, the default is 2, the first plugin tab, when any plugin tabs exist.
	 * Otherwise it is null.
	 */
	public Number selectedTabIndex() {
		Number value = _selectedTabIndex;
		if (value == null && tabComponents().count() > 0) {
			value = new Integer(2);
		}
		return value;
	}

	public void setSelectedTabIndex(Number value) {
		_selectedTabIndex = value;
	}

	/**
	 * With plugin labels Chart and Filters, this gives "Report Basics;Chart;Filters;".
	 */
	public String tabNames() {
		if (_tabNames == null) {
			_tabNames =	"Report Basics;";
			if (tabComponents().count() > 0) {
				_tabNames += ((NSArray)tabComponents().valueForKeyPath("tabLabel")).componentsJoinedByString(";") + ";";
			}
		}
		return _tabNames;
	}

	public WOComponent updatePanel() {
		return null;
	}

	public WOComponent saveAction() {
		// Read before the inherited save runs, so the state before saving decides the branch
		// below.
		boolean isNew = report().isNew();
		WOComponent nextPage = super.saveAction();
		// After a successful save, the tab components are dropped so they reload. A report that
		// was new switches into edit mode, and its tab selection is cleared so the default is
		// chosen again.
		if (requiredValuesMissingMessage() == null) {
			_tabComponents = null;
			if (isNew) {
				displayGroupItemHandler().setEditMode(Boolean.TRUE);
				_selectedTabIndex = null;
				_selectedTabName = null;
			}
		}
		return nextPage;
	}


	private ReportDescriptor _prevDescriptor = null;
	public NSArray tabComponents() {
		// The descriptor is compared by reference, so a different descriptor object causes a
		// reload even for the same report type.
		if (_tabComponents == null || _prevDescriptor != report().descriptor()) {
			_tabComponents = _loadTabComponentsForReport(report());
			_prevDescriptor = report().descriptor();
		}
		return _tabComponents;
	}

	/**
	 * Two fixed tabs plus one for each plugin tab component.
	 */
	public int numTabs() {
		return 2 + tabComponents().count();
	}

	public boolean isSelectedTabFromPlugin() {
		boolean isPluginTab = false;

		if (selectedTabIndex() != null) {
			int tabIndex = selectedTabIndex().intValue();
			// With two plugin tabs, numTabs is 4, so only indices 2 and 3 count as plugin tabs.
			// selectedTabComponent maps them to list positions 0 and 1.
			if (tabIndex > 1 && tabIndex < numTabs()) {
				isPluginTab = true;
			}
		}

		return isPluginTab;
	}

	public WOComponent selectedTabComponent() {
		WOComponent component = null;
		if (isSelectedTabFromPlugin()) {
			component = (WOComponent) tabComponents().objectAtIndex(selectedTabIndex().intValue() - 2);
		}
		return component;
	}

	public WOComponent switchedTab() {
		_logger.debug("ReportEditor.switchedTab()...");
		WOComponent nextPage = null;

		// Only plugin tabs receive the switch. For the fixed tabs this returns null, which leaves
		// the page as it is.
		if (isSelectedTabFromPlugin()) {
			ReportTabComponent tabComponent = (ReportTabComponent)selectedTabComponent();
			_logger.debug("  selected tab component: " + tabComponent);
			nextPage = tabComponent.switchedTab();
		}
		return nextPage;
	}


	/**
	 * Gives an empty list when the report has no descriptor. One template loader that reads from
	 * the plugin's Resources is shared by all of its tabs.
	 */
	private NSArray _loadTabComponentsForReport(Report report) {
		NSMutableArray tabComponents = new NSMutableArray();

		ReportDescriptor descriptor = report.descriptor();

		if (descriptor != null) {
			PlugInTemplateLoader templateLoader = new PlugInTemplateLoader(descriptor.classLoader,	"Resources");

			String tabName;
			Enumeration objEnum = descriptor.tabNames.objectEnumerator();

			while (objEnum.hasMoreElements()) {
				tabName = (String) objEnum.nextElement();
				try {
					_logger.debug("Loading tab component " + tabName + "...");
					Class tabComponentClass = _NSUtilities.classWithName(tabName);
					// A class that is not yet registered by name is loaded through the plugin's
					// own class loader. It is then registered under both its full and short names
					// so later lookups by name find it.
					if (tabComponentClass == null) {
						tabComponentClass = descriptor.classLoader.loadClass(tabName);
						// Register the class under its full name
						_NSUtilities.setClassForName(tabComponentClass, tabName);
						// Also register it under its short (last component) name
						_NSUtilities.setClassForName(tabComponentClass, _NSStringUtilities.lastComponentInString(tabName, '.'));
					}

					// Each tab class needs a public constructor that takes a WOContext and must be
					// a ReportTabComponent. Its bindings are then resolved through this editor.
					Constructor constructor = tabComponentClass.getConstructor(new Class[] { WOContext.class });
					ReportTabComponent component = (ReportTabComponent) constructor.newInstance(new Object[]{ context() });
					component.setComponentForBindings(this);				
					component.setTemplateLoader(templateLoader);
					tabComponents.addObject(component);
				} catch (Exception e) {
					_logger.error("Error while instantiating " + descriptor.reportName + " plugin tab component '" + tabName + "': " + e, e);
					dialogMessageObject().appendErrorMessage("Unable to instantiate tab " + tabName + " from " + descriptor.reportName + " plugin. ");
				} 
			}
		}

		return tabComponents;
	}

}
