package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Asset;
import com.bravelin.whd.AssetType;
import com.bravelin.whd.CustomField;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Location;
import com.bravelin.whd.Model;
import com.bravelin.whd.Room;
import com.bravelin.whd.Session;
import com.bravelin.whd.TechNote;
import com.bravelin.whd.util.ColumnSelectionsHandler;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * This class is responsible for displaying and searching for Asset's attached to a JobTicket.
 */
public class AssetPart extends DetailComponent {
    /**
     * Logger for this class.
     */
    protected static Logger _logger = LoggerUtils.getLogger(AssetPart.class);

    /**
     * Boolean to choose between editing and not editing an Asset's fast note.
     */
    public boolean assetEdit;

    /**
     * Fields for storying Asset's number, serial number, and Networkname.
     */
    public String assetNumber, serialNumber, networkName;

    /**
     * Instance variables used to update and pass values to various instance of the
     * corresponding classes.  The current JobTicket should be accessed through its binding.
     */
    public Asset aAsset;
    public Model aModel;
    public Location aLocation;
    
    public String triggerMessage;
    public boolean setupDefault;

    public String assetError, hideMessage;
    
    /**
     * A reference to the selected Item in the "assetType" pulldown menu.
     */
    public AssetType aAssetType;
    
    /**
     * The currently selected view number.
     */
    public int viewNumber;
    
    /**
     * An array of all the Asset's that are avaialable extracted from the current instance of the
     * ClientReporter.
     */
    public NSArray assetArray;
    
    /**
     * A boolean to determine if the selected Asset is editable or not.
     */
    public boolean editAsset;
    
    public NSArray aModelArray;
    public Room aRoom, selectedRoom;
    public NSArray roomArray = new NSArray();
    
    public WODisplayGroup assetDG = new WODisplayGroup();
    
    public AssetType selectedAssetType;
    public Room searchRoom;
    public Model searchModel;
    public Location searchLocation;
    public AssetType searchAssetType;
    public TechNote initialTechNote;
    
    /**
     * This EOQualifier stores the qualifiers for any Custom Fields that the user specifies in the
     * search criteria.
     */
    public EOQualifier customFieldsQualifier;
    
    /**
     * An array that stores the CustomSearchField objects that the user populated with qualififer
     * attributes.
     */
    public NSArray customSearchFields;
    
    /**
     * A boolean that keeps track of whether the custom search fields need to be cleared.
     */
    public boolean clearCustomSearchFields;
    
    /**
     * This object handles the selection of which columns of Custom Field info are displayed.
     */
    public ColumnSelectionsHandler columnSelectionsHandler;
    
    /**
     * True if the last search returned as many results as the maximum fetch limit.
     */
    public boolean fetchLimitReached = false;
    
    /**
     * Boolean to determine whether this class needs to refresh the list of Asset's that are
     * assigned to the ticket.
     */
    public boolean refreshAssignedAssetList;
    
    
    /**
     * Binding keys.
     */
    private static final String _JOB_TICKET_KEY = "aJobTicket",
    							_EDIT_MODE_KEY = "editMode",
    							_INITIAL_TECH_NOTE_KEY = "initialTechNote",
    							_ASSET_FIRST_VIEW_KEY = "assetFirstView",
    							_DETAIL_FIRST_VIEW_KEY = "detailFirstView",
    							_REFRESH_TICKET_INFO_KEY = "refreshTicketInfo",
    							_QUICK_TICKET_ARRAY_KEY = "quickTicketArray";
    
    
    /**
     * Public constructor.
     * 
     * @param context the WOC.
     */
    public AssetPart (WOContext context) {
        super(context);
        
        // The list panel is built once per component instance, against assetDG, so its settings
        // follow the search results table.
        listPanel = new ListPanel("AssetPartList", currentTech(), assetDG, (Session)session());
    }

    /**
     * Overridden appendToResponse that refreshes the asset details of the current ticket and
     * enables editing if the ticket is new or has no asset.
     * 
     * @param response the current WOResponse.
     * @param context the current WOContext.
     */
    @Override
    public void appendToResponse (WOResponse response, WOContext context) {
        // The order matters. The first-view reset clears the search fields before
        // updateTicketAssetDetails copies the assigned asset's details onto the ticket and raises
        // the detailFirstView binding.
        checkFirstView();
        updateTicketAssetDetails();
        if (aJobTicket().isNew()) {
            editMode = true;
            setValueForBinding(Boolean.TRUE, _EDIT_MODE_KEY);
        }
        if (aJobTicket().asset() == null) {
            editAsset = true;
        }
        // Dropping the cached note makes the next initialTechNote() call re-read the binding, so a
        // note from an earlier request is never reused.
        _initialTechNote = null;
        
        // The handler is rebuilt on every response, so column preferences are re-read each time
        // the page is drawn.
        columnSelectionsHandler = new ColumnSelectionsHandler(CustomField.ASSET_TYPE, currentTech,
                "columnPrefs", 5);
        super.appendToResponse(response, context);
    }

    public static NSArray columnSelectionKeys = new NSArray(new String[] { "deptCol" });

    /**
     * Returning false means bindings are only read and written through valueForBinding and
     * setValueForBinding.
     */
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    /**
     * @return the JobTicket that this Component is relevant for.
     */
    public JobTicket aJobTicket () {
        return (JobTicket)valueForBinding(_JOB_TICKET_KEY);
    }
    
    /**
     * @return true if this component is in editing mode, false if it is in viewing mode.
     */
    @Override
    public boolean editMode() {
        // If the editMode binding resolves to null, unboxing it throws a NullPointerException.
        return ((Boolean)valueForBinding(_EDIT_MODE_KEY)).booleanValue();
    }

    TechNote _initialTechNote = null;

    /**
     * @return the contextual TechNote that corresponds to this call.
     */
    public TechNote initialTechNote () {
        // The binding is read at most once per response, because appendToResponse resets the cache
        // to null.
        if (_initialTechNote == null) {
            _initialTechNote = (TechNote)valueForBinding(_INITIAL_TECH_NOTE_KEY);
        }
        return _initialTechNote;
    }
    

    /**
     * Dummy action method that does nothing.
     * 
     * @return null.
     */
    public WOComponent dummyAction () {
        return null;
    }
    
    /**
     * Determines whether this class needs to clear its search results table and show the search
     * view instead.
     */
    public void checkFirstView () {
        Boolean _assetFirstView = ((Boolean)valueForBinding(_ASSET_FIRST_VIEW_KEY));
        // Unboxing a null binding here throws. When it is true, the search criteria and results
        // are cleared and the type pulldown is preset from the ticket's model.
        if (_assetFirstView == true) {
            if (aJobTicket().model() != null) {
                selectedAssetType = aJobTicket().model().assettype();
            }
            refreshAssignedAssetList = true;
            assetNumber = null;
            serialNumber = null;
            networkName = null;
            searchAssetType = null;
            searchModel = null;
            searchLocation = null;
            searchRoom = null;
            assetDG.setObjectArray(new NSArray());
            // Setting the binding back to false makes the reset happen once per first view, so
            // later responses keep the tech's search state.
            setValueForBinding(Boolean.FALSE, _ASSET_FIRST_VIEW_KEY);
        }
    }
    
    /**
     * @return the NSArray of JobTickets bound as the quick ticket array.
     */
    public NSArray quickTicketArray () {
        return (NSArray)valueForBinding(_QUICK_TICKET_ARRAY_KEY);
    }
    
    /** 
     * Forwards the save to the parent to handle committing the changes to the database.
     */
    @Override
    public WOComponent save () {
    	return parentSave();
    }
   	
   	/**
	 * Handles the saving of this ticket and also clearing the selection to prepare for a new
	 * Ticket.
	 * 
	 * @return the refreshTicketInfo binding if saved without errors, otherwise null.
	 */
	public WOComponent saveAndNew () {
	    // This relies on save() recording any failure in the dialog message object. The selection
	    // is only cleared when no error is showing.
	    save();
	    if (!dialogMessageObject().isShowingErrorMessage()) {
		    detailItemDG().setSelectedObject(null);
		    dialogMessageObject().appendInfoMessage("<br>Editing new Ticket.");
	        return (WOComponent)valueForBinding(_REFRESH_TICKET_INFO_KEY);
	    }
	    return null;
	}
    
    
    /**
     * Fetches all Asset's that meet the criteria specified by the user.
     * 
     * @return null.
     */
    public WOComponent search () {
        // Every criterion is ANDed. The subscriber and not-deleted rules always apply, and each
        // non-null search field adds one more.
        fetchLimitReached = false;
        qualifierArray = new NSMutableArray();
        addEqualsQualifierToArray("subscriber", ((Session)session()).subscriber());
        EOQualifier notDeletedQual = EOQualifier.qualifierWithQualifierFormat("(deleted=0) or (deleted=nil)", null);
        qualifierArray.addObject(notDeletedQual);
        
        if (searchAssetType != null) {
        	addEqualsQualifierToArray("model.assettype", searchAssetType);
        }
        if (searchModel != null) {
            addEqualsQualifierToArray("model", searchModel);
        }
        if (assetNumber != null) {
        	addEqualsOrLikeQualifierToArray("assetNumber", assetNumber);
        }

        if (serialNumber != null) {
        	addEqualsOrLikeQualifierToArray("serialNumber", serialNumber);
        }

        if (networkName != null) {
	        addEqualsOrLikeQualifierToArray("networkName", networkName);
	    }

        if (searchLocation != null) {
	        addEqualsQualifierToArray("location", searchLocation);
	    } else if (searchLocation == null && currentUser.limitTicketView().intValue() == 1) {
	        addOrQualifierUsingArrayAndAttribute(currentUser.locations(), "location");
	    }        
        
        if (searchRoom != null) {
        	addEqualsQualifierToArray("room", searchRoom);
        }
        
        if (customFieldsQualifier != null) {
            qualifierArray.addObject(customFieldsQualifier);
        }
        
        EOAndQualifier fetchQualifier = new EOAndQualifier(qualifierArray);
        // The fetch uses distinct rows and is not deep, so sub-entities of Asset are not fetched.
        EOFetchSpecification fetchSpec = new EOFetchSpecification("Asset", fetchQualifier, null, true, false, null);
        // The database sorts descending by assetNumber, so when the fetch limit applies, the rows
        // kept are the first ones in that order. The final display order is set later.
        EOSortOrdering assetOrder = EOSortOrdering.sortOrderingWithKey("assetNumber", EOSortOrdering.CompareDescending);
        NSArray fetchOrder = new NSArray(assetOrder);
        fetchSpec.setSortOrderings(fetchOrder);
        
        Number fetchLimit = ((Session)session()).aPreference().maxFetchResults();
        if (fetchLimit != null) {
            fetchSpec.setFetchLimit(fetchLimit.intValue());
        }
        NSArray fetchResults = ec().objectsWithFetchSpecification(fetchSpec);
        
        // An exact match counts as reached. With a limit of 200, a search that matches exactly 200
        // assets still sets the flag.
        if (fetchLimit != null && fetchResults != null && fetchLimit.intValue() == fetchResults.count()) {
            fetchLimitReached = true;
        }
        
        // Custom field filtering runs in memory after the limit check. The flag therefore reflects
        // the database count, not the number of rows shown.
        fetchResults = InlineCustomFieldsSearch
                .objectsFilteredForMultipleCustomSearchFields(fetchResults, fetchQualifier);
        
        EOSortOrdering assetOrdering = EOSortOrdering.sortOrderingWithKey(
                "paddedAssetNumber", EOSortOrdering.CompareAscending);
        NSArray orderings = new NSArray(assetOrdering);
        // The filtered results are re-sorted ascending by paddedAssetNumber, overriding the
        // database order.
        fetchResults = EOSortOrdering.sortedArrayUsingKeyOrderArray(fetchResults, orderings);
        
        assetDG.setObjectArray(fetchResults);
        assetDG.setNumberOfObjectsPerBatch(50);
        
        // A search that finds exactly one asset assigns it to the ticket straight away.
        if (assetDG.allObjects().count() == 1) {
            aAsset = (Asset)assetDG.allObjects().objectAtIndex(0);
            assignAsset();
        }
        return null;
    }

    /**
     * Fetches all <code>Asset</code> objects associated with either the current instance of
     * <code>ClientReporter</code> or the <code>Room</code>s assocaiated with the current
     * <code>ClientReporter</code>.
     * 
     * @return an <code>NSArray</code> containing all the <code>Asset</code> records associated with
     * the current <code>ClientReporter</code>.
     */
    public NSArray assetArray () {
        // The list is rebuilt on every call. It is null when the ticket has no client reporter.
        assetArray = null;
        if (aJobTicket().clientReporter() != null) {
            new NSDictionary(aJobTicket().clientReporter(),"client");
            NSMutableArray roomAssets = new NSMutableArray();
            try {
                assetArray = aJobTicket().clientReporter().assetArray();
            } catch (Exception ex) {
                _logger.error("Problem setting the assetArray " + ex);
            }
            
            // Assets from the reporter's room are only added when rooms are in use and the
            // showRoomAssets preference is 1. Assets the reporter already owns are skipped.
            if (((Session)session()).useRooms() && aJobTicket().clientReporter().room() != null &&
            		((Session)session()).aPreference().showRoomAssets().intValue() == 1) {
                Enumeration enumerator = aJobTicket().clientReporter().room().assetArray().objectEnumerator();
                while (enumerator.hasMoreElements()) {
                    Asset aAsset = (Asset)enumerator.nextElement();
                    if (!assetArray.containsObject(aAsset)) {
                        roomAssets.addObject(aAsset);
                    }
                }
            }
            
            // Secondary rooms follow the same rules as the primary room.
            if (((Session)session()).useRooms() && aJobTicket().clientReporter().secondaryRooms() != null &&
            		aJobTicket().clientReporter().secondaryRooms().count() != 0 && ((Session)session()).aPreference().showRoomAssets().intValue() == 1) {
                Enumeration enumerator = aJobTicket().clientReporter().secondaryRooms().objectEnumerator();
                while (enumerator.hasMoreElements()) {
                    Room aRoom = (Room)enumerator.nextElement();
                    Enumeration assetEnum = aRoom.assetArray().objectEnumerator();
                    while (assetEnum.hasMoreElements()) {
                        Asset aAsset = (Asset)assetEnum.nextElement();
                        if (!assetArray.containsObject(aAsset)) {
                            roomAssets.addObject(aAsset);
                        }
                    }
                }
            }
            
            // The reporter's own assets are appended after the room assets. The combined list is
            // then sorted ascending by paddedAssetNumber.
            roomAssets.addObjectsFromArray(assetArray);
            EOSortOrdering assetOrdering = EOSortOrdering.sortOrderingWithKey("paddedAssetNumber", EOSortOrdering.CompareAscending);
            NSArray orderings = new NSArray(assetOrdering);
            assetArray = EOSortOrdering.sortedArrayUsingKeyOrderArray(roomAssets,orderings);
        }
        return assetArray;
    }

    /**
     * Removes the currently assigned <code>Asset</code> and sets <code>editAsset</code> flag to
     * true and allows technician to select a different Asset.
     * 
     * @return null.
     */
    public WOComponent removeAsset () {
        if (aJobTicket().asset() != null) {
            // The asset type is remembered before the relationship is removed, so the type
            // pulldown stays on the removed asset's type.
            selectedAssetType = aJobTicket().asset().model().assettype();
            aJobTicket().removeObjectFromBothSidesOfRelationshipWithKey(
                    aJobTicket().asset(), "asset");
        }
        // The asset is cleared even when none was set, and editAsset reopens the asset picker.
        aJobTicket().setAsset(null);
        assetNumber = null;
        editAsset = true;
        return null;
    }

    /**
     * Toggles the boolean variable <code>assetEdit</code> to allow a technician to edit an asset's
     * Fast Note.
     * 
     * @return null.
     */
    public WOComponent toggleAssetEdit () {
        assetEdit = !assetEdit;
        return null;
    }

    /**
     * @return the triggerMessage.
     */
    public String triggerMessage () {
        return triggerMessage;
    }
    
    /**
     * @param newTriggerMessage the new value for the triggerMessage.
     */
    public void setTriggerMessage (String newTriggerMessage) {
        triggerMessage = newTriggerMessage;
    }

    /**
     * @return the boolean value of setupDefault.
     */
    public boolean setupDefault () {
        return setupDefault;
    }
    
    /**
     * Sets the boolean value for this class and, if true, sets the viewNumber class variable to be
     * <code>viewNumber = 1</code> and resets the flag.
     * 
     * @param newSetupDefault the new boolean var to set.
     */
    public void setSetupDefault (boolean newSetupDefault) {
        // When true, viewNumber becomes 1 and the nested call with false resets the flag. The
        // recursion stops there because false skips this branch, so the field always ends false.
        setupDefault = newSetupDefault;
        if (setupDefault == true) {
            viewNumber = 1;
        setSetupDefault(false);
        }
    }

    /**
     * Returns a PrintView component for printing.
     * 
     * @return a PrintView component for the User to print.
     */
    public PrintView printView () {
        PrintView nextPage = (PrintView)pageWithName("PrintView");
        nextPage.setAJobTicket(aJobTicket());
        return nextPage;
    }
    
    /**
     * Links the currently selected Asset to the JobTicket if necessary.
     * 
     * @return null.
     */
    public WOComponent assignAsset () {
        // Assigning an asset the ticket already has does nothing, so the ticket refresh and detail
        // copy only run for a new link.
        if (!MDSUtils.eoArrayContainsEo(aJobTicket().assets(), aAsset)) {
            aJobTicket().addObjectToBothSidesOfRelationshipWithKey(aAsset, "assets");
            ec().refreshObject(aJobTicket());
            refreshAssignedAssetList = true;
            updateTicketAssetDetails();
        }
        return null;
    }
    
    /**
     * Checks and updates the ticket with information about the currently selected Asset if
     * necessary.
     */
    public void updateTicketAssetDetails () {
        // With exactly one assigned asset, that asset becomes aAsset. Otherwise aAsset keeps
        // whatever was last selected or searched.
        if (aJobTicket().assets() != null && aJobTicket().assets().count() == 1) {
            aAsset = (Asset)aJobTicket().assets().objectAtIndex(0);
        }
        if (aAsset != null) {
            if (aAsset.location() != null) {
                aJobTicket().setLocation(aAsset.location());
            }
            if (aAsset.room() != null) {
                aJobTicket().setRoom(aAsset.room().roomName());
            }
            if (aAsset.department() != null) {
                aJobTicket().setDepartment(aAsset.department());
            }
            if (aAsset.department() != null) {
            	aJobTicket().setDepartment(aAsset.department());
            }
            // The asset's billing rate only goes onto the initial tech note when that note is
            // bound.
            if (aAsset.billingRate() != null && initialTechNote() != null) {
                initialTechNote().setBillingRate(aAsset.billingRate());
            }
        }
        // This runs after the asset's location may have been copied, so the ticket's priority
        // follows the asset's location.
        if (aJobTicket().location() != null &&
                aJobTicket().location().priorityType() != null) {
            aJobTicket().setPrioritytype(aJobTicket().location().priorityType());
        }

        // The detailFirstView binding is raised on every call, so the detail view re-initialises
        // on its next render.
        setValueForBinding(Boolean.TRUE, _DETAIL_FIRST_VIEW_KEY);
    }
    
    /**
     * Marks the JobTicket as a "hot" ticket.
     */
    public WOComponent makeItHot () {
        // Any non-null isHot value counts as already hot.
        if (aJobTicket().isHot() != null) {
            displayMessage("This is already a hot ticket!", 3, false);
            return null;
        }
        aJobTicket().setIsHot(new Integer(1));
        // This saves every pending change in the editing context, not just the hot flag.
        ec().saveChanges();
        return null;
    }
    
    /**
     * Marks a JobTicket as "cool."
     */
    public WOComponent makeItCool () {
        aJobTicket().setIsHot(null);
        Enumeration enumerator = new NSArray(aJobTicket().childTickets()).objectEnumerator();
        while (enumerator.hasMoreElements()) {
            JobTicket aChildTicket = (JobTicket)enumerator.nextElement();
            // Only the parent side is removed through the property key, so the child's parent is
            // cleared explicitly on the next line.
            aJobTicket().removeObjectFromPropertyWithKey(aChildTicket, "childTickets");
            aChildTicket.setParent(null);
        }
        ec().saveChanges();
        return null;
    }
}
