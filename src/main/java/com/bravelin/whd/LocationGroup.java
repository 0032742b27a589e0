/*
 * Represents a location group record with id, name, subscriber, manager and to-many locations and
 * clients. _isNew and openTotal are plain Java fields kept only in memory. _isNew is set on
 * insertion and cleared after a successful validateForSave. The add and remove helpers cast the
 * relationship array to NSMutableArray and call willChange before changing it, so the editing
 * context records the change.
 */
package com.bravelin.whd;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

public class LocationGroup extends MDSGenericRecord {
    
	public void awakeFromInsertion(EOEditingContext ec) {
		super.awakeFromInsertion(ec);
		// Marks records created in this session; setIsNew lets callers override the flag.
		_isNew = true;
	}
    public void validateForSave() { // always called before save or insert
		super.validateForSave();
		// Cleared only after super.validateForSave returns; if validation throws, the record still
		// reports itself as new.
		_isNew = false;
	}
	/**
	 * Not a stored attribute, so a record fetched from the database starts with false.
	 */
	private boolean _isNew = false;
	public boolean isNew() {
		return _isNew;
	}
	public void setIsNew(boolean newIsNew) {
		_isNew = newIsNew;
	}

	// column bindings
	public Number id() {
		return (Number) storedValueForKey("id");
	}

	public void setId(Number value) {
		takeStoredValueForKey(value, "id");
	}

	public String name() {
		return (String) storedValueForKey("name");
	}

	public void setName(String value) {
		takeStoredValueForKey(value, "name");
	}

	public Number subscriberId() {
		return (Number) storedValueForKey("subscriberId");
	}

	public void setSubscriberId(Number value) {
		takeStoredValueForKey(value, "subscriberId");
	}

	public NSArray sortedLocations() {
		// Case-sensitive ascending sort on locationName, unlike the case-insensitive sorts used
		// elsewhere; returns a new array.
		EOSortOrdering orderByLocationName = EOSortOrdering.sortOrderingWithKey("locationName", EOSortOrdering.CompareAscending);
		NSArray orderings = new NSArray(orderByLocationName);
		return EOSortOrdering.sortedArrayUsingKeyOrderArray(locations(),orderings);
	}

	public Subscriber subscriber() {
		return (Subscriber) storedValueForKey("subscriber");
	}

	public void setSubscriber(Subscriber value) {
		takeStoredValueForKey(value, "subscriber");
	}

	// to-many relationship bindings
	public NSArray locations() {
		return (NSArray) storedValueForKey("locations");
	}

	public void setLocations(NSMutableArray value) {
		takeStoredValueForKey(value, "locations");
	}

	public void addToLocations(Location object) {
		// The stored to-many value must be an NSMutableArray, or the cast throws; willChange is
		// called before the mutation so the change is observed.
		NSMutableArray array = (NSMutableArray) locations();
		willChange();
		array.addObject(object);
	}

	public void removeFromLocations(Location object) {
		NSMutableArray array = (NSMutableArray) locations();
		willChange();
		array.removeObject(object);
	}

	public NSArray clients() {
		return (NSArray) storedValueForKey("clients");
	}

	/**
	 * Sorts the clients relationship, which holds Tech objects, by lastName with case-sensitive
	 * ordering.
	 */
	public NSArray sortedTechs() {
		EOSortOrdering orderByLastName = EOSortOrdering.sortOrderingWithKey("lastName", EOSortOrdering.CompareAscending);
		NSArray orderings = new NSArray(orderByLastName);
		return EOSortOrdering.sortedArrayUsingKeyOrderArray(clients(),orderings);
	}

	public void setClients(NSMutableArray value) {
		takeStoredValueForKey(value, "clients");
	}

	public void addToClients(Tech object) {
		NSMutableArray array = (NSMutableArray) clients();
		willChange();
		array.addObject(object);
	}

	public void removeFromClients(Tech object) {
		NSMutableArray array = (NSMutableArray) clients();
		willChange();
		array.removeObject(object);
	}

	// custom API
	protected String openTotal;
	/**
	 * openTotal is held only on this instance for callers to fill in and read back; it is never
	 * written to a stored key.
	 */
	public void setOpenTotal(String newOpenTotal) { this.openTotal = newOpenTotal;}
	public String openTotal() { return openTotal; }
		
	public Tech manager() {
		return (Tech) storedValueForKey("manager");
	}

	public void setManager(Tech  value) {
		takeStoredValueForKey(value, "manager");
	}
}
