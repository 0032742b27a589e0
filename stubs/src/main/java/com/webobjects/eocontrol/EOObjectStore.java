/* Stand-in for WebObjects' com.webobjects.eocontrol.EOObjectStore: a small working replacement for this program (see README). */
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSArray;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A source of enterprise objects for editing contexts: the coordinator and its cooperating stores
 * (the database side), or a parent editing context.
 */
public abstract class EOObjectStore {
	/** userInfo: UpdatedKey, InsertedKey, DeletedKey, InvalidatedKey, each an array of global IDs. */
	public static final String ObjectsChangedInStoreNotification = "EOObjectsChangedInStoreNotification";
	/** userInfo: each temporary global ID of a saved object, mapped to its permanent global ID. */
	public static final String GlobalIDChangedNotification = "EOGlobalIDChangedNotification";
	public static final String InvalidatedAllObjectsInStoreNotification = "EOInvalidatedAllObjectsInStoreNotification";
	public static final String UpdatedKey = "updated";
	public static final String InsertedKey = "inserted";
	public static final String DeletedKey = "deleted";
	public static final String InvalidatedKey = "invalidated";

	private final ReentrantLock _lock = new ReentrantLock();

	public abstract NSArray objectsWithFetchSpecification(EOFetchSpecification fetchSpecification, EOEditingContext ec);

	public abstract EOEnterpriseObject faultForGlobalID(EOGlobalID gid, EOEditingContext ec);

	public abstract NSArray arrayFaultWithSourceGlobalID(EOGlobalID gid, String relationshipName, EOEditingContext ec);

	public abstract NSArray objectsForSourceGlobalID(EOGlobalID gid, String relationshipName, EOEditingContext ec);

	/** Fills the object's stored values from the store's row (or parent object) for the global ID. */
	public abstract void initializeObject(EOEnterpriseObject object, EOGlobalID gid, EOEditingContext ec);

	public abstract void refaultObject(EOEnterpriseObject object, EOGlobalID gid, EOEditingContext ec);

	/** Saves the editing context's inserted, updated and deleted objects. */
	public abstract void saveChangesInEditingContext(EOEditingContext ec);

	public abstract void invalidateAllObjects();

	public abstract void invalidateObjectsWithGlobalIDs(NSArray gids);

	public void lock() {
		_lock.lock();
	}

	public void unlock() {
		_lock.unlock();
	}

	boolean _tryLock() {
		return _lock.tryLock();
	}

	boolean _isLockedByCurrentThread() {
		return _lock.isHeldByCurrentThread();
	}
}
