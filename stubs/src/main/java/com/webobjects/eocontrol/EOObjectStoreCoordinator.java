/* Stand-in for WebObjects' com.webobjects.eocontrol.EOObjectStoreCoordinator: a small working replacement for this program (see README). */
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSNotificationCenter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The root object store of editing contexts: it forwards each request to the cooperating store
 * that owns the global ID, object or fetch specification. When none does, it posts
 * CooperatingObjectStoreNeeded (userInfo "globalID", "fetchSpecification" or "object") so that
 * the access layer can add one, then asks again.
 */
public class EOObjectStoreCoordinator extends EOObjectStore {
	public static final String CooperatingObjectStoreNeeded = "EOCooperatingObjectStoreNeeded";

	private static EOObjectStoreCoordinator _defaultCoordinator;

	private final List<EOCooperatingObjectStore> _stores = new CopyOnWriteArrayList<>();

	public EOObjectStoreCoordinator() {
	}

	public static synchronized EOObjectStoreCoordinator defaultCoordinator() {
		if (_defaultCoordinator == null) {
			_defaultCoordinator = new EOObjectStoreCoordinator();
		}
		return _defaultCoordinator;
	}

	public NSArray cooperatingObjectStores() {
		return new NSArray<EOCooperatingObjectStore>(_stores);
	}

	public void addCooperatingObjectStore(EOCooperatingObjectStore store) {
		if (!_stores.contains(store)) {
			_stores.add(store);
		}
	}

	public void removeCooperatingObjectStore(EOCooperatingObjectStore store) {
		_stores.remove(store);
	}

	public EOCooperatingObjectStore objectStoreForGlobalID(EOGlobalID gid) {
		for (int attempt = 0; attempt < 2; attempt++) {
			for (EOCooperatingObjectStore store : _stores) {
				if (store.ownsGlobalID(gid)) {
					return store;
				}
			}
			if (attempt == 0) {
				_storeNeeded("globalID", gid);
			}
		}
		return null;
	}

	public EOCooperatingObjectStore objectStoreForFetchSpecification(EOFetchSpecification fetchSpecification) {
		for (int attempt = 0; attempt < 2; attempt++) {
			for (EOCooperatingObjectStore store : _stores) {
				if (store.handlesFetchSpecification(fetchSpecification)) {
					return store;
				}
			}
			if (attempt == 0) {
				_storeNeeded("fetchSpecification", fetchSpecification);
			}
		}
		return null;
	}

	public EOCooperatingObjectStore objectStoreForObject(EOEnterpriseObject object) {
		for (int attempt = 0; attempt < 2; attempt++) {
			for (EOCooperatingObjectStore store : _stores) {
				if (store.ownsObject(object)) {
					return store;
				}
			}
			if (attempt == 0) {
				_storeNeeded("object", object);
			}
		}
		return null;
	}

	private void _storeNeeded(String key, Object value) {
		NSNotificationCenter.defaultCenter().postNotification(CooperatingObjectStoreNeeded, this, new NSDictionary<String, Object>(value, key));
	}

	private EOCooperatingObjectStore _storeForGlobalID(EOGlobalID gid) {
		EOCooperatingObjectStore store = objectStoreForGlobalID(gid);
		if (store == null) {
			throw new IllegalStateException("No object store handles the global ID " + gid);
		}
		return store;
	}

	public NSArray objectsWithFetchSpecification(EOFetchSpecification fetchSpecification, EOEditingContext ec) {
		EOCooperatingObjectStore store = objectStoreForFetchSpecification(fetchSpecification);
		if (store == null) {
			throw new IllegalStateException("No object store handles entity " + fetchSpecification.entityName());
		}
		return store.objectsWithFetchSpecification(fetchSpecification, ec);
	}

	public EOEnterpriseObject faultForGlobalID(EOGlobalID gid, EOEditingContext ec) {
		return _storeForGlobalID(gid).faultForGlobalID(gid, ec);
	}

	public NSArray arrayFaultWithSourceGlobalID(EOGlobalID gid, String relationshipName, EOEditingContext ec) {
		return _storeForGlobalID(gid).arrayFaultWithSourceGlobalID(gid, relationshipName, ec);
	}

	public NSArray objectsForSourceGlobalID(EOGlobalID gid, String relationshipName, EOEditingContext ec) {
		return _storeForGlobalID(gid).objectsForSourceGlobalID(gid, relationshipName, ec);
	}

	public void initializeObject(EOEnterpriseObject object, EOGlobalID gid, EOEditingContext ec) {
		_storeForGlobalID(gid).initializeObject(object, gid, ec);
	}

	public void refaultObject(EOEnterpriseObject object, EOGlobalID gid, EOEditingContext ec) {
		_storeForGlobalID(gid).refaultObject(object, gid, ec);
	}

	/**
	 * Saves through the store(s) owning the changed objects, then tells every editing context which
	 * objects were updated and deleted.
	 */
	public void saveChangesInEditingContext(EOEditingContext ec) {
		NSMutableArray<EOGlobalID> updated = new NSMutableArray<>();
		NSMutableArray<EOGlobalID> deleted = new NSMutableArray<>();
		Map<EOCooperatingObjectStore, Boolean> stores = new LinkedHashMap<>();
		for (NSArray objects : new NSArray[] {ec.insertedObjects(), ec.updatedObjects(), ec.deletedObjects()}) {
			for (Object object : objects) {
				EOCooperatingObjectStore store = objectStoreForObject((EOEnterpriseObject)object);
				if (store == null) {
					throw new IllegalStateException("No object store handles the object " + object);
				}
				stores.put(store, Boolean.TRUE);
			}
		}
		for (Object object : ec.updatedObjects()) {
			updated.addObject(ec.globalIDForObject((EOEnterpriseObject)object));
		}
		for (Object object : ec.deletedObjects()) {
			EOGlobalID gid = ec.globalIDForObject((EOEnterpriseObject)object);
			if (gid != null && !gid.isTemporary()) {
				deleted.addObject(gid);
			}
		}
		lock();
		try {
			for (EOCooperatingObjectStore store : stores.keySet()) {
				// Each store that owns a changed object saves in turn through its own
				// saveChangesInEditingContext, in the order first met over inserted, updated and
				// deleted objects. If one store throws, the stores before it have already saved.
				// WebObjects' coordinator instead takes its stores through prepare, record,
				// perform and commit steps, and rolls all of them back when one step fails.
				store.saveChangesInEditingContext(ec);
			}
		} finally {
			unlock();
		}
		NSMutableDictionary<String, NSArray> userInfo = new NSMutableDictionary<>();
		userInfo.setObjectForKey(updated, UpdatedKey);
		userInfo.setObjectForKey(deleted, DeletedKey);
		NSNotificationCenter.defaultCenter().postNotification(ObjectsChangedInStoreNotification, this, userInfo);
	}

	public void invalidateAllObjects() {
		for (EOCooperatingObjectStore store : _stores) {
			store.invalidateAllObjects();
		}
		NSNotificationCenter.defaultCenter().postNotification(InvalidatedAllObjectsInStoreNotification, this);
	}

	public void invalidateObjectsWithGlobalIDs(NSArray gids) {
		Map<EOCooperatingObjectStore, NSMutableArray> byStore = new LinkedHashMap<>();
		for (Object gid : gids) {
			EOCooperatingObjectStore store = gid instanceof EOGlobalID && !((EOGlobalID)gid).isTemporary() ? objectStoreForGlobalID((EOGlobalID)gid) : null;
			if (store != null) {
				byStore.computeIfAbsent(store, s -> new NSMutableArray()).addObject(gid);
			}
		}
		for (Map.Entry<EOCooperatingObjectStore, NSMutableArray> entry : byStore.entrySet()) {
			entry.getKey().invalidateObjectsWithGlobalIDs(entry.getValue());
		}
		NSNotificationCenter.defaultCenter().postNotification(ObjectsChangedInStoreNotification, this,
				new NSDictionary<String, Object>(new NSArray<Object>(gids), InvalidatedKey));
	}
}
