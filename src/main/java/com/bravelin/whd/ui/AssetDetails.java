/*
 * Detail panel for an asset, extending AssetBasics. On a render where the assetDetailFirstView
 * binding is TRUE, it decides whether the purchase date or the PO number field is shown and then
 * clears the flag. Toggle actions switch between those two fields and clear the other one's value.
 * Attachment actions work in the same ec(), so nothing is stored until a save.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.GenericAttachment;
import com.bravelin.whd.WarrantyType;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;

import org.apache.log4j.Logger;

public class AssetDetails extends AssetBasics {

	protected static Logger _logger = LoggerUtils.getLogger(AssetDetails.class);

	// Ivars

	public boolean showPurchaseDate;
	public WarrantyType aWarrantyType;
	public String repairString;
    public NSMutableDictionary POBindings = new NSMutableDictionary();
    private static final String _ASSET_DETAIL_FIRST_VIEW_KEY = "assetDetailFirstView";

	
	public void appendToResponse(WOResponse r, WOContext c)
	{
		// Caches are cleared on every render, before any first-view setup reads asset data.
		clearCaches();
		
		Boolean firstView = (Boolean)valueForBinding(_ASSET_DETAIL_FIRST_VIEW_KEY);
		if (Boolean.TRUE.equals(firstView)) {
			onAssetDetailsFirstView();
		}
		
		super.appendToResponse(r,c);
	}
	
	
	
	/** Constructor */

	public AssetDetails(WOContext context) {
		super(context);
	}

	/** Methods */

	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	NSMutableDictionary _boundObjectsCache = new NSMutableDictionary();

	public  GenericAttachment aGenericAttachment;
	
	// Don't let users hide the following asset ivars if they don't have "editAsset" permission.
	public boolean hideToggle() {
		return !(new Integer(1)).equals(currentUser.editAsset());
	}


	public WOComponent save() {
		return _saveChanges(true);
	}
	
	

	public void onAssetDetailsFirstView() {
		_logger.debug("AssetDetails checkFirstView for " + aAsset().assetNumber());
		_logger.debug("purchaseorder is: " + aAsset().purchaseorder());
		_logger.debug("purchaseDate is: " + aAsset().purchaseDate());
		// The PO number field is seeded from the linked order. The purchase date field is shown
		// only when there is a date and no order.
		setAPurchaseOrderNumber(aAsset().purchaseorder() != null ? aAsset().purchaseorder().purchaseOrderNumber() : null);
		if (aAsset().purchaseorder() == null && aAsset().purchaseDate() != null) {
			_logger.debug("showing purchase Date");
			setAPurchaseOrderNumber(null);
			setShowPurchaseDate(true);
		} else {
			_logger.debug("showing PO number field");
			_logger.debug("  PO number = " + (aAsset().purchaseorder() == null ? "null" : aAsset().purchaseorder().purchaseOrderNumber()));
			setShowPurchaseDate(false);
		}
		// Resetting the binding makes this setup run once, until the parent raises the flag again.
		setValueForBinding(Boolean.FALSE, _ASSET_DETAIL_FIRST_VIEW_KEY);
	}

    public boolean showPurchaseDate() {
        return showPurchaseDate;
    }

    public void setShowPurchaseDate(boolean newShowPurchaseDate) {
    	_logger.debug("in setter newShowPurchaseDate is: " + newShowPurchaseDate);
    	showPurchaseDate = newShowPurchaseDate;
    }

    public WOComponent poToggle() {
        // Switching to the PO field erases the purchase date. Switching to the date field drops
        // the PO item and number, so only one of the two ever holds a value.
        if (showPurchaseDate) {
        	setShowPurchaseDate(false);
            aAsset().setPurchaseDate(null);
        }
        else {
        	_logger.debug("setting showPurchaseDate to true");
        	setShowPurchaseDate(true);
            aAsset().setPoItem(null);
            setAPurchaseOrderNumber(null);
        }
        return null;
    }

    
    public WOComponent purchaseDateSwitch() {
    	_logger.debug("In AssetDetails.purchaseDateSwitch()...");
        showPurchaseDate = true;
        setAPurchaseOrderNumber(null);
        // Unlike poToggle, this also clears the PO item's link back to the asset, so both sides of
        // the relationship are cleared.
        if (aAsset().poItem() != null) {
            aAsset().poItem().setAsset(null);
            aAsset().setPoItem(null);
        }
        return null;
    }

    public WOComponent poNumberSwitch() {
        showPurchaseDate = false;
        aAsset().setPurchaseDate(null);
        return null;
    }

    public String repairString() {
        return repairString;
    }

    public void setRepairString(String newRepairString) {
        repairString = newRepairString;
    }

    public WOComponent auditDateToday() {
        aAsset().setAuditDate(new NSTimestamp());
        return null;
    }

    public WOComponent showAttchmentWindow() {
        AssetAttachmentUpload nextPage = (AssetAttachmentUpload)pageWithName("AssetAttachmentUpload");
        nextPage.setAAsset(aAsset());
        // Passing this panel's editing context puts the uploaded attachment into the same unsaved
        // changes as the asset.
        nextPage.setEc(ec());
        nextPage.setUploadComplete(false);
        nextPage.setDefaultAction(true);
        return nextPage;
    }

    public WOComponent deleteAttachment() {
    	// The attachment is unlinked from both sides and then deleted in ec(); the removal is
    	// stored only when the asset is saved.
    	aAsset().removeObjectFromBothSidesOfRelationshipWithKey(aGenericAttachment, "genericAttachments");
        ec().deleteObject(aGenericAttachment);
        return null;
    }
	
}
