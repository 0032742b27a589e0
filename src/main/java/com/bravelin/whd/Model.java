/*
 * Represents a model record tied to a manufacturer, an asset type, a warranty type and a
 * subscriber, with to-many assets, purchase-order items, job tickets and faqs. A new insert starts
 * with deleted=0 and _isNew true, and validateForSave clears _isNew after the base validation. The
 * display helpers build on one another: manufacturerName guards against null, fullModelName joins
 * it with modelName, and paddedModelName supplies the sort key that Manufacturer.sortedModels
 * uses.
 */
package com.bravelin.whd;

import com.bravelin.util.MDSUtils;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

public class Model extends MDSGenericRecord {

	public void awakeFromInsertion(EOEditingContext ec) {
		super.awakeFromInsertion(ec);		
		setDeleted(new Integer(0));
		// Set only for inserts; fetched models start with false.
		_isNew = true;
	}
	public void validateForSave() { // always called before save or insert
		super.validateForSave();
		// Cleared only after super.validateForSave succeeds.
		_isNew = false;
	}
	private boolean _isNew = false;

	// column bindings
	public Number modelId() {
		return (Number) storedValueForKey("modelId");
	}

	public void setModelId(Number value) {
		takeStoredValueForKey(value, "modelId");
	}

	public String modelName() {
		return (String) storedValueForKey("modelName");
	}

	public void setModelName(String value) {
		takeStoredValueForKey(value, "modelName");
	}

	public Number manufacturerId() {
		return (Number) storedValueForKey("manufacturerId");
	}

	public void setManufacturerId(Number value) {
		takeStoredValueForKey(value, "manufacturerId");
	}

	public Number assetTypeId() {
		return (Number) storedValueForKey("assetTypeId");
	}

	public void setAssetTypeId(Number value) {
		takeStoredValueForKey(value, "assetTypeId");
	}

	public Number warrantyTypeId() {
		return (Number) storedValueForKey("warrantyTypeId");
	}

	public void setWarrantyTypeId(Number value) {
		takeStoredValueForKey(value, "warrantyTypeId");
	}

	public Number deleted() {
		return (Number) storedValueForKey("deleted");
	}

	public void setDeleted(Number value) {
		takeStoredValueForKey(value, "deleted");
	}

	public Number subscriberId() {
		return (Number) storedValueForKey("subscriberId");
	}

	public void setSubscriberId(Number value) {
		takeStoredValueForKey(value, "subscriberId");
	}

	public Manufacturer manufacturer() {
		// The setter stores the local copy of the manufacturer in this record's editing context,
		// as the base record's takeStoredValueForKey does.
		return (Manufacturer) storedValueForKey("manufacturer");
	}

	public void setManufacturer(Manufacturer value) {
		takeStoredValueForKey(value, "manufacturer");
	}

	public AssetType assettype() {
		return (AssetType) storedValueForKey("assettype");
	}

	public void setAssettype(AssetType value) {
		takeStoredValueForKey(value, "assettype");
	}

	public WarrantyType warrantyType() {
		return (WarrantyType) storedValueForKey("warrantyType");
	}

	public void setWarrantyType(WarrantyType value) {
		takeStoredValueForKey(value, "warrantyType");
	}

	public Subscriber subscriber() {
		return (Subscriber) storedValueForKey("subscriber");
	}

	public void setSubscriber(Subscriber value) {
		takeStoredValueForKey(value, "subscriber");
	}
	public NSArray assets() {
		return (NSArray) storedValueForKey("assets");
	}

	public void setAssets(NSMutableArray value) {
		takeStoredValueForKey(value, "assets");
	}

	public void addToAssets(Asset object) {
		// The assets relationship must hold an NSMutableArray, or the cast fails; willChange is
		// called before the change so the editing context records it.
		NSMutableArray array = (NSMutableArray) assets();
		willChange();
		array.addObject(object);
	}

	public void removeFromAssets(Asset object) {
		NSMutableArray array = (NSMutableArray) assets();
		willChange();
		array.removeObject(object);
	}

	// custom API

	public String manufacturerName() {
		// Returns "" when either the manufacturer or its name is null, so callers can concatenate
		// without null checks.
		String manufacturer = "";
		if ((manufacturer() != null) && (manufacturer().name() != null)) {
			manufacturer = manufacturer().name();
		}
		return manufacturer;
	}

	public String fullModelName() {
		// Example: manufacturer "Maker" with model "X100" gives "Maker X100"; with no manufacturer
		// it gives "X100", without a leading space; a null modelName appends "null".
		return manufacturerName() + (manufacturerName().equals("") ? "" : " ") + modelName();
	}

	public NSArray poitems() {
		return (NSArray) storedValueForKey("poitems");
	}

	public void setPoitems(NSMutableArray value) {
		takeStoredValueForKey(value, "poitems");
	}

	public void addToPoitems(POItem object) {
		// Same rule as for assets: the poitems value must be mutable, and willChange comes before
		// the add.
		NSMutableArray array = (NSMutableArray) poitems();
		willChange();
		array.addObject(object);
	}

	public void removeFromPoitems(POItem object) {
		NSMutableArray array = (NSMutableArray) poitems();
		willChange();
		array.removeObject(object);
	}


	public NSArray jobtickets() {
		return (NSArray) storedValueForKey("jobtickets");
	}

	public void setJobtickets(NSMutableArray  value) {
		takeStoredValueForKey(value, "jobtickets");
	}

	public void addToJobtickets(JobTicket object) {
		NSMutableArray array = (NSMutableArray) jobtickets();
		willChange();
		array.addObject(object);
	}

	public void removeFromJobtickets(JobTicket object) {
		NSMutableArray array = (NSMutableArray) jobtickets();
		willChange();
		array.removeObject(object);
	}	

	public String paddedModelName() {
		// The padded form is used only as a sort key; the width 50 matches what
		// Manufacturer.sortedModels relies on through its ordering.
		return MDSUtils.stringPrePaddedToWidthIfNumeric(modelName(),50);
	}

	/**
	 * Read-only here; this class defines no setter or add and remove helpers for faqs.
	 */
	public NSArray faqs() {
		return (NSArray) storedValueForKey("faqs");
	}


	public String toString() {
		// A manufacturer or asset type that is present but has a null name gives "null" in the
		// text. Example: "X100 (Manufacturer: Maker Type: T Subscriber: 7)".
		String manufacturerName = (manufacturer() == null ? "" : manufacturer().name());
		String assetTypeName = (assettype() == null ? "" : assettype().assetType());
		return new StringBuffer().append(modelName()).append(" (Manufacturer: ").append(manufacturerName).append(" Type: ")
			.append(assetTypeName).append(" Subscriber: ").append(subscriberId())
			.append(")").toString();
	}


	public boolean isNew() {
		return _isNew;
	}

	public void setIsNew(boolean newIsNew) {
		_isNew = newIsNew;
	}

}
