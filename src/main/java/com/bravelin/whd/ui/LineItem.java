/*
 * Manages the line items of the purchase order selected in detailItemDG: listing, duplicating,
 * deleting, and editing or creating an item with an optional link to an asset by its asset number.
 * The editor state lives in fields: aPOItem is the row an action came from, aPOItemToEdit is the
 * item in the editor, and showLineItemEditor controls the editor. That flag is passed to the
 * parent through the "editingLineItem" binding on each render. Model choices are fetched again on
 * each render, limited to the subscriber and, when one is set, to selectedAssetType through
 * modelBindings, which filterAssetType keeps in step.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.whd.Asset;
import com.bravelin.whd.AssetType;
import com.bravelin.whd.Model;
import com.bravelin.whd.POItem;
import com.bravelin.whd.PurchaseOrder;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

public class LineItem extends DetailComponent {
	// STATIC MEMBERS
	
	protected static Logger _logger = LoggerUtils.getLogger(LineItem.class);
	// INSTANCE MEMBERS
	public POItem aPOItem;
	public boolean showLineItemEditor;
	public Model aModel;
	public POItem aPOItemToEdit;
	public String aAssetNumber;
	public boolean isNewLineItem;
	public Asset tempAsset;
	public float lineItemTotal;
	public PurchaseOrder tempPO;
	public boolean defaultAction;
	public AssetType aAssetType;
	public AssetType selectedAssetType;
    public NSArray aModelArray;
	
    public NSMutableDictionary modelBindings = new NSMutableDictionary();
    // METHODS
	
	public LineItem(WOContext context) {
		// Both dictionaries get the subscriber id when the component is built, so asset and model
		// fetches are limited to that subscriber; this needs a session that already has a
		// subscriber.
		super(context);
		bindings.setObjectForKey(((Session)session()).subscriber().id(), "subscriberId");
		modelBindings.setObjectForKey(((Session)session()).subscriber().id(), "subscriberId");
	}
	
	public void appendToResponse(WOResponse r, WOContext c) {
		if (this.listPanel == null) {
			this.listPanel = new ListPanel("LineItems", this.currentTech(), this.listDG, (Session) this.session());
		}
        
        // filterAssetType must run before the fetch so the "assetType" key matches the current
        // selectedAssetType; with none selected the key is removed and all of the subscriber's
        // models are fetched.
        filterAssetType();
        aModelArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings (ec(), "Model", "Models", modelBindings);

		// The editor flag is copied to the "editingLineItem" binding on every render, so the
		// parent can tell whether a line item is being edited.
		if (showLineItemEditor()) {
			setValueForBinding(true, "editingLineItem");
		} else {	
			setValueForBinding(false, "editingLineItem");
		}
		super.appendToResponse(r,c);
	}
	
	public boolean synchronizesVariablesWithBindings() { return false; }
	
	public Boolean editingLineItem() {
		return (Boolean)valueForBinding("editingLineItem");
	}
	
	public boolean editMode() {
		// The binding must give a Boolean; a null value makes the unboxing throw a
		// NullPointerException.
		return ((Boolean)valueForBinding("editMode")).booleanValue();
	}
	
	public WODisplayGroup listDG() {
		// Each call reloads the display group from the current order's poItems, so inserts and
		// deletes show up without a separate refresh.
		listDG.setObjectArray(aPurchaseOrder().poItems());
		return listDG;
	}
	
	public PurchaseOrder aPurchaseOrder() {
		return (PurchaseOrder)detailItemDG().selectedObject();
	}

	public boolean showMessage() {
		return showMessage;
	}
	public void setShowMessage(boolean newShowMessage) {
		showMessage = newShowMessage;
	}
	public PurchaseOrder tempPO() {
		return tempPO;
	}
	public void setTempPO(PurchaseOrder newTempPO) {
		tempPO = newTempPO;
	}
	// UI METHODS
	public WOComponent cancelLineItem() {
		// revert drops every pending change in ec(), not only those made to the line item.
		ec().revert();
			setShowLineItemEditor(false);
			setShowMessage(false);
        return null;
	}
	
	public WOComponent deleteLineItem() {
		// The asset link is cleared and saved first, so the asset no longer points at the item
		// when the item is deleted; refreshing the asset reloads its saved state.
		if (aPOItem.asset() != null) { 
			aPOItem.asset().setPoItem(null);
			ec().saveChanges();
			ec().refreshObject(aPOItem.asset());
		}		
		ec().deleteObject(aPOItem);
		ec().saveChanges();
		// Refreshing the order after the save reloads poItems, so the deleted item drops out of
		// the list.
		ec().refreshObject(aPurchaseOrder());
		
        return null;
	}
	
	/**
	 * The copy takes the model, price, vendor item id and subscriber, but not the asset link, and
	 * it is saved at once.
	 */
	public WOComponent duplicateLineItem() {
		POItem newItem = new POItem();
		ec().insertObject(newItem);
		aPurchaseOrder().addObjectToBothSidesOfRelationshipWithKey(newItem,"poItems");
		newItem.setModel(aPOItem.model());
		newItem.setPrice(aPOItem.price());
		newItem.setVendorItemId(aPOItem.vendorItemId());
		newItem.setSubscriber(aPOItem.subscriber());
		
		ec().saveChanges();
		
		return null;
	}
	
	public WOComponent editLineItem() { 
		setAPOItemToEdit(aPOItem);
		if (aPOItem.asset() != null) {
			setAAssetNumber(aPOItem.asset().assetNumber().toString());
		} else {
			setAAssetNumber(null);
		}
        // selectedAssetType follows the item's model so the model menu is filtered to its type;
        // setAPOItemToEdit filtered with the old value, and appendToResponse filters again before
        // fetching.
        if (aPOItem.model() != null){
            selectedAssetType = aPOItem.model().assettype();
		}
		else selectedAssetType = null;
		setShowLineItemEditor(true);
		setIsNewLineItem(false);
		setShowMessage(false);
		return null;
	}
	public WOComponent insertNewLineItem () { 
		// With an asset number, any exception from the lookup is reported as "not found"; the
		// item's model is then taken from the asset. Without a number, a model must already be
		// chosen.
		if  (aAssetNumber != null) {
			try	{
				bindings.setObjectForKey(this.aAssetNumber, "assetNumber");
				setTempAsset((Asset)MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(ec(), "Asset", "Assets", bindings));
			} catch (Exception ex) {
				dialogMessageObject().displayErrorMessage("No Asset with this number is in the system.");
				return null;
			}
			// An asset that already belongs to a purchase order is accepted only when it is the
			// asset already linked to this item.
			if (tempAsset.purchaseorder() != null && !tempAsset.equals(aPOItemToEdit.asset())) {
				dialogMessageObject().displayErrorMessage("This Asset Number is already used in a PO.");
				return null;
			}

			aPOItemToEdit.addObjectToBothSidesOfRelationshipWithKey(tempAsset, "asset");
			aPOItemToEdit.setModel(tempAsset.model());
			// The asset's purchase date is set to the order's invoice date each time it is linked.
			tempAsset.setPurchaseDate(aPurchaseOrder().invoiceDate());
			tempAsset.addObjectToBothSidesOfRelationshipWithKey(aPOItemToEdit, "poItem");

		} else if (aPOItemToEdit.model() == null) {
			dialogMessageObject().displayErrorMessage("You must choose a Model for the Line Item.");
            setAAssetType(null);
			return null;
		}

		try {
			// The item is inserted into ec() only after validation passes. If saving fails, the
			// error is logged and shown, pending changes are reverted, and the editor stays open.
			ec().insertObject(aPOItemToEdit);
			aPOItemToEdit.setSubscriber(((Session)session()).subscriber());
			aPurchaseOrder().addObjectToBothSidesOfRelationshipWithKey(aPOItemToEdit,"poItems");
			ec().saveChanges();
		}
		catch (Exception ex) {
			_logger.error("Caught Exception inserting line item " + ex);
			ec().revert();
			dialogMessageObject().displayErrorMessage("The Line Item could not be saved.");
		return null;
		}
		setShowMessage(false);
		setShowLineItemEditor(false);
		return null;
	}
	
	public Asset tempAsset() {
		return tempAsset;
	}
	public void setTempAsset(Asset newTempAsset) {
		tempAsset = newTempAsset;
	}
	public WOComponent saveLineItem() { 
		new POItem();
		_logger.debug("aAssetNumber = " + aAssetNumber);
		if (aAssetNumber != null){
			try	{
				bindings.setObjectForKey(this.aAssetNumber, "assetNumber");
				setTempAsset((Asset)MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(ec(), "Asset", "Assets", bindings));
			} catch (Exception ex) {
				dialogMessageObject().displayErrorMessage("No Asset with this number is in the system.");
				return null;
			}
			if (tempAsset.purchaseorder() != null && !tempAsset.equals(aPOItemToEdit.asset())) {
				dialogMessageObject().displayErrorMessage("This Asset Number is already used in a PO.");
				return null;
			}
			// The models are compared as object references; on a mismatch every pending change in
			// ec() is reverted.
			if (aPOItemToEdit.model() != tempAsset.model()) {
				dialogMessageObject().displayErrorMessage("This Asset Type does not match the Asset Number supplied.");
				ec().revert();
				return null;
			}
			// The old asset is unlinked first so it no longer points at this item once the new
			// asset is linked.
			Asset existingAsset = aPOItemToEdit.asset();
			if (existingAsset != null) {
				existingAsset.removeObjectFromBothSidesOfRelationshipWithKey(aPOItemToEdit, "poItem");
			}
			
			aPOItemToEdit.addObjectToBothSidesOfRelationshipWithKey(tempAsset, "asset");
			tempAsset.setPurchaseDate(aPurchaseOrder().invoiceDate());
			tempAsset.addObjectToBothSidesOfRelationshipWithKey(aPOItemToEdit, "poItem");
		}
		else if (aAssetNumber == null && aPOItemToEdit.asset() != null) {
			// The asset side is unlinked first because the next line still needs
			// aPOItemToEdit.asset() to name the asset being removed.
			aPOItemToEdit.asset().removeObjectFromBothSidesOfRelationshipWithKey(aPOItemToEdit,"poItem");
			aPOItemToEdit.removeObjectFromBothSidesOfRelationshipWithKey(aPOItemToEdit.asset(),"asset");
		}
		// An exception from this save is not caught here, and the editor is then left open because
		// the next line is not reached.
		ec().saveChanges();
		setShowLineItemEditor(false);
		return null;
	}
	public boolean isNewLineItem() {
		return isNewLineItem;
	}
	public void setIsNewLineItem(boolean newIsNewLineItem) {
		isNewLineItem = newIsNewLineItem;
	}
	public POItem aPOItemToEdit() {
		return aPOItemToEdit;
	}
	public void setAPOItemToEdit(POItem newAPOItemToEdit) {
		aPOItemToEdit = newAPOItemToEdit;
        // Updates modelBindings from the current selectedAssetType whenever a new item is put in
        // the editor.
        filterAssetType();
	}
	public POItem aPOItem() {
		return aPOItem;
	}
	public void setAPOItem(POItem newAPOItem) {
		aPOItem = newAPOItem;
	}
	public WOComponent createNewLineItem() {
		setShowLineItemEditor(true);
		// The new item is not inserted into ec() here; insertNewLineItem inserts it only after
		// validation passes.
		setAPOItemToEdit(new POItem());
		setAModel(null);
		setAAssetNumber(null);
		setIsNewLineItem(true);
		setShowMessage(false);
        selectedAssetType = null;
		return null;
	}
	
	public boolean showLineItemEditor() {
		return showLineItemEditor;
	}
	public void setShowLineItemEditor( boolean newShowLineItemEditor) {
		showLineItemEditor = newShowLineItemEditor;
	}
	public Model aModel() {
		return aModel;
	}
	public void setAModel(Model newAModel) {
		aModel = newAModel;
	}
	public String aAssetNumber() {
		return aAssetNumber;
	}
	public void setAAssetNumber(String newAAssetNumber) {
		aAssetNumber = newAAssetNumber;
	}
	public AssetType aAssetType () {
		return aAssetType;
	}
	public void setAAssetType(AssetType newAAssetType) {
		aAssetType = newAAssetType;
	}
	public WOComponent filterAssetType() {
		// Returns null, so when used as an action the same page is drawn again with the updated
		// filter.
		if (selectedAssetType != null) {
			modelBindings.setObjectForKey(selectedAssetType, "assetType");
		} else {
			modelBindings.removeObjectForKey("assetType");		
		}
		return null;
    }
}
