/*
 * Lets subclasses name attributes that bypass snapshot storage; unstoredAttributeKeys() supplies
 * those names, and each override checks that list on every call. Stored reads and writes of those
 * keys go through ordinary key-value coding, and updateFromSnapshot() sets them before handing the
 * remaining keys to the superclass. attributeKeys() appends them so they are still reported as
 * attributes. For every other key, takeStoredValueForKey() moves enterprise objects, and arrays of
 * them, into the receiver's editing context before storing them.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOGenericRecord;
import com.webobjects.eocontrol._EOCheapCopyMutableArray;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class MDSGenericRecord extends EOGenericRecord {
	private static Logger _logger = LoggerUtils.getLogger(MDSGenericRecord.class);

	/**
	 * Standard key-value coding resolves the key "self" to this method, so a key path can reach
	 * the record itself.
	 */
	public Object self() {
		return this;
	}

	@Override
	public void updateFromSnapshot(NSDictionary snapshot) {
		NSArray unstoredKeys = unstoredAttributeKeys();
		// This is an identity test against the shared empty array that the default
		// unstoredAttributeKeys() returns, so subclasses without unstored keys take the plain
		// path. A subclass that returns some other empty array goes through the else branch, which
		// removes nothing and passes an equal copy.
		if (unstoredKeys == NSArray.EmptyArray) {
			super.updateFromSnapshot(snapshot);
		} else {
			// Unstored keys are applied through takeValueForKey() and removed before passing the snapshot to super
			NSMutableDictionary dict = snapshot.mutableClone();
			Enumeration objEnum = unstoredKeys.objectEnumerator();
			while (objEnum.hasMoreElements()) {
				String key = (String)objEnum.nextElement();
				// The removed value is set even when it is null, and a key absent from the
				// snapshot yields null. The key is taken out of the copy, so the superclass never
				// sees it.
				Object value = dict.removeObjectForKey(key);
				_logger.debug("MDSGenericRecord.updateFromSnapshot(): using takeValueForKey() for key '" + key + "': ");
				takeValueForKey(value, key);
			}
			_logger.debug("MDSGenericRecord.updateFromSnapshot(): Calling super with snapshot keys: " + dict.allKeys());
			super.updateFromSnapshot(dict);
		}

	}

	/** Gets an array of attribute names for the receiver that should be ignored during storage */
	public NSArray unstoredAttributeKeys() {
		return NSArray.EmptyArray;
	}

	/** Overridden to include the keys of any excluded attributes (@see unstoredAttributeKeys()) */
	@Override
	public NSArray attributeKeys() {
		// The superclass array is cloned before adding, so its own list is left unchanged; a key
		// already present there would be listed twice.
		NSMutableArray keys = super.attributeKeys().mutableClone();
		keys.addObjectsFromArray(unstoredAttributeKeys());
		return keys;
	}

	@Override
	public Object storedValueForKey(String key) {
		Object object = null;
		if (unstoredAttributeKeys().containsObject(key)) {
			// An unstored key is read through the ordinary accessor rather than the
			// snapshot-backed store.
			object = valueForKey(key);
		} else {
			object = super.storedValueForKey(key);
		}
		return object;
	}

	@Override
	public void takeStoredValueForKey(Object value, String key) {
		if (unstoredAttributeKeys().containsObject(key)) {
			takeValueForKey(value, key);
		} else {
			// Values are only moved when the receiver has an editing context and the value is
			// non-null; otherwise they are stored as given.
			if (editingContext() != null && value != null) {
				// An object that has no editing context of its own is not moved and is stored
				// unchanged.
				if (value instanceof EOEnterpriseObject && ((EOEnterpriseObject)value).editingContext() != null) {
					value = MDSUtils.localInstanceOfObject(editingContext(), (EOEnterpriseObject)value);
				} else if (value instanceof NSArray && !(value instanceof _EOCheapCopyMutableArray)) {
					NSMutableArray localArray = new NSMutableArray(((NSArray)value).count());
					Enumeration eoEnum = ((NSArray)value).objectEnumerator();
					while (eoEnum.hasMoreElements()) {
						Object anObject = eoEnum.nextElement();
						if (anObject instanceof EOEnterpriseObject) {
							anObject = MDSUtils.localInstanceOfObject(editingContext(), (EOEnterpriseObject)anObject);
						}
						localArray.addObject(anObject);
					}
					value = localArray;
				}
			}
			super.takeStoredValueForKey(value, key);
		}
	}

}
