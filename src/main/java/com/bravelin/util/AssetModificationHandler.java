/*
 * Validates and saves edits to one asset in a WebObjects editing context, for the tech given to
 * the constructor. It covers required-field checks, duplicate asset and serial numbers,
 * parent/child links, clients, purchase-order line items, soft deletion and history entries.
 * Callers snapshot old values in a history dictionary, and saveChanges writes change entries by
 * comparing against that snapshot before saving. It then refreshes the snapshot. Failures reach
 * the caller as AssetModificationException subclasses whose messages are meant to be shown to the
 * user. The purchase-order step passes state through the _tempPO, _showErrorMessage and
 * _subMessage fields.
 */
package com.bravelin.util;

import com.bravelin.whd.Asset;
import com.bravelin.whd.AssetHistory;
import com.bravelin.whd.AssetPermission;
import com.bravelin.whd.AssetStatus;
import com.bravelin.whd.Client;
import com.bravelin.whd.CustomField;
import com.bravelin.whd.CustomFieldUtils;
import com.bravelin.whd.Department;
import com.bravelin.whd.Location;
import com.bravelin.whd.POItem;
import com.bravelin.whd.Permission;
import com.bravelin.whd.Preference;
import com.bravelin.whd.PurchaseOrder;
import com.bravelin.whd.Room;
import com.bravelin.whd.Tech;
import com.webobjects.eoaccess.EOObjectNotAvailableException;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class AssetModificationHandler {

	protected static Logger _logger = LoggerUtils.getLogger(AssetModificationHandler.class);

	private Tech dummyVar;


	/**
	 * Every history entry and relationship change is made in this context, and every save commits
	 * it as a whole, so unrelated pending edits in the same context are saved too.
	 */
	private EOEditingContext _ec;
	private Asset _asset;
	private Tech _currentTech;
	/**
	 * Taken from the asset's subscriber at construction; only used to format audit dates in
	 * history text.
	 */
	private Preference _preference;
	/**
	 * Purchase order found by _checkPurchaseOrderAndSave and read afterwards by _cleanupPOAndSave;
	 * it is null when no number was given or no order matched.
	 */
	private PurchaseOrder _tempPO;
	/**
	 * Set by the purchase-order steps; when true, checkDetailsAndSaveChanges throws an
	 * AssetDetailException built from _subMessage.
	 */
	private boolean _showErrorMessage;
	/**
	 * Tail of the "saved successfully, however ..." message; only meaningful while
	 * _showErrorMessage is true.
	 */
	private String _subMessage;


	public AssetModificationHandler(EOEditingContext aEC, Asset anAsset, Tech aTech) {

		_ec = aEC;

		_asset = anAsset;

		_currentTech = aTech;

		// The asset must already have a subscriber with a preference, or construction fails.
		_preference = anAsset.subscriber().preference();

	}




	/**
	 * Base of every exception this handler raises; its message is the text meant for the user's
	 * dialog.
	 */
	public static class AssetModificationException extends Exception {
		public AssetModificationException(String msgForDialogMessageObj) {
			super(msgForDialogMessageObj);
		}

	}


	public Asset asset() {
		return _asset;
	}



	/**
	 * Thrown when a basic asset field is missing or invalid.
	 */
	public static class AssetBasicsException extends AssetModificationException {
		public AssetBasicsException(String msgForDialogMessageObj) {
			super(msgForDialogMessageObj);
		}

	}


	/**
	 * Runs the checks in a fixed order and throws on the first failure: asset number, model,
	 * clients, purchase order, then the permission's own required-field validation. Basics
	 * failures come from the main fields, and detail failures from the purchase order and custom
	 * fields.
	 */
	public void checkForRequiredValues (AssetPermission assetPermission, String aPurchaseOrderNumber, NSDictionary translationDict) throws AssetBasicsException, AssetDetailException {

		if (_asset.assetNumber() == null) {
			throw new AssetBasicsException("Please provide an Asset Number.");
		}


		if (_asset.model() == null) {
			throw new AssetBasicsException("Please enter a Model.");
		}


		// The client and purchase-order rules are enforced only when the permission marks them
		// REQUIRED; any other value, including null, skips them.
		if (Permission.REQUIRED.equals(assetPermission.clients())) {
			if (_asset.clients() == null || _asset.clients().count() < 1) {
				throw new AssetBasicsException("You must add at least one client to this asset.");
			}
		}


		if (Permission.REQUIRED.equals(assetPermission.purchaseorder())) {
			if (aPurchaseOrderNumber == null) {
				throw new AssetDetailException("Purchase Order is a required field.");
			}
			else {
				//
				// check if an order with this number exists.
				//
				NSMutableDictionary bindings = this._bindings().mutableClone();
				// The order lookup is scoped to the asset's subscriber, so a number that exists
				// only for another subscriber counts as missing.
				bindings.setObjectForKey(aPurchaseOrderNumber, "purchaseOrderNumber");

				PurchaseOrder aPurchaseOrder = PurchaseOrder.purchaseOrderForBindings(_ec, bindings);

				if (aPurchaseOrder == null) {
					throw new AssetDetailException("There is no Purchase Order with the value " + aPurchaseOrderNumber + ".  Please check the number and try again.");
				}
			}
		}


		// The permission object reports missing fields with its own exception types. Custom-field
		// gaps are mapped to detail errors and other attributes to basics errors, so the dialog
		// can point to the right section.
		try {
			assetPermission.validateRequiredFields(_currentTech, _asset, translationDict);
		}
		catch (Permission.CustomFieldNotProvidedException e) {

			throw new AssetDetailException(e.getMessage());
		}
		catch (Permission.RequiredAttributeNotProvidedException e) {

			throw new AssetBasicsException(e.getMessage());
		}
	}
	
	



	/**
	 * Thrown when tech attempts to delete asset, but the tech is not permitted
	 * to delete assets.
	 */
	public static class CannotDeleteAssetsException extends AssetModificationException {
		public CannotDeleteAssetsException(String msgForDialogMessageObj) {
			super(msgForDialogMessageObj);
		}

	}


	/**
	 * Soft-deletes the asset. It unlinks related objects, sets the deleted flag to 1, records who
	 * deleted it and saves; the row itself is not removed.
	 */
	public void deleteAsset() throws CannotDeleteAssetsException {

		// Only an allowTechAssetDelete value of exactly 1 permits deletion; 0 or null throws
		// before any change is made.
		if (! new Integer(1).equals(_currentTech.allowTechAssetDelete())) {
			throw new AssetModificationHandler.CannotDeleteAssetsException("Sorry, you do not have permission to delete assets.");
		}
		else {
			_logger.debug("AssetModificationHandler.deleteAsset(): tech delete permission = " + _currentTech.allowTechAssetDeleteBoolean());
		}


		/*
		 * if this is a parent asset remove both sides of the relationship for
		 * every child, otherwise, remove relationships for every parent asset.
		 */

		if (_asset.isParent().intValue() == 1) {
			this._removeChildren();
		}
		else {
			this._removeParents();
		}




		//
		// Remove Client...
		//
		if (_asset.clients() != null && _asset.clients().count() != 0) {
			// Each client is unlinked on both sides, so the clients' own asset lists no longer
			// include this asset.
			Enumeration enumerator = _asset.clients().objectEnumerator();
			while (enumerator.hasMoreElements()) {
				Client aClient = (Client) enumerator.nextElement();
				if (aClient != null) {
					_logger.debug("removing client: " + aClient.lastName());
					_asset.removeObjectFromBothSidesOfRelationshipWithKey(aClient, "clients");
				}
			}
		}



		//
		// Keep the POItem object, just remove its relationship with the asset.
		//
		if (_asset.poItem() != null) {
			// The line item stays in place and only the link to the asset is cleared, so the item
			// can later be matched by the free line item fetch.
			_asset.poItem().setAsset(null);
			_asset.setPoItem(null);
		}



		// mark the asset as deleted instead of removing it
		_asset.setDeleted( new Integer(1) );


		// The history entry is created before the save, so it is committed along with the
		// deletion.
		this.createHistoryEntry( "Deleted by " + _currentTech.firstInitialAndLastName() );





		MDSDatabaseUtils.saveChangesToDatabase(_ec);
		MDSDatabaseUtils.invalidateObject(_asset);

	}





	public static class AssetDetailException extends AssetModificationException {
		public AssetDetailException(String msgForDialogMessageObj) {
			super(msgForDialogMessageObj);
		}

	}








	/**
	 * Runs the full save: parent check, required values, default warranty, duplicate asset and
	 * serial checks, alert resets, location inheritance, history entries and commit. It then
	 * refreshes the history snapshot and, when withPOCheck is true, runs the purchase-order step.
	 * Apart from the exceptions it throws, it returns the flag from that step, which is false when
	 * the step is skipped.
	 */
	public boolean saveChanges(AssetPermission assetPermission, String aPurchaseOrderNumber, NSMutableDictionary historyDict, NSDictionary translationDict, boolean withPOCheck) throws AssetBasicsException, AssetDetailException {
		//
		// Null out the client relationship object. Otherwise, when you remove
		// the client and deselect the default client, the asset continues to
		// show up in the client's list
		//
		_asset.setClient(null);



		//
		// if this is a child without a parent . . . raise exception
		//
		if ((new Integer(1).equals(_asset.isParent())) || (_asset.parents().count() != 0)) {

		}
		else {
			throw new AssetModificationHandler.AssetBasicsException("This child asset must have at least one parent asset.");
		}


		// Only a failure here or in an earlier check leaves the context unsaved; exceptions from
		// the later block surface as AssetBasicsException.
		checkForRequiredValues(assetPermission, aPurchaseOrderNumber, translationDict);




		//
		// Default Warranty
		//
		if (_asset.warrantyType() == null) {
			if (_asset.purchaseDate() != null) {
				if (_asset.model().warrantyType() == null) {
					throw new AssetModificationHandler.AssetDetailException("This model does not have a default warranty.  Please choose a warranty type from the popup menu.");
				}
				else {
					_asset.setWarrantyType(_asset.model().warrantyType());
				}
			}
		}



		//
		// Asset Number
		//
		_logger.debug("Checking asset number for duplication...");
		// Matches are scoped to the subscriber, so the same asset number may be used by different
		// subscribers.
		NSMutableDictionary bindings = this._bindings();
		bindings.setObjectForKey(_asset.assetNumber(), "assetNumber");

		boolean isDup = false;
		NSArray dupAssets = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(_ec, "Asset", "Assets", bindings);
		// Zero matches means no duplicate. A single match is allowed only when it is this asset
		// itself, as when re-saving an existing asset. Two or more matches are always a duplicate,
		// even if one of them is this asset.
		if (dupAssets.count() > 0) {
			if (dupAssets.count() > 1) {
				// dup!
				isDup = true;
			}
			else {
				// dup?
				if (!MDSUtils.eoEqualsEo(_asset, (EOEnterpriseObject)dupAssets.objectAtIndex(0))) {
					isDup = true;
				}
			}
		}
		if (isDup) {
			throw new AssetBasicsException("This Asset Number is already in use.");
		}



		//
		// Serial Number
		//
		if (_asset.serialNumber() != null) {
			Asset tempAsset = null;
			try {
				bindings = this._bindings();
				bindings.setObjectForKey(_asset.serialNumber(), "serialNumber");
				// The single-object fetch throws when nothing matches, which is treated as no
				// conflict, and throws MoreThanOneException when several assets share the serial
				// number.
				tempAsset = (Asset)MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(_ec, "Asset", "Assets", bindings);
			}
			catch (EOObjectNotAvailableException e) {
				// no similiar assets...no problem
			}
			catch (EOUtilities.MoreThanOneException ex) {
				throw new AssetDetailException("This Serial Number is in use by multiple assets.");
			}


			// A single match that is another asset is a conflict, while a match on this asset
			// means it is being re-saved unchanged.
			if (tempAsset != null) {
				// a similar serial # has been found...make sure it's this one
				if (MDSUtils.eoEqualsEo(tempAsset, _asset)) {

				}
				else {

					throw new AssetModificationHandler.AssetDetailException("This Serial Number is already in use.");
				}
			}
		}



		// Every save resets all three expiration-alert flags to 0.
		_asset.setWarrantytExpirationAlerted(new Integer(0));
		_asset.setContractExpirationAlerted(new Integer(0));
		_asset.setLeaseExpirationAlerted(new Integer(0));




		try {
			// A child with exactly one parent takes that parent's location and room, but only the
			// non-null ones. A child with zero or two or more parents has both cleared; for
			// example, a child of two parents ends with no location and no room.
			if (_asset.isParent().intValue() == 0 && _asset.parents().count() == 1) {

				Asset aParentAsset = null;


				try {
					aParentAsset = (Asset)_asset.parents().objectAtIndex(0);
				}
				catch (Exception ex) {
					// This exception is caught by the outer catch below and re-wrapped with the
					// "Problem saving the asset" prefix.
					throw new AssetModificationHandler.AssetBasicsException("Caught exception finding the single parent row " + ex);
				}



				if (aParentAsset.location() != null) {
					_asset.setLocation(aParentAsset.location());
				}

				if (aParentAsset.room() != null) {
					_asset.setRoom(aParentAsset.room());	
				}


			}
			else if (_asset.isParent().intValue() == 0 && _asset.parents().count() != 1) {

				_asset.setLocation(null);
				_asset.setRoom(null);

			}




			// A parent passes its new location, room and client down before the save, so parent
			// and children are committed together.
			if (_asset.isParent().intValue() == 1) {
				// set child assets to this location
				_updateChildAssets();
			}



			// Entries compare the snapshot in historyDict with the current values and are inserted
			// before the commit, so they are saved in the same step.
			this.createHistoryEntries(historyDict, translationDict);


			// Every exception from this block, including database failures, is logged and reported
			// as AssetBasicsException.
			MDSDatabaseUtils.saveChangesToDatabase(_ec);
			MDSDatabaseUtils.invalidateObject(_asset);




		}

		catch (Exception ex) {
			_logger.error("Exception in saveChanges(): " + ex, ex);
			throw new AssetModificationHandler.AssetBasicsException("Problem saving the asset: " + ex);
		}


		// at this point, asset has been saved

		this.updateHistoryDict(historyDict);


		// The save above has already committed, so any exception from the purchase-order step is
		// raised after the asset itself is stored.
		boolean clearAPurchaseOrderNumber = false;

		if (withPOCheck) {
			clearAPurchaseOrderNumber = checkDetailsAndSaveChanges(aPurchaseOrderNumber);
		}


		return clearAPurchaseOrderNumber;
	}






	/**
	 * Re-attaches the asset to a purchase order line item. It first drops any existing line item
	 * and saves, then looks up the order, then links a free line item of the same model. It throws
	 * an AssetDetailException whose message says the asset was saved when the order is missing or
	 * has no free item.
	 */
	public boolean checkDetailsAndSaveChanges(String aPurchaseOrderNumber) throws AssetDetailException {


		//
		// make sure you delete the relationship to the previous purchase
		// order line item.
		//
		if (_asset.poItem() != null) {
			POItem tempItem = _asset.poItem();
			// Both objects are unlinked from each other, so neither side keeps a stale reference
			// when the context is saved.
			_asset.removeObjectFromBothSidesOfRelationshipWithKey(tempItem, "poItem");
			tempItem.removeObjectFromBothSidesOfRelationshipWithKey(_asset, "asset");

			MDSDatabaseUtils.saveChangesToDatabase(_ec);
			MDSDatabaseUtils.invalidateObject(_asset);
		}



		// Must run before _cleanupPOAndSave, because it sets _tempPO, which that method reads.
		this._checkPurchaseOrderAndSave(aPurchaseOrderNumber);



		// With an unknown order number this stops before the line-item step; _tempPO is null in
		// that case anyway.
		if (_showErrorMessage) {
			throw new AssetModificationHandler.AssetDetailException("The asset was saved successfully, however " + _subMessage);
		}





		boolean clearAPurchaseOrderNumber = false;
		// The flag is set only when the order exists but has no free line item of this model, and
		// that path also sets _showErrorMessage.
		clearAPurchaseOrderNumber = this._cleanupPOAndSave(aPurchaseOrderNumber);



		_logger.debug("_showErrorMessage = " + _showErrorMessage);
		_logger.debug("_subMessage = " + _subMessage);

		if (_showErrorMessage) {
			_logger.debug("Should be showing however message");
			throw new AssetModificationHandler.AssetDetailException("The asset was saved successfully, however " + _subMessage);
		}
		else {
			_logger.debug("will show save success message");
		}

		return clearAPurchaseOrderNumber;
	}



	/**
	 * will save history dictionary with latest asset values.
	 * 
	 * @param historyDict
	 */
	public void updateHistoryDict(NSMutableDictionary historyDict) {
		// A key is overwritten only when the current value is non-null, so a field cleared since
		// the last snapshot keeps its older value in the dictionary.
		if (_asset.location() != null) {
			historyDict.setObjectForKey(_asset.location(), "location");
		}
		if (_asset.room() != null) {
			historyDict.setObjectForKey(_asset.room(), "room");
		}
		if (_asset.assetstatus() != null) {
			historyDict.setObjectForKey(_asset.assetstatus(), "status");
		}
		if (_asset.model() != null) {
			historyDict.setObjectForKey(_asset.model(), "model");
		}
		if (_asset.department() != null) {
			historyDict.setObjectForKey(_asset.department(), "department");
		}
		if (_asset.assetNumber() != null) {
			historyDict.setObjectForKey(_asset.assetNumber(), "assetNumber");
		}
		if (_asset.auditDate() != null) {
			historyDict.setObjectForKey(_asset.auditDate(), "auditDate");
		}



		// Custom fields are always replaced with the current value strings, keyed by definition
		// id, for _makeCustomFieldHistoryEntries to compare on the next save.
		historyDict.setObjectForKey(CustomFieldUtils.customFieldValueStringDictKeyedByDefId(_asset.customFieldHandler()), "customFields");
	}



	/**
	 * For location, room, department and status, it writes one entry per change. Old-to-new covers
	 * a change between two values, old-to-none a cleared value, and none-to-new a newly set value;
	 * an unchanged value writes nothing. The first three labels come from translationDict, so the
	 * translated keys must be present.
	 */
	public void createHistoryEntries(NSMutableDictionary historyDict, NSDictionary translationDict) {
		_logger.info("AssetModificationHandler: creatingHistoryEntries...");


		String locationLbl = (String)translationDict.objectForKey("lbl.location");

		if (historyDict.objectForKey("location") != null) {
			// For example, a snapshot of location A and a current location B gives "<label>
			// changed from A to B", while a snapshot of A with no current location gives "... from
			// A to none".
			if ((_asset.location() != null) && (((Location)historyDict.objectForKey("location")).equals(_asset.location()) == false)) {
				this.createHistoryEntry(locationLbl + " changed from " + ((Location)historyDict.objectForKey("location")).locationName() + " to " + _asset.location().locationName());
			}
			else if (_asset.location() == null) {
				this.createHistoryEntry(locationLbl + " changed from " + ((Location)historyDict.objectForKey("location")).locationName() + " to none");
			}
		}
		else if (_asset.location() != null) {
			this.createHistoryEntry(locationLbl + " changed from none to " + _asset.location().locationName());
		}




		String roomLbl = (String)translationDict.objectForKey("lbl.room");

		if (historyDict.objectForKey("room") != null) {
			if ((_asset.room() != null) && (((Room)historyDict.objectForKey("room")).equals(_asset.room()) == false)) {
				this.createHistoryEntry(roomLbl + " changed from " + ((Room)historyDict.objectForKey("room")).roomName() + " to " + _asset.room().roomName());
			}
			else if (_asset.room() == null) {
				this.createHistoryEntry(roomLbl + " changed from " + ((Room)historyDict.objectForKey("room")).roomName() + " to none");
			}
		}
		else if (_asset.room() != null) {
			this.createHistoryEntry(roomLbl + " changed from none to " + _asset.room().roomName());
		}





		String departmentLbl = (String)translationDict.objectForKey("lbl.department");

		if (historyDict.objectForKey("department") != null) {
			if ((_asset.department() != null) && (((Department)historyDict.objectForKey("department")).equals(_asset.department()) == false)) {
				this.createHistoryEntry(departmentLbl + " changed from " + ((Department)historyDict.objectForKey("department")).name() + " to " + _asset.department().name());
			}
			else if (_asset.department() == null) {
				this.createHistoryEntry(departmentLbl + " changed from " + ((Department)historyDict.objectForKey("department")).name() + " to none");
			}
		}
		else if (_asset.department() != null) {
			this.createHistoryEntry(departmentLbl + " changed from none to " + _asset.department().name());
		}



		if (historyDict.objectForKey("status") != null) {
			if ((_asset.assetstatus() != null) && (((AssetStatus)historyDict.objectForKey("status")).equals(_asset.assetstatus()) == false)) {
				this.createHistoryEntry("Status changed from " + ((AssetStatus)historyDict.objectForKey("status")).name() + " to " + _asset.assetstatus().name());
			}
			else if (_asset.assetstatus() == null) {
				this.createHistoryEntry("Status changed from " + ((AssetStatus)historyDict.objectForKey("status")).name() + " to none");
			}
		}
		else if (_asset.assetstatus() != null) {
			this.createHistoryEntry("Status changed from none to " + _asset.assetstatus().name());
		}




		// An asset number change is logged only when both the old and the new value exist.
		if (historyDict.objectForKey("assetNumber") != null && _asset.assetNumber() != null) {
			if (!((String)historyDict.objectForKey("assetNumber")).equals(_asset.assetNumber())) {
				this.createHistoryEntry("Asset Number changed from " + (String)historyDict.objectForKey("assetNumber") + " to " + _asset.assetNumber());
			}
		}



		// An audit entry is written when the audit date is newly set or differs from the snapshot,
		// formatted with the default business zone's date formatter; clearing the date writes
		// nothing.
		if (historyDict.objectForKey("auditDate") != null) {
			if (_asset.auditDate() != null &&  ! ((NSTimestamp)historyDict.objectForKey("auditDate")).equals(_asset.auditDate()) ) {
				this.createHistoryEntry("Audited on " + _preference.defaultBusinessZone().dateFormatter().format(_asset.auditDate()));		
			}

		}
		else if (historyDict.objectForKey("auditDate") == null && _asset.auditDate() != null) {
			this.createHistoryEntry("Audited on " + _preference.defaultBusinessZone().dateFormatter().format(_asset.auditDate()));
		}



		// Custom fields are compared last, so their entries follow those for the standard fields.
		this._makeCustomFieldHistoryEntries(historyDict);
	}




	/**
	 * Inserts the entry into the shared editing context without saving; it is committed by
	 * whichever save runs next. It is stamped with the current time and the handler's tech.
	 */
	public void createHistoryEntry(String entryText) {
		AssetHistory aAssetHistory = new AssetHistory();
		_ec.insertObject(aAssetHistory);
		aAssetHistory.setHistoryEntry(entryText);
		aAssetHistory.setEntryDate(new NSTimestamp());
		aAssetHistory.setTech(_currentTech);
		_asset.addObjectToBothSidesOfRelationshipWithKey(aAssetHistory, "historyEntries");
	}






	/**
	 * Switches the asset between parent and child without saving. A parent that becomes a child
	 * loses its children. A child that becomes a parent loses its parents and has its
	 * multi-install flag and count reset to 0.
	 */
	public void toggleRelation() {

		if (new Integer(1).equals(_asset.isParent())) {
			_asset.setIsParent(new Integer(0));

			this._removeChildren();
		}
		else {
			_asset.setIsParent(new Integer(1));
			_asset.setIsMultiInstall(new Integer(0));
			_asset.setMultiInstallCount(new Integer(0));

			this._removeParents();
		}
	}

	public void addClient(Client aClientToAdd) {
		// The single-client relationship is cleared so the asset no longer appears through it, and
		// the many-clients relationship becomes the one in use.
		_asset.setClient(null);
		_asset.addObjectToBothSidesOfRelationshipWithKey(aClientToAdd, "clients");


		this.createHistoryEntry("Client assigned: " + aClientToAdd.lastFirst());
	}

	public void removeClient(Client aClientToRemove) {
		_asset.setClient(null);
		// Removal is done on both sides and logged as a history entry; nothing is saved here.
		_asset.removeObjectFromBothSidesOfRelationshipWithKey(aClientToRemove, "clients");


		this.createHistoryEntry("Client removed: " + aClientToRemove.lastFirst());
	}

	/**
	 * Adds parentAsset as a parent of this asset. It is refused when it is this asset, ignored
	 * when already linked, and refused when its isParent is not 1.
	 */
	public void attachParentAsset(Asset parentAsset) throws AssetModificationException {

		//
		// makes sure an asset isn't double-asigned or assigned to itself
		//
		if (MDSUtils.eoEqualsEo(_asset, parentAsset)) {
			throw new AssetModificationException("Asset cannot be made a parent of itself.");
		}
		else if (MDSUtils.eoArrayContainsEo(_asset.parents(), parentAsset)) {
			// asset is already in the relationship
			return;
		}
		else if (new Integer(1).equals(parentAsset.isParent()) == false) {
			// this asset can't be added
			throw new AssetModificationException("Asset " + parentAsset.assetNumber() + " cannot be added as a parent; it is already a child asset.");
		}



		// Exceptions inside this block are only logged, so the caller receives no error if a link
		// or entry fails partway.
		try {
			_asset.addObjectToBothSidesOfRelationshipWithKey(parentAsset, "parents");

			// The child inherits the parent's client only when the parent has exactly one; with
			// zero or several it gets none.
			if (parentAsset.clients() != null && parentAsset.clients().count() == 1) {
				_asset.addObjectToBothSidesOfRelationshipWithKey((Client)parentAsset.clients().objectAtIndex(0), "clients");
			}


			this.createHistoryEntry("Parent assigned: " + parentAsset.assetNumber());


			// The location and room are copied only when this is the first and only parent; after
			// a second parent is added they stay as they are.
			if ((_asset.parents().count() == 1)) { 
				//
				// clone if only 1 parent exists
				//

				_asset.setLocation(parentAsset.location());
				_asset.setRoom(parentAsset.room());
			}
		}
		catch (Exception ex) {
			_logger.error("Trouble inserting new parent asset " + ex);
		}
	}

	/**
	 * Adds childAsset under this asset. It is refused when it is this asset, ignored when already
	 * linked, and refused when childAsset has children of its own; a childless parent is turned
	 * into a child.
	 */
	public void attachChildAsset(Asset childAsset) throws AssetModificationException {

		//
		// makes sure an asset isn't double-asigned or assigned to itself
		//
		if (MDSUtils.eoEqualsEo(_asset, childAsset)) {
			throw new AssetModificationException("Asset cannot be made a child of itself.");
		}
		else if (MDSUtils.eoArrayContainsEo(_asset.children(), childAsset)) {
			// asset is already in the relationship
			return;
		}
		else if (childAsset.children().count() != 0) {
			// this asset can't be added
			throw new AssetModificationException("Asset " + childAsset.assetNumber() + " cannot be made a child; it is already a parent asset with children.");
		}



		childAsset.setIsParent(new Integer(0));

		try {
			_asset.addObjectToBothSidesOfRelationshipWithKey(childAsset, "children");

			// As with parents, exactly one client on this asset is copied to the child, and
			// several clients are not copied.
			if (_asset.clients() != null && _asset.clients().count() == 1) {
				childAsset.addObjectToBothSidesOfRelationshipWithKey((Client)_asset.clients().objectAtIndex(0), "clients");
			}


			this.createHistoryEntry("Child assigned: " + childAsset.assetNumber());


			// The location and room are copied only when this asset is the child's sole parent.
			if ((childAsset.parents().count() == 1)) { 
				//
				// clone if only 1 parent exists
				//

				childAsset.setLocation(_asset.location());
				childAsset.setRoom(_asset.room());			
			}
		}
		catch (Exception ex) {
			_logger.error("Trouble inserting new child asset " + ex);
		}
	}






	/********************
	 * private methods
	 *******************/

	private void _checkPurchaseOrderAndSave(String aPurchaseOrderNumber) {

		//
		// check if an order with this number exists.
		//
		if (aPurchaseOrderNumber == null) {
			// With no order number, no order is linked and no message is shown, but the context is
			// still saved.
			_logger.debug("purchaseOrderNumber is null so setting _asset.purchaseorder to null");

			_tempPO = null;
			_showErrorMessage = false;		
			MDSDatabaseUtils.saveChangesToDatabase(_ec);
			MDSDatabaseUtils.invalidateObject(_asset);

		}
		else {
			// The lookup is scoped to the asset's subscriber, the same as in
			// checkForRequiredValues.
			NSMutableDictionary bindings = _bindings();
			bindings.setObjectForKey(aPurchaseOrderNumber, "purchaseOrderNumber");

			_tempPO = PurchaseOrder.purchaseOrderForBindings(_ec, bindings);
			if (_tempPO != null) {
				//
				// set date, but other data should be set after asset is saved and
				// after finding out if there's a free line item
				//
				_logger.debug("_tempPO was found");
				// The purchase date is copied from the order's invoice date right away; the
				// line-item link is made later by _cleanupPOAndSave.
				_asset.setPurchaseDate(_tempPO.invoiceDate());
				_showErrorMessage = false;
			}
			else {
				//
				// notify tech
				//
				_logger.debug("show no PO error message");
				_showErrorMessage = true;
				_subMessage = "there is no Purchase Order with the value " + aPurchaseOrderNumber + ".";
			}
		}
	}

	/**
	 * Attaches the asset to a free line item of the found Purchase Order.
	 */
	private boolean _cleanupPOAndSave(String aPurchaseOrderNumber) {

		// Links the first free line item of the same model on _tempPO and saves. With no free item
		// it sets the error message, clears the purchase date and line item, and returns true so
		// the order number can be re-entered. It does nothing and returns false when _tempPO is
		// null.
		boolean clearAPurchaseOrderNumber = false;

		if (_tempPO != null) {
			POItem tempPOItem = null;
			NSArray POItems = null;


			// find unassociated POItem's of same model
			NSMutableDictionary itemBindings = new NSMutableDictionary();
			itemBindings.setObjectForKey(_asset.model(), "model");
			itemBindings.setObjectForKey(_tempPO, "purchaseorder");
			try {
				// A failed fetch is only logged and leaves POItems null, which is handled the same
				// as finding no free item.
				POItems = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(_ec, "POItem", "FreePOItem", itemBindings);
			}
			catch (Exception ex) {
				_logger.debug("No available POItem found for this model: " + ex);
			}

			/*
			 * if there is an available POItem, link it to the asset and save.
			 */
			if (POItems != null && POItems.count() > 0) {
				_logger.debug("POItems > 0");
				try {
					POItem aPOItem = (POItem) POItems.objectAtIndex(0);

					// set the relationship from both sides
					aPOItem.setAsset(_asset);
					// Both sides are set by hand, which mirrors the unlinking done in deleteAsset.
					_asset.setPoItem(aPOItem);


				}
				catch (Exception ex) {
					_logger.error("Caught exception setting aPOItem's asset Id " + ex);
				}
				try {
					MDSDatabaseUtils.saveChangesToDatabase(_ec);
					MDSDatabaseUtils.invalidateObject(_asset);
					_showErrorMessage = false;
				}
				catch (Exception ex) {
					_logger.error("Caught exception updating the line item " + ex);
				}
			}
			else {
				_logger.debug("No free line item found");
				// no line items to associate the asset to..alert the tech
				_showErrorMessage = true;
				// For example, with model "X" and order "123" the user sees "The asset was saved
				// successfully, however there is no free line item for a X in Purchase Order
				// number 123."
				_subMessage = "there is no free line item for a " + _asset.model().modelName() + " in Purchase Order number " + aPurchaseOrderNumber + ".";

				//
				// clear the purchase data so the purchase order number can be
				// entered again
				//
				_asset.setPurchaseDate(null);
				_asset.setPoItem(null);

				clearAPurchaseOrderNumber = true;
			}
		}

		return clearAPurchaseOrderNumber;
	}



	/**
	 * Makes entries if custom field values changed.
	 * 
	 * @param historyDict dictionary that holds previous values
	 */
	private void _makeCustomFieldHistoryEntries(NSMutableDictionary historyDict) {
		// Compares each custom field's current text with the snapshot value stored under its
		// definition id. It writes one entry per field that changed. A missing snapshot is treated
		// as an empty dictionary, so every field that has a value is logged as changed from None.
		NSDictionary prevValuesDict = (NSDictionary)historyDict.objectForKey("customFields");
		if (prevValuesDict == null) prevValuesDict = new NSDictionary();

		NSArray customFields = _asset.customFieldHandler().customFieldsPaddedHeavy();
		Enumeration objEnum = customFields.objectEnumerator();
		while (objEnum.hasMoreElements()) {
			CustomField aCustomField = (CustomField)objEnum.nextElement();
			String fromStr = (String)prevValuesDict.objectForKey(aCustomField.definition().id());
			String toStr = aCustomField.toString();

			// Null and empty strings are both normalised to "None", so a change from "" to null
			// writes no entry, while a change from "" to "5" writes "changed from None to 5".
			if (MDSUtils.isEmptyOrNullString(fromStr)) fromStr = "None";
			if (MDSUtils.isEmptyOrNullString(toStr)) toStr = "None";

			if (! fromStr.equals(toStr)) {
				createHistoryEntry(aCustomField.definition().label() + " changed from " + fromStr + " to " + toStr);
			}
		}
	}



	/**
	 * Called only for parent assets during saveChanges, before the commit, so changes to the
	 * children are saved with the parent.
	 */
	private void _updateChildAssets() {
		/*
		 * children with only this parent take on this asset's location, room
		 * and single client; children with several parents lose location and room
		 */
		if (_asset.children() != null) {
			Enumeration enumerator = _asset.children().objectEnumerator();
			while (enumerator.hasMoreElements()) {
				Asset childAsset = (Asset)enumerator.nextElement();
				// A child with this asset as its only parent is the only kind that follows its
				// location and room; a child shared between parents has both cleared.
				if (childAsset.parents().count() == 1) {
					childAsset.setLocation(_asset.location());
					childAsset.setRoom(_asset.room());


					//
					// Update client assignment from the parent asset
					//
					if (_asset.clients() != null && _asset.clients().count() == 1) {

						// The client is swapped only when both the parent and the child have
						// exactly one client; a child with no clients or several clients keeps
						// them as they are.
						if (childAsset.clients().count() == 1) {
							childAsset.removeObjectFromBothSidesOfRelationshipWithKey((Client)childAsset.clients().objectAtIndex(0), "clients");
							childAsset.addObjectToBothSidesOfRelationshipWithKey((Client)_asset.clients().objectAtIndex(0), "clients");
						}

					}

				}
				else {
					childAsset.setLocation(null);
					childAsset.setRoom(null);								
				}
			}
		}

	}




	/**
	 * Unlinks this asset from each child's parents property, changing only the child's side. A
	 * child left with no parents becomes a parent with multi-install reset. A child left with one
	 * parent takes that parent's location and room.
	 */
	private void _removeChildren() {
		Enumeration enumerator = _asset.children().objectEnumerator();

		_logger.debug("AssetModificationHandler._removeChildren(): removing children . . .");
		while (enumerator.hasMoreElements()) {
			Asset aChildAsset = (Asset)enumerator.nextElement();

			_logger.debug("\tAssetModificationHandler._removeChildren(): removing child " + aChildAsset.assetNumber() + ". . .");
			// remove child...
			aChildAsset.removeObjectFromPropertyWithKey(_asset, "parents");

			// The two checks run in sequence on the updated parent count, and at most one of them
			// applies, since a count cannot be both 0 and 1.
			if (aChildAsset.parents().count() == 0) {
				// make it a parent
				_logger.debug("setting childAsset to isParent = 1");
				aChildAsset.setIsParent(new Integer(1));
				aChildAsset.setIsMultiInstall(new Integer(0));
				aChildAsset.setMultiInstallCount(new Integer(0));
			}

			if (aChildAsset.parents().count() == 1) {
				//
				// children take on the location and room of the remaining
				// parent asset
				//

				_logger.debug("childAsset has one parent...cloning info");
				Asset aChildParent = (Asset)aChildAsset.parents().objectAtIndex(0);

				aChildAsset.setLocation(aChildParent.location());
				aChildAsset.setRoom(aChildParent.room());
			}

		}
	}



	/**
	 * Unlinks this asset from each parent's children property, changing only the parent's side; an
	 * error on one parent is logged and the loop continues.
	 */
	private void _removeParents() {
		_logger.debug("AssetModificationHandler._removeParents(): removing parents . . .");

		Enumeration enumerator = _asset.parents().objectEnumerator();
		while (enumerator.hasMoreElements()) {
			try {
				Asset aParentAsset = (Asset)enumerator.nextElement();
				_logger.debug("\tAssetModificationHandler._removeParents(): removing parent " + aParentAsset.assetNumber() + ". . .");
				aParentAsset.removeObjectFromPropertyWithKey(_asset, "children");
			}
			catch (Exception ex) {
				_logger.error("Problem deleting a parent asset " + ex);
			}
		}
	}






	/**
	 * Returns a new dictionary holding only the asset's subscriber id, which scopes every fetch
	 * here to one subscriber; callers add their own keys to it.
	 */
	private NSMutableDictionary _bindings() {
		NSMutableDictionary bindings = new NSMutableDictionary();
		bindings.setObjectForKey(_asset.subscriber().id(), "subscriberId");
		return bindings;
	}






}
