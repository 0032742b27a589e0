/*
 * Represents a manufacturer record with contact attributes, subscriber, and to-many models and
 * parts. A new insert starts with deleted=0 and _isNew true. validateForSave clears _isNew and
 * fills whichever of name and fullName is missing from the other, so both are set whenever at
 * least one is. sortedModels fetches this manufacturer's models through a named fetch
 * specification and sorts them by each model's padded name.
 */
package com.bravelin.whd;

import com.bravelin.util.MDSDatabaseUtils;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;

public class Manufacturer extends MDSGenericRecord {
	
	public void awakeFromInsertion(EOEditingContext ec) {
		super.awakeFromInsertion(ec);
		// Starts new manufacturers as not deleted (0).
		setDeleted(new Integer(0));
		_isNew = true;
	}
	public void validateForSave() { // always called before save or insert
		super.validateForSave();
		// Runs only when super.validateForSave does not throw.
		_isNew = false;
		// Example: name "Maker" with fullName null sets fullName to "Maker", and the second check
		// then sees name already set; if both are null, both stay null; if both are set, neither
		// changes.
		if (fullName() == null && name() != null) {
			setFullName(name());
		}
		if (name() == null && fullName() != null) {
			setName(fullName());
		}
	}
	/**
	 * In-memory only; fetched records report false until setIsNew is called.
	 */
	private boolean _isNew = false;

	// column bindings
	public Number manufacturerId() {
		return (Number) storedValueForKey("manufacturerId");
	}

	public void setManufacturerId(Number value) {
		takeStoredValueForKey(value, "manufacturerId");
	}

	public String name() {
		return (String) storedValueForKey("name");
	}

	public void setName(String value) {
		takeStoredValueForKey(value, "name");
	}

	public Number deleted() {
		return (Number) storedValueForKey("deleted");
	}

	public void setDeleted(Number value) {
		takeStoredValueForKey(value, "deleted");
	}

	public String fullName() {
		return (String) storedValueForKey("fullName");
	}

	public void setFullName(String value) {
		takeStoredValueForKey(value, "fullName");
	}

	public String address() {
		return (String) storedValueForKey("address");
	}

	public void setAddress(String value) {
		takeStoredValueForKey(value, "address");
	}

	public String city() {
		return (String) storedValueForKey("city");
	}

	public void setCity(String value) {
		takeStoredValueForKey(value, "city");
	}

	public String state() {
		return (String) storedValueForKey("state");
	}

	public void setState(String value) {
		takeStoredValueForKey(value, "state");
	}

	public String postalCode() {
		return (String) storedValueForKey("postalCode");
	}

	public void setPostalCode(String value) {
		takeStoredValueForKey(value, "postalCode");
	}

	public String phone() {
		return (String) storedValueForKey("phone");
	}

	public void setPhone(String value) {
		takeStoredValueForKey(value, "phone");
	}

	public String fax() {
		return (String) storedValueForKey("fax");
	}

	public void setFax(String value) {
		takeStoredValueForKey(value, "fax");
	}

	public String url() {
		return (String) storedValueForKey("url");
	}

	public void setUrl(String value) {
		takeStoredValueForKey(value, "url");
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

	public NSArray models() {
		return (NSArray) storedValueForKey("models");
	}

	public void setModels(NSMutableArray value) {
		takeStoredValueForKey(value, "models");
	}

	public void addToModels(Model object) {
		// The stored value must be an NSMutableArray for the cast to work; willChange precedes the
		// change so the editing context notices it.
		NSMutableArray array = (NSMutableArray) models();
		willChange();
		array.addObject(object);
	}

	public void removeFromModels(Model object) {
		NSMutableArray array = (NSMutableArray) models();
		willChange();
		array.removeObject(object);
	}

	public NSArray parts() {
		return (NSArray) storedValueForKey("parts");
	}

	/**
	 * Accepts any NSArray, but addToParts and removeFromParts require the stored value to be an
	 * NSMutableArray.
	 */
	public void setParts(NSArray value) {
		takeStoredValueForKey(value, "parts");
	}

	public void addToParts(Part object) {
		NSMutableArray array = (NSMutableArray) parts();
		willChange();
		array.addObject(object);
	}

	public void removeFromParts(Part object) {
		NSMutableArray array = (NSMutableArray) parts();
		willChange();
		array.removeObject(object);
	}
	// custom API
	public NSArray sortedModels() {
		// Gets the models from the "Models" fetch specification of entity "Model", with this
		// manufacturer bound to "manufacturer", in this record's editing context, instead of
		// reading the models relationship.
		NSArray models = MDSDatabaseUtils
				.objectsWithFetchSpecificationAndBindings(editingContext(),
						"Model", "Models", new NSDictionary(
								this, "manufacturer"));
		// Sorts case-insensitively on Model.paddedModelName, which runs modelName through
		// MDSUtils.stringPrePaddedToWidthIfNumeric with width 50.
		EOSortOrdering modelOrder = EOSortOrdering.sortOrderingWithKey("paddedModelName",EOSortOrdering.CompareCaseInsensitiveAscending);
		NSArray orderings = new NSArray(modelOrder);
		return EOSortOrdering.sortedArrayUsingKeyOrderArray(models,orderings);
	}


	public boolean isNew() {
		return _isNew;
	}

	public void setIsNew(boolean newIsNew) {
		_isNew = newIsNew;
	}


}
