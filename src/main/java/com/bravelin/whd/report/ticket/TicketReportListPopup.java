package com.bravelin.whd.report.ticket;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.PlugInTemplateLoader;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.bravelin.whd.ui.Application;
import com.bravelin.whd.ui.ListPanel;
import com.bravelin.whd.ui.TicketSearch;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOElement;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

import org.apache.log4j.Logger;

/**
 * Popup listing the tickets behind one report table cell. init() must run before the first render,
 * because appendToResponse() refuses to render without it.
 */
public class TicketReportListPopup extends TicketSearch {
	
    protected static Logger _logger = LoggerUtils.getLogger(TicketReportListPopup.class);
    
	public Tech currentTech;
	public String host;
	public Number id;
	public Number calendarType;
	public Number subscriberId;
	public NSTimestamp currentDate;
	private TicketReportTableCell _cell;
	public MDSUtils.BrowserInfo browserInfo;
	
	public TicketReport ticketReport;
	
	public CategoryFilterSetting aFilterSetting;
	public CategoryItem aCategoryItem;
	
	private PlugInTemplateLoader _templateLoader;
	
	private boolean _hasBeenInitialized = false;
	
	private NSArray _activeTicketFilters;
	
    /** null or a {@link TicketDisplayUpdater TicketDisplayUpdater} instance.   If not null, its {@link TicketDisplayUpdater#updateTicketDisplay(TicketReportListPopup) updateTicketDisplay(TicketReportListPopup)} method will be invoked by the component
     * 			to construct the list of displayed tickets, rather than the default mechanism invoked by the {@link TicketReportListPopup#updateTicketDisplay() updateTicketDisplay()} method. 
     */
	private TicketDisplayUpdater _ticketDisplayUpdater = null;
	
	/**
	 * The list is marked visible for this context ID. init() marks it again with
	 * context().contextID().
	 */
	public TicketReportListPopup(WOContext context) {
		super(context);
        Session session = (Session)session();
        session.setIsListVisibleForContextId(true, context.contextID());
	}
	
	/**
	 * _templateLoader is only set in init(), so the template cannot be resolved before init() has
	 * run.
	 */
	public WOElement template() {
		return _templateLoader.getTemplateForComponent(this);
	}
	
	/**
	 * A null ticketDisplayUpdater selects the default updater. The ticket fetch happens here, so the list is
	 * populated before the first render.
	 */
	public void init(TicketReport ticketReport, TicketReportTableCell cell, Tech tech,
	 TicketDisplayUpdater ticketDisplayUpdater) {
		_hasBeenInitialized = true;
		
		// Templates are loaded from the report plug-in's own class loader under "Resources", not
		// from the application bundle.
		_templateLoader = new PlugInTemplateLoader(ticketReport.report().descriptor().classLoader, "Resources");
		
		_cell = cell;
		_ticketDisplayUpdater = ticketDisplayUpdater;
		
		setListVisible(true);
        showBulkActionComponent = false;
        
		currentTech = tech;  // in case it has changed
		this.ticketReport = ticketReport;
		
		// init list panel
        listPanel = new ListPanel("TicketReportJobs", tech, ticketDG, (Session)session());

        Session session = (Session)session();
        session.setIsListVisibleForContextId(true, context().contextID());
        
		// fetch jobs
		updateTicketDisplay();
	}

	
	public void appendToResponse(WOResponse aResponse, WOContext context) {
		if (!_hasBeenInitialized) {
			throw new RuntimeException("INTERNAL ERROR: TicketReportListPopup was never initialized.");
		}
        browserInfo = MDSUtils.browserInfo(context.request());

        // Clearing the cache makes activeTicketFilterSettings() recompute the filters once for
        // each response.
        _activeTicketFilters = null;
		
		super.appendToResponse(aResponse, context);
		// Cleared after rendering so a message appears in one response only.
		showMessage = false;
	}
	
	public TicketReportTableCell cell() {
		return _cell;
	}
	
	public String pageTitle() {
		return ticketReport.report().name() + " (" + _cell.label() + ")";
	}
	
	/**
	 * The result is cached until the next appendToResponse() clears it.
	 */
	public NSArray activeTicketFilterSettings() {
        if (_activeTicketFilters == null) {
        	_activeTicketFilters = ticketReport.initializedFilterSettings(currentTech);
        }
        return _activeTicketFilters;
	}
	
	/**
	 * The custom updater, if given, fully replaces the default one and decides the returned
	 * component. The default returns null, which keeps the current page.
	 */
	public WOComponent updateTicketDisplay() {
		
		if (_ticketDisplayUpdater != null) {
			// just use the one passed to init()
			return _ticketDisplayUpdater.updateTicketDisplay(this);
		}
		
		return _defaultTicketDisplayUpdater.updateTicketDisplay(this);
		
	}
	
    /** Default mechanism for constructing the listing of tickets displayed by this component.
     *  <p>
     *  It is used whenever no {@link TicketDisplayUpdater TicketDisplayUpdater} was passed to
     *   {@link TicketReportListPopup#init init()}.
     */	
	private TicketDisplayUpdater _defaultTicketDisplayUpdater = new TicketDisplayUpdater() {
		
		// Conditions the database can evaluate go into the fetch qualifier. The cell's
		// post-qualifier and the post-fetch filter settings are applied in memory after the fetch.
		public WOComponent updateTicketDisplay(TicketReportListPopup component) {

			TicketReportTableCell cell = component.cell();
			TicketReport ticketReport = component.ticketReport;
			
			// Prepare pre-fetch qualifiers
			NSMutableArray qualifiers = new NSMutableArray();
	        if (cell.preQualifier() != null) {
	        	qualifiers.addObject(cell.preQualifier());
	        }
	        EOQualifier filterSettingsQualifier = ticketReport.fetchQualifierForFilterSettings();
	        if (filterSettingsQualifier != null) {
	        	qualifiers.addObject(filterSettingsQualifier);
	        }
	        EOQualifier preFetchQualifier = ticketReport.addBasicQualifiers(new EOAndQualifier(qualifiers));
	        
			// Prepare post-fetch qualifiers
			NSMutableArray postQualifiers = new NSMutableArray();
	        if (cell.postQualifier() != null) {
	        	postQualifiers.addObject(cell.postQualifier());
	        }
	        EOQualifier postFetchFilterQualifier = ticketReport.postFetchQualifierForFilterSettings();
	        if (postFetchFilterQualifier != null) {
	        	postQualifiers.addObject(postFetchFilterQualifier);
	        }
	        // Null when there are no post-fetch conditions, so in-memory filtering is skipped
	        // entirely.
	        EOAndQualifier postQualifier = (postQualifiers.count() > 0)?new EOAndQualifier(postQualifiers):null;
	        
	        _logger.debug("TicketReportListPopup.updateTicketDisplay(): Pre-Qualifer = "+preFetchQualifier);
	        _logger.debug("TicketReportListPopup.updateTicketDisplay(): Post-Qualifer = "+postQualifier);
	        
			// Prepare the fetch specification and perform the fetch.
			EOFetchSpecification aFetchSpec = new EOFetchSpecification("JobTicket", preFetchQualifier, null, true, false, null);
			// if a limit is set, use it
			Number limit = ((Session)component.session()).aPreference().maxFetchResults();
			// A null preference means the fetch is unlimited.
			if (limit != null) {
				aFetchSpec.setFetchLimit(limit.intValue());
			}
			// Tickets already in the editing context are overwritten with fresh database values
			// instead of keeping stale snapshots.
			aFetchSpec.setRefreshesRefetchedObjects(true);
			// These relationships are prefetched in bulk, so rendering the list does not fault
			// each ticket's relationships one at a time.
			aFetchSpec.setPrefetchingRelationshipKeyPaths(new NSArray(new String[] { "technotes", "clientnotes", "clientReporter", "location", "historyentries", "parts", "ticketStatusTimes" }));
            EOSortOrdering anOrdering = EOSortOrdering.sortOrderingWithKey("jobTicketId", EOSortOrdering.CompareAscending);
            aFetchSpec.setSortOrderings(new NSArray(anOrdering));
			NSArray fetched = component.ec().objectsWithFetchSpecification(aFetchSpec);
			_logger.debug("TicketReportListPopup.updateTicketDisplay(): Fetched "+fetched.count()+" objects.");
			
			// set field used to display warning message about fetch limit
			TicketReportListPopup.this.fetchLimitReached = ((limit != null) && (fetched != null) && (limit.intValue() == fetched.count()));

			// Filter array using the post-fetch filter qualifier (if any)
			if (postQualifier != null) {
				fetched = EOQualifier.filteredArrayWithQualifier(fetched, postQualifier);
				
			}
			_logger.debug("TicketReportListPopup.updateTicketDisplay(): After applying post-fetch filter, "+fetched.count()+" objects remain.");

			// Assign fetched (and filtered) list to display group
			int currentBatchIndex = component.ticketDG.currentBatchIndex();
			component.ticketDG.setObjectArray(fetched);
			component.ticketDG.qualifyDisplayGroup();
	        component.updateBatching();
	        component.ticketDG.setCurrentBatchIndex(currentBatchIndex);
	        
			return null;
		}

		
	};
	
	/**
	 * Saving the session's default editing context also commits any other pending changes in it.
	 */
	public void setRefreshRate(Number number) {
        _logger.debug("Setting refresh rate to " + number);
        currentTech.setMyTicketsRefreshRate(number);
        session().defaultEditingContext().saveChanges();
	}
	

	/**
	 * Returns PAGE_REFRESH_DISABLED when no tech is set.
	 */
	public Integer refreshRate() {
		if (currentTech == null) return Tech.PAGE_REFRESH_DISABLED;
        return currentTech.myTicketsRefreshRate();
	}
	
    /**
     * A ticket still being created, or one whose status is hidden from the home list view, is
     * removed from the display group before the list is requalified.
     */
    public WOComponent hideDetail() {
    	
    	cancelDatabaseRefresh = true;
    	
    	setListVisible(true);
        showBulkActionComponent = false;

        if (ticketDG.selectedObject() != null) {
        	if (((JobTicket)ticketDG.selectedObject()).isNew()) {
        		// if in the process of creating a new ticket, remove it
        		ticketDG.deleteSelection();
        	} else if ((((JobTicket)ticketDG.selectedObject()).statustype() != null)
        			&& (((JobTicket)ticketDG.selectedObject()).statustype().isHiddenFromHomeListView())) {
        		// don't keep tickets whose status is hidden from the home list view
        		ticketDG.deleteSelection();
        	}
        }
        // requalify the list to display to update
        ticketDG.qualifyDisplayGroup();
    	return null;
    }	
    
    public boolean testMode() {
    	return AppProperties.isTestMode();
    }    
    
    public boolean sqlDebugMode() {
    	Application application = (Application)WOApplication.application();
    	return Application.sqlDebug();
    }
    
	 /** Interface for an object that furnishes an implementation of an [re-]fetch and [re-]display method
     * 			(rather than using the default mechanism implemented by this class).
     *  <p>
     *  If an object implementing {@link TicketDisplayUpdater TicketDisplayUpdater} is passed to this
     *   component's {@link TicketReportListPopup#init init()} method, its 
     *   {@link TicketDisplayUpdater#updateTicketDisplay(TicketReportListPopup) updateTicketDisplay(TicketReportListPopup)} method will be invoked to
     *   construct the ticket display when the display needs to be updated, rather than using this class's 
     *   default mechanism.
     */
	public interface TicketDisplayUpdater {
		/** This method is invoked to implement a fetch/re-fetch of tickets and populate the ticketDG accordingly.
		 */
		public WOComponent updateTicketDisplay(TicketReportListPopup component);
	}
}
