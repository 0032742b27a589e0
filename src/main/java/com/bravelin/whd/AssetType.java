/*
 * Persistent asset type record that tracks whether it is unsaved and links to its subscriber,
 * assets, models and custom field definitions. Insertion marks the record deleted 0 and new, and a
 * later save validation clears the new flag. The relationship add and remove methods change the
 * stored arrays in place after signalling the change. sortedModels runs a named fetch for models
 * of this type and orders them by manufacturer name and then model name.
 */
package com.bravelin.whd;

import com.bravelin.util.MDSDatabaseUtils;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;

public class AssetType extends MDSGenericRecord {

	/**
	 * Set to true when the record is inserted into an editing context and cleared once it passes
	 * save validation; setIsNew lets callers override it.
	 */
	private boolean _isNew = false;

	@Override
	public void awakeFromInsertion(EOEditingContext ec) {
		super.awakeFromInsertion(ec);
		// Each newly inserted type starts out with deleted set to 0.
		setDeleted(0);
		_isNew = true;
	}

	@Override
	public void validateForSave() {
		super.validateForSave();
		// The flag is cleared only after the superclass validation returns, so a save that fails
		// validation leaves the type still marked new.
		_isNew = false;
	}

	public boolean isNew() {
		return _isNew;
	}

	public void setIsNew(boolean newIsNew) {
		_isNew = newIsNew;
	}

	public Number assetTypeId() {
		return (Number) storedValueForKey("assetTypeId");
	}

	public void setAssetTypeId(Number value) {
		takeStoredValueForKey(value, "assetTypeId");
	}

	public String assetType() {
		return (String) storedValueForKey("assetType");
	}

	public void setAssetType(String value) {
		takeStoredValueForKey(value, "assetType");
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
		// The relationship must hold a mutable array, because the cast fails otherwise.
		NSMutableArray array = (NSMutableArray) assets();
		// willChange is called before the array is changed, so the editing context records the
		// earlier state and sees the type as modified.
		willChange();
		array.addObject(object);
	}

	public void removeFromAssets(Asset object) {
		NSMutableArray array = (NSMutableArray) assets();
		willChange();
		array.removeObject(object);
	}

	public NSArray models() {
		return (NSArray) storedValueForKey("models");
	}

	public void setModels(NSMutableArray value) {
		takeStoredValueForKey(value, "models");
	}

	public void addToModels(Model object) {
		NSMutableArray array = (NSMutableArray) models();
		willChange();
		array.addObject(object);
	}

	public void removeFromModels(Model object) {
		NSMutableArray array = (NSMutableArray) models();
		willChange();
		array.removeObject(object);
	}
	
	public NSArray sortedModels() {
		// Runs the fetch specification "Models" on entity "Model" with this type bound to
		// "assetType", so only models of this type are returned.
		NSArray models = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
				this.editingContext(), "Model", "Models", new NSDictionary (this, "assetType"));
		// Both orderings ignore case, so manufacturer "acme" sorts before "Bolt"; models with the
		// same manufacturer are then ordered by paddedModelName.
		EOSortOrdering manufacturerOrder = EOSortOrdering.sortOrderingWithKey("manufacturer.name", EOSortOrdering.CompareCaseInsensitiveAscending);
		EOSortOrdering modelOrder = EOSortOrdering.sortOrderingWithKey("paddedModelName", EOSortOrdering.CompareCaseInsensitiveAscending);
		NSMutableArray orderings = new NSMutableArray(manufacturerOrder);
		orderings.addObject(modelOrder);
		return EOSortOrdering.sortedArrayUsingKeyOrderArray(models, orderings);
	}

	/** 1 when only the definitions in customFieldDefinitions apply to assets of this type. */
	public Number specificCustomFields() {
		return (Number) storedValueForKey("specificCustomFields");
	}

	public NSArray customFieldDefinitions() {
		return (NSArray) storedValueForKey("customFieldDefinitions");
	}
}
