/* Stand-in for WebObjects' com.webobjects.eocontrol.EOEditingContext: a small working replacement for this program (see README). */
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSLog;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSNotification;
import com.webobjects.foundation.NSNotificationCenter;
import com.webobjects.foundation.NSSelector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A graph of enterprise objects being edited. It registers objects by global ID, keeps the
 * committed snapshot of each (taken when it was fetched or saved) and tracks insertions, deletions
 * and updates (objects that called willChange and now differ from their committed snapshot).
 * saveChanges propagates deletes, validates, and hands the changes to the parent object store:
 * the coordinator (the database) or, for a nested context, the parent editing context, which
 * takes them as its own changes. Objects changed in the store by other contexts are refaulted;
 * objects with local changes get the new values with their changes reapplied.
 */
public class EOEditingContext extends EOObjectStore {
	private static final Set<EOEditingContext> _liveContexts = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

	static {
		_StoreObserver observer = new _StoreObserver();
		Class[] notificationArgument = new Class[] {NSNotification.class};
		NSNotificationCenter center = NSNotificationCenter.defaultCenter();
		center.addObserver(observer, new NSSelector("globalIDsChanged", notificationArgument), GlobalIDChangedNotification, null);
		center.addObserver(observer, new NSSelector("objectsChangedInStore", notificationArgument), ObjectsChangedInStoreNotification, null);
		center.addObserver(observer, new NSSelector("objectsChangedInStore", notificationArgument), InvalidatedAllObjectsInStoreNotification, null);
	}

	private final EOObjectStore _parentStore;
	private final Object _registry = new Object();
	private final Map<EOGlobalID, EOEnterpriseObject> _objectsByGlobalID = new LinkedHashMap<>();
	private final Map<EOEnterpriseObject, EOGlobalID> _globalIDsByObject = new IdentityHashMap<>();
	private final Map<EOEnterpriseObject, NSDictionary> _committedSnapshots = new IdentityHashMap<>();
	private final Set<EOEnterpriseObject> _inserted = new LinkedHashSet<>();
	private final Set<EOEnterpriseObject> _deleted = new LinkedHashSet<>();
	/** Objects that called willChange since they were last committed. */
	private final Set<EOEnterpriseObject> _changed = new LinkedHashSet<>();
	/** Objects recorded by the store and not yet filled (awakeFromFetch ends it). */
	private final Set<EOEnterpriseObject> _awaitingInitialization = Collections.newSetFromMap(new IdentityHashMap<>());
	private final List<NSNotification> _pendingStoreChanges = new ArrayList<>();
	private boolean _saving;
	/** During a fetch: the objects newly recorded by it (the others are refreshed if the fetch asks to). */
	private Set<EOEnterpriseObject> _recordedDuringFetch;
	/** Store snapshots taken before this time are stale for this context (creation time less WebObjects' default lag of an hour). */
	private long _fetchTimestamp = System.currentTimeMillis() - 3600 * 1000L;

	public EOEditingContext() {
		this(EOObjectStoreCoordinator.defaultCoordinator());
	}

	public EOEditingContext(EOObjectStore parentStore) {
		_parentStore = parentStore == null ? EOObjectStoreCoordinator.defaultCoordinator() : parentStore;
		_liveContexts.add(this);
	}

	public EOObjectStore parentObjectStore() {
		return _parentStore;
	}

	public EOObjectStore rootObjectStore() {
		EOObjectStore store = _parentStore;
		while (store instanceof EOEditingContext) {
			store = ((EOEditingContext)store).parentObjectStore();
		}
		return store;
	}

	/** Undo is not kept; the program sets none. */
	public void setUndoManager(Object undoManager) {
	}

	public long fetchTimestamp() {
		return _fetchTimestamp;
	}

	// locking

	@Override
	public void lock() {
		super.lock();
		_processPendingStoreChanges();
	}

	@Override
	public void unlock() {
		try {
			if (_isLockedByCurrentThread()) {
				_processPendingStoreChanges();
			}
		} finally {
			super.unlock();
		}
	}

	public void dispose() {
		_liveContexts.remove(this);
		synchronized (_registry) {
			for (EOEnterpriseObject eo : new ArrayList<>(_globalIDsByObject.keySet())) {
				forgetObject(eo);
			}
		}
	}

	// registration

	public void recordObject(EOEnterpriseObject object, EOGlobalID gid) {
		synchronized (_registry) {
			EOGlobalID old = _globalIDsByObject.put(object, gid);
			if (old != null && !old.equals(gid)) {
				_objectsByGlobalID.remove(old);
			}
			_objectsByGlobalID.put(gid, object);
			if (_recordedDuringFetch != null) {
				_recordedDuringFetch.add(object);
			}
			if (!gid.isTemporary() && !object.isFault()) {
				_awaitingInitialization.add(object);
			}
		}
		if (object instanceof EOCustomObject) {
			((EOCustomObject)object)._setEditingContext(this);
		}
	}

	public void forgetObject(EOEnterpriseObject object) {
		synchronized (_registry) {
			EOGlobalID gid = _globalIDsByObject.remove(object);
			if (gid != null && _objectsByGlobalID.get(gid) == object) {
				_objectsByGlobalID.remove(gid);
			}
			_committedSnapshots.remove(object);
			_inserted.remove(object);
			_deleted.remove(object);
			_changed.remove(object);
			_awaitingInitialization.remove(object);
		}
		if (object instanceof EOCustomObject && object.editingContext() == this) {
			((EOCustomObject)object)._setEditingContext(null);
		}
	}

	public EOEnterpriseObject objectForGlobalID(EOGlobalID gid) {
		synchronized (_registry) {
			return gid == null ? null : _objectsByGlobalID.get(gid);
		}
	}

	public EOGlobalID globalIDForObject(EOEnterpriseObject object) {
		synchronized (_registry) {
			return _globalIDsByObject.get(object);
		}
	}

	public NSArray registeredObjects() {
		synchronized (_registry) {
			return new NSArray<EOEnterpriseObject>(_objectsByGlobalID.values());
		}
	}

	/** The values of the object when it was last fetched or saved. */
	/** The values last fetched or saved; empty for an object inserted since. */
	public NSDictionary committedSnapshotForObject(EOEnterpriseObject object) {
		NSDictionary committed = _committedSnapshotForObject(object);
		return committed == null && insertedObjects().containsObject(object) ? NSDictionary.EmptyDictionary : committed;
	}

	NSDictionary _committedSnapshotForObject(EOEnterpriseObject object) {
		synchronized (_registry) {
			return _committedSnapshots.get(object);
		}
	}

	/** Called once the store has filled a fetched object: its values are now the committed ones. */
	void _objectWasInitialized(EOEnterpriseObject object) {
		NSDictionary snapshot = object.snapshot();
		synchronized (_registry) {
			if (_globalIDsByObject.containsKey(object) && !_inserted.contains(object)) {
				_awaitingInitialization.remove(object);
				_committedSnapshots.put(object, snapshot);
				_changed.remove(object);
			}
		}
	}

	/**
	 * Called by an object before it changes (EOEnterpriseObject.willChange). A to-many array
	 * that is still the committed one (filled since) is copied into the committed snapshot, as it
	 * may now change in place.
	 */
	public void objectWillChange(Object object) {
		EOEnterpriseObject eo = (EOEnterpriseObject)object;
		synchronized (_registry) {
			if (!_globalIDsByObject.containsKey(eo) || _awaitingInitialization.contains(eo)) {
				return;
			}
			if (_inserted.contains(eo)) {
				_changed.add(eo);
				return;
			}
		}
		NSDictionary committed = _committedSnapshotForObject(eo);
		if (committed == null) {
			committed = eo.snapshot();
		} else if (eo instanceof EOCustomObject) {
			NSMutableDictionary<Object, Object> copy = null;
			for (Object key : eo.toManyRelationshipKeys()) {
				Object value = committed.objectForKey(key);
				if (value instanceof NSArray && value == ((EOCustomObject)eo)._rawStoredValue((String)key)
						&& !(value instanceof EOFaulting && ((EOFaulting)value).isFault())) {
					if (copy == null) {
						copy = new NSMutableDictionary<>(committed);
					}
					copy.setObjectForKey(new NSArray((NSArray)value), key);
				}
			}
			committed = copy == null ? committed : copy;
		}
		synchronized (_registry) {
			_committedSnapshots.put(eo, committed);
			_changed.add(eo);
		}
	}

	// changes

	public void insertObject(EOEnterpriseObject object) {
		insertObjectWithGlobalID(object, new EOTemporaryGlobalID());
	}

	public void insertObjectWithGlobalID(EOEnterpriseObject object, EOGlobalID gid) {
		if (object.editingContext() == this && globalIDForObject(object) != null) {
			synchronized (_registry) {
				_deleted.remove(object);
			}
			return;
		}
		if (object.editingContext() != null) {
			throw new IllegalStateException("Cannot insert " + object + " into " + this + ": it belongs to " + object.editingContext());
		}
		recordObject(object, gid);
		synchronized (_registry) {
			_inserted.add(object);
		}
		if (gid.isTemporary()) {
			object.awakeFromInsertion(this);
		}
	}

	public void deleteObject(EOEnterpriseObject object) {
		if (globalIDForObject(object) == null) {
			throw new IllegalStateException("Cannot delete " + object + ": it is not in " + this);
		}
		object.willChange();
		synchronized (_registry) {
			_deleted.add(object);
		}
	}

	public NSArray insertedObjects() {
		synchronized (_registry) {
			NSMutableArray<EOEnterpriseObject> result = new NSMutableArray<>();
			for (EOEnterpriseObject eo : _inserted) {
				if (!_deleted.contains(eo)) {
					result.addObject(eo);
				}
			}
			return result;
		}
	}

	public NSArray deletedObjects() {
		synchronized (_registry) {
			NSMutableArray<EOEnterpriseObject> result = new NSMutableArray<>();
			for (EOEnterpriseObject eo : _deleted) {
				if (!_inserted.contains(eo)) {
					result.addObject(eo);
				}
			}
			return result;
		}
	}

	/** Registered objects (not inserted or deleted) that called willChange and differ from their committed snapshot. */
	public NSArray updatedObjects() {
		List<EOEnterpriseObject> candidates;
		synchronized (_registry) {
			candidates = new ArrayList<>(_changed);
		}
		NSMutableArray<EOEnterpriseObject> result = new NSMutableArray<>();
		for (EOEnterpriseObject eo : candidates) {
			if (!_inserted.contains(eo) && !_deleted.contains(eo) && _hasChanges(eo)) {
				result.addObject(eo);
			}
		}
		return result;
	}

	private boolean _hasChanges(EOEnterpriseObject eo) {
		NSDictionary committed = _committedSnapshotForObject(eo);
		return committed != null && !eo.isFault() && eo.changesFromSnapshot(committed).count() > 0;
	}

	// saving

	/**
	 * Propagates deletes, validates the inserted, updated and deleted objects, and saves them into
	 * the parent store; afterwards the objects' current values are the committed ones.
	 */
	public void saveChanges() {
		lock();
		try {
			_propagateDeletes();
			_validateChanges();
			if (insertedObjects().count() > 0 || deletedObjects().count() > 0 || updatedObjects().count() > 0) {
				_saving = true;
				try {
					_parentStore.saveChangesInEditingContext(this);
				} finally {
					_saving = false;
				}
			}
			_didSaveChanges();
		} finally {
			unlock();
		}
	}

	private void _propagateDeletes() {
		Set<EOEnterpriseObject> propagated = Collections.newSetFromMap(new IdentityHashMap<>());
		boolean more = true;
		while (more) {
			more = false;
			List<EOEnterpriseObject> deleted;
			synchronized (_registry) {
				deleted = new ArrayList<>(_deleted);
			}
			for (EOEnterpriseObject eo : deleted) {
				if (propagated.add(eo)) {
					eo.classDescription().propagateDeleteForObject(eo, this);
					more = true;
				}
			}
		}
	}

	/** Validation may change objects or insert new ones; those are validated too. */
	private void _validateChanges() {
		for (Object eo : deletedObjects()) {
			((EOEnterpriseObject)eo).validateForDelete();
		}
		Set<EOEnterpriseObject> validated = Collections.newSetFromMap(new IdentityHashMap<>());
		boolean more = true;
		while (more) {
			more = false;
			for (Object eo : insertedObjects()) {
				if (validated.add((EOEnterpriseObject)eo)) {
					((EOEnterpriseObject)eo).validateForInsert();
					more = true;
				}
			}
			// As in EOF, every object that called willChange is validated, changed values or not
			// (validation may write them, as Report does with its arguments).
			List<EOEnterpriseObject> changed;
			synchronized (_registry) {
				changed = new ArrayList<>(_changed);
			}
			for (EOEnterpriseObject eo : changed) {
				if (!_inserted.contains(eo) && !_deleted.contains(eo) && !eo.isFault() && validated.add(eo)) {
					eo.validateForUpdate();
					more = true;
				}
			}
		}
	}

	private void _didSaveChanges() {
		List<EOEnterpriseObject> deleted;
		List<EOEnterpriseObject> saved = new ArrayList<>();
		synchronized (_registry) {
			deleted = new ArrayList<>(_deleted);
			saved.addAll(_inserted);
			saved.addAll(_changed);
			saved.removeAll(deleted);
		}
		for (EOEnterpriseObject eo : deleted) {
			forgetObject(eo);
		}
		List<NSDictionary> snapshots = new ArrayList<>();
		for (EOEnterpriseObject eo : saved) {
			snapshots.add(eo.isFault() ? null : eo.snapshot());
		}
		synchronized (_registry) {
			for (int i = 0; i < saved.size(); i++) {
				if (snapshots.get(i) != null && _globalIDsByObject.containsKey(saved.get(i))) {
					_committedSnapshots.put(saved.get(i), snapshots.get(i));
				}
			}
			_inserted.clear();
			_deleted.clear();
			_changed.clear();
		}
	}

	/** Discards the changes: inserted objects are forgotten, changed and deleted ones get their committed values back. */
	public void revert() {
		lock();
		try {
			List<EOEnterpriseObject> inserted;
			List<EOEnterpriseObject> changed = new ArrayList<>();
			synchronized (_registry) {
				inserted = new ArrayList<>(_inserted);
				changed.addAll(_changed);
				changed.addAll(_deleted);
			}
			for (EOEnterpriseObject eo : inserted) {
				forgetObject(eo);
			}
			for (EOEnterpriseObject eo : changed) {
				NSDictionary committed = _committedSnapshotForObject(eo);
				if (committed != null && !eo.isFault() && !inserted.contains(eo)) {
					eo.updateFromSnapshot(committed);
				}
			}
			synchronized (_registry) {
				_inserted.clear();
				_deleted.clear();
				_changed.clear();
			}
		} finally {
			unlock();
		}
	}

	// refaulting and invalidation

	public void refaultObject(EOEnterpriseObject object) {
		EOGlobalID gid = globalIDForObject(object);
		if (gid != null && !gid.isTemporary()) {
			refaultObject(object, gid, this);
		}
	}

	/** Turns the object into a fault that is filled again from the parent store when next read. */
	public void refaultObject(EOEnterpriseObject object, EOGlobalID gid, EOEditingContext ec) {
		if (ec != this) {
			ec.refaultObject(object, gid, ec);
			return;
		}
		if (gid == null || gid.isTemporary() || _inserted.contains(object)) {
			return;
		}
		object.turnIntoFault(new _InitializeFault(this, gid));
		synchronized (_registry) {
			_committedSnapshots.remove(object);
			_changed.remove(object);
			_deleted.remove(object);
			_awaitingInitialization.remove(object);
		}
	}

	/** Refaults the objects that are not inserted, deleted or updated. */
	public void refaultAllObjects() {
		for (Object eo : registeredObjects()) {
			EOEnterpriseObject object = (EOEnterpriseObject)eo;
			if (!_inserted.contains(object) && !_deleted.contains(object) && !(_changed.contains(object) && _hasChanges(object))) {
				refaultObject(object);
			}
		}
	}

	/** Drops the stores' cached values of every object and refreshes the objects here. */
	public void invalidateAllObjects() {
		_parentStore.invalidateAllObjects();
		_refreshObjects(registeredObjects());
	}

	public void invalidateObjectsWithGlobalIDs(NSArray gids) {
		_parentStore.invalidateObjectsWithGlobalIDs(gids);
		NSMutableArray<EOEnterpriseObject> objects = new NSMutableArray<>();
		for (Object gid : gids) {
			EOEnterpriseObject eo = objectForGlobalID((EOGlobalID)gid);
			if (eo != null) {
				objects.addObject(eo);
			}
		}
		_refreshObjects(objects);
	}

	/** Gets the object's current values from the database (other contexts see them as well). */
	public void refreshObject(EOEnterpriseObject object) {
		EOGlobalID gid = globalIDForObject(object);
		if (gid != null && !gid.isTemporary()) {
			invalidateObjectsWithGlobalIDs(new NSArray<EOGlobalID>(gid));
		}
	}

	/** Unchanged objects are refaulted; changed ones are filled again at once and their changes reapplied. */
	private void _refreshObjects(NSArray objects) {
		for (Object o : objects) {
			EOEnterpriseObject eo = (EOEnterpriseObject)o;
			EOGlobalID gid = globalIDForObject(eo);
			if (gid == null || gid.isTemporary() || _inserted.contains(eo) || eo.isFault()) {
				continue;
			}
			NSDictionary changes = null;
			NSDictionary committed = _committedSnapshotForObject(eo);
			if (_changed.contains(eo) && committed != null) {
				changes = eo.changesFromSnapshot(committed);
			}
			boolean deleted = _deleted.contains(eo);
			refaultObject(eo, gid, this);
			if (changes != null && changes.count() > 0 || deleted) {
				try {
					eo.willRead();
				} catch (RuntimeException e) {
					continue;
				}
				if (changes != null) {
					eo.reapplyChangesFromDictionary(changes);
				}
				if (deleted) {
					deleteObject(eo);
				}
			}
		}
	}

	// fetching and faults

	public NSArray objectsWithFetchSpecification(EOFetchSpecification fetchSpecification) {
		return objectsWithFetchSpecification(fetchSpecification, this);
	}

	/**
	 * Objects (or raw rows) matching the fetch specification, registered in ec. A nested context
	 * fetches through its parent and gets its own instances of the parent's objects.
	 */
	public NSArray objectsWithFetchSpecification(EOFetchSpecification fetchSpecification, EOEditingContext ec) {
		if (ec == this) {
			Set<EOEnterpriseObject> outerFetch = _recordedDuringFetch;
			Set<EOEnterpriseObject> recorded = Collections.newSetFromMap(new IdentityHashMap<>());
			NSArray objects;
			synchronized (_registry) {
				_recordedDuringFetch = recorded;
			}
			try {
				objects = _parentStore.objectsWithFetchSpecification(fetchSpecification, this);
			} finally {
				synchronized (_registry) {
					_recordedDuringFetch = outerFetch;
					if (outerFetch != null) {
						outerFetch.addAll(recorded);
					}
				}
			}
			if (fetchSpecification.fetchesRawRows()) {
				return objects;
			}
			for (EOEnterpriseObject eo : recorded) {
				if (_awaitingInitialization.contains(eo) && !eo.isFault()) {
					_objectWasInitialized(eo);
				}
			}
			if (fetchSpecification.refreshesRefetchedObjects() && _parentStore instanceof EOObjectStoreCoordinator) {
				NSMutableArray<Object> refetched = new NSMutableArray<>();
				for (Object eo : objects) {
					if (!recorded.contains(eo)) {
						refetched.addObject(eo);
					}
				}
				_refreshObjects(refetched);
			}
			if (_deleted.isEmpty()) {
				return objects;
			}
			NSMutableArray<Object> result = new NSMutableArray<>();
			for (Object eo : objects) {
				if (!_deleted.contains(eo)) {
					result.addObject(eo);
				}
			}
			return result;
		}
		NSArray objects = objectsWithFetchSpecification(fetchSpecification, this);
		if (fetchSpecification.fetchesRawRows()) {
			return objects;
		}
		NSMutableArray<EOEnterpriseObject> result = new NSMutableArray<>();
		for (Object object : objects) {
			EOGlobalID gid = globalIDForObject((EOEnterpriseObject)object);
			boolean known = ec.objectForGlobalID(gid) != null;
			EOEnterpriseObject local = ec.faultForGlobalID(gid, ec);
			if (known && fetchSpecification.refreshesRefetchedObjects()) {
				ec._refreshObjects(new NSArray<EOEnterpriseObject>(local));
			}
			result.addObject(local);
		}
		return result;
	}

	public EOEnterpriseObject faultForGlobalID(EOGlobalID gid) {
		return faultForGlobalID(gid, this);
	}

	/** The object registered for the global ID, else a fault for it (filled from the parent store when read). */
	public EOEnterpriseObject faultForGlobalID(EOGlobalID gid, EOEditingContext ec) {
		if (ec != this) {
			return ec.faultForGlobalID(gid, ec);
		}
		EOEnterpriseObject eo = objectForGlobalID(gid);
		if (eo != null) {
			return eo;
		}
		if (!(_parentStore instanceof EOEditingContext)) {
			return _parentStore.faultForGlobalID(gid, this);
		}
		EOEditingContext parent = (EOEditingContext)_parentStore;
		EOEnterpriseObject parentObject = parent.faultForGlobalID(gid, parent);
		eo = _newInstance(parentObject.classDescription(), gid, parentObject.getClass());
		eo.turnIntoFault(new _InitializeFault(this, gid));
		recordObject(eo, gid);
		return eo;
	}

	private EOEnterpriseObject _newInstance(EOClassDescription description, EOGlobalID gid, Class<?> objectClass) {
		EOEnterpriseObject eo = description.createInstanceWithEditingContext(this, gid);
		if (eo != null) {
			return eo;
		}
		if (objectClass == EOGenericRecord.class) {
			return new EOGenericRecord(description);
		}
		try {
			return (EOEnterpriseObject)objectClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create an instance of " + objectClass.getName(), e);
		}
	}

	/** The instance of the object in ec: the same object, or the one of the same global ID. */
	public static EOEnterpriseObject localInstanceOfObject(EOEditingContext ec, EOEnterpriseObject object) {
		if (object == null || object.editingContext() == ec) {
			return object;
		}
		EOEditingContext other = object.editingContext();
		EOGlobalID gid = other == null ? null : other.globalIDForObject(object);
		if (gid == null) {
			throw new IllegalStateException("Cannot find a local instance of " + object + ": it is in no editing context");
		}
		if (gid.isTemporary() && ec.objectForGlobalID(gid) == null) {
			boolean parentHasIt = false;
			for (EOObjectStore store = ec.parentObjectStore(); store instanceof EOEditingContext; store = ((EOEditingContext)store).parentObjectStore()) {
				parentHasIt |= ((EOEditingContext)store).objectForGlobalID(gid) != null;
			}
			if (!parentHasIt) {
				throw new IllegalStateException("Cannot find a local instance of " + object + ": it is not saved yet");
			}
		}
		return ec.faultForGlobalID(gid, ec);
	}

	public NSArray arrayFaultWithSourceGlobalID(EOGlobalID gid, String relationshipName, EOEditingContext ec) {
		if (ec != this) {
			return ec.arrayFaultWithSourceGlobalID(gid, relationshipName, ec);
		}
		if (!(_parentStore instanceof EOEditingContext)) {
			return _parentStore.arrayFaultWithSourceGlobalID(gid, relationshipName, this);
		}
		return new _EOCheapCopyMutableArray(new _ToManyFault(this, objectForGlobalID(gid), gid, relationshipName));
	}

	public NSArray objectsForSourceGlobalID(EOGlobalID gid, String relationshipName, EOEditingContext ec) {
		if (ec == this) {
			return _parentStore.objectsForSourceGlobalID(gid, relationshipName, this);
		}
		EOEnterpriseObject source = faultForGlobalID(gid, this);
		return (NSArray)_localValue(source.storedValueForKey(relationshipName), this, ec);
	}

	/** Fills ec's object from this store: from the parent store, or (for a child) from this context's object of that global ID. */
	public void initializeObject(EOEnterpriseObject object, EOGlobalID gid, EOEditingContext ec) {
		if (ec == this) {
			_parentStore.initializeObject(object, gid, this);
			return;
		}
		EOEnterpriseObject source = faultForGlobalID(gid, this);
		NSDictionary snapshot = source.snapshot();
		NSArray toManyKeys = source.toManyRelationshipKeys();
		NSMutableDictionary<Object, Object> values = new NSMutableDictionary<>();
		for (Object key : snapshot.allKeys()) {
			Object value = toManyKeys.containsObject(key) ? new _EOCheapCopyMutableArray(new _ToManyFault(ec, object, gid, (String)key))
					: _localValue(snapshot.objectForKey(key), this, ec);
			values.setObjectForKey(value == null ? NSKeyValueCoding.NullValue : value, key);
		}
		object.updateFromSnapshot(values);
	}

	/** A value of context from as a value of context to: enterprise objects by global ID, arrays element by element. */
	private static Object _localValue(Object value, EOEditingContext from, EOEditingContext to) {
		if (value instanceof EOEnterpriseObject) {
			EOGlobalID gid = from.globalIDForObject((EOEnterpriseObject)value);
			if (gid == null || gid.isTemporary() && to.objectForGlobalID(gid) == null && from != to.parentObjectStore()) {
				return null;
			}
			return to.faultForGlobalID(gid, to);
		}
		if (value instanceof NSArray) {
			if (value instanceof EOFaulting) {
				((EOFaulting)value).willRead();
			}
			_EOCheapCopyMutableArray result = new _EOCheapCopyMutableArray();
			for (Object element : (NSArray)value) {
				Object local = _localValue(element, from, to);
				if (local != null) {
					result.addObject(local);
				}
			}
			return result;
		}
		return value;
	}

	/** Takes a child context's changes as changes of this context. */
	public void saveChangesInEditingContext(EOEditingContext child) {
		if (child == this) {
			throw new IllegalArgumentException("An editing context cannot save into itself");
		}
		lock();
		try {
			NSArray inserted = child.insertedObjects();
			NSArray updated = child.updatedObjects();
			NSArray deleted = child.deletedObjects();
			for (Object o : inserted) {
				EOEnterpriseObject eo = (EOEnterpriseObject)o;
				EOGlobalID gid = child.globalIDForObject(eo);
				if (objectForGlobalID(gid) == null) {
					insertObjectWithGlobalID(_newInstance(eo.classDescription(), gid, eo.getClass()), gid);
				}
			}
			for (Object o : inserted) {
				EOEnterpriseObject eo = (EOEnterpriseObject)o;
				NSDictionary snapshot = eo.snapshot();
				NSMutableDictionary<Object, Object> values = new NSMutableDictionary<>();
				for (Object key : snapshot.allKeys()) {
					Object value = _localValue(snapshot.objectForKey(key), child, this);
					values.setObjectForKey(value == null ? NSKeyValueCoding.NullValue : value, key);
				}
				objectForGlobalID(child.globalIDForObject(eo)).updateFromSnapshot(values);
			}
			for (Object o : updated) {
				EOEnterpriseObject eo = (EOEnterpriseObject)o;
				NSDictionary changes = eo.changesFromSnapshot(child._committedSnapshotForObject(eo));
				NSArray toManyKeys = eo.toManyRelationshipKeys();
				NSMutableDictionary<Object, Object> values = new NSMutableDictionary<>();
				for (Object key : changes.allKeys()) {
					Object value = changes.objectForKey(key);
					if (toManyKeys.containsObject(key)) {
						NSArray difference = (NSArray)value;
						value = new NSArray<Object>(new Object[] {_localValue(difference.objectAtIndex(0), child, this),
								_localValue(difference.objectAtIndex(1), child, this)});
					} else {
						value = _localValue(value, child, this);
					}
					values.setObjectForKey(value == null ? NSKeyValueCoding.NullValue : value, key);
				}
				faultForGlobalID(child.globalIDForObject(eo), this).reapplyChangesFromDictionary(values);
			}
			for (Object o : deleted) {
				deleteObject(faultForGlobalID(child.globalIDForObject((EOEnterpriseObject)o), this));
			}
		} finally {
			unlock();
		}
	}

	// changes made in the store by other contexts

	/** Re-registers objects whose temporary global IDs were replaced by permanent ones on save. */
	void _globalIDsChanged(NSDictionary changes) {
		synchronized (_registry) {
			for (Object temporary : changes.allKeys()) {
				EOEnterpriseObject eo = _objectsByGlobalID.remove(temporary);
				if (eo != null) {
					EOGlobalID gid = (EOGlobalID)changes.objectForKey(temporary);
					_objectsByGlobalID.put(gid, eo);
					_globalIDsByObject.put(eo, gid);
				}
			}
		}
	}

	/** Queues a store change and handles it at once when no other thread holds the lock (else at unlock). */
	void _storeChanged(NSNotification notification) {
		if (_saving) {
			return;
		}
		synchronized (_pendingStoreChanges) {
			_pendingStoreChanges.add(notification);
		}
		if (_tryLock()) {
			try {
				_processPendingStoreChanges();
			} finally {
				super.unlock(); // not this.unlock(): a subclass counting lock() calls saw no lock() here
			}
		}
	}

	private void _processPendingStoreChanges() {
		List<NSNotification> pending;
		synchronized (_pendingStoreChanges) {
			if (_pendingStoreChanges.isEmpty()) {
				return;
			}
			pending = new ArrayList<>(_pendingStoreChanges);
			_pendingStoreChanges.clear();
		}
		for (NSNotification notification : pending) {
			try {
				_processStoreChange(notification);
			} catch (RuntimeException e) {
				NSLog.err.appendln("Cannot apply " + notification.name() + " to " + this + ": " + e);
			}
		}
	}

	private void _processStoreChange(NSNotification notification) {
		if (notification.name().equals(InvalidatedAllObjectsInStoreNotification)) {
			_refreshObjects(registeredObjects());
			return;
		}
		NSDictionary userInfo = notification.userInfo();
		if (userInfo == null) {
			return;
		}
		NSMutableArray<EOEnterpriseObject> refresh = new NSMutableArray<>();
		for (String key : new String[] {UpdatedKey, InvalidatedKey}) {
			for (Object gid : _array(userInfo.objectForKey(key))) {
				EOEnterpriseObject eo = objectForGlobalID((EOGlobalID)gid);
				if (eo != null) {
					refresh.addObject(eo);
				}
			}
		}
		_refreshObjects(refresh);
		for (Object gid : _array(userInfo.objectForKey(DeletedKey))) {
			EOEnterpriseObject eo = objectForGlobalID((EOGlobalID)gid);
			if (eo != null && !_inserted.contains(eo)) {
				forgetObject(eo);
			}
		}
	}

	private static NSArray _array(Object value) {
		return value instanceof NSArray ? (NSArray)value : NSArray.EmptyArray;
	}

	/** Receives the store notifications for all live editing contexts. */
	private static final class _StoreObserver {
		public void globalIDsChanged(NSNotification notification) {
			if (notification.userInfo() != null) {
				for (EOEditingContext ec : _liveContextsNow()) {
					ec._globalIDsChanged(notification.userInfo());
				}
			}
		}

		public void objectsChangedInStore(NSNotification notification) {
			for (EOEditingContext ec : _liveContextsNow()) {
				if (!(notification.object() instanceof EOEditingContext)) {
					ec._storeChanged(notification);
				}
			}
		}

		private static List<EOEditingContext> _liveContextsNow() {
			synchronized (_liveContexts) {
				return new ArrayList<>(_liveContexts);
			}
		}
	}

	/** Fills a fault of this context from its parent store. */
	private static final class _InitializeFault extends EOFaultHandler {
		private final EOEditingContext _ec;
		private final EOGlobalID _gid;

		_InitializeFault(EOEditingContext ec, EOGlobalID gid) {
			_ec = ec;
			_gid = gid;
		}

		public void completeInitializationOfObject(Object object) {
			EOGlobalID gid = _ec.globalIDForObject((EOEnterpriseObject)object);
			_ec.parentObjectStore().initializeObject((EOEnterpriseObject)object, gid == null ? _gid : gid, _ec);
		}
	}

	/** Fills a to-many array of a nested context's object from the parent context's object. */
	private static final class _ToManyFault extends EOFaultHandler {
		private final EOEditingContext _ec;
		private final EOEnterpriseObject _source;
		private final EOGlobalID _gid;
		private final String _relationshipName;

		_ToManyFault(EOEditingContext ec, EOEnterpriseObject source, EOGlobalID gid, String relationshipName) {
			_ec = ec;
			_source = source;
			_gid = gid;
			_relationshipName = relationshipName;
		}

		public void completeInitializationOfObject(Object array) {
			EOGlobalID gid = _source == null ? null : _ec.globalIDForObject(_source);
			((NSMutableArray)array).setArray(_ec.parentObjectStore().objectsForSourceGlobalID(gid == null ? _gid : gid, _relationshipName, _ec));
		}
	}

	@Override
	public String toString() {
		return "<" + getClass().getName() + " " + Integer.toHexString(hashCode()) + ">";
	}
}
