/*
 * Drives a WebObjects page for creating and editing an asset's basic fields. Most of its state
 * (the asset, a modification handler, the history dictionary, the selected asset type and the
 * parent object) is read from bindings by hand and cached until the next render, when clearCaches
 * drops it. Saving goes through _saveChanges: a new asset goes to insertAsset, which checks
 * required values, fills a missing warranty from the model, checks that the asset and serial
 * numbers are unique, commits, then has the handler save the details; an existing asset is saved
 * by the handler alone. When search results are handled externally, the saved asset is set on the
 * parent object and the window is flagged to close. invokeAction can send the request to a named
 * bulk-action method instead of the normal action dispatch.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.AssetModificationHandler;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Asset;
import com.bravelin.whd.AssetPermission;
import com.bravelin.whd.AssetStatus;
import com.bravelin.whd.AssetType;
import com.bravelin.whd.BillingRate;
import com.bravelin.whd.Client;
import com.bravelin.whd.Department;
import com.bravelin.whd.GenericAttachment;
import com.bravelin.whd.Location;
import com.bravelin.whd.Model;
import com.bravelin.whd.Permission;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Room;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.bravelin.whd.WarrantyType;
import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

    /**************************************************************
* AssetBasics page
*
**************************************************************/

public class AssetBasics extends DetailComponent {

	/**
	 * Shared logger, used for the firstView debug trace, the isNew trace and initial insert
	 * failures.
	 */
	protected static Logger _logger = LoggerUtils.getLogger(AssetBasics.class);

	public Model aModel;
	public Room aRoom;
	public AssetType aAssetType;
	public Location aLocation;
	public String callBack;
	public Client aClient, aClientToAdd;
	public String cancelCallBack;
	public boolean isChildAsset;
	public String relationString;
	public Asset aChildAsset, tempAsset;
	public WarrantyType aWarrantyType;
	public String message;
	public String hideDeletedAsset;
	public boolean childDefaultAction;
	public String duplicateAction;
	public String serviceContractString;
	public Department aDepartment;
	public AssetStatus aStatusType;
	public String currentAssetNumber;
	/**
	 * Popup lists rebuilt on every render by filterPopups, so they follow the asset's current
	 * location and the selected asset type.
	 */
	public NSArray filteredRoomArray, filteredModelArray;
	public boolean backupClientVisible;
	public String goDetails;
	public boolean searchResultsHandledExternally = false;
	public boolean editingFromNewItem = false;
	public boolean hideWindow;
	public EOEnterpriseObject parentObject;
	/**
	 * Taken from the session once, when the component is built, and never reset by clearCaches.
	 * Its admin flag decides the hidden and editable dictionaries, while locationArray and
	 * hideToggle read currentUser instead.
	 */
	public Tech currentTech = ((Session)session()).currentTech();
	public BillingRate aBillingRate;
	public GenericAttachment aGenericAttachment;
	
	/**
	 * Binding names. Bindings are not synchronized automatically, so every bound value is read and
	 * written through one of these keys.
	 */
	private static final String _HISTORY_DICT_KEY = "historyDict";
	private static final String _ASSET_KEY = "aAsset";
	private static final String _ASSET_MODIFICATION_HANDLER_KEY = "assetModificationHandler";
	private static final String _DUPLICATE_ACTION_KEY = "duplicateAction";
	private static final String _SEARCH_RESULTS_EXTERNAL_KEY = "searchResultsHandledExternally";
	private static final String _PARENT_OBJECT_KEY = "parentObject";
	private static final String _SELECTED_TAB_NAME_KEY = "selectedTabName";
	private static final String _DELETE_ACTION_KEY = "deleteAsset";
	private static final String _SELECTED_ASSET_TYPE_KEY = "selectedAssetType";
	private static final String _FIRST_VIEW_KEY = "firstView";
	private static final String _HIDE_WINDOW_KEY = "hideWindow";
	private static final String _BULK_ACTION_DG_KEY = "bulkActionDG";
	
	private boolean _cachesNeedClearing = true; // reset after each appendToResponse so caches are cleared once per cycle
	public String formSubmitActionMethodName; // name of method called on BulkActionSelector to perform a bulk action
	public BulkActionSelector bulkActionSelectorInstance; // the parent element's bulk action selector
	/**
	 * Returning false turns off WebObjects' automatic pushing and pulling of bindings, so values
	 * move only through valueForBinding and setValueForBinding.
	 */
	public boolean synchronizesVariablesWithBindings() { return false; }
	/**
	 * Runs its body once per cycle: it clears the flag here, and appendToResponse sets it again
	 * after rendering. It drops the cached asset, handler, permission, preference and dictionaries
	 * so the next access reads fresh binding and session values. The purchase order number and the
	 * bulk action display group are not reset here.
	 */
	protected void clearCaches() {
		if (_cachesNeedClearing) {
			formSubmitActionMethodName = null;
			_editableAssetDictionary = null;
			_hiddenAssetDictionary = null;
			_aAsset = null;
			_assetModificationHandler = null;
			_assetPermission = null;
			_preference = null;
			_cachesNeedClearing = false;
		}
	}
	/**
	 * If a bulk action selector and a method name are both set when the action phase runs, that
	 * method's result becomes the response and normal dispatch is skipped. Otherwise the
	 * superclass handles the request as usual.
	 */
	public WOActionResults invokeAction( WORequest aRequest, WOContext aContext) {
			if (bulkActionSelectorInstance != null &&
					!MDSUtils.isEmptyOrNullString(formSubmitActionMethodName)) {
				try {				
					// Key-value coding on a method name calls the selector's no-argument method of
					// that name. An unknown name is rethrown as a RuntimeException naming the
					// method.
					return (WOComponent)bulkActionSelectorInstance
																						.valueForKey(formSubmitActionMethodName);
				} catch (NSKeyValueCoding.UnknownKeyException e) {
					throw new RuntimeException("Attempt to call non-existent method: "
							+ formSubmitActionMethodName 
							+ "() in BulkActionSelector.java."
				);
				}
			}
			return super.invokeAction( aRequest, aContext);
	}
	/**
	 * Order matters. Caches are cleared first so filterPopups sees the current bound asset, the
	 * display group is dropped so bulkActionDG reads its binding again, and the flag is set again
	 * only after rendering.
	 */
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		clearCaches();
		filterPopups();
		_bulkActionDG = null;
		super.appendToResponse(aResponse, aContext);
		_cachesNeedClearing = true;
	}
	private WODisplayGroup _bulkActionDG = null;
	/**
	 * Uses the bound display group when there is one. Otherwise it builds a local one from the
	 * session's asset bulk actions with nothing selected. Either way the group is kept until the
	 * next appendToResponse.
	 */
	public WODisplayGroup bulkActionDG() {
		if(_bulkActionDG == null) {
			_bulkActionDG = (WODisplayGroup)valueForBinding(_BULK_ACTION_DG_KEY);
			if(_bulkActionDG == null) {
				_initBulkActionDG();
			}
		}
		return _bulkActionDG;
	}
	private void _initBulkActionDG() {
		_bulkActionDG = new WODisplayGroup();
		_bulkActionDG.setObjectArray(((Session)session()).assetBulkActions());
		_bulkActionDG.setSelectedObject(null);
	}
	/**
	 * Not touched by clearCaches, so a typed purchase order number survives across request cycles
	 * until a save returns true and clears it.
	 */
	private String _aPurchaseOrderNumber;
	public String aPurchaseOrderNumber() {
		return _aPurchaseOrderNumber;
	}
	public void setAPurchaseOrderNumber(String value) {
		_aPurchaseOrderNumber = value;
	}
	public AssetType selectedAssetType() {
		return (AssetType)valueForBinding(_SELECTED_ASSET_TYPE_KEY);
	}
	public void setSelectedAssetType(AssetType newSelectedAssetType) {
		setValueForBinding(newSelectedAssetType, _SELECTED_ASSET_TYPE_KEY);
	}
	/**
	 * Returns the bound value as is, which is null when the binding supplies nothing.
	 */
	public Boolean firstView() {
		Boolean firstView = (Boolean)valueForBinding(_FIRST_VIEW_KEY);
		_logger.debug("AssetBasics.firstView() = " + firstView);
		return firstView;
	}
	public void setFirstView(Boolean newFirstView) {
		setValueForBinding(newFirstView, _FIRST_VIEW_KEY);
	}
	/**
	 * A non-admin user whose limitTicketView equals 1 sees only the locations linked to their own
	 * tech record, fetched into this editing context. Everyone else, including admins, gets the
	 * full superclass list. A null limitTicketView takes the full-list branch.
	 */
	public NSArray locationArray() {
	    if (!currentUser.isAdmin() && new Integer(1).equals(currentUser.limitTicketView())) {
	        Tech localTech = (Tech)MDSUtils.localInstanceOfObject(ec(), currentUser);
	        return localTech.locations();
	    } else {
	        return MDSUtils.localInstancesOfObjects(ec(), super.locationArray());
	    }
	
	}
	/**
	 * Copies the superclass lists into this component's editing context, the one that insertAsset
	 * saves, so popup selections belong to the same context as the asset.
	 */
	public NSArray assetTypeArray() {
		return MDSUtils.localInstancesOfObjects(ec(), super.assetTypeArray());
	}
	public NSArray assetStatusArray() {
		return MDSUtils.localInstancesOfObjects(ec(), super.assetStatusArray());
	}
	public NSArray warrantyTypeArray() {
		return MDSUtils.localInstancesOfObjects(ec(), super.warrantyTypeArray());
	}
	public NSArray departmentArray() {
	    return MDSUtils.localInstancesOfObjects(ec(), super.departmentArray());
	}
	public NSArray billingRateArray() {
		return MDSUtils.localInstancesOfObjects(ec(), super.billingRateArray());
	}
	NSMutableDictionary _boundObjectsCache = new NSMutableDictionary();	
	private Preference _preference = null;
	/**
	 * The session preference, copied into this editing context and cached until clearCaches.
	 */
	public Preference preference() {
		if(_preference == null) {
			_preference = (Preference)MDSUtils.localInstanceOfObject(ec(),
																															 ((Session)session()).aPreference());
		}
		return _preference;
	}
	private AssetPermission _assetPermission = null;
	/**
	 * Derived from the cached preference and cleared with it, so the two stay consistent within a
	 * cycle.
	 */
	public AssetPermission assetPermission() {
		if(_assetPermission == null) {
			_assetPermission = preference().assetPermission();
		}
		return _assetPermission;
	}
	private NSDictionary _hiddenAssetDictionary = null;
	/**
	 * The flag passed on is true for admins. For anyone else it is true only while the asset is
	 * still new, so a non-admin editing a saved asset passes false.
	 */
	public NSDictionary hiddenAssetDictionary() {
		if (_hiddenAssetDictionary == null) {
			boolean hideNoAttributes;
			if(currentTech.isAdmin()) {
				hideNoAttributes = true;
			} else {
				hideNoAttributes = aAsset().isNew();
			}
			_hiddenAssetDictionary = assetPermission()
																		.generateIsHiddenDictionary(hideNoAttributes);
		}
		return _hiddenAssetDictionary;
	}

	private NSDictionary _editableAssetDictionary = null;
	/**
	 * Same rule as the hidden dictionary. Example: a non-admin opening a new asset passes true,
	 * but the same user opening a saved asset passes false, so the permission object alone decides
	 * what is editable.
	 */
	public NSDictionary editableAssetDictionary() {
		if (_editableAssetDictionary == null) {
			boolean allAttributesEditable = false;
			if(currentTech.isAdmin()) {
				allAttributesEditable = true;
			} else {
				allAttributesEditable = aAsset().isNew();
			}
			_editableAssetDictionary = assetPermission()
																		.generateIsEditableDictionary(allAttributesEditable);
		}
		return _editableAssetDictionary;
	}

	public AssetBasics(WOContext context) {
        super(context);
    }
	public NSMutableDictionary historyDict() {
	    return (NSMutableDictionary)valueForBinding(_HISTORY_DICT_KEY);
	}
	/**
	 * Hidden unless the user's editAsset value equals 1, so a null or any other value hides the
	 * toggle.
	 */
	public boolean hideToggle() {
		return !(new Integer(1).equals(currentUser.editAsset()));
	}

	private Asset _aAsset = null;
	/**
	 * Read from the binding on first use and cached until clearCaches. Several methods below
	 * dereference it without a null check.
	 */
	public Asset aAsset() {
		if (_aAsset == null) {
			_aAsset = (Asset)valueForBinding(_ASSET_KEY);
		}
		return _aAsset;
	}
	private AssetModificationHandler _assetModificationHandler = null;
	public AssetModificationHandler assetModificationHandler() {
		if(_assetModificationHandler == null) {
			_assetModificationHandler = (AssetModificationHandler)
																						valueForBinding(_ASSET_MODIFICATION_HANDLER_KEY);
		}
		return _assetModificationHandler;
	}
	/**
	 * Uses the selected type's sorted models, or every model when no type is selected.
	 */
	public void filterModels() {
		if (selectedAssetType() != null) {
			filteredModelArray = MDSUtils.localInstancesOfObjects(ec(),
					selectedAssetType().sortedModels());
		} else {
			filteredModelArray = MDSUtils.localInstancesOfObjects(ec(), modelArray());
		}
	}
	public WOComponent toggleRelation() {
		assetModificationHandler().toggleRelation();
		return null;
	}	
	/**
	 * Rooms come from the asset's location, or an empty list when it has none. If the asset has a
	 * model but no type is selected, the model's type is written to the binding first, so
	 * filterModels then narrows the models to that type. Returns null to redisplay the page.
	 */
	public WOComponent filterPopups() {
		// Set filteredRoomArray...
		if (aAsset().location() != null) {
			filteredRoomArray = aAsset().location().sortedRooms();
		} else {
			filteredRoomArray = new NSArray();
		}
		// Update selectedAssetType...
		if (aAsset().model() != null && selectedAssetType() == null) {
			setValueForBinding(aAsset().model().assettype(), _SELECTED_ASSET_TYPE_KEY);
		}
		// ...then filtermodels
		filterModels();

		return null;
	}

	public WarrantyType aWarrantyType() {
		return aWarrantyType;
	}
	public void setAWarrantyType(WarrantyType newAWarrantyType) {
		aWarrantyType = newAWarrantyType;
	}
	/**
	 * These three actions only put an error in the dialog and return null, so the same page
	 * redisplays with the message.
	 */
	public WOComponent assetIsParent() {
		dialogMessageObject().displayErrorMessage(
				"This asset cannot be made a child -- it is already a parent asset with children.");
		return null;
	}
	public WOComponent noChildAsset() {
		dialogMessageObject().displayErrorMessage(
				"There is no asset with Child Asset number you provided.");
		return null;
	}
	public WOComponent noParentAsset() {
		dialogMessageObject().displayErrorMessage(
				"There is no asset with Parent Asset number you provided.");
		return null;
	}
	public boolean childDefaultAction() {
		return childDefaultAction;
	}
	public void setChildDefaultAction(boolean newChildDefaultAction) {
		childDefaultAction = newChildDefaultAction;
	}
	/**
	 * Always returns null, so the outcome is reported only through the dialog message. An error at
	 * any check aborts before anything is committed.
	 */
	public WOComponent insertAsset() {
		// Save new asset
		Asset aAsset = aAsset();
		// ############################################################################
		// ##   Do some sanity checks on our data, and that all required fields were completed
		try {
			// Either exception type aborts the insert with its message. Unlike _saveChanges, no
			// tab is switched here.
			assetModificationHandler().checkForRequiredValues(assetPermission(), 
					aPurchaseOrderNumber(),
                    ((Session)session()).translationDict());
		} catch (AssetModificationHandler.AssetBasicsException e) {
			dialogMessageObject().displayErrorMessage(e.getMessage());
			return null;
		} catch (AssetModificationHandler.AssetDetailException e) {
			dialogMessageObject().displayErrorMessage(e.getMessage());
			return null;
		}

		// #########################################################
		// ################ Check if we need to set a warranty type
		// #########################################################

		// Check if user wants to add a new asset with a purchase date but no
		// warranty
		if (aAsset.warrantyType() == null && aAsset.purchaseDate() != null) {
			// Use the default warranty from the model
			if(aAsset.model().warrantyType() == null) {
				// ask the user to choose one
				dialogMessageObject().displayErrorMessage(
						"This model does not have a default warranty set.  Please choose a warranty type from the popup menu.");
				// The user is sent to the Asset Details tab to pick a warranty, and nothing is
				// saved.
				setValueForBinding("Asset Details", _SELECTED_TAB_NAME_KEY);
				return null;
			} else {
				aAsset.setWarrantyType(aAsset.model().warrantyType());
			}
		}
		// #########################################################
		// ###   Do some uniqueness checks
		//
		// Try to find an asset with the same asset number...
		try {
 			// Looks up an asset of the same subscriber with the same asset number through the
 			// named "Assets" fetch specification. A match aborts the insert. If the lookup throws,
 			// this check is skipped and the insert goes on.
 			NSMutableDictionary bindings = new NSMutableDictionary();
  		bindings.setObjectForKey(((Session)session()).subscriber().id(),
  									 										"subscriberId");
			bindings.setObjectForKey(aAsset.assetNumber(), "assetNumber");
			Asset tempAsset = (Asset)MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(
                    ec(), 
                    "Asset", 
                    "Assets", 
                    bindings);
			if ( tempAsset != null) {
				// alert
         dialogMessageObject().displayErrorMessage("This Asset Number is already in use.");
         return null;
			}
		} catch (Exception e) {
			 setShowMessage(false); // todo: make this better
		}
		// Try to find an asset with the same serial number...
		if (aAsset.serialNumber() != null) {
			try {
	 			NSMutableDictionary bindings = new NSMutableDictionary();
                bindings.setObjectForKey(
                		((Session)session()).subscriber().id(), "subscriberId");
				bindings.setObjectForKey(aAsset.serialNumber(), "serialNumber");
				Asset tempAsset = (Asset)MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(
		                ec(), 
		                "Asset", 
		                "Assets", 
		                bindings);
				if ( tempAsset != null) {
					// alert
		         dialogMessageObject().displayErrorMessage("This Serial Number is already in use.");
		         return null;
				}
			} catch (Exception e) {
				 setShowMessage(false); // todo: make this better
			}
		}
	
		// ################## INSERT ASSET #########################
        // ##### Set up history information before saving ##########
		assetModificationHandler().createHistoryEntry("Created asset entry");
		try {
			// First commit. On failure the error is logged and shown, and the detail save, the
			// display group insert and the parent update are all skipped.
			ec().saveChanges();
		} catch (Exception ex) {
			_logger.error("Error in intitial asset insert " + ex);
			dialogMessageObject().displayErrorMessage("Error inserting asset: " + ex);
			return null;
		}
		currentAssetNumber = aAsset.assetNumber();
		// Puts the new asset first in the detail list so it shows at the top.
		detailItemDG().insertObjectAtIndex(aAsset, 0);	// add asset to detailItem DG
		assetModificationHandler().updateHistoryDict(historyDict());
		try {
			// Second phase: the handler saves the details, and a true result clears the purchase
			// order field. The asset itself is already committed at this point, so a detail
			// failure is shown only as a warning and processing continues.
			boolean clearAPurchaseOrderNumber = assetModificationHandler().checkDetailsAndSaveChanges(aPurchaseOrderNumber());
			dialogMessageObject().displayInfoMessage("The Asset was saved successfully.");
			if (clearAPurchaseOrderNumber) { setAPurchaseOrderNumber(null); }
		} catch (AssetModificationHandler.AssetDetailException e) {
			dialogMessageObject().displayWarningMessage(e.getMessage());
		}
		// *********************************************************
		if (Boolean.TRUE.equals(searchResultsHandledExternally())) {
			// make it the asset relation for it's parent
			parentObject().takeValueForKey(
					(Asset)EOUtilities.localInstanceOfObject(parentObject().editingContext(), 
							aAsset),
					"asset");
			// from where the search was initiated
			parentObject().takeValueForKey(Boolean.TRUE, "assigningNewEntity");
			// set to true to close the window after saving changes
			setValueForBinding(Boolean.TRUE, _HIDE_WINDOW_KEY);
		}
		// In the external-search case the asset was set on the parent in the parent's own editing
		// context, and hideWindow was bound to true so the window closes.
		return null;
	}
	public EOEnterpriseObject parentObject() {
		return (EOEnterpriseObject)valueForBinding(_PARENT_OBJECT_KEY);
	}
	public WOComponent save() {		
	    // Plain save, with the purchase order check flag off.
	    return _saveChanges(false);
	}
	/**
	 * save always returns null, so success is judged by whether the dialog is showing an error.
	 * Only then is the selection cleared and firstView set back to true for the next entry.
	 */
	public WOComponent saveAndNew() {
		save();
		if(!dialogMessageObject().isShowingErrorMessage()) {
			detailItemDG().setSelectedObject(null);
			dialogMessageObject().appendInfoMessage("<br>Editing new Asset.");
			setValueForBinding(Boolean.TRUE, _FIRST_VIEW_KEY);
		}
		return null;
	}
	/**
	 * New assets go to insertAsset, which ignores withPOCheck. For an existing asset the handler
	 * does the checks and the save, and a true result clears the purchase order field. A failure
	 * switches to the tab that matches the exception's part: Asset Basics or Asset Details.
	 */
	protected WOComponent _saveChanges(boolean withPOCheck) {
	    if (aAsset().isNew()) {
	    	_logger.info("isNew");
	    	insertAsset();
	    	return null;
	    }
		// #########################################################
		// ##   Do some sanity checks on our data, and that all required fields were completed

		try {
			boolean clearAPurchaseOrderNumber = assetModificationHandler().saveChanges(
					assetPermission(), 
					aPurchaseOrderNumber(), 
					historyDict(),
                    ((Session)session()).translationDict(),
					withPOCheck);
			if (clearAPurchaseOrderNumber) { setAPurchaseOrderNumber(null); }
		} catch (AssetModificationHandler.AssetBasicsException e) {
			dialogMessageObject().displayErrorMessage(e.getMessage());
			setValueForBinding("Asset Basics", _SELECTED_TAB_NAME_KEY);
			return null;
		} catch (AssetModificationHandler.AssetDetailException e) {
			dialogMessageObject().displayErrorMessage(e.getMessage());
			setValueForBinding("Asset Details", _SELECTED_TAB_NAME_KEY);
			return null;
		}
		// When the caller handles the search, the saved asset is copied into the parent's editing
		// context, set under "asset", and the window is flagged to close. The success message is
		// shown only in the other case.
		if (Boolean.TRUE.equals(searchResultsHandledExternally())) {
			// make it the asset relation for it's parent
			parentObject().takeValueForKey(
					(Asset)EOUtilities.localInstanceOfObject(parentObject().editingContext(), 
							aAsset()),
					"asset");
			// set to true to close the window after saving changes
			setValueForBinding(Boolean.TRUE, _HIDE_WINDOW_KEY);
			// from where the search was initiated
			parentObject().takeValueForKey(Boolean.TRUE, "assigningNewEntity");
		} else {
			dialogMessageObject().displayInfoMessage("The Asset was saved successfully.");
		}
		return null;
	}

	/**
	 * May return null if the binding is unset. Callers compare against Boolean.TRUE, so null
	 * counts as false.
	 */
	public Boolean searchResultsHandledExternally() {
		return (Boolean)valueForBinding(_SEARCH_RESULTS_EXTERNAL_KEY);
	}	
	/**
	 * Runs the parent component's action named by the duplicateAction binding, then redisplays
	 * this page.
	 */
	public WOComponent duplicateAsset() {
		performParentAction((String)valueForBinding(_DUPLICATE_ACTION_KEY));
		return null;
	}
	public String serviceContractString() { return serviceContractString; }
	public void setServiceContractString(String newServiceContractString) {
		serviceContractString = newServiceContractString;
	}

	/**
	 * True only when the asset-number permission equals EDIT or REQUIRED. Any other value,
	 * including null, makes the field read-only.
	 */
	public boolean assetNumberEditable() {
		Number editAssetNumberPermission = assetPermission().assetNumber();
		return Permission.EDIT.equals(editAssetNumberPermission) ||
					Permission.REQUIRED.equals(editAssetNumberPermission);
	}

	/**
	 * Passes the client held in aClientToAdd to the handler. removeClient does the same with
	 * aClient.
	 */
	public WOComponent addClient() {
		assetModificationHandler().addClient(aClientToAdd);
		return null;
	}
	public WOComponent removeClient() {
		assetModificationHandler().removeClient(aClient);
		return null;
	}
	/**
	 * Returns a new preview component for the current asset, so the response becomes that page
	 * instead of this one.
	 */
	public WOComponent showAssetAlertEmailPreview() {
		AssetEmailPreview preview = new AssetEmailPreview(context());
		preview.setAsset(aAsset());
		return preview;
	}
}
