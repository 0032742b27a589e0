/*
 * Searches and lists help-desk job tickets, and moves the page between the ticket list, a ticket
 * detail, and a bulk-action editor. queryTicketsByType turns the search fields into one AND
 * qualifier, fetches JobTicket rows sorted newest first and capped by the preference fetch limit,
 * and searchTickets loads the result into ticketDG and batches it by the tech's row preference.
 * Each appendToResponse first opens any ticket the session asks to view, after access checks and a
 * resolve or reopen notice. It then sets an auto-refresh header, decides whether PDF download is
 * allowed, and rebuilds the saved-query, bulk-action, quick-ticket and column-set display groups.
 * Last, it refreshes the list unless hideDetail cancelled that for this render. Form posts reach
 * formSubmitAction, which picks its target by name from formSubmitActionMethodName.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSDictionaryConverter;
import com.bravelin.util.MDSEODisplayGroup;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.ResettableComponent;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.ColumnSet;
import com.bravelin.whd.CustomField;
import com.bravelin.whd.Department;
import com.bravelin.whd.DepartmentGroup;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Location;
import com.bravelin.whd.LocationGroup;
import com.bravelin.whd.Model;
import com.bravelin.whd.Preference;
import com.bravelin.whd.PriorityType;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Query;
import com.bravelin.whd.Session;
import com.bravelin.whd.StatusType;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroup;
import com.bravelin.whd.util.ColumnSelectionsHandler;
import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOKeyValueArchiver;
import com.webobjects.eocontrol.EOKeyValueQualifier;
import com.webobjects.eocontrol.EOOrQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSPropertyListSerialization;
import com.webobjects.foundation.NSSelector;
import com.webobjects.foundation.NSTimestamp;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Implements ResettableComponent so a parent can call resetComponent; appendToResponse pushes this
 * instance into the parent's currentResettableComponent binding when that binding exists.
 */
public class TicketSearch extends ListComponent implements ResettableComponent {
    protected static Logger _logger = LoggerUtils.getLogger(TicketSearch.class);
	/**
	 * The ticket list shown on the page. searchTickets and executeQuery replace its objects, and
	 * updateTicketDisplay prunes deleted tickets and re-batches it.
	 */
	public WODisplayGroup ticketDG = new MDSEODisplayGroup();
	public Tech aTechnician;
	public Location aLocation;
	public ProblemType aProblemType;
	public StatusType aStatusType;
	/**
	 * Read straight from the raw form value in takeValuesFromRequest, before the normal binding
	 * push.
	 */
	public String dateOperator; //tenflex binding, holds the operator for day comparision
	public JobTicket aTicketToEdit; // tenflex binding, holds the item that we drill down for
	public boolean showJobInfo;
	public PriorityType aPriorityType;
	public boolean editMode;
	public boolean showMessage;
	public boolean firstView;
    public Model aModel;	
	public Department aDepartment;
	public DepartmentGroup aDepartmentGroup;
	public TechGroup aTechGroup;
	public LocationGroup aLocationGroup;
    public NSArray allTickets;
	public boolean showPrefs;
	/**
	 * Chooses which date column fromDate and toDate are compared against: 1 reportDate, 2
	 * closeDate, 3 workStartDate, 4 lastUpdated.
	 */
	public Integer dateType = new Integer(1);
	public MDSUtils.BrowserInfo browserInfo;
	public Query aQuery;
	public String queryName;
	/**
	 * Copied onto the new Query by saveQuery and then reset to null; deleteQuery treats a stored
	 * value of 1 as a shared query that only admins may delete.
	 */
	public Number allTechs; // num determines whether query is shared with all techs
	/**
	 * Built lazily by appendToResponse through initQueryDG, so saveQuery and deleteQuery rely on a
	 * render having happened before they run.
	 */
	public WODisplayGroup queryDG = null;
	public WODisplayGroup queryResultsDG = new WODisplayGroup();
	public boolean tab1, tab2;
	public String componentName = "";
	public String scheduleOperator;
	public Query selectedQuery;
	/**
	 * Set by every queryTicketsByType call; saveQuery archives whichever spec was built last.
	 */
	public EOFetchSpecification ticketFetchSpec;
	public boolean newTicketDefaultAction; // true if New Ticket button is default action for form
	public boolean allowPDFDownload;
	public String pdfAlertMessage;
	public boolean showBulkActionComponent = false;
	public boolean bulkActionWasRun = false;
	public WODisplayGroup bulkActionDG = null;
	public WODisplayGroup ticketColumnSetDG = null;
	/**
	 * Set by searchTickets when the result count exactly equals the preference fetch limit, and
	 * passed on to the print view.
	 */
	public boolean fetchLimitReached = false;
	public WODisplayGroup quickTicketDG = null;
	public WODisplayGroup bulkActionEditorDG = new WODisplayGroup();
	private static final String _EXECUTE_QUERY = "executeQuery";
	private static final String _UPDATE_TICKET_DISPLAY = "updateTicketDisplay";
	private static final String _UPDATE_COLUMN_SET = "updateColumnSet";
	/**
	 * Starts as executeQuery, so a plain form submit runs the selected saved query unless another
	 * name has been set.
	 */
	public String formSubmitActionMethodName = _EXECUTE_QUERY;
	public BulkActionSelector bulkActionSelectorInstance = null;
	public NSMutableArray ticketsForBulkAction
		= new NSMutableArray(); // holds tickets selected for bulk actions
	
	/**
	 * Passed to queryTicketsByType to choose how selectedModel is matched: against the ticket's
	 * own model, against its assets' model, or (_NO_MODEL) not at all.
	 */
	public static final int _TICKET_MODEL = 1, _ASSET_MODEL = 2;
	public static final int _NO_MODEL = 0;
	public final int TICKET_COLUMN_TYPE = 1;

	// TicketSearch query parameter variables
	public String ticketNumberStr, ticketNumberOperator;
	public Tech selectedTech;
	public NSArray selectedTechs;
	public TechGroup selectedTechGroup;
	public NSArray selectedTechGroups;
	public ProblemType selectedProblemType;
	public NSArray selectedStatusTypes;
	public StatusType selectedStatusType;
	public NSArray selectedPriorityTypes;
	public PriorityType selectedPriorityType; 
	public Department selectedDepartment;
	public NSArray selectedDepartments;
	public NSArray selectedDepartmentGroups;
	public String orderOperator;
    public Location selectedLocation;
    public NSArray selectedLocations;
    public LocationGroup selectedLocationGroup;
    public NSArray selectedLocationGroups;
	public String assetNumber, room, lastName, firstName, username;
	public Model selectedModel;
	public Number jobTime;
	public String poNumber;
	public String searchText; 
	public String noteText, clientNoteText;
	public NSTimestamp fromDate, toDate;
	public EOQualifier customFieldsQualifier; // qualifier for custom fields
	public NSArray customSearchFields; // custom field search values
	public String partNumber;
	/**
	 * resetSearchParameters turns null into FALSE and any non-null value into TRUE; clear and the
	 * tab and reset actions set it to TRUE first.
	 */
	public Boolean clearSearchFields = null;
	/**
	 * Flags: any non-null value turns the filter on; hotTickets is also the value matched against
	 * isHot.
	 */
	public Integer unassignedTickets, hotTickets, escalatedTickets;
	public boolean filterVisible;
	public String creatorLastName;
	public Integer creatorType = new Integer(1); // 1 = tech, otherwise client
	public String historyText;
	/**
	 * Appended after the context ID in the Refresh header URL; invokeAction compares the sender ID
	 * with it to spot automatic refresh requests.
	 */
	private static final String WOMetaRefreshSenderId = "WOMetaRefresh";
	
	/**
	 * Parallel arrays: the name at index i labels the refresh rate value at index i, so both must
	 * keep the same length and order.
	 */
	public NSArray refreshRateNames, refreshRateValues;
	
	/**
	 * Created on first use and set back to null at the end of appendToResponse and after a
	 * column-set update, so the next use builds it again from the tech's current column prefs.
	 */
	private ColumnSelectionsHandler _columnSelectionsHandler; 
	
	/**
	 * Lazily builds the handler for ticket column selections, tied to the current tech and the
	 * "ticketColumnPrefs" key.
	 */
	public ColumnSelectionsHandler columnSelectionsHandler() {
		if (_columnSelectionsHandler == null) {
			_logger.debug("creating new selectionsHandler");
			_columnSelectionsHandler = new ColumnSelectionsHandler(
				 CustomField.TICKET_TYPE,
				 currentTech,
				 "ticketColumnPrefs",
				 3);
		}
		return _columnSelectionsHandler;
	}
	
	/**
	 * Wires the list panel to ticketDG and the session, and fills the refresh-rate choices.
	 */
	public TicketSearch(WOContext context) {
		super(context);
		listPanel = 
			new ListPanel("TicketSearch", currentTech(),ticketDG,(Session)session());
		refreshRateNames = new NSArray(
			new String[] {"Disabled", "1 min", "5 min", "10 min", "30 min",});
		refreshRateValues = new NSArray(
			new Integer[] { Tech.PAGE_REFRESH_DISABLED, Tech.PAGE_REFRESH_1_MIN,
				Tech.PAGE_REFRESH_5_MIN, Tech.PAGE_REFRESH_10_MIN, Tech.PAGE_REFRESH_30_MIN});
	}
    
	/**
	 * True, so WebObjects copies bound values into the same-named fields before each request phase
	 * and copies them back afterwards.
	 */
	public boolean synchronizesVariablesWithBindings() { return true; }
	/**
	 * Deliberately empty, so the binding push-back of currentResettableComponent changes nothing;
	 * the getter reads the binding directly.
	 */
	public void setCurrentResettableComponent(ResettableComponent dummy) {}
	public ResettableComponent currentResettableComponent() {
		return (ResettableComponent)valueForBinding("currentResettableComponent");
	}
        
	/**
	 * Set by hideDetail so the next appendToResponse skips updateTicketDisplay; appendToResponse
	 * sets it back to false once the response is built.
	 */
	public boolean cancelDatabaseRefresh = false;
    
	/**
	 * Passed as the last argument when the ticket number range string is turned into a qualifier.
	 */
	private static final boolean _IS_ALPHA_NUMERIC = false;

	/**
	 * Renders the page after updating view state. The session-driven ticket view runs first, so
	 * its edit mode and messages are in place before the display groups are rebuilt and the list
	 * is refreshed.
	 */
	public void appendToResponse (WOResponse aResponse, WOContext aContext) {

		this.browserInfo = MDSUtils.browserInfo(aContext.request());
		// A ticket the session wants opened directly; it is cleared after handling so later
		// renders do not open it again.
		Integer viewTicketId = ((Session)session()).viewTicketId;
		boolean foundTicket = false; 
		if (viewTicketId != null) {
			JobTicket aJobTicket = null;
			try {
				// If this throws, foundTicket stays false and showMessage becomes true, so the
				// access checks and the resolve step below are both skipped.
				aJobTicket = JobTicket.refreshedJobTicketForId(ec(),viewTicketId);
				ticketDG.setSelectedObject(aJobTicket);
				editTicket();
				foundTicket = true;
			} catch (Exception e) {
				_logger.error("Error while fetching job ticket: "+e,e);
				dialogMessageObject().displayErrorMessage(
					"Could not find ticket "+viewTicketId+
					". It may already have been deleted.");
				showMessage = true;
			}
			if (foundTicket) {
				// Location restriction: it applies only to a non-admin whose limitTicketView is 1,
				// and only when the ticket has a location with a location group the tech is not a
				// member of; tickets without a location or group pass.
				if (!((Session)session()).currentTech().isAdmin() && 
						new Integer(1).equals(
							((Session)session()).currentTech().limitTicketView()) &&
							(aJobTicket.location() != null) && 
							(aJobTicket.location().locationgroup() != null) &&
							(!((Session)session()).currentTech().
								isMemberOfLocationGroup(aJobTicket.location().locationgroup()))) {
					dialogMessageObject().displayErrorMessage(
						"Ticket "+viewTicketId+
						" may not be viewed because it is assigned to a "+
						" location group to which you do not belong.");
					showMessage = true;
				} 
				// Tech-group restriction for a non-admin whose limitTicketByTechGroup is 1. A
				// ticket whose problem type has no tech group at all is also refused.
				if (!((Session)session()).currentTech().isAdmin() &&
						Integer.valueOf(1).equals(
								((Session)session()).currentTech().limitTicketByTechGroup()) &&
							((aJobTicket.problemtype().techgroup() == null) || 
								(!((Session)session()).currentTech().
									isMemberOfTechGroup(aJobTicket.problemtype().techgroup())))) {
					dialogMessageObject().displayErrorMessage(
						"Ticket "+viewTicketId+
						" may not be viewed because it is assigned to a "+
						" tech group to which you do not belong.");
					showMessage = true;
				}	
			}
			// showMessage is false here only when the ticket was found and passed both checks, so
			// aJobTicket is non-null in this block.
			if (!showMessage) {
				// TRUE means close the ticket and FALSE means reopen it; either applies only while
				// the ticket is still in the resolved status.
				Boolean resolveTicket = ((Session)session()).resolveTicket; 
				if (resolveTicket != null) {
					Preference aPreference = ((Session)session()).aPreference();
					// If someone already moved the ticket off resolved, the request is dropped
					// with a warning and the ticket opens in edit mode unchanged.
					if (!aJobTicket.statustype().equals(aPreference.statusTypeResolved())) {
						String msg = "The status of ticket "+
							aJobTicket.jobTicketId()+
							" has already been changed from "+
							aPreference.statusTypeResolved().statusTypeName()+
							" to "+aJobTicket.statustype().statusTypeName()+
							".";
						dialogMessageObject().displayWarningMessage(msg);
						_logger.info(msg);
						// put ticket into edit mode, but don't resolve
						editMode = true;
						((Session)session()).resolveTicket = null;
					} else {
						StatusType newStatusType;
						// Example: a TRUE request on a resolved ticket announces a move to the
						// closed status; the status itself is not set here and waits for Save.
						if (resolveTicket.booleanValue()) {
							newStatusType = aPreference.statusTypeClosed();
						} else {
							newStatusType = aPreference.ticketReopenStatus();
						}
						String msg = "The status of ticket "+
							aJobTicket.jobTicketId()+" will be changed from "+
							aPreference.statusTypeResolved().statusTypeName()+
							" to "+
							newStatusType.statusTypeName()+
							". Click 'Save' to confirm the change.";
						dialogMessageObject().displayInfoMessage(msg);
						_logger.info(msg);
						editMode = true;
					}
				}
			}
			((Session)session()).viewTicketId = null;
		}
		
		// Add a Refresh header so the list page requests a WOMetaRefresh
		Integer refreshRate = refreshRate();
		if (listVisible() && 
				!Tech.PAGE_REFRESH_DISABLED.equals(refreshRate)) {
			// Builds "<rate>;url=<component URL>/<session id>/<context id>.WOMetaRefresh", so the
			// browser reloads into this page and invokeAction sees the WOMetaRefresh sender ID.
			String modifiedDynamicUrl = aContext.urlWithRequestHandlerKey(
				WOApplication.application().componentRequestHandlerKey(), null, null);

			// build the correct format of the dynamic URL
			String header = "" + refreshRate + ";url=" + modifiedDynamicUrl + 
				"/" + aContext.session().sessionID() + "/" + aContext.contextID() +
				"." + WOMetaRefreshSenderId;
			// set the header field in the response
			 aResponse.setHeader(header, "Refresh");
		}
		
//		Currently we allow download of any PDF list report unless the user
//		has selected to show a large number of rows and the window is also
//		showing a large number of tickets
		
		// if hosted or demo, we limit the number of tickets you can download
		// to 50 or less

		allowPDFDownload = true;
		// Both conditions must hold: with a batch size of 100 but only 40 tickets shown, download
		// stays allowed; the same holds for the 100 limit below.
		if ((AppProperties.isHosted() || AppProperties.isDemo()) &&
				(ticketDG.numberOfObjectsPerBatch() > 50) && 
				(ticketDG.displayedObjects().count() > 50)) {
			allowPDFDownload = false;
			pdfAlertMessage = "Please limit the ticket display to 50 or less before "+
			"downloading the PDF.";
		}
		
		if (!AppProperties.isHosted() && !AppProperties.isDemo() && 
				(ticketDG.numberOfObjectsPerBatch() > 100) && 
				(ticketDG.displayedObjects().count() > 100)) {
			allowPDFDownload = false;
			pdfAlertMessage = "Please limit the ticket display to 100 or less before "+
							"downloading the PDF.";
		}
		
		// Saved queries are loaded only once per component instance; saveQuery and deleteQuery
		// then keep queryDG in step by hand.
		if (queryDG == null) {
			initQueryDG();
		}
		// Rebuilt on each render so changes to the session's action lists appear, while keeping
		// the user's current choice.
		_initBulkActionDG();
		_initQuickTicketDG();
		// In quick-ticket mode the editor lists the quick-ticket actions, otherwise the bulk
		// actions, and its selection is mapped to the matching object in its own array.
		if (((Session)session()).quickTicket()) {
			bulkActionEditorDG.setObjectArray(quickTicketDG.displayedObjects());
			bulkActionEditorDG.setSelectedObject(
					MDSUtils.eoInArrayMatchingEo(
							bulkActionEditorDG.allObjects(), 
							(EOEnterpriseObject)quickTicketDG.selectedObject()));
		} else {
		bulkActionEditorDG.setObjectArray(bulkActionDG.displayedObjects());
		bulkActionEditorDG.setSelectedObject(
				MDSUtils.eoInArrayMatchingEo(
						bulkActionEditorDG.allObjects(), 
						(EOEnterpriseObject)bulkActionDG.selectedObject()));
		}
		if (ticketColumnSetDG == null) {
			_initTicketColumnSetDG();
		}
		
		// Registers this component with the parent so the parent can call resetComponent later.
		if (hasBinding("currentResettableComponent")) {
			setValueForBinding(this,"currentResettableComponent");
		}
		// Refreshes the list from the data only while the list is showing, and not on the render
		// right after hideDetail.
		if (!cancelDatabaseRefresh && listVisible()) {
			updateTicketDisplay();
		}
		super.appendToResponse(aResponse, aContext);
		// Reset only after super.appendToResponse, so this render still used the flag and handler;
		// the next request starts fresh.
		cancelDatabaseRefresh = false;
		_columnSelectionsHandler = null;	
	}

	/**
	 * Returns false if not allowing download of the pdf to the client, 
	 * otherwise returns true for allowing download
	 */

	public boolean downloadTicketPDF() {
		// Without a column set, download is always allowed; it is refused only when the column
		// set's pdfType is 1 and billing is enabled (1) in the preferences.
		if (currentTech().ticketColumnSet() == null) return true;
		if (new Integer(1).equals(currentTech().ticketColumnSet().pdfType()) && 
				new Integer(1).equals(((Session)session()).aPreference().billingEnabled())) {
			return false;
		} else {
			return true;
		}
	}
    
    /**
     * Clear the current component and ensure that when we return
     * to it from elsewhere in the application, we'll be
     * starting from square 1.
     */
    
    public WOComponent resetComponent() {
    	// Marks the search fields to be cleared, returns to the list view, and refreshes both the
    	// ticket list and the bulk-action list.
    	_logger.debug("In TicketSearch.resetComponent().,.");
    	clearSearchFields = Boolean.TRUE;
    	hideDetail();
		updateTicketDisplay(); 
		// refresh the bulk action display group
		_initBulkActionDG();
    	return null;
    }
        
    /**
     * Remove any deleted tickets from the configured
     * ticketDG.
     */
    
    private void _removeDeletedTickets() {
    	// Enumerates the display group's own array while removing from a separate copy, so the
    	// array being walked never changes.
    	NSMutableArray allObjects = ticketDG.allObjects().mutableClone();
    	Enumeration objEnum = ticketDG.allObjects().objectEnumerator();
    	while (objEnum.hasMoreElements()) {
    		JobTicket aTicket = (JobTicket)objEnum.nextElement();
    		// Only a deleted value of 1 removes a ticket; null and 0 both stay.
    		if (new Integer(1).equals(aTicket.deleted())) {
    			allObjects.removeObject(aTicket);
    		}
    	}
    	ticketDG.setObjectArray(allObjects);
    }

    public WOComponent updateTicketDisplay() {
    	// Runs only for this exact class, so subclasses skip the deleted-ticket pruning and only
    	// re-batch.
    	if (this.getClass().equals(TicketSearch.class)) {
    		_logger.debug("TicketSearch.updateTicketDisplay(): remove deleted tickets...");
        	// ensure that deleted tickets are not displayed
        	_removeDeletedTickets();
    	}
    	// Saved and restored around updateBatching so the list stays on the batch the user was
    	// viewing after the batch size is reset.
    	int currentBatchIndex = ticketDG.currentBatchIndex();
    	updateBatching();
    	ticketDG.setCurrentBatchIndex(currentBatchIndex);
    	return null;
    }
    
	/**
	 * Loads the saved queries through the Query entity's "TicketQueries" fetch spec, using the
	 * component's bindings plus the current tech under the key "tech".
	 */
	public void initQueryDG() {
		queryDG = new WODisplayGroup();
		NSMutableDictionary queryBindings = new NSMutableDictionary();
		queryBindings.addEntriesFromDictionary(bindings());
		queryBindings.setObjectForKey(((Session)session()).currentTech(),"tech");
		queryDG.setObjectArray(
			MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
							ec(),"Query","TicketQueries", queryBindings));
	}

	/**
	 * Reloads the session's ticket bulk actions. The old selection is read before setObjectArray
	 * replaces the array, and is kept only if a matching object is still listed.
	 */
	private void _initBulkActionDG() {
		if (bulkActionDG == null) {
			bulkActionDG = new WODisplayGroup();
		}
		EOEnterpriseObject currentlySelectedObject = 
			(EOEnterpriseObject)bulkActionDG.selectedObject();
		bulkActionDG.setObjectArray(((Session)session()).ticketBulkActions());
		// keep the previous selection if it is still in the list
		bulkActionDG.setSelectedObject(
			MDSUtils.eoInArrayMatchingEo(bulkActionDG.allObjects(), currentlySelectedObject));
	}

	/**
	 * Same pattern as the bulk-action group, but for the session's quick-ticket actions.
	 */
	private void _initQuickTicketDG() {
		if (quickTicketDG == null) {
			quickTicketDG = new WODisplayGroup();
		}
		EOEnterpriseObject currentlySelectedObject = 
			(EOEnterpriseObject)quickTicketDG.selectedObject();
		quickTicketDG.setObjectArray(((Session)session()).quickTicketActions());
		// keep the previous selection if it is still in the list
		quickTicketDG.setSelectedObject(
			MDSUtils.eoInArrayMatchingEo(quickTicketDG.allObjects(), currentlySelectedObject));
	}
	
	/**
	 * Built once per instance, with the tech's current column set preselected.
	 */
	private void _initTicketColumnSetDG() {
		ticketColumnSetDG = new WODisplayGroup();
		ticketColumnSetDG.setObjectArray(
			((Session)session()).ticketColumnSets());
		ticketColumnSetDG.setSelectedObject(currentTech().ticketColumnSet());
	}
	
    /**
     * Requests sent by the Refresh header only refresh the ticket list; any other request goes
     * through normal action handling.
     */
    public WOActionResults invokeAction(WORequest aRequest, WOContext aContext) {
        
        // If the request was generated automatically by the WOMetaRefresh tag then just refresh the ticket display
        if (aContext.senderID().equals(WOMetaRefreshSenderId)) {

            return updateTicketDisplay();
            
        } else {
            // return the results of normal processing    
            return super.invokeAction(aRequest, aContext);
        }
    }

	/** method is overridden by subclasses */
	public Integer refreshRate() { return Tech.PAGE_REFRESH_DISABLED; }

	
	
	/**
	 * Captures the two raw operator fields and the browser info before the superclass pushes the
	 * other form values into bindings.
	 */
	public void takeValuesFromRequest(WORequest req, WOContext c) {
		dateOperator = req.stringFormValueForKey("dateOperator");
		scheduleOperator = req.stringFormValueForKey("scheduleOperator");
		browserInfo = MDSUtils.browserInfo(req);
		super.takeValuesFromRequest(req, c);
	}

	/**
	 * Called if the Basic/Advanced Search tabs are clicked.
	 */
	public WOComponent switchedTabsAction() {
		// Changing tabs clears the search fields, leaves any open detail, and refreshes the list.
		_logger.debug("TicketSearch.switchedTabsAction(): setting clearSearchFields to TRUE...");
		clearSearchFields = Boolean.TRUE;
		hideDetail();
		updateTicketDisplay();
		return null;
    }
    
    /**
     * Clears every single and multi-select filter and resets creatorType to 1 (tech). The
     * operators, dateType and the custom-field qualifier and values are left unchanged.
     */
    public void resetSearchParameters() {
    	_logger.debug("TicketSearch.resetSearchParameters(): clearSearchFields = "+clearSearchFields);
		if (clearSearchFields == null)
			clearSearchFields = Boolean.FALSE;
		else
			clearSearchFields = Boolean.TRUE;
    	_logger.debug("TicketSearch.resetSearchParameters(): clearSearchFields = "+clearSearchFields);
		ticketNumberStr = null;
		selectedTech = null;
		selectedTechs = null;
		selectedTechGroup = null;
		selectedTechGroups = null;
		selectedProblemType = null;
		selectedStatusTypes = null;
		selectedStatusType = null;
		selectedPriorityTypes = null;
		selectedPriorityType = null;
		selectedLocation = null;
		selectedLocations = null;
		selectedLocationGroup = null;
		selectedLocationGroups = null;
		selectedDepartments = null;
		selectedDepartmentGroups = null;
		selectedDepartment = null;
		historyText = null;
		creatorLastName = null;
		partNumber = null;
		clientNoteText = null;
		noteText = null;
		searchText = null;
		poNumber = null;
		username = null;
		firstName = null;
		lastName = null;
		room = null;
		assetNumber = null;
		selectedModel = null;
		jobTime = null;
		fromDate = null;
		toDate = null;
		unassignedTickets = null;
		hotTickets = null;
		escalatedTickets = null;
		creatorType = new Integer(1);
    }

    
	/* Tenflex binding for repetition */
    public Tech aTechnician() {
        return aTechnician;
    }
    
    public void setATechnician(Tech newATechnician) {
        aTechnician = newATechnician;
    }

   /* Tenflex binding for repetition */
    public Location aLocation() {
        return aLocation;
    }
    
    public void setALocation(Location newALocation) {
        aLocation = newALocation;
    }
    
   /* Tenflex binding for repetition */
    public ProblemType aProblemType() {
        return aProblemType;
    }
    
    public void setAProblemType(ProblemType newAProblemType) {
        aProblemType = newAProblemType;
    }
    
    /* Tenflex binding for repetition */
    public StatusType aStatusType() {
        return aStatusType;
    }
    
    public void setAStatusType(StatusType newAStatusType) {
        aStatusType = newAStatusType;
    }



	/**
	 * Runs the current search and saves it as a named query.
	 */

	public WOComponent saveQuery() {
		// The search runs first so ticketFetchSpec reflects the current fields; with no name, the
		// search still runs but nothing is saved. With a model selected, the spec kept is the last
		// one built, the asset-model query.
		searchTickets();
		if (queryName == null) return null;
		EOKeyValueArchiver archiver = new EOKeyValueArchiver();
		// The fetch spec is archived into a dictionary under "queryFetchSpec", and the problem
		// type is added beside it only for display.
		archiver.encodeObject(ticketFetchSpec, "queryFetchSpec");
		aQuery = new Query();
		ec().insertObject(aQuery);
		aQuery.setName(queryName);
		NSDictionary queryDict = archiver.dictionary();
		_logger.debug("Query dict: "+queryDict);

		// archive problemtype for display
		NSMutableDictionary mutableQueryDict = queryDict.mutableClone();
		if (selectedProblemType != null) mutableQueryDict.setObjectForKey(selectedProblemType, "problemType");

		// The dictionary is turned into a string and stored as bytes in the Query, typed 1 and
		// owned by the current tech and subscriber.
		aQuery.setQueryObject(new NSData(MDSDictionaryConverter.stringFromEOObjectDictionary(mutableQueryDict).getBytes()));
		aQuery.setType(new Integer(1)); 
		aQuery.setTech(((Session)session()).currentTech());
		aQuery.setSubscriberId(((Session)session()).subscriber().id());
		aQuery.setAllTechs(allTechs);
		ec().saveChanges();
		// Clears the form fields, then puts the new query at the top of queryDG, which must
		// already exist (see initQueryDG).
		queryName = "";
		allTechs = null;
		queryDG.insertObjectAtIndex(aQuery,0);
		queryDG.updateDisplayedObjects();
		return null;
	}
	
	/**
	 * Rebuilds the inherited qualifierArray from scratch, adds one qualifier for each filled
	 * field, ANDs them all, and fetches JobTickets newest first, capped by the preference limit.
	 * queryType only affects how selectedModel is matched.
	 */
	public NSArray queryTicketsByType(int queryType) {
		
		// mutable array for holdings the qualifiers
		qualifierArray = new NSMutableArray();

		// always add a subscriberId qualifier
		addEqualsQualifierToArray("subscriberId",((Session)session()).subscriber().id());

		// Keeps tickets whose deleted flag is 0 or unset.
		EOQualifier notDeletedQual = EOQualifier.qualifierWithQualifierFormat("(deleted=0) or (deleted=nil)", null);
		qualifierArray.addObject(notDeletedQual);

		// ticket number qualifier
		_addTicketNumberQualifierToQualifierArray(qualifierArray);
			
		// unassigned tickets qualifier
		if (unassignedTickets != null) {
			// Unassigned mode also clears selectedTech, so the clientTech qualifier below is
			// skipped and the field stays cleared afterwards.
			selectedTech = null;
			EOQualifier unassignedQual = EOQualifier.qualifierWithQualifierFormat("clientTech=nil",null);
			qualifierArray.addObject(unassignedQual);
		}

		// hot tickets qualifier
		if (hotTickets != null) {
			addEqualsQualifierToArray("isHot", hotTickets);
		}
		
		// escalated tickets qualifier
		if (escalatedTickets != null) {
			// Escalated means any of three cases: tech group level above 1, a manager level, or a
			// lead-tech level.
			EOQualifier escalatedQual = EOQualifier.qualifierWithQualifierFormat("(techGroupLevel.level > 1) or (techGroupLevel.managerLevel = 1) or (techGroupLevel.leadTechLevel = 1)", null);
			qualifierArray.addObject(escalatedQual);
		}
		
		// tech qualifier
		if (selectedTech != null) {
			addEqualsQualifierToArray("clientTech", selectedTech);
		}

		// tech group qualifier
		if (selectedTechGroup != null) {
			addEqualsQualifierToArray("problemtype.techgroup", selectedTechGroup);
		}

		// status type qualifier
		if (selectedStatusType != null) {
			addEqualsQualifierToArray("statustype", selectedStatusType);
		}
		
		// priority qualifier
		if (selectedPriorityType != null) {
			addEqualsQualifierToArray("prioritytype", selectedPriorityType);
		}
		
		// location qualifier
		if (selectedLocation != null) {
			// With no location chosen, a tech limited by location (limitTicketView 1) only sees
			// tickets at one of the locations linked to that tech.
			addEqualsQualifierToArray("location", selectedLocation);
		} else if (selectedLocation == null && 
						(new Integer(1)).equals(currentTech.limitTicketView())) {
			addOrQualifierUsingArrayAndAttribute(currentTech.locations(),"location"); 
		} // if currentTech is limited by location, filter our search results accordingly
		
		// problem type qualifier
		if (selectedProblemType == null && 
				Integer.valueOf(1).equals(
						currentTech.limitTicketByTechGroup())) {
			addOrQualifierUsingArrayAndAttribute(
				currentTech.problemTypes(), "problemtype");
		} // if currentTech is limited by techgroup, filter our search results accordingly
		
		// location group qualifier
		if (selectedLocationGroup != null) {
			addEqualsQualifierToArray("location.locationgroup", selectedLocationGroup);
		}
		
		// department qualifier
		if (selectedDepartment != null) {
			addEqualsQualifierToArray("department", selectedDepartment);
		} else if (selectedDepartment == null && 
				Integer.valueOf(1).equals(currentTech.limitByDeptGroup())) {
			addOrQualifierUsingArrayAndAttribute(currentTech.departments(),"department"); 
		}

		// assetNumber qualifer
		if (assetNumber != null) {
			// Key paths through to-many relationships such as assets and parts match a ticket when
			// any related row matches.
			addEqualsOrLikeQualifierToArray("assets.assetNumber", assetNumber);
		}		

		// room qualifier
		if (room != null) {
			addEqualsOrLikeQualifierToArray("room", room);
		}

		// lastName qualifier
		if (lastName != null) {
			addEqualsOrLikeQualifierToArray("clientReporter.lastName", lastName);
		}

		// firstName qualifier
		if (firstName != null) {
			addEqualsOrLikeQualifierToArray("clientReporter.firstName", firstName);
		}

		// username qualifier
		if (username != null) {
			addEqualsOrLikeQualifierToArray("clientReporter.userName", username);
		}

		// ticket model qualifier
		if (selectedModel != null && queryType == _TICKET_MODEL) {
			addEqualsQualifierToArray("model", selectedModel);
		}

		// asset model qualifier
		if (selectedModel != null && queryType == _ASSET_MODEL) {
			addEqualsQualifierToArray("assets.model", selectedModel);
		}

		// PO number qualifier
		if (poNumber != null) {
			addEqualsOrLikeQualifierToArray("poNumber", poNumber);
		}
		
		// part number qualifier
		if (partNumber != null) {
			addEqualsOrLikeQualifierToArray("parts.partLocationPart.part.number", partNumber);
		}
		
		// creator type qualifier
		if (creatorLastName != null) {
		// creatorType 1 matches the last name of the tech who logged the ticket; any other value
		// needs no logging tech and matches the reporting client's last name.
		if ((new Integer(1)).equals(creatorType)) {
			// only tickets created by a tech
			addEqualsOrLikeQualifierToArray("techLoggedBy.lastName", creatorLastName);
		} else {
			// only tickets created by a client
			EOQualifier nullCreatorQual = EOQualifier.qualifierWithQualifierFormat("techLoggedBy=nil",null);
			qualifierArray.addObject(nullCreatorQual);

			addEqualsOrLikeQualifierToArray("clientReporter.lastName", creatorLastName);
		}
		}
		
		// problemType qualifier
		if (selectedProblemType != null) {
			// A leaf problem type is matched exactly; a parent matches itself and its children
			// through one OR qualifier.
			if (selectedProblemType.isLeafChild()) {
				// only tickets with this problem type
				addEqualsQualifierToArray("problemtype", selectedProblemType);
			} else {
				//add problem types child qualifier
				qualifierArray.addObject(selectedProblemType.orQualifierForProblemTypeAndChildren("problemtype"));
			}
		}
		
		// qualifier for custom field inline search (aggregate) 
		if (customFieldsQualifier != null)
			qualifierArray.addObject(customFieldsQualifier);

		// date-range qualifier
		if (fromDate != null) {
			// fromDate is inclusive (>=) on the column chosen by dateType.
			NSMutableArray args = new NSMutableArray();
			switch (dateType.intValue()) {
			    case 1 :
					args.addObject("reportDate");
					break;
			    case 2 :
					args.addObject("closeDate");
					break;
			    case 3 :
					args.addObject("workStartDate");
					break;
			    case 4 :
					args.addObject("lastUpdated");
				break;
			    default :
			        break;
			}
			args.addObject(fromDate);
			EOQualifier qual = EOQualifier.qualifierWithQualifierFormat("%@ >= %@",args);
			qualifierArray.addObject(qual);
		}

		if (toDate != null) {
			// extend to the end of the day so that all tickets on the last day are included
			NSTimestamp endDate = toDate.timestampByAddingGregorianUnits(0,0,0,23,59,59);

			NSMutableArray args = new NSMutableArray();
			switch (dateType.intValue()) {
			    case 1 :
					args.addObject("reportDate");
					break;
			    case 2 :
					args.addObject("closeDate");
					break;
			    case 3 :
					args.addObject("workStartDate");
					break;
			    case 4 :
					args.addObject("lastUpdated");
				break;
			    default :
			        break;
			}
			args.addObject(endDate);
			EOQualifier qual = EOQualifier.qualifierWithQualifierFormat("%@ <= %@",args);
			qualifierArray.addObject(qual);
		}

		// searchText in subject or question text
		if (searchText != null) {
			// Matches the wrapped text against subject or questionText, either exactly or
			// case-insensitively with the asterisks as wildcards; any of the four matches is
			// enough.
			String asteriskedSearchText = MDSUtils.wrapWithAsterisks(searchText);
			
			NSMutableArray qualArray = new NSMutableArray();

			NSMutableArray args = new NSMutableArray();
			args.addObject("subject");
			args.addObject(asteriskedSearchText);
			EOQualifier subjectEqualsQual = EOQualifier.qualifierWithQualifierFormat("%@ = %@",args);
			qualArray.addObject(subjectEqualsQual);

			EOQualifier subjectLikeQual = EOQualifier.qualifierWithQualifierFormat("%@ caseInsensitiveLike %@",args);
			qualArray.addObject(subjectLikeQual);

			args.removeAllObjects();
			args.addObject("questionText");
			args.addObject(asteriskedSearchText);
			EOQualifier questionTextEqualsQual = EOQualifier.qualifierWithQualifierFormat("%@ = %@",args);
			qualArray.addObject(questionTextEqualsQual);

			EOQualifier questionTextLikeQual = EOQualifier.qualifierWithQualifierFormat("%@ caseInsensitiveLike %@",args);
			qualArray.addObject(questionTextLikeQual);

			EOOrQualifier orQual = new EOOrQualifier(qualArray);
			qualifierArray.addObject(orQual);
		}

		// noteText qualifier
		if (noteText != null) {
			// Searches the text of tech notes, client notes and history entries in the same
			// wrapped, equals-or-like way.
			addAsteriskedEqualsOrLikeQualifierToArray("technotes.noteText", noteText);
		}

		// clientNoteText qualifier
		if (clientNoteText != null) {
			addAsteriskedEqualsOrLikeQualifierToArray("clientnotes.noteText", clientNoteText);
		}
        
        // historyText qualifier
        if (historyText != null) {
            addAsteriskedEqualsOrLikeQualifierToArray("historyentries.entryText",historyText);
        }

		// jobTime qualifier
		if (orderOperator != null && jobTime != null) {
			// _comparisonQualifier returns null for an unknown operator, in which case nothing is
			// added for jobTime.
			EOQualifier qual = _comparisonQualifier("jobTime", orderOperator, jobTime);
			if (qual != null) {
				qualifierArray.addObject(qual);
			}
		}
		
		
		// jobTime qualifier
		if (orderOperator != null && jobTime != null) {
			EOQualifier qual = _comparisonQualifier("jobTime", orderOperator, jobTime);
			if (qual != null) {
				qualifierArray.addObject(qual);
			}
		}

		
		
		// statusTypes qualifier
		if (selectedStatusTypes != null && selectedStatusTypes.count() != 0) { 
			NSMutableArray qualArray = new NSMutableArray();
			java.util.Enumeration enumerator = selectedStatusTypes.objectEnumerator();
			while (enumerator.hasMoreElements()) {
				StatusType aStatusType = (StatusType)enumerator.nextElement();
				NSArray args = new NSArray(aStatusType);
				EOQualifier qual = EOQualifier.qualifierWithQualifierFormat("statustype = %@",args);
				qualArray.addObject(qual);
			}
			EOOrQualifier orQual = new EOOrQualifier(qualArray);
			qualifierArray.addObject(orQual);
		}
		
		// priorityTypes qualifier
		if (selectedPriorityTypes != null && selectedPriorityTypes.count() != 0) { 
			NSMutableArray qualArray = new NSMutableArray();
			java.util.Enumeration enumerator = selectedPriorityTypes.objectEnumerator();
			while (enumerator.hasMoreElements()) {
				PriorityType aPriorityType = (PriorityType)enumerator.nextElement();
				NSArray args = new NSArray(aPriorityType);
				EOQualifier qual = EOQualifier.qualifierWithQualifierFormat("prioritytype = %@",args);
				qualArray.addObject(qual);
			}
			EOOrQualifier orQual = new EOOrQualifier(qualArray);
			qualifierArray.addObject(orQual);
		}

		// techs qualifier
		if (selectedTechs != null && selectedTechs.count() != 0) { 
			NSMutableArray qualArray = new NSMutableArray();
			java.util.Enumeration enumerator = selectedTechs.objectEnumerator();
			while (enumerator.hasMoreElements()) {
				Tech aTech = (Tech)enumerator.nextElement();
				NSArray args = new NSArray(aTech);
				EOQualifier qual = EOQualifier.qualifierWithQualifierFormat("clientTech = %@",args);
				qualArray.addObject(qual);
			}
			EOOrQualifier orQual = new EOOrQualifier(qualArray);
			qualifierArray.addObject(orQual);
		}
		
		// techGroups qualifier
		if (selectedTechGroups != null && selectedTechGroups.count() != 0) { 
			NSMutableArray qualArray = new NSMutableArray();
			java.util.Enumeration enumerator = selectedTechGroups.objectEnumerator();
			while (enumerator.hasMoreElements()) {
				TechGroup aTechGroup = (TechGroup)enumerator.nextElement();
				NSArray args = new NSArray(aTechGroup);
				EOQualifier qual = EOQualifier.qualifierWithQualifierFormat("problemtype.techgroup = %@",args);
				qualArray.addObject(qual);
			}
			EOOrQualifier orQual = new EOOrQualifier(qualArray);
			qualifierArray.addObject(orQual);
		}
	
		// locations qualifier
		if (selectedLocations != null && selectedLocations.count() != 0) { 
			NSMutableArray qualArray = new NSMutableArray();
			java.util.Enumeration enumerator = selectedLocations.objectEnumerator();
			while (enumerator.hasMoreElements()) {
				Location aLocation = (Location)enumerator.nextElement();
				NSArray args = new NSArray(aLocation);
				EOQualifier qual = EOQualifier.qualifierWithQualifierFormat("location = %@",args);
				qualArray.addObject(qual);
			}
			EOOrQualifier orQual = new EOOrQualifier(qualArray);
			qualifierArray.addObject(orQual);
		}
	
	
		// locationGroups qualifier
		if (selectedLocationGroups != null && selectedLocationGroups.count() != 0) { 
			NSMutableArray qualArray = new NSMutableArray();
			java.util.Enumeration enumerator = selectedLocationGroups.objectEnumerator();
			while (enumerator.hasMoreElements()) {
				LocationGroup aLocationGroup = (LocationGroup)enumerator.nextElement();
				NSArray args = new NSArray(aLocationGroup);
				EOQualifier qual = EOQualifier.qualifierWithQualifierFormat("location.locationgroup = %@",args);
				qualArray.addObject(qual);
			}
			EOOrQualifier orQual = new EOOrQualifier(qualArray);
			qualifierArray.addObject(orQual);
		}
	
		// Departments qualifier
		if (selectedDepartments != null && selectedDepartments.count() != 0) { 
			NSMutableArray qualArray = new NSMutableArray();
			java.util.Enumeration enumerator = selectedDepartments.objectEnumerator();
			while (enumerator.hasMoreElements()) {
				Department aDepartment = (Department)enumerator.nextElement();
				NSArray args = new NSArray(aDepartment);
				EOQualifier qual = EOQualifier.qualifierWithQualifierFormat("department = %@",args);
				qualArray.addObject(qual);
			}
			EOOrQualifier orQual = new EOOrQualifier(qualArray);
			qualifierArray.addObject(orQual);
		}
	
		// Department groups qualifier
		if (selectedDepartmentGroups != null && selectedDepartmentGroups.count() != 0) { 
			NSMutableArray qualArray = new NSMutableArray();
			java.util.Enumeration enumerator = selectedDepartmentGroups.objectEnumerator();
			while (enumerator.hasMoreElements()) {
				DepartmentGroup aDepartmenGroup = (DepartmentGroup)enumerator.nextElement();
				NSArray args = new NSArray(aDepartmenGroup);
				EOQualifier qual = EOQualifier.qualifierWithQualifierFormat("department.departmentGroup = %@",args);
				qualArray.addObject(qual);
			}
			EOOrQualifier orQual = new EOOrQualifier(qualArray);
			qualifierArray.addObject(orQual);
		}

		// make qualifier from filter array
		EOAndQualifier fetchQualifier = new EOAndQualifier(qualifierArray);

		// Fetches distinct JobTickets, because joins through notes, assets, parts or history can
		// return the same ticket more than once.
		ticketFetchSpec = new EOFetchSpecification("JobTicket",fetchQualifier,null,true,false,null);
		// Objects already in the editing context get the fresh database values instead of keeping
		// stale snapshots.
		ticketFetchSpec.setRefreshesRefetchedObjects(true);
		// Prefetches tech and client notes together with the tickets.
		ticketFetchSpec.setPrefetchingRelationshipKeyPaths(new NSArray(new String[] {"technotes", "clientnotes"}));
		// order the tickets by ticket number in descending order
		com.webobjects.eocontrol.EOSortOrdering ticketOrder =
			EOSortOrdering.sortOrderingWithKey("jobTicketId", EOSortOrdering.CompareDescending);
		NSArray orderings = new NSArray(ticketOrder);
		ticketFetchSpec.setSortOrderings(orderings);
		// A null maxFetchResults means no fetch limit.
		Number fetchLimit = ((Session)session()).aPreference().maxFetchResults();
		if (fetchLimit != null) {
			ticketFetchSpec.setFetchLimit(fetchLimit.intValue());
		}
		NSArray fetchResults = ec().objectsWithFetchSpecification(ticketFetchSpec);
		
		// filter the results for multiple custom search fields
		fetchResults = InlineCustomFieldsSearch.objectsFilteredForMultipleCustomSearchFields(
			fetchResults,fetchQualifier);
		return fetchResults;
	}

	/**
	 * Searches tickets with the current parameters. If a model is selected,
	 * tickets matching the ticket model and the asset model are combined.
	 */

	public WOComponent searchTickets() {

		// remove any existing qualifier, since we will be directly
		// setting the objects array.
		ticketDG.setQualifier(null);
		fetchLimitReached = false;
		
		NSArray fetchResults = new NSArray();
		
		if (selectedModel == null) {
			// if model qualifier was not set, just use generic query composer
			fetchResults = queryTicketsByType(_NO_MODEL);
		} 

		if (selectedModel != null){
			// if model qualifier was set, add ticket results to asset results

			// method returns IMMUTABLE arrays
			NSMutableArray ticketsForModel = queryTicketsByType(_TICKET_MODEL).mutableClone();
			NSMutableArray ticketsForAssetModel = queryTicketsByType(_ASSET_MODEL).mutableClone();
			
			// Merges the two results without duplicates: matches are removed from the larger list
			// and the smaller list is appended. Example: 5 model tickets and 3 asset tickets with
			// 2 shared gives 5-2=3, plus 3, so 6 tickets.
			if (ticketsForModel.count() > ticketsForAssetModel.count()) {
				ticketsForModel.removeObjectsInArray(ticketsForAssetModel);
				ticketsForModel.addObjectsFromArray(ticketsForAssetModel);
				fetchResults = ticketsForModel.immutableClone();
			} else {
				ticketsForAssetModel.removeObjectsInArray(ticketsForModel);
				ticketsForAssetModel.addObjectsFromArray(ticketsForModel);
				fetchResults = ticketsForAssetModel.immutableClone();
			}
		}

		// fetchResults is now an IMMUTABLE array which we can use
		// to re-populate the ticketDG.

		Number fetchLimit = ((Session)session()).aPreference().maxFetchResults();
		// The flag is set only on an exact match, for example 100 results with a limit of 100.
		if (fetchLimit != null && fetchResults != null && 
							fetchLimit.intValue() == fetchResults.count()) {
			fetchLimitReached = true;
		}
		ticketDG.setObjectArray(fetchResults);

		updateBatching();
		return null;
	}

	
	// ticket number qualifier: a comparison operator or a delimited number range
	
	private void _addTicketNumberQualifierToQualifierArray(NSMutableArray qualArray) {
		if (ticketNumberStr != null) {
			if (ticketNumberOperator == null || "=".equals(ticketNumberOperator)) {
				EOQualifier qualifier = 
					MDSUtils.orQualifierFromDelimitedNumberRangeStr(
						ticketNumberStr, "jobTicketId", _IS_ALPHA_NUMERIC);
				qualArray.addObject(qualifier); 
			} else {
				Integer ticketNumber = null;
				try {
					ticketNumber = Integer.valueOf(ticketNumberStr);
				} catch (NumberFormatException e) { };
				if (ticketNumber != null) {
					EOQualifier qual = _comparisonQualifier("jobTicketId", ticketNumberOperator, ticketNumber);
					if (qual != null) {
						qualArray.addObject(qual);
					}
				}
			}
		}
	}

	/**
	 * Maps the trimmed operator text, such as ">=", to its EOQualifier operator selector. Returns
	 * null for a null or unknown operator, so callers skip the filter.
	 */
	private static EOQualifier _comparisonQualifier(String key, String operator, Object value) {
		if (operator == null) return null;
		NSSelector selector = EOQualifier.operatorSelectorForString(operator.trim());
		if (selector == null) return null;
		return new EOKeyValueQualifier(key, selector, value);
	}

	public JobTicket aTicketToEdit() {
		return aTicketToEdit;
	}
	
	public void setATicketToEdit(JobTicket newATicketToEdit) {
		aTicketToEdit = newATicketToEdit;
	}
	
	/**
	 * Switches to the detail view for ticketDG's current selection and hides the bulk editor;
	 * firstView marks the first showing of that detail.
	 */
	public WOComponent editTicket() {
		// NOTE : We use setListVisible() instead of hideList because we want no impact on outlets, etc.
		firstView = true;
		_logger.debug("TicketSearch: Setting listVisible to false");
		setListVisible(false);
		showBulkActionComponent = false;
		return null;
	}
	
	/* Shows the ticket list view */
	public WOComponent hideDetail() {
		// Without this flag set, the appendToResponse message does a database save.
		cancelDatabaseRefresh = true;
		setListVisible(true);
		showBulkActionComponent = false;
		if (ticketDG.selectedObject() != null && ((JobTicket)ticketDG.selectedObject()).isNew()) {
			ticketDG.deleteSelection();
			ticketDG.updateDisplayedObjects();
		}
		ticketDG.qualifyDisplayGroup();
		return null;
	}
	
	/**
	 * resetSearchParameters keeps the flag TRUE because it is already non-null.
	 */
	public WOComponent clear() {
		clearSearchFields = Boolean.TRUE;
		resetSearchParameters();
		return null;
	}
	
	
	/**
	 * Initialized during construction from the tech's row preference; updateBatching keeps it up
	 * to date.
	 */
	private Number _oldTicketRowPref = currentTech.ticketRowPref();
	
	public Number selectedTabIndex;
	
	/**
	 * Cache for the current tab name; selectedTabName fills it from the column set on first use.
	 */
	private String _selectedTabName;
	
	/**
	 * Sets the batch size from the tech's row preference. saveChanges commits every pending change
	 * in ec(), so each search, saved-query run or list refresh also saves other edits made in that
	 * editing context.
	 */
	public void updateBatching() {
		// batch the ticket list according to the tech's row preference
		Number newTicketRowPref = currentTech.ticketRowPref();
		ticketDG.setNumberOfObjectsPerBatch(newTicketRowPref.intValue());
		if (!newTicketRowPref.equals(_oldTicketRowPref)) {
			_oldTicketRowPref = newTicketRowPref; 
		}
		ec().saveChanges();
	}

	/**
	 * Reports cover the tickets ticked for bulk action when there are any, and otherwise the whole
	 * ticketDG.
	 */
	private WODisplayGroup _reportDG() {
		WODisplayGroup dg = null;
		if (bulkActionSelectorInstance != null) {
			NSArray selectedItems = bulkActionSelectorInstance.entitiesSelectedForBulkAction();
			if (selectedItems.count() > 0) {
				dg = new MDSEODisplayGroup();
				dg.setObjectArray(selectedItems);
			}
		}
		if (dg == null) dg = ticketDG;
		return dg;
	}
	
	/**
	 * PDF report page, given the report tickets, the tech, the tech's business-zone date format,
	 * and whether departments are in use (preference value 1).
	 */
	public WOComponent jobsToPDF() {
		JobTicketPrint nextPage = (JobTicketPrint)pageWithName("JobTicketPrint");
		nextPage.setTicketDG(_reportDG());
		nextPage.setCurrentTech(currentTech);
		nextPage.setDateTime(((Session)session()).currentTech().resolvedBusinessZone().dateTimeFormatter());
		if (((Session)session()).aPreference().useDepartments().intValue() == 1){
			nextPage.setUseDepartments(true);
		} else {
			nextPage.setUseDepartments(false);
		}
		return nextPage;
	}

	public WOComponent jobsToPDFInvoice() {
		Invoice nextPage = (Invoice)pageWithName("Invoice");
		nextPage.setTicketDG(_reportDG());
		return nextPage;
	}
	
	public WOComponent jobsToTSV() {
		JobTicketReportTSV nextPage = (JobTicketReportTSV)pageWithName("JobTicketReportTSV");
		nextPage.setTicketDG(_reportDG());
		nextPage.setCurrentTech(((Session)session()).currentTech());
		nextPage.setDateTime(((Session)session()).currentTech().resolvedBusinessZone().dateTimeFormatter());
		if (((Session)session()).aPreference().useDepartments().intValue() == 1){
			nextPage.setUseDepartments(true);
		} else {
			nextPage.setUseDepartments(false);
		}
		return nextPage;
	}
	
	/**
	 * Flips the preferences panel between shown and hidden.
	 */
	public WOComponent togglePrefs() {
		if (showPrefs) showPrefs = false;
		else showPrefs = true;
		return null;
	}
	

	/**
	 * Runs the selected saved query.
	 */
		
	public WOComponent executeQuery() {
		// Does nothing without a selected saved query; otherwise shows its results and re-batches.
		if (selectedQuery == null) return null;
		ticketDG.setObjectArray(selectedQuery.performQuery());
		updateBatching();
		return null;
	}
		
	/**
	 * Delete the selected query
	 */

	public WOComponent deleteQuery() {
		if (selectedQuery != null) {
			// A shared query (allTechs 1) can be deleted only by an admin; anyone else gets an
			// error and nothing changes.
			if (selectedQuery.allTechs() != null && selectedQuery.allTechs().intValue() == 1 && !currentTech.isAdmin()) {
				dialogMessageObject().displayErrorMessage("Only administrators may delete shared queries.");
				return null;
			}
			// The query is removed from queryDG, deleted in the editing context and saved, then
			// the selection is cleared so the deleted object is no longer referenced.
			queryDG.setSelectedObject(selectedQuery);
			queryDG.deleteSelection();
			ec().deleteObject(selectedQuery);
			ec().saveChanges();
			queryDG.setSelectedObject(null);
			queryDG.updateDisplayedObjects();
			selectedQuery = null;
		}
		return null;
	}
	
	public void setSelectedTabName(String name) {
		// A tab change is written to the tech's column set only when one exists; the name is
		// cached either way.
		if (name != _selectedTabName) {
			if (currentTech().ticketColumnSet() != null) {
				_updateBasicTicketSearchPref(name.equals("Basic Search"));
			}
			_selectedTabName = name;
		}
	}

	/**
	 * Without a column set the tab starts as Basic Search. Otherwise, on first use, the
	 * "basicTicketSearch" entry of the column set's property-list selections chooses Basic or
	 * Advanced.
	 */
	public String selectedTabName() {
		ColumnSet ticketColumnSet = currentTech().ticketColumnSet();
		if (ticketColumnSet == null && _selectedTabName == null) {
			_selectedTabName = "Basic Search";
		}
		if (_selectedTabName == null) {
			NSDictionary columnSetDict = (NSDictionary)
				NSPropertyListSerialization.propertyListFromString(ticketColumnSet.selections());
			boolean value = NSPropertyListSerialization.booleanForString((String)
					columnSetDict.objectForKey("basicTicketSearch"));
			_selectedTabName = (value) ? "Basic Search" : "Advanced Search";
		}
		return _selectedTabName;
	}
	
	/**
	 * Parses a copy of the column set's selections, and writes back and saves only when
	 * basicTicketSearch differs from the requested value, so repeated tab clicks cause no writes.
	 */
	private void _updateBasicTicketSearchPref(boolean value) {
		ColumnSet ticketColumnSet = currentTech().ticketColumnSet();
		// obtain a mutable dictionary (copy) to hold the original selection
		NSMutableDictionary columnSetDict = ((NSDictionary)
				NSPropertyListSerialization.propertyListFromString(ticketColumnSet.selections())).mutableClone();
		boolean currentValue = NSPropertyListSerialization.booleanForString(
				(String)columnSetDict.objectForKey("basicTicketSearch"));
		// only make changes to the basicTicketSearch if it differs from the passed in value
		if (currentValue != value) {
			columnSetDict.setObjectForKey(new Boolean(value), "basicTicketSearch");
			// store the modified columnSetDict to the ticketColumnSet
			String columnPrefsStr = NSPropertyListSerialization.stringFromPropertyList(columnSetDict);
			ticketColumnSet.setSelections(columnPrefsStr);
			// Save the change immediately
			ec().saveChanges();
		}
	}
	
	

	/**
	 * Shows an empty ticket detail for entering a new ticket.
	 */
	public WOComponent newTicket() {
		// NOTE : We use setListVisible() instead of hideList because we want no impact on outlets, etc.
		ticketDG.setSelectedObject(null);
		setListVisible(false);
		showBulkActionComponent = false;
		firstView = true;
		return null;
	}
	
	/**
	 * Shows the bulkActionEditor component for setting the properties of the
	 * JobTickets selected for editing.
	 */
	 

	public WOComponent showBulkActionEditorAction () {
		// NOTE : We use setListVisible() instead of hideList because we want no impact on outlets, etc.
		setListVisible(false);
		showBulkActionComponent = true;
		firstView = true;
		return null;
	}

	/**
	 * Returns to the list from the bulk editor.
	 */
	public WOComponent cancelBulkAction() {
		setListVisible(true);
		showBulkActionComponent = false;
		return null;
	}
	
	
	/**
	 * Dispatches the form post by name: the three known names run executeQuery,
	 * updateTicketDisplay, or a save of column-set changes. Any other name is looked up through
	 * key-value coding on the bulk action selector, and an unknown key becomes a RuntimeException.
	 */
	public WOComponent formSubmitAction() {
		if (_EXECUTE_QUERY.equals(formSubmitActionMethodName)) {
			return executeQuery();
		}
		else if (_UPDATE_TICKET_DISPLAY.equals(formSubmitActionMethodName)) {
			return updateTicketDisplay();
		}
		else if (_UPDATE_COLUMN_SET.equals(formSubmitActionMethodName)) {
			// After the column-set changes are saved, the handler is dropped so the next use
			// rebuilds it with the new columns.
			ec().saveChanges();
			_columnSelectionsHandler=null;
			return null;
		}
		else if (bulkActionSelectorInstance != null) {
			try {
				return (WOComponent)(bulkActionSelectorInstance.valueForKey(formSubmitActionMethodName));
			} catch (NSKeyValueCoding.UnknownKeyException e) {
				throw new RuntimeException(
					"Attempt to call non-existent method: "+formSubmitActionMethodName+"() in BulkActionSelector.java.");
			}
		}
		// Reached only when the name is not one of the three known ones and there is no bulk
		// action selector.
		_logger.warn("TicketSearch.formSubmitAction(): Could not determine which method to call.");
		return null;
	}
	
	public void setFormSubmitActionMethodName(String value) {
		_logger.debug("TicketSearch.setFormSubmitActionMethodName(): Setting submit action to "+value);
		formSubmitActionMethodName = value;
	}
	
	/**
	 * Empties the display group's query-match values, clears the search fields and the tech's
	 * group status filter; no new fetch is run here.
	 */
	public WOComponent clearFilterSelections() {

		ticketDG.queryMatch().removeAllObjects();
		resetSearchParameters();
		currentTech.setGroupTicketsStatusType(null);
		return null;

	}
	
	public boolean testMode() {
		return AppProperties.isTestMode();
	}
	
	/**
	 * Print view of the full ticketDG (not the bulk selection), sharing the list panel, the column
	 * selections and the fetch-limit flag.
	 */
	public TicketListPrintView ticketListPrintView() {
		TicketListPrintView nextPage = (TicketListPrintView)pageWithName("TicketListPrintView");
		nextPage.setTicketDG(ticketDG);
		nextPage.setListPanel(listPanel);
		nextPage.setColumnSelectionsHandler(columnSelectionsHandler());
		nextPage.setFetchLimitReached(fetchLimitReached);
		return nextPage;
	}

}
