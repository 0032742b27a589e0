package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSEODisplayGroup;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.importer.ExporterException;
import com.bravelin.util.importer.TsvExporter;
import com.bravelin.whd.Asset;
import com.bravelin.whd.Client;
import com.bravelin.whd.ColumnSet;
import com.bravelin.whd.CustomField;
import com.bravelin.whd.Department;
import com.bravelin.whd.LdapConnection;
import com.bravelin.whd.Location;
import com.bravelin.whd.Room;
import com.bravelin.whd.Session;
import com.bravelin.whd.importer.ClientImporter;
import com.bravelin.whd.importer.HelpDeskExporter;
import com.bravelin.whd.util.ColumnSelectionsHandler;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOOrQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSPropertyListSerialization;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class ClientSearch extends ListComponent {
    // Instance Variables
    public Location aLocation;
    public Room aRoom;
    public Client aClient;
    public boolean showClientDetails;
    public Client aClientToEdit;
    public boolean editMode;
    public boolean contactVisible;
    public boolean assetsVisible;
    public boolean ticketsVisible;
    public boolean showAsset;
    public boolean showTicket;
    public boolean searchDetail;
    public boolean showJobInfo;	
	public NSMutableArray maxDisplay = new NSMutableArray();
	public NSMutableArray employmentStatusArray = new NSMutableArray();
	public Department aDepartment;
	public boolean firstView;
    public String lastName, employmentStatus, email, firstName, phone, custom1, custom2, custom3, custom4, userName, notes;
	public Location selectedLocation;
	public Department selectedDepartment;
	public boolean resetClientContainer;
	public Integer nonLdap, locationAdminContact, departmentAdminContact;
	public LdapConnection aLdapConnection, selectedLdapConnection;
	public boolean searchResultsHandledExternally = false;
	public boolean defaultToContactTab = false;
	public boolean editingFromNewItem;
	public MDSUtils.BrowserInfo browserInfo;
	public EOQualifier customFieldsQualifier;
	public NSArray customSearchFields;
	public boolean clearCustomSearchFields;
	public Boolean clearSearchFields = null;
	public boolean fetchLimitReached = false;	
    // for bulk action component
    public WODisplayGroup bulkActionDG = null;
    public boolean showBulkActionComponent = false;
    public boolean showSurveySelectorComponent = false;
    public boolean bulkActionWasRun = false;
    public final int CLIENT_COLUMN_TYPE = 3;    
    
    private final static String _UPDATE_COLUMN_SET = "updateColumnSet";
	protected static Logger _logger = LoggerUtils.getLogger(ClientSearch.class);
	
    private ColumnSelectionsHandler _columnSelectionsHandler;
    
    public ColumnSelectionsHandler columnSelectionsHandler() {
        if(_columnSelectionsHandler == null) {
            _logger.debug("creating new client ColumnSelectionsHandler");
            _columnSelectionsHandler = new ColumnSelectionsHandler(CustomField.CLIENT_TYPE,currentTech,
                                                                   "clientColumnPrefs",
                                                                   2);
        }
        return _columnSelectionsHandler;
    }
    
/** 
 * Public constructor
 * @param context the context
 */
	public ClientSearch(WOContext context) {
        super(context);
        listPanel = new ListPanel("ClientSearch",currentTech(), listDG(), (Session)session());
    }
	
	@Override
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        _logger.debug("ClientSearch.appendToResponse() (" + getClass().getName()
                      + "): fetchLimitReached = " + fetchLimitReached);
    	if(bulkActionDG == null) {
    	    _initBulkActionDG();
        }
    	// Rebatches whenever the tech's rows-per-page setting no longer matches the list's batch
    	// size.
    	if (currentTech.assetRowPref().intValue() != listDG.numberOfObjectsPerBatch()) {
    		updateBatching();
        }
    	// After a bulk action, clients it marked deleted are pruned once; the flag is cleared
    	// after rendering so later renders skip this.
    	if(bulkActionWasRun) {
            _removeDeletedItems();
    	}
    	super.appendToResponse(aResponse, aContext);
    	bulkActionWasRun = false;    	
    }
    
    public boolean showSearchResults() {
        return (!showBulkActionComponent && !showSurveySelectorComponent);
    }
    
public String formSubmitActionMethodName = "";  // name of the action to run on form submit
public BulkActionSelector bulkActionSelectorInstance = null;
public NSMutableArray clientsForBulkAction = new NSMutableArray();

private void _removeDeletedItems() {
    // The clone is edited while the original array is enumerated, so the enumeration never sees a
    // changing array. Only clients whose deleted value is 1 are dropped.
    NSMutableArray allObjects = listDG.allObjects().mutableClone();
    Enumeration objEnum = listDG.allObjects().objectEnumerator();
    while(objEnum.hasMoreElements()) {
       	Client aClient = (Client)objEnum.nextElement();
        if(new Integer(1).equals(aClient.deleted())) {
           	allObjects.removeObject(aClient);
        }
    }
    listDG.setObjectArray(allObjects);
}
	
    public void showBulkActionEditorAction() {
        setListVisible(false);
        showBulkActionComponent = true;
        firstView = true;
    }
	
public WOComponent cancelBulkAction() {
	setListVisible(true);
    // Set so that the next render prunes clients a bulk action may have deleted.
    bulkActionWasRun = true;
	return null;
}	
	
public WOComponent formSubmitAction() {
    // check if we are just saving column set selections
    if(_UPDATE_COLUMN_SET.equals(formSubmitActionMethodName)) {
        ec().saveChanges();
        // The handler is rebuilt on next access from the saved preferences.
        _columnSelectionsHandler = null; // forces a reload of the column selections
        return null;
    }
    if(bulkActionSelectorInstance != null) {
        // The stored method name is invoked on the bulk action selector by key-value coding; its
        // result becomes the next page.
        WOComponent nextPage = (WOComponent)bulkActionSelectorInstance.valueForKey(formSubmitActionMethodName);
        bulkActionWasRun = true;
        return nextPage;
    }
    _logger.warn("ClientSearch.formSubmitAction(): Could not determine which method to call.");
    return null;
}
	
public void setFormSubmitActionMethodName(String value) {
    _logger.debug("ClientSearch.setFormSubmitActionMethodName(): Setting submit action to " + value);
    formSubmitActionMethodName = value;
}

    @Override
    public void takeValuesFromRequest(WORequest req, WOContext c) {
        browserInfo = MDSUtils.browserInfo(req);
        super.takeValuesFromRequest(req,c);
    }

	public WOComponent switchedTabsAction() {
		clearSearchFields = Boolean.TRUE;
		return null;
	}
	
	public void resetSearchParameters() {
		// The first call leaves clearSearchFields false; every later call, or one after
		// switchedTabsAction, sets it true.
		if (clearSearchFields == null) {
			clearSearchFields = Boolean.FALSE;
		} else {
			clearSearchFields = Boolean.TRUE;
		}
		lastName = null;
		email = null;
		firstName = null;
		userName = null;
		selectedLocation = null;
		selectedDepartment = null;
		selectedLdapConnection = null;
		customFieldsQualifier = null;
		nonLdap = null;
		phone = null;
		locationAdminContact = null;
		departmentAdminContact = null;
		notes = null;
	}
	
    /**
     * Selected bulk-action items are used only when at least one is selected; otherwise the whole
     * list is used.
     */
    private WODisplayGroup _reportDG() {
        // use the objects selected for a bulk action, if any
        WODisplayGroup dg = null;
        if(bulkActionSelectorInstance != null) {
            NSArray selectedItems = bulkActionSelectorInstance.entitiesSelectedForBulkAction();
            if(selectedItems.count() > 0) {
                dg = new MDSEODisplayGroup();
                dg.setObjectArray(selectedItems);
            }
        }
        if(dg == null) {
            dg = listDG;
        }
        return dg;
    }
    
    /**
     * Return tab-separated values.
     */
    public WOComponent makeSpreadsheet() {
       	WOComponent nextPage = null;
        HelpDeskExporter clientExporter = new ClientImporter(aPreference, ((Session)session()).currentTech());
        TsvExporter exporter = clientExporter.exporter();
        try {
            nextPage = exporter.performExport(MDSUtils.allObjectsSorted(_reportDG()),
                                              context(),aPreference.exporterCharset());
        } catch (ExporterException e) {
            _logger.error("Error while exporting client data as TSV: " + e);
            nextPage = null;
            dialogMessageObject().displayErrorMessage("Error while exporting client data as TSV: " + e.getMessage());
        }
		return nextPage;
    }

/** 
 * Accessor 
 * @return aLocation
 */
	public Location aLocation() {
		return aLocation;
	}
/** 
 * Mutator 
 * @param newALocation the location to set
 */
	public void setALocation(Location newALocation) {
		aLocation = newALocation;
	}
/** 
 * Accessor 
 * @return aRoom
 */
	public Room aRoom() {
		return aRoom;
	}
/** 
 * Mutator 
 * @param newARoom the room to set
 */
	public void setARoom(Room newARoom) {
		aRoom = newARoom;
	}
/** 
 * Accessor 
 * @return aClient
 */
	public Client aClient() {
		return aClient;
	}
/** 
 * Mutator 
 * @param newAClient the client to set
 */
	public void setAClient(Client newAClient) {
		aClient = newAClient;
	}
/** 
 * Accessor
 * @return boolean showClientDetails
 */
	public boolean showClientDetails() {
		return showClientDetails;
	}
/** 
 * Mutator
 * @param newShowClientDetails the bool to set
 */
	public void setShowClientDetails(boolean newShowClientDetails) {
		showClientDetails = newShowClientDetails;
	}
/** 
 * Accessor 
 * @return aClientToEdit
 */
	public Client aClientToEdit() {
		return aClientToEdit;
	}
/** 
 * Mutator 
 * @param newAClientToEdit the Client to set
 */
	public void setAClientToEdit(Client newAClientToEdit) {
		aClientToEdit = newAClientToEdit;
	}
/**
 * Action Method
 * used to send ClientSearch to edit a client
 * @return null
 */
	public WOComponent editClient() {
		_setFieldsForEditingClient();
        isNew = false;
		return null;
	}
	
	private void _setFieldsForEditingClient() {
		setListVisible(false);
		setShowClientDetails(true);
		setEditMode(false);
		setTicketsVisible(false);
		setAssetsVisible(false);
		setShowAsset(false);
		setShowTicket(false);
		setFirstView(true);
		// The detail view shows the client selected in the list.
		listDG().setSelectedObject(aClient);

	}
	
/**
 * Action Method
 * used to hide the client details and return ClientSearch to the list
 * @return null
 */
	public WOComponent hideClientDetails() {
		// Query-match values are cleared when returning to the list.
		listDG.queryMatch().removeAllObjects();
		setListVisible(true);
		setShowClientDetails(false);
		return null;
	}
/**
 * Action Method
 * Action method for the search screen, adds the not null 
 * qualifiers to the array, and instantiates a new qualifier
 * from the array, passing it into a fetch spec and executing it
 * against an EditingContext instance.  Also, sets the max batch
 * size for display.
 * @return null
 */
	public WOComponent search() {
		qualifierArray = new NSMutableArray();
		fetchLimitReached = false;
		// qualifier for client's subscriber
		addEqualsQualifierToArray("subscriber", ((Session)session()).subscriber());
        // Dont show deleted clients
		EOQualifier notDeletedQual = EOQualifier.qualifierWithQualifierFormat("(deleted=0) or (deleted=nil)", null);
		qualifierArray.addObject(notDeletedQual);
		if (lastName != null) {
			addEqualsOrLikeQualifierToArray("lastName", lastName);
		}
		if (firstName != null) {
			addEqualsOrLikeQualifierToArray("firstName", firstName);
		}
		if (userName != null) {
			addEqualsOrLikeQualifierToArray("userName", userName);
		}
		if (phone != null) {
			addEqualsOrLikeQualifierToArray("phone", phone);
		}
		if (notes != null) {
			addEqualsOrLikeQualifierToArray("notes", notes);
		}
		if (selectedLocation != null) {
			addEqualsQualifierToArray("location", selectedLocation);
		} else if(selectedLocation == null && currentTech.limitTicketView().intValue() == 1) {
		    // location is null, only show clients for tech Locations
            addOrQualifierUsingArrayAndAttribute(currentTech.locations(), "location");
		}
		if (selectedDepartment != null) {
			addEqualsQualifierToArray("department", selectedDepartment);
		}
		if (selectedLdapConnection != null) {
			addEqualsQualifierToArray("ldapConnection", selectedLdapConnection);
		}
		if (customFieldsQualifier != null) {
			qualifierArray.addObject(customFieldsQualifier);
		}
		// if no email param was entered then we don't add a email query object
		if(email != null) {
			// A client matches on either address: the primary email with an asterisk appended, or
			// the secondary email with the text wrapped in asterisks.
			qualifierArray.addObject(new EOOrQualifier(new
				NSArray(new EOQualifier[] {
						MDSUtils.equalsOrLikeQualifier("email",MDSUtils.appendAsterisk(email)),
						MDSUtils.equalsOrLikeQualifier("secondaryEmail",MDSUtils.wrapWithAsterisks(email)) })));
		}
		EOAndQualifier fetchQualifier = new EOAndQualifier(qualifierArray);
		// The fetch uses distinct rows and does not include sub-entities; results are sorted by
		// last name, ascending.
		EOFetchSpecification fetchSpec = new EOFetchSpecification("Client", fetchQualifier, null,true, false, null);
		EOSortOrdering clientOrder 
			= EOSortOrdering.sortOrderingWithKey("lastName", EOSortOrdering.CompareAscending);
		NSArray orderings = new NSArray(clientOrder);
		fetchSpec.setSortOrderings(orderings);
		Number fetchLimit = aPreference.maxFetchResults();
		if (fetchLimit != null) {
			fetchSpec.setFetchLimit(fetchLimit.intValue());
		}
		NSArray fetchResults = ec().objectsWithFetchSpecification(fetchSpec);
		// flag when the fetch limit was reached
		if(fetchLimit != null && fetchResults != null) {
		    // The fetch limit is reached when the row count equals it exactly, e.g. a limit of 500
		    // and 500 rows sets the flag even if exactly 500 clients match. The flag is set before
		    // the filtering below, so the list shown may hold fewer rows than the limit while the
		    // flag stays true.
		    if(fetchLimit.intValue() == fetchResults.count()) {
                fetchLimitReached = true;
            }
		}
		// Custom-field filtering runs in memory after the fetch, against the same qualifier used
		// for the fetch.
		fetchResults = InlineCustomFieldsSearch.objectsFilteredForMultipleCustomSearchFields(fetchResults, fetchQualifier);
		listDG.setObjectArray(fetchResults);
		// Each of the following filters reads the display group's current contents, so they narrow
		// each other's results in turn rather than each starting from the fetch.
		if (nonLdap != null) {
			NSMutableArray nonLdapClients = new NSMutableArray();
			Enumeration enumerator = listDG.displayedObjects().objectEnumerator();
			Client aClient;
			while (enumerator.hasMoreElements()) {
				aClient = (Client)enumerator.nextElement();
			    if(aClient.ldapConnection() == null) {
			    	nonLdapClients.addObject(aClient);
				}
			}
			listDG.setObjectArray(nonLdapClients.immutableClone());
		}
		if (locationAdminContact != null) {
			NSMutableArray locationAdminContacts = new NSMutableArray();
			Enumeration enumerator = listDG.displayedObjects().objectEnumerator();
			Client aClient;
			while (enumerator.hasMoreElements()) {
				aClient = (Client)enumerator.nextElement();
			    if(aClient.isLocationAdminContact()) {
			    	locationAdminContacts.addObject(aClient);
				}
			}
			listDG.setObjectArray(locationAdminContacts.immutableClone());
		}
		if (departmentAdminContact != null) {
			NSMutableArray departmentAdminContacts = new NSMutableArray();
			Enumeration enumerator = listDG.displayedObjects().objectEnumerator();
			Client aClient;
			while (enumerator.hasMoreElements()) {
				aClient = (Client)enumerator.nextElement();
			    if(aClient.isDepartmentAdminContact()) {
			    	departmentAdminContacts.addObject(aClient);
				}
			}
			listDG.setObjectArray(departmentAdminContacts.immutableClone());
		}
		// Reapplies the tech's rows-per-page setting to the new result set.
		updateBatching();
		return null;
	}
/**
 * Accessor
 * @return boolean editMode
 */
	@Override
	public boolean editMode() {
		return editMode;
	}
/**
 * Mutator 
 * @param newEditMode the bool to set
 */
	@Override
	public void setEditMode(boolean newEditMode) {
		editMode = newEditMode;
	}
/**
 * Accessor
 * @return boolean contactVisible
 */
	public boolean contactVisible() {
		return contactVisible;
	}
/**
 * Mutator 
 * @param newContactVisible the bool to set
 */
	public void setContactVisible(boolean newContactVisible) {
		contactVisible = newContactVisible;
	}
/**
 * Action Method
 * Clears the location, last name and department search fields
 * @return null
 */
	public WOComponent clear() {
		selectedLocation = null;
		lastName = null;
		selectedDepartment = null;
		return null;
	}
/**
 * Accessor
 * @return boolean assetsVisible
 */
	public boolean assetsVisible() {
		return assetsVisible;
	}
/**
 * Mutator 
 * @param newAssetsVisible the bool to display
 */
	public void setAssetsVisible(boolean newAssetsVisible) {
		assetsVisible = newAssetsVisible;
	}
/**
 * Accessor
 * @return boolean ticketsVisible
 */
	public boolean ticketsVisible() {
		return ticketsVisible;
	}
/**
 * Mutator 
 * @param newTicketsVisible the bool to display
 */
	public void setTicketsVisible(boolean newTicketsVisible) {
		ticketsVisible = newTicketsVisible;
	}
/**
 * Accessor
 * @return boolean showTicket
 */
	public boolean showTicket() {
		return showTicket;
	}
/**
 * Mutator 
 * @param newShowTicket the bool to display
 */
	public void setShowTicket(boolean newShowTicket) {
		showTicket = newShowTicket;
	}
/**
 * Accessor
 * @return boolean showAsset
 */
	public boolean showAsset() {
		return showAsset;
	}
/**
 * Mutator 
 * @param newShowAsset the bool to display
 */
	public void setShowAsset(boolean newShowAsset) {
		showAsset = newShowAsset;
	}
/**
 * Accessor
 * @return boolean if the client array is empty
 */
	public boolean clientListEmpty() {
		return MDSUtils.isEmptyOrNullArray(listDG.allObjects());
	}
/**
 * Accessor
 * @return boolean showJobInfo
 */
	public boolean showJobInfo() {
		return showJobInfo;
	}
/**
 * Mutator 
 * @param newShowJobInfo the bool to display
 */
	public void setShowJobInfo(boolean newShowJobInfo) {
		showJobInfo = newShowJobInfo;
	}
/**
 * Action Method
 * Action for deletion of a Client object from list view
 * @return null
 */
	public WOComponent hideDeletedClient() {
		this.setListVisible(true);
		this.setShowClientDetails(false);
		// The search is run again so the deleted client no longer appears.
		this.search();
		return null;
	}
/**
 * Action Method
 * Action for deletion of a Ticket object from client detail view
 * @return null
 */
	public WOComponent hideDeletedTicket() {
		this.setShowTicket(false);
		this.setShowAsset(false);
		this.setShowClientDetails(true);
		return null;
	}
/**
 * Action Method
 * Action for deletion of an Asset object from client detail view
 * @return null
 */
	public WOComponent hideDeletedAsset() {
		this.setShowTicket(false);
		this.setShowAsset(false);
		this.setShowClientDetails(true);
		return null;
	}
	/**
	 * This initializer runs after the superclass constructor, so currentTech must already be set
	 * by then.
	 */
	private Number _oldAssetRowPref = currentTech.assetRowPref();
	public Number selectedTabIndex;
	private String _selectedTabName;
	public Asset aAsset;
		
	public void updateBatching() {
		// grab current batch index
		int currentBatchIndex = listDG.currentBatchIndex();
		// read the tech's rows-per-page preference
		Number newAssetRowPref = currentTech.assetRowPref();
		listDG.setNumberOfObjectsPerBatch(newAssetRowPref.intValue());
		// reset batch to previous index
		listDG.setCurrentBatchIndex(currentBatchIndex);
		listDG.updateDisplayedObjects();
		// Changes are saved only when the rows-per-page preference actually changed, and the saved
		// value is then remembered for the next comparison.
		if (!newAssetRowPref.equals(_oldAssetRowPref)) {
			ec().saveChanges();
			_oldAssetRowPref = newAssetRowPref;
		}
	}
/**
 * Accessor
 * @return boolean searchDetail
 */	
	public boolean searchDetail() {
		return searchDetail;
	}
/**
 * Mutator
 * @param newSearchDetail to set
 */	
	public void setSearchDetail(boolean newSearchDetail) {
		searchDetail = newSearchDetail;
	}
/**
 * Accessor
 * @return boolean firstView
 */	
	public boolean firstView() {
	return firstView;
	}
/**
 * Mutator
 * @param newFirstView to set
 */	
	public void setFirstView(boolean newFirstView) {
	firstView = newFirstView;
	}
	/**
	 * Override parent to hide the additional layers.
	 */
	@Override
	public void setListVisible(boolean flag) {
		super.setListVisible(flag);
		// Showing the list also hides the details, bulk action and survey selector layers; hiding
		// it leaves them as they are.
		if (flag) {
			showBulkActionComponent = false;
			showClientDetails = false;
            showSurveySelectorComponent = false;
		}
	}
/**
 * Action for the 'close' details button.
 * @return null
 */
	public WOComponent closeDialog() {
		return null;
	}

/**
 * Action Method
 * Action for submitting the new button on the client view,
 * Sets the display to the edit fields
 * @return null
 */
	public WOComponent newClient() {
		// Unsaved edits in the editing context are discarded before the new-client form is opened.
		ec().revert();
		setListVisible(false);
		setShowClientDetails(true);
		setEditMode(true);
		setTicketsVisible(false);
		setAssetsVisible(false);
		setShowAsset(false);
		setShowTicket(false);
		setFirstView(true);
		// No selection means the detail view works on a new client rather than an existing one.
		listDG().setSelectedObject(null);
		return null;
	}
	
/**
 * Returns to the list.
 * @return null.
 */
	public WOComponent surveyInvitationMailerCancelAction() {
		_logger.debug("ClientSearch.surveyInvitationMailerCancelAction()...");
		setListVisible(true);
		return null;
	}

    public NSArray clientsForSurvey() {
        return _reportDG().allObjects();
    }

/**
 * Opens a component in the same page which lists the surveys
 * available to send e-mail invitations about.
 * 
 * @return null.
 */	
	public WOComponent openSurveySelector() {
		setListVisible(false);
		showSurveySelectorComponent = true;
		firstView = true;
		return null;
	}

	/**
	 * Set the selected tab in the UI and store in the client column set
	 * whether the basic search tab was chosen.
	 */
	public void setSelectedTabName(String name) {
		// The stored preference is updated only when the tech has a client column set.
		if (name != _selectedTabName) {
		  if (currentTech().clientColumnSet() != null) {
			// Any tab name other than "Basic Search" is stored as the advanced search.
			_updateBasicClientSearchPref(name.equals("Basic Search"));
		  }
		  _selectedTabName = name;
		}
	}
	
	/**
	 * The default tab is read from the "basicClientSearch" value of the
	 * tech's client column set:
	 * <ul>
	 *  <li>false means the advanced tab</li>
	 *  <li>true means the basic tab</li>
	 *  </ul>
	 * Without a column set the basic tab is used.
	 * 
	 * @return The currently selected tab name 
	 */
	public String selectedTabName() {
		
		// The tab is resolved lazily: with no column set it is Basic Search, otherwise it is read
		// once from the "basicClientSearch" entry.
		ColumnSet clientColumnSet = currentTech().clientColumnSet();
		if (clientColumnSet == null && _selectedTabName == null) {
		  _selectedTabName = "Basic Search";
		}
		
		if (_selectedTabName == null) {
		  // NB: Should check null for anything returned here as well ...
		  NSDictionary columnSetDict = (NSDictionary)NSPropertyListSerialization.propertyListFromString(clientColumnSet.selections());
		  boolean value = NSPropertyListSerialization.booleanForString((String)columnSetDict.objectForKey("basicClientSearch"));
		  _selectedTabName = value ? "Basic Search" : "Advanced Search";
		}		
		return _selectedTabName;		
	}
	
	private void _updateBasicClientSearchPref(boolean value) {
	
	  ColumnSet clientColumnSet = currentTech().clientColumnSet();

	  // NB: should check null for anything returned here as well ...
	  NSMutableDictionary columnSetDict = ((NSDictionary)NSPropertyListSerialization.propertyListFromString(clientColumnSet.selections())).mutableClone();
	  boolean currentValue = NSPropertyListSerialization.booleanForString((String)columnSetDict.objectForKey("basicClientSearch"));

	  // The column set is rewritten and saved only when the stored value differs from the
	  // requested one.
	  if (currentValue != value) {
		// The value is stored as a Boolean in the property list and read back as a string.
		columnSetDict.setObjectForKey(new Boolean(value), "basicClientSearch");
		final String columnPrefsStr = NSPropertyListSerialization.stringFromPropertyList(columnSetDict);
		clientColumnSet.setSelections(columnPrefsStr);			
		ec().saveChanges();
	  }
	}
	
	private void _initBulkActionDG() {
		bulkActionDG = new WODisplayGroup();
		// The bulk action list comes from the session, with nothing selected at first.
		bulkActionDG.setObjectArray(((Session)session()).clientBulkActions());
		bulkActionDG.setSelectedObject(null);		
	}

@Override
public WOComponent hideDetail() {
    setListVisible(true);
    // Reapplies the list's qualifier when returning from a detail view.
    listDG().qualifyDisplayGroup();
    return null;
}
}
