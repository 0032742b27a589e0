/*
 * Holds one room record: its ids, name, deleted flag, and links to its location, subscriber and
 * assets, all read and written through storedValueForKey and takeStoredValueForKey. A room is
 * marked new when inserted into an editing context and unmarked once validateForSave passes.
 * assetArray turns the raw assets relation into a sorted list of live assets, and
 * assetArrayForClient narrows that list further to the assets whose status clients may see.
 */
package com.bravelin.whd;

import com.bravelin.util.MDSUtils;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

public class Room extends MDSGenericRecord
{
	/**
	 * Held only in memory: set by awakeFromInsertion, cleared by validateForSave or setIsNew, and
	 * never stored with the record.
	 */
	private boolean _isNew = false;

	public Room()
	{
		super();
	}

	public void awakeFromInsertion(EOEditingContext ec)
	{
		super.awakeFromInsertion(ec);
		// A newly inserted room starts with deleted = 0, the value the filter in assetArray treats
		// as a live record.
		setDeleted(new Integer(0));
		_isNew = true;
	}

	public void validateForSave()
	{
		super.validateForSave();
		// Cleared only after the superclass validation returns, so a failed validation that throws
		// leaves the room still marked new.
		_isNew = false;
	}

	public boolean isNew()
	{
		return _isNew;
	}

	public void setIsNew(boolean newIsNew)
	{
		_isNew = newIsNew;
	}

	public Number locationId()
	{
		return (Number) storedValueForKey("locationId");
	}
	public void setLocationId(Number value)
	{
		takeStoredValueForKey(value, "locationId");
	}

	public Number roomId()
	{
		return (Number) storedValueForKey("roomId");
	}
	public void setRoomId(Number value)
	{
		takeStoredValueForKey(value, "roomId");
	}

	public String roomName()
	{
		return (String) storedValueForKey("roomName");
	}
	public void setRoomName(String value)
	{
		takeStoredValueForKey(value, "roomName");
	}

	public Number deleted()
	{
		return (Number) storedValueForKey("deleted");
	}
	public void setDeleted(Number value)
	{
		takeStoredValueForKey(value, "deleted");
	}

	public Number subscriberId()
	{
		return (Number) storedValueForKey("subscriberId");
	}
	public void setSubscriberId(Number value)
	{
		takeStoredValueForKey(value, "subscriberId");
	}

	public Location location()
	{
		return (Location) storedValueForKey("location");
	}
	public void setLocation(Location value)
	{
		takeStoredValueForKey(value, "location");
	}

	public Subscriber subscriber()
	{
		return (Subscriber) storedValueForKey("subscriber");
	}
	public void setSubscriber(Subscriber value)
	{
		takeStoredValueForKey(value, "subscriber");
	}

	public NSArray assets()
	{
		return (NSArray) storedValueForKey("assets");
	}
	/**
	 * Builds a new list on each call: keeps assets whose deleted is null or 0 (an asset with
	 * deleted = 1 is dropped), then sorts them case-insensitively ascending on paddedAssetNumber.
	 */
	public NSMutableArray assetArray(){
		NSMutableArray assetArray = new NSMutableArray();
		Enumeration enumerator = assets().objectEnumerator();
		while (enumerator.hasMoreElements()) {
			Asset aAsset = (Asset)enumerator.nextElement();
			if(aAsset.deleted() == null || aAsset.deleted().intValue() == 0)
				assetArray.addObject(aAsset);
		}
		EOSortOrdering assetOrder = new EOSortOrdering("paddedAssetNumber", (EOSortOrdering.CompareCaseInsensitiveAscending));
		NSArray orderings = new NSArray(assetOrder);
		EOSortOrdering.sortArrayUsingKeyOrderArray(assetArray, orderings);
		return assetArray;
	}
	/** assetArray() less the assets whose status is hidden from clients. */
	public NSMutableArray assetArrayForClient() {
		NSMutableArray assetArray = new NSMutableArray();
		// Starts from assetArray, so the result is already free of deleted assets and keeps that
		// sort order.
		Enumeration enumerator = assetArray().objectEnumerator();
		while (enumerator.hasMoreElements()) {
			Asset aAsset = (Asset)enumerator.nextElement();
			if (aAsset.statusIsVisibleToClient())
				assetArray.addObject(aAsset);
		}
		return assetArray;
	}
	public void setAssets(NSMutableArray value)
	{
		takeStoredValueForKey(value, "assets");
	}
	public void addToAssets(Asset object) {
		// Assumes the assets relation holds a mutable array; willChange is called before the
		// mutation so the editing context records the change.
		NSMutableArray array = (NSMutableArray) assets();
		willChange();
		array.addObject(object);
	}

	public void removeFromAssets(Asset object) {
		// Same order as addToAssets: willChange first, then the in-place removal.
		NSMutableArray array = (NSMutableArray) assets();
		willChange();
		array.removeObject(object);
	}

	public String paddedRoomName() {
		// Delegates to MDSUtils with a width of 50.
		return MDSUtils.stringPrePaddedToWidthIfNumeric(roomName(), 50);
	}
}
