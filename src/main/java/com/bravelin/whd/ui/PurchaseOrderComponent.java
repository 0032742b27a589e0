/*
 * Edits the purchase order selected in detailItemDG, with actions to validate and save it, save
 * and start a new order, flag an order deleted, and manage attachments. Saving requires a PO
 * number and a vendor, and rejects a number already used by another order; results are reported
 * through dialogMessageObject, and saveAndNew reads its error state to decide whether to continue.
 * Two client lookups fill originatorDG and deliverToDG from the Clients fetch, and their reset
 * actions assign the chosen client and close the panel. The order's type switches between 1 and 2,
 * and lease types are shown only for type 2.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.LeaseType;
import com.bravelin.whd.POAttachment;
import com.bravelin.whd.PurchaseOrder;
import com.bravelin.whd.Vendor;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;

public class PurchaseOrderComponent extends DetailComponent
{
	public Vendor aVendor;
	public PurchaseOrder tempPO;
	public boolean originatorLookup;
	public Client aClient, aClientOriginator, tempOriginator;
	public boolean showLineItemEditor, deliverToLookup; 
	public Client aDeliverToClient;
	public boolean lineItemDefaultAction, displayLeaseTypes;
	public LeaseType aLeaseType;
	public String originatorLastName, deliverToLastName;
		
	public WODisplayGroup originatorDG = new WODisplayGroup();
	public WODisplayGroup deliverToDG = new WODisplayGroup();
		
	public NSArray originatorArray, deliverToArray;
	
	public POAttachment aPOAttachment;
	public boolean editingLineItem;
	
  
    public PurchaseOrderComponent(WOContext context) {
        super(context);
    }

	public boolean synchronizesVariablesWithBindings() {
		return false;
	}
	
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Recomputed on every render from the order's type: only type 2 shows lease types, and a
		// null type hides them.
		if ((new Integer(2)).equals(aPurchaseOrder().type()))
			displayLeaseTypes = true;
		else
			displayLeaseTypes = false;
		// A new order is forced into edit mode before rendering; an existing order keeps whatever
		// editMode already holds.
		if (isNew())
			editMode = true;
		super.appendToResponse(aResponse, aContext);
	}
   

	public PurchaseOrder aPurchaseOrder() {
		return (PurchaseOrder)detailItemDG().selectedObject();
	}
	
	/**
	 * Fetches by the order's number through the PurchaseOrders fetch specification, and counts a
	 * match as a duplicate only if it is a different object, so saving the same order again
	 * passes. Any exception during the fetch is treated as no duplicate.
	 */
	public boolean duplicatePurchaseOrder() {
		PurchaseOrder poWithSameNumber = new PurchaseOrder();
		boolean duplicate = false;
		try {
			// Check for duplicate PO number
			NSMutableDictionary bindings = new NSMutableDictionary(bindings());
			bindings.setObjectForKey(aPurchaseOrder().purchaseOrderNumber(),"purchaseOrderNumber");				
			poWithSameNumber = (PurchaseOrder)MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(ec(),"PurchaseOrder","PurchaseOrders",bindings);
			if ((poWithSameNumber != null) && (!aPurchaseOrder().equals(poWithSameNumber)))
				duplicate = true;
		} catch (Exception ex) {
			duplicate = false;
		}	
		return (duplicate);
	}

	
	public WOComponent save() {	
		// A validation failure or a save error returns null with an error message and leaves the
		// changes unsaved in the editing context.
		if ((aPurchaseOrder().purchaseOrderNumber() == null) || (aPurchaseOrder().vendor() == null)) {
			dialogMessageObject().displayErrorMessage("You must supply both a PO Number and a Vendor.");
			return null;
		}
		
		if (duplicatePurchaseOrder()) {
			dialogMessageObject().displayErrorMessage("A PO with this number already exists.");
			return null;
		}
		
		try {
			ec().saveChanges();
		} catch (Exception ex) {
			_logger.error("ERROR while saving record: " + ex, ex);
			dialogMessageObject().displayErrorMessage("There was a problem saving the record: " + ex);
			return null;
		}
		dialogMessageObject().displayInfoMessage("The PO was saved successfully.");
		return null;
	}

	public WOComponent saveAndNew() {
		// save reports failure only through the dialog's error state, so that check decides
		// whether a fresh order replaces the selection.
		save();
		if (!dialogMessageObject().isShowingErrorMessage()) {
			PurchaseOrder aPurchaseOrder = new PurchaseOrder();
			ec().insertObject(aPurchaseOrder);
			aPurchaseOrder.setSubscriber(subscriber());
			detailItemDG().setSelectedObject(aPurchaseOrder);
			dialogMessageObject().appendInfoMessage("<br>Editing new Purchase Order.");
		}
		return null;
	}				
	       
	public boolean isNew() {
		return aPurchaseOrder().isNew();
	}
	
	public void setIsNew(boolean newIsNew) {
		isNew = newIsNew;
	}

	public boolean defaultAction() {
		return (defaultAction);
	}
	
	public WOComponent lookupOriginator() {
		originatorLookup = true;
		originatorDG.queryMatch().removeAllObjects();
		NSMutableDictionary searchBindings = new NSMutableDictionary(bindings());
		if (originatorLastName != null)
			searchBindings.setObjectForKey(originatorLastName,"lastName");
		// With no last name entered, the bindings lack lastName, so the fetch runs with only the
		// component's bindings().
		originatorDG.setObjectArray(EOUtilities.objectsWithFetchSpecificationAndBindings(ec(),"Client","Clients",searchBindings));
		originatorDG.setNumberOfObjectsPerBatch(100);
		return null;
	}
	
	public WOComponent closeOriginatorLookup() {
		originatorLookup = false;
		return null;
	}
	
	public WOComponent resetOriginator() {
		originatorLookup = false;
		// Assigns whatever client aClient holds when the action fires, and closes the lookup.
		aPurchaseOrder().setOriginatorclient(aClient);
		return null;
	}
	
	public WOComponent deletePurchaseOrder() {
		try {
			// Soft delete: the record is only flagged as deleted
			aPurchaseOrder().setDeleted(new Integer(1));
			// The flag is saved before the order leaves the display group, so a failed save
			// returns early and the order stays selected.
			ec().saveChanges();
		} catch (Exception ex) {
			dialogMessageObject().displayErrorMessage("Problem deleting: " + ex);
			return null;
		}
		detailItemDG().deleteSelection();
		cancel();
		return null;
	}
	
	public WOComponent lookupDeliverTo() {
		deliverToLookup = true;
		NSMutableDictionary searchBindings = new NSMutableDictionary(bindings());
		if (deliverToLastName != null)
			searchBindings.setObjectForKey(deliverToLastName,"lastName");
		deliverToDG.setObjectArray(EOUtilities.objectsWithFetchSpecificationAndBindings(ec(),"Client","Clients",searchBindings));
		deliverToDG.setNumberOfObjectsPerBatch(100);
		return null;
	}
	
	public WOComponent resetDeliverTo() {
		deliverToLookup = false;
		aPurchaseOrder().setDelivertoclient(aDeliverToClient);
		return null;
	}

	public WOComponent closeDeliverToLookup() {
		deliverToLookup = false;
		return null;
	}
	
	
	public WOComponent toggleAction() {
		// Type 1 becomes 2. Any other value, null included, becomes 1 and clears the lease type,
		// since lease types are shown only for type 2.
		if ((new Integer(1)).equals(aPurchaseOrder().type())) {
			aPurchaseOrder().setType(new Integer(2));
		} else {
			aPurchaseOrder().setType(new Integer(1));
			aPurchaseOrder().setLeasetype(null);
		}
		return null;
	}
	
	public WOComponent showAttchmentWindow() {
		POAttachmentComponent nextPage = (POAttachmentComponent)pageWithName("POAttachmentComponent");
		nextPage.setAPurchaseOrder(aPurchaseOrder());
		nextPage.setUploadComplete(false);
		nextPage.setDefaultAction(true);
		// Passes this component's editing context to the attachment page under the key "ec".
		MDSUtils.setComponentAssociations(nextPage, new NSDictionary(ec(), "ec"));
		return nextPage;
	}
	
	public WOComponent deleteAttachment() {
		// Unlinks the attachment on both sides of the relationship and deletes it in the editing
		// context; nothing is written until the next save.
		aPurchaseOrder().removeObjectFromBothSidesOfRelationshipWithKey(aPOAttachment,"poAttachments");
		ec().deleteObject(aPOAttachment);
		return null;
	}

	public DownloadFile downloadAttachment() {
		DownloadFile nextPage = (DownloadFile)pageWithName("DownloadFile");
		nextPage.setFilename(aPOAttachment.fileName());
		nextPage.setData(aPOAttachment.fileData());
		return nextPage;
	}
}
