/*
 * Edits one asset at a time: keeps a copy of the display group's selected asset in its own editing
 * context, reloads derived state on the first render after navigation, and offers delete,
 * duplicate, navigation and panel-switch actions. Most methods go through aAsset(), and
 * refreshAssetInfo() clears its cache so the selection is copied again. The parent's firstView
 * binding controls the reload: appendToResponse reloads when it is true and then sets it false,
 * and nextItem and previousItem set it true again.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.AssetModificationHandler;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.MultiECLockManager;
import com.bravelin.whd.Asset;
import com.bravelin.whd.AssetType;
import com.bravelin.whd.CustomFieldUtils;
import com.bravelin.whd.POItem;
import com.bravelin.whd.PurchaseOrder;
import com.bravelin.whd.Session;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.math.BigInteger;
import java.util.Enumeration;

import org.apache.log4j.Logger;
import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

public class AssetContainer extends DetailComponent {

	protected static Logger _logger = LoggerUtils.getLogger(AssetContainer.class);
    public boolean defaultAction;
    public Asset aAsset;
    public boolean childDefaultAction;
    public boolean showErrorMessage;
    public PurchaseOrder tempPO;
    public String aPurchaseOrderNumber;
    public String subMessage;
    public WODisplayGroup poItemDG;
    public POItem aPOItem;
    public String hideDeletedAsset;
    public boolean searchDetail;
    public String currentAssetNumber;
    public AssetType selectedAssetType;
    public String displayTicket;
    public NSMutableDictionary historyDict;
    public boolean hideWindow = false;
    public boolean editingFromNewItem = false;
    public boolean searchResultsHandledExternally = false;
    public EOEnterpriseObject parentObject = null;
    /**
     * Read once when the component is built; appendToResponse checks its editAsset value to decide
     * whether editing is allowed.
     */
    public Tech currentTech = ((Session) session()).currentTech();
	public boolean assetDetailFirstView;
	public boolean assetTicketsFirstView;

	
	/**
	 * Binding names used by the accessors below; the parent has to bind values under these exact
	 * keys.
	 */
	private static final String
		_FIRST_VIEW_KEY = "firstView",
		_SEARCH_RESULTS_EXTERNAL_KEY = "searchResultsHandledExternally",
		_PARENT_OBJECT_KEY = "parentObject";
	
	private EOEditingContext _ec = null;

	// Lazily creates this editor's own editing context and registers it with the session's lock manager.
	public EOEditingContext ec() {
		if (_ec == null) {
			_ec = new MDSConflictResolvingEditingContext("assetEditorEc");
			((MultiECLockManager.Session)session()).ecLockManager().registerEditingContext(_ec);
		}
		return _ec;
	}

    public AssetContainer(WOContext context) {
        super(context);
        // Puts the subscriber's id into the fetch bindings, so the LastAsset fetch in
        // largestNumericAssetNumber() receives it as subscriberId.
        bindings.setObjectForKey(((Session) session()).subscriber().id(), "subscriberId");
    }

    public boolean synchronizesVariablesWithBindings() {
        // Bindings are not copied into fields automatically; values move only through
        // valueForBinding and setValueForBinding.
        return false;
    }

    public WOActionResults invokeAction(WORequest aRequest, WOContext aContext) {
        WOActionResults results = super.invokeAction(aRequest, aContext);
        // After an action runs, editMode is copied back to the parent, but only when the parent
        // bound it to something settable.
        if (canSetValueForBinding("editMode")) {
            setValueForBinding(new Boolean(editMode), "editMode");
        }
        return results;
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    	// Edit mode is worked out again on each render: a new asset always opens editable, and a
    	// saved one follows the parent's editMode binding, with an unbound or null value counting
    	// as false.
    	if (aAsset().isNew()) {
            editMode = true;
    	} else { 
			Boolean editModeBinding = (Boolean)valueForBinding("editMode");
			if (editModeBinding == null)
				editModeBinding = Boolean.FALSE;
            editMode = editModeBinding;
    	}
    	// This check runs after both cases, so a tech whose editAsset is anything but 1, including
    	// null, never gets edit mode.
    	if (!new Integer(1).equals(currentTech.editAsset())) {
    		editMode = false;
    	}
		// The reload runs before super renders, so the child panels draw from the reloaded state.
		if (aAsset() != null && firstView()) {
    			_logger.debug("AssetContainer.appendToResponse: Refreshing Asset info for first view...");
    			refreshAssetInfo();
    	}
    	
    	super.appendToResponse(aResponse, aContext);
    	
    	// Clearing the flag after rendering makes the reload happen once per navigation.
    	setFirstView(Boolean.FALSE);
    }
    
    // Get a copy of the firstView flag set from this panel's parent.
	public Boolean firstView() {
		return (Boolean)valueForBinding(_FIRST_VIEW_KEY);
	}
	
	public void setFirstView(Boolean newFirstView) {
		setValueForBinding(newFirstView, _FIRST_VIEW_KEY);
	}
    
    public Boolean searchResultsHandledExternally() {
		return (Boolean)valueForBinding(_SEARCH_RESULTS_EXTERNAL_KEY);
	}

	public EOEnterpriseObject parentObject() {
		return (EOEnterpriseObject)valueForBinding(_PARENT_OBJECT_KEY);
	}
    
	
    
    private Asset _aAssetLocalInstance = null;
    private Object _prevSelectedObject = null;
	public boolean showAssetPanel;
	public boolean showTicketPanel;
	public boolean ticketPanelFirstView;

    
    /*
     * Returns a local instance of the display group's selected asset, creating a new asset
     * when nothing is selected.
     */
    public Asset aAsset() {
        _logger.debug("In AssetContainer.aAsset()...");
        _logger.debug("  _prevSelectedObject = " + (_prevSelectedObject == null ? "null" : ((Asset)_prevSelectedObject).assetNumber()));
        // There are three cases. With no selection, a new asset is created and selected. A changed
        // Asset selection is copied into ec(). A changed selection that is not an Asset keeps the
        // previous asset. When the selection is the same object as last time, the cached instance
        // is returned.
        Object selectedObject = detailItemDG().selectedObject();
        if (selectedObject == null) {
        	_logger.debug("AssetContainer.aAsset(): selectedObject == null; creating new asset.");
            _aAssetLocalInstance = _createNewAsset();
            // The new asset is now also the display group's selection, so the next call sees an
            // unchanged selection and returns it instead of creating another asset.
            _prevSelectedObject = _aAssetLocalInstance;
			selectedTabName = "Asset Basics";
        } else if (selectedObject != _prevSelectedObject) {
        	if (selectedObject instanceof Asset) {
            	_logger.debug("AssetContainer.aAsset(): selectedObject was changed to different asset.");
            	_aAssetLocalInstance = (Asset)EOUtilities.localInstanceOfObject(ec(), (Asset)selectedObject);
            	_prevSelectedObject = selectedObject;
        	} else {
            	_logger.debug("AssetContainer.aAsset(): selectedObject is not an Asset; using the previously selected Asset.");
        		_aAssetLocalInstance = (Asset)_prevSelectedObject;
        	}
        }
        _logger.debug("  aAsset().assetNumber = " + (_aAssetLocalInstance == null ? "null" : ""+_aAssetLocalInstance.assetNumber()));
        return _aAssetLocalInstance;
    }

    
    private Asset _createNewAsset() {
        // The subscriber is copied into ec() because an EOF relationship can only link objects in
        // the same editing context.
        Subscriber localSubscriber = (Subscriber)EOUtilities.localInstanceOfObject(ec(), ((Session) session()).subscriber());
        Asset newAsset = new Asset();
		ec().insertObject(newAsset);
        newAsset.setSubscriber(localSubscriber);
        detailItemDG().setSelectedObject(newAsset);
        
        return newAsset;
    }
    
    
    private AssetModificationHandler _assetModificationHandler = null;
    private Asset _prevAsset = null;
    /**
     * One handler is built for each asset and reused while aAsset() keeps returning the same
     * object; the test is by identity, so a new local instance also gets a new handler.
     */
    public AssetModificationHandler assetModificationHandler() {
    	Asset currentAsset = aAsset();
        if (currentAsset != _prevAsset) {
        	_assetModificationHandler = new AssetModificationHandler(ec(), currentAsset, currentTech());
        	_prevAsset = currentAsset;
        }
    	return _assetModificationHandler; 
    }

    
    
    public void refreshAssetInfo() {
    	// Forgetting the previous selection makes aAsset() take a fresh local instance of whatever
    	// the display group now selects.
    	_prevSelectedObject = null;
    	
        Asset aAsset = aAsset();
        // Clearing the reset flag lets updateCurrentAssetNumber() below record the asset number
        // again.
        aAsset.setResetFlag(null);
        if (aAsset.model() != null) {
            selectedAssetType = aAsset.model().assettype();
        }
        // Takes a fresh snapshot of the current field values and leaves out nulls; custom fields
        // are stored as strings keyed by definition id.
        historyDict = new NSMutableDictionary();
        if (aAsset.location() != null)
            historyDict.setObjectForKey(aAsset.location(), "location");
        if (aAsset.room() != null)
            historyDict.setObjectForKey(aAsset.room(), "room");
        if (aAsset.assetstatus() != null)
            historyDict.setObjectForKey(aAsset.assetstatus(), "status");
        if (aAsset.model() != null)
            historyDict.setObjectForKey(aAsset.model(), "model");
        if (aAsset.department() != null)
            historyDict.setObjectForKey(aAsset.department(), "department");
        if (aAsset.assetNumber() != null)
            historyDict.setObjectForKey(aAsset.assetNumber(), "assetNumber");
        if (aAsset.auditDate() != null)
            historyDict.setObjectForKey(aAsset.auditDate(), "auditDate");
        historyDict.setObjectForKey(CustomFieldUtils.customFieldValueStringDictKeyedByDefId(aAsset.customFieldHandler()), "customFields");
        // Automatic numbering applies only to a new asset that has no number, and only when the
        // preference equals 1. For example, if the newest asset is PC-41, this one gets PC-42.
        if (aAsset != null
                && aAsset.isNew() && (new Integer(1)).equals(((Session) session()).aPreference().assetNumberIncrement()) && aAsset.assetNumber() == null) {
            aAsset.setAssetNumber(stringIncrement(lastAssetNumber()));
        }
		updateCurrentAssetNumber();
		assetDetailFirstView = true;
		assetTicketsFirstView = true;
		showAssetPanel = true;
    }


	public void updateCurrentAssetNumber() {
		// Copies the number into currentAssetNumber once and then sets the flag, so later calls
		// keep that value even if the number is edited. Unsaved assets, which have no assetId, are
		// skipped.
		if (aAsset().resetFlag() == null) {
		    if (aAsset().assetId() != null) {
		        currentAssetNumber = aAsset().assetNumber();
		        aAsset().setResetFlag(new Integer(1));
		    }
		}
	}

    public boolean childDefaultAction() {
        return childDefaultAction;
    }

    public void setChildDefaultAction(boolean newChildDefaultAction) {
        childDefaultAction = newChildDefaultAction;
    }

    public String hideDeletedAsset() {
        return hideDeletedAsset;
    }

    public void setHideDeletedAsset(String newHideDeletedAsset) {
        hideDeletedAsset = newHideDeletedAsset;
    }

    public WOComponent deleteAsset() {
        // If a CannotDeleteAssetsException is thrown, its message is shown and the selection stays
        // in place. Any other exception is logged and shown. Every path returns null, which
        // redisplays the current page.
        try {
        	try {
        		assetModificationHandler().deleteAsset();
        	} catch (AssetModificationHandler.CannotDeleteAssetsException e) {
        		dialogMessageObject().displayErrorMessage(e.getMessage());
        		return null;
        	}
            // The asset is dropped from the display group only after the handler succeeds.
            detailItemDG().deleteSelection();
            cancel();
 
            return null;
        } catch (Exception ex) {
        	dialogMessageObject().displayErrorMessage("Error deleting the asset: "+ex);
            _logger.error("Caught Exception deleting the asset " + ex);
            return null;
        }
    }
    
    public WOComponent duplicate() {
        Asset duplicate = new Asset();
        ec().insertObject(duplicate);
        if (((Session) session()).aPreference().assetNumberIncrement().intValue() == 1) {
            duplicate.setAssetNumber(stringIncrement(lastAssetNumber()));
        }
        // Only location, model, room, version and subscriber are copied; the copy is marked as a
        // parent and as not deleted.
        duplicate.setLocation(aAsset().location());
        duplicate.setModel(aAsset().model());
        duplicate.setRoom(aAsset().room());
        duplicate.setVersion(aAsset().version());
        duplicate.setIsParent(new Integer(1));
        duplicate.setDeleted(new Integer(0));
        duplicate.setSubscriber(aAsset().subscriber());
        // The copy exists only in ec() until it is saved; selecting it makes aAsset() return it on
        // the next call.
        detailItemDG().setSelectedObject(duplicate);
        displayMessage("Asset duplicated, but not saved.", 2, false);
        return null;
    }

    
    
    /*
     * Return a string with any number appended to the end of it incremented.
     */
    public static String stringIncrement(String val) {
        // val must not be null. The lazy first group leaves every trailing digit to the second, so
        // "A0099" splits into "A" and "0099" and becomes "A100", losing the leading zeros. With no
        // trailing digits, "-1" is appended, so "ABC" becomes "ABC-1". BigInteger keeps long digit
        // runs from overflowing.
        val = val.trim();
        String result = "";
        try {
			RE re = new RE("(.*?)(\\d*)$");
			if (re.match(val) && re.getParenCount() >= 2) {
			    String prefix = re.getParen(1);
			    String count = re.getParen(2);
			    if ("".equals(count))
			        count = "-1";
			    else
			        count = (new BigInteger(count)).add(BigInteger.ONE).toString();
			
			    result = prefix + count;
			}
			else {
			    result = "";
			}
        } catch (RESyntaxException ex) {
        	_logger.error("INTERNAL ERROR: " + ex, ex);
        	result = "";
        }

        return result;
    }

    
    /**
     * Return the assetNumber of the asset with highest
     * assetId.  This will be the last asset added into the
     * table.
     * 
     * Note: We return the actual "serial number" value string
     * of the asset and not its assetId.
     */
    public String lastAssetNumber() {
    	String lastNumber = null;
    	
    	// Matches assets for subscriber() whose deleted flag is 0 or null, sorts them by newest
    	// assetId first, and fetches one row.
    	EOQualifier qual = EOQualifier.qualifierWithQualifierFormat(
		        "((deleted = 0) or (deleted = nil)) and (subscriberId = %@)", new NSArray(subscriber().id()));
    	EOSortOrdering ordering = new EOSortOrdering("assetId",EOSortOrdering.CompareDescending);
    	EOFetchSpecification fetchSpec = new EOFetchSpecification("Asset",qual,new NSArray(ordering));
    	fetchSpec.setFetchLimit(1);
    	NSArray assets = ec().objectsWithFetchSpecification(fetchSpec);

    	if (assets.count() > 0) {
    		lastNumber = ((Asset)assets.objectAtIndex(0)).assetNumber();
    	}
    	
    	// With no asset or a blank number the result is "0", which stringIncrement turns into "1".
    	if (MDSUtils.isEmptyOrNullString(lastNumber))
    		lastNumber = "0";
    	
    	return lastNumber;
    }

    
    
    /**
     * Returns the largest asset number that parses as a long and skips the ones that don't parse,
     * including nulls. For "A1", "17" and "9" it returns "17". If none parse, it returns the first
     * fetched asset's number; an empty fetch gives "0".
     */
    public String largestNumericAssetNumber() {
    	String lastNumber = "0";
    	
    	NSArray assets = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec(), "Asset", "LastAsset", bindings);
    	if (assets.count() == 0) {
    		return new String("0");
    	}
    	
   		lastNumber = ((Asset)assets.objectAtIndex(0)).assetNumber();
        NSMutableArray assetIdArray = new NSMutableArray();
		Enumeration enumerator = assets.objectEnumerator();
		while (enumerator.hasMoreElements()) {
		    Asset aAsset = (Asset) enumerator.nextElement();
	try {
		    Number aAssetId = new Long(aAsset.assetNumber());  // can generate a NumberFormatException if the string has no digits
		    assetIdArray.addObject(aAssetId);
	} catch (Exception ex) {}
		}
		Long maxValue = (Long)assetIdArray.valueForKey("@max");
		if (maxValue != null) {
			return maxValue.toString(); 
	    } else {
	        Asset lastAsset = (Asset)assets.objectAtIndex(0);
	        return lastAsset.assetNumber();
	    }
    }

    

	public WOComponent nextItem() {
		_logger.debug("In AssetContainer.nextItem()... aAsset().assetNumber = " + aAsset().assetNumber());
        setFirstView(Boolean.TRUE);
        // Reverting first discards unsaved edits, including an unsaved new asset, before the
        // selection moves; firstView makes the next render reload the newly selected asset.
        ec().revert();
		detailItemDG().selectNext();
		_logger.debug("  aAsset().assetNumber = " + aAsset().assetNumber());
		return null;
	}
	
	
	
	public WOComponent previousItem() {
		_logger.debug("In AssetContainer.previousItem()... aAsset().assetNumber = " + aAsset().assetNumber());
        setFirstView(Boolean.TRUE);
        ec().revert();
		detailItemDG().selectPrevious();
		_logger.debug("  aAsset().assetNumber = " + aAsset().assetNumber());
		return null;
	}
	
	
	public WOComponent showTicket() {
		// ticketPanelFirstView lets the ticket panel set itself up on its next render.
		showTicketPanel = true;
		showAssetPanel = false;
		ticketPanelFirstView = true;
		return null;
	}
	
	
	public WOComponent redisplayAsset() {
		// Returns to the asset panel without setting firstView, so the asset is not reloaded.
		showAssetPanel = true;;
		showTicketPanel = false;
		return null;
	}
}
