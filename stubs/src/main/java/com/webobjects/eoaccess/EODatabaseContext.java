/* Stand-in for WebObjects' com.webobjects.eoaccess.EODatabaseContext: a small working replacement for this program (see README). */
package com.webobjects.eoaccess;

import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOCooperatingObjectStore;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOFaultHandler;
import com.webobjects.eocontrol.EOFaulting;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOGlobalID;
import com.webobjects.eocontrol.EOKeyGlobalID;
import com.webobjects.eocontrol.EOKeyValueQualifier;
import com.webobjects.eocontrol.EOObjectStore;
import com.webobjects.eocontrol.EOObjectStoreCoordinator;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.eocontrol._EOCheapCopyMutableArray;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSNotification;
import com.webobjects.foundation.NSNotificationCenter;
import com.webobjects.foundation.NSRange;
import com.webobjects.foundation.NSSelector;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The object store of one database under the coordinator. Fetches select the entity's rows
 * (restricted in SQL by the parts of the qualifier that have an SQL form, the rest evaluated on
 * the objects), keep each row as the snapshot of its global ID, and register the objects in the
 * editing context; to-one relationships are faults for the destination row, to-many ones array
 * faults filled by a fetch. A save writes the editing context's inserts, updates and deletes in
 * one transaction, with new primary keys from the adaptor's plug-in, foreign keys from the
 * relationships, join rows of flattened to-many relationships, and optimistic locking.
 */
public class EODatabaseContext extends EOCooperatingObjectStore {
	private static final Object _storeObserver = new _StoreObserver();

	static {
		NSNotificationCenter.defaultCenter().addObserver(_storeObserver, new NSSelector("cooperatingObjectStoreNeeded", new Class[] {NSNotification.class}),
				EOObjectStoreCoordinator.CooperatingObjectStoreNeeded, null);
	}

	private final EODatabase _database;
	private EOAdaptorContext _adaptorContext;
	/** The channel of fetches and saves, on a connection of its own so that other users of the adaptor's channels do not share its transactions. */
	private EOAdaptorChannel _channel;
	private final NSMutableArray<EODatabaseChannel> _channels = new NSMutableArray<>();
	private EOObjectStoreCoordinator _coordinator;
	private int _state;

	// state of the save in progress
	private EOEditingContext _editingContext;
	NSMutableDictionary<EOGlobalID, EODatabaseOperation> _dbOperationsByGlobalID = new NSMutableDictionary<>();
	private final Map<EOGlobalID, NSDictionary> _newPrimaryKeys = new HashMap<>();
	private final List<EOAdaptorOperation> _joinOperations = new ArrayList<>();
	private final Set<String> _joinOperationKeys = new HashSet<>();
	private final List<Object[]> _toManySnapshotsToRecord = new ArrayList<>();
	private final NSMutableArray<EOGlobalID> _alsoUpdated = new NSMutableArray<>();

	public EODatabaseContext(EODatabase database) {
		_database = database;
	}

	/** Loading this class registers the observer that adds database contexts to coordinators on demand. */
	static void _registerStoreObserver() {
	}

	/** Delegates are not used; the call is accepted. */
	public static void setDefaultDelegate(Object delegate) {
	}

	/** The coordinator's database context for the model; one is made and added to the coordinator if there is none. */
	public static EODatabaseContext registeredDatabaseContextForModel(EOModel model, EOObjectStoreCoordinator coordinator) {
		if (model == null || coordinator == null) {
			return null;
		}
		synchronized (EODatabaseContext.class) {
			for (Object store : coordinator.cooperatingObjectStores()) {
				if (store instanceof EODatabaseContext && ((EODatabaseContext)store).database().models().containsObject(model)) {
					return (EODatabaseContext)store;
				}
			}
			EODatabaseContext context = new EODatabaseContext(new EODatabase(model));
			context._coordinator = coordinator;
			coordinator.addCooperatingObjectStore(context);
			return context;
		}
	}

	public static EODatabaseContext registeredDatabaseContextForModel(EOModel model, EOEditingContext ec) {
		EOObjectStore root = ec.rootObjectStore();
		return root instanceof EOObjectStoreCoordinator ? registeredDatabaseContextForModel(model, (EOObjectStoreCoordinator)root) : null;
	}

	public EODatabase database() {
		return _database;
	}

	public synchronized EOAdaptorContext adaptorContext() {
		if (_adaptorContext == null) {
			_adaptorContext = _database.adaptor().createAdaptorContext();
		}
		return _adaptorContext;
	}

	public NSArray<EODatabaseChannel> registeredChannels() {
		synchronized (_channels) {
			return _channels.immutableClone();
		}
	}

	public void registerChannel(EODatabaseChannel channel) {
		synchronized (_channels) {
			if (!_channels.containsObject(channel)) {
				_channels.addObject(channel);
			}
		}
	}

	/** When the last channel goes, the context's own connection is closed too (it opens again when needed). */
	public void unregisterChannel(EODatabaseChannel channel) {
		synchronized (_channels) {
			_channels.removeIdenticalObject(channel);
			if (_channels.count() > 0) {
				return;
			}
		}
		lock();
		try {
			if (_channel != null && !_channel.adaptorContext().hasOpenTransaction()) {
				_channel.closeChannel();
			}
		} finally {
			unlock();
		}
	}

	/** A registered channel that is not fetching; a new one if all are. */
	public EODatabaseChannel availableChannel() {
		for (EODatabaseChannel channel : registeredChannels()) {
			if (!channel.isFetchInProgress()) {
				return channel;
			}
		}
		return new EODatabaseChannel(this);
	}

	public boolean hasBusyChannels() {
		for (EODatabaseChannel channel : registeredChannels()) {
			if (channel.isFetchInProgress()) {
				return true;
			}
		}
		return false;
	}

	public NSDictionary snapshotForGlobalID(EOGlobalID gid) {
		return _database.snapshotForGlobalID(gid);
	}

	public void forgetSnapshotForGlobalID(EOGlobalID gid) {
		_database.forgetSnapshotForGlobalID(gid);
	}

	/** 0 when idle, 1 while a save is being prepared, 2 while its changes are written. */
	public int _databaseContextState() {
		return _state;
	}

	// ownership

	private EOEntity _entityNamed(String name) {
		EOEntity entity = name == null ? null : _database.entityNamed(name);
		if (entity == null) {
			throw new IllegalArgumentException("The database context has no entity named " + name);
		}
		return entity;
	}

	public boolean ownsEntityNamed(String name) {
		return name != null && _database.entityNamed(name) != null;
	}

	public boolean ownsGlobalID(EOGlobalID gid) {
		return gid instanceof EOKeyGlobalID && ownsEntityNamed(((EOKeyGlobalID)gid).entityName());
	}

	public boolean ownsObject(EOEnterpriseObject object) {
		return ownsEntityNamed(object.entityName());
	}

	public boolean handlesFetchSpecification(EOFetchSpecification fetchSpecification) {
		return ownsEntityNamed(fetchSpecification.entityName());
	}

	/** Posts a store notification as the coordinator's, which is what editing contexts listen to. */
	private void _post(String name, NSDictionary userInfo) {
		Object coordinator = _coordinator != null ? _coordinator : EOObjectStoreCoordinator.defaultCoordinator();
		NSNotificationCenter.defaultCenter().postNotification(name, coordinator, userInfo);
	}

	private void _postChanges(String key, NSArray gids) {
		if (gids.count() > 0) {
			_post(EOObjectStore.ObjectsChangedInStoreNotification, new NSDictionary<String, Object>(gids, key));
		}
	}

	// fetching

	private EOAdaptorChannel _openChannel() {
		if (_channel == null) {
			adaptorContext();
			_channel = _database.adaptor().createAdaptorContext().createAdaptorChannel();
		}
		if (!_channel.isOpen()) {
			_channel.openChannel();
		}
		return _channel;
	}

	private boolean _hasSQL(EOQualifier qualifier, EOEntity entity) {
		return _database.adaptor().expressionFactory().createExpression(entity).sqlStringForQualifier(qualifier) != null;
	}

	/** The entity's rows (keyed by attribute name) that match the qualifier, which must have an SQL form. */
	private NSArray<NSDictionary> _fetchRows(EOEntity entity, EOQualifier qualifier) {
		lock();
		try {
			EOAdaptorChannel channel = _openChannel();
			EOQualifier restricting = entity.restrictingQualifier();
			boolean filter = restricting != null && !_hasSQL(restricting, entity);
			NSMutableArray<NSDictionary> rows = new NSMutableArray<>();
			try {
				channel.selectAttributes(entity._columnAttributes(), new EOFetchSpecification(entity.name(), qualifier, null), false, entity);
				for (NSDictionary row = channel.fetchRow(); row != null; row = channel.fetchRow()) {
					if (!filter || restricting.evaluateWithObject(row)) {
						rows.addObject(row);
					}
				}
			} finally {
				channel.cancelFetch();
			}
			return rows;
		} finally {
			unlock();
		}
	}

	/** The parts of an AND (or the whole qualifier) that have an SQL form, and the rest. */
	private EOQualifier[] _splitQualifier(EOQualifier qualifier, EOEntity entity) {
		if (qualifier == null) {
			return new EOQualifier[2];
		}
		NSArray parts = qualifier instanceof EOAndQualifier ? ((EOAndQualifier)qualifier).qualifiers() : new NSArray<>(qualifier);
		NSMutableArray<EOQualifier> sql = new NSMutableArray<>();
		NSMutableArray<EOQualifier> memory = new NSMutableArray<>();
		for (Object part : parts) {
			(_hasSQL((EOQualifier)part, entity) ? sql : memory).addObject((EOQualifier)part);
		}
		return new EOQualifier[] {_and(sql), _and(memory)};
	}

	private static EOQualifier _and(NSArray<EOQualifier> qualifiers) {
		return qualifiers.count() == 0 ? null : qualifiers.count() == 1 ? qualifiers.objectAtIndex(0) : new EOAndQualifier(qualifiers);
	}

	private static EOQualifier _primaryKeyQualifier(EOEntity entity, Object[] keyValues) {
		NSMutableArray<EOQualifier> parts = new NSMutableArray<>();
		NSArray<String> names = entity.primaryKeyAttributeNames();
		for (int i = 0; i < names.count() && i < keyValues.length; i++) {
			parts.addObject(new EOKeyValueQualifier(names.objectAtIndex(i), EOQualifier.QualifierOperatorEqual, keyValues[i]));
		}
		return _and(parts);
	}

	/**
	 * Unlike WebObjects' EODatabaseContext, which acts on these settings, this stub never reads
	 * the fetch specification's prefetching key paths, refreshesRefetchedObjects, locksObjects,
	 * usesDistinct or hints. Every fetched row replaces the stored snapshot, and rows that differ
	 * from the old snapshot are posted as updated.
	 */
	public NSArray objectsWithFetchSpecification(EOFetchSpecification fetchSpecification, EOEditingContext ec) {
		NSMutableArray<Object> objects = new NSMutableArray<>();
		NSMutableArray<EOGlobalID> changed = new NSMutableArray<>();
		EOQualifier memoryQualifier = null;
		boolean raw = fetchSpecification.fetchesRawRows();
		lock();
		try {
			EOEntity root = _entityNamed(fetchSpecification.entityName());
			Set<Object> seen = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
			for (EOEntity entity : root._concreteEntities(fetchSpecification.isDeep())) {
				EOQualifier[] split = _splitQualifier(fetchSpecification.qualifier(), entity);
				memoryQualifier = split[1];
				for (NSDictionary row : _fetchRows(entity, split[0])) {
					EOGlobalID gid = entity.globalIDForRow(row);
					if (gid == null) {
						continue;
					}
					NSDictionary old = _database.snapshotForGlobalID(gid);
					if (old != null && !_sameRow(old, row)) {
						changed.addObject(gid);
					}
					_database.recordSnapshotForGlobalID(row, gid);
					if (raw) {
						if (memoryQualifier == null || memoryQualifier.evaluateWithObject(_objectForFetchedRow(gid, entity, ec))) {
							objects.addObject(_rawRow(row, entity, gid, fetchSpecification.rawRowKeyPaths(), ec));
						}
					} else {
						Object object = _objectForFetchedRow(gid, entity, ec);
						if (seen.add(object)) {
							objects.addObject(object);
						}
					}
				}
			}
		} finally {
			unlock();
		}
		_postChanges(EOObjectStore.UpdatedKey, changed);
		NSArray result = objects;
		if (memoryQualifier != null && !raw) {
			result = EOQualifier.filteredArrayWithQualifier(result, memoryQualifier);
		}
		// Unlike WebObjects' EODatabaseContext, which hands the sort orderings to the adaptor for
		// the SQL, this stub sorts in memory, after all matching rows have been read and the
		// in-memory qualifier applied.
		NSArray orderings = fetchSpecification.sortOrderings();
		if (orderings != null && orderings.count() > 0) {
			result = EOSortOrdering.sortedArrayUsingKeyOrderArray(result, orderings);
		}
		// Unlike WebObjects, which stops fetching once the limit is reached, this stub reads every
		// matching row and then keeps only the first limit results. For example, with a limit of
		// 10 and 500 matching rows, all 500 rows are read and 490 are dropped.
		int limit = fetchSpecification.fetchLimit();
		if (limit > 0 && result.count() > limit) {
			result = result.subarrayWithRange(new NSRange(0, limit));
		}
		return result;
	}

	/** For a raw fetch: the row itself, or its values for the key paths (attributes from the row, other paths from the object). */
	private NSDictionary _rawRow(NSDictionary row, EOEntity entity, EOGlobalID gid, NSArray keyPaths, EOEditingContext ec) {
		if (keyPaths == null || keyPaths.count() == 0) {
			return row;
		}
		NSMutableDictionary<String, Object> result = new NSMutableDictionary<>();
		for (Object k : keyPaths) {
			String keyPath = (String)k;
			Object value = entity.attributeNamed(keyPath) != null ? row.objectForKey(keyPath) : _objectForFetchedRow(gid, entity, ec).valueForKeyPath(keyPath);
			result.setObjectForKey(value == null ? NSKeyValueCoding.NullValue : value, keyPath);
		}
		return result;
	}

	/** The editing context's object for the fetched row; a new one, filled from the snapshot, if it has none. */
	private EOEnterpriseObject _objectForFetchedRow(EOGlobalID gid, EOEntity entity, EOEditingContext ec) {
		EOEnterpriseObject object = ec.objectForGlobalID(gid);
		if (object == null) {
			object = entity.classDescriptionForInstances().createInstanceWithEditingContext(ec, gid);
			object.turnIntoFault(new _ObjectFault(this, gid));
			ec.recordObject(object, gid);
			object.willRead();
		}
		return object;
	}

	/** The snapshot of the global ID, read from the database when there is none; null when the row is not there. */
	private NSDictionary _snapshotOrFetch(EOGlobalID gid) {
		NSDictionary snapshot = _database.snapshotForGlobalID(gid);
		if (snapshot == null && gid instanceof EOKeyGlobalID) {
			EOEntity entity = _entityNamed(((EOKeyGlobalID)gid).entityName());
			NSArray<NSDictionary> rows = _fetchRows(entity, _primaryKeyQualifier(entity, ((EOKeyGlobalID)gid).keyValues()));
			if (rows.count() > 0) {
				snapshot = rows.objectAtIndex(0);
				_database.recordSnapshotForGlobalID(snapshot, gid);
			}
		}
		return snapshot;
	}

	/** The global ID of the row of this key in the entity or the concrete sub-entity that holds it. */
	private EOGlobalID _concreteGlobalID(EOEntity entity, Object[] keyValues) {
		NSArray<EOEntity> candidates = entity._concreteEntities(true);
		if (candidates.count() == 1 && candidates.objectAtIndex(0) == entity) {
			return EOKeyGlobalID.globalIDWithEntityName(entity.name(), keyValues);
		}
		for (EOEntity candidate : candidates) {
			EOGlobalID gid = EOKeyGlobalID.globalIDWithEntityName(candidate.name(), keyValues);
			if (_database.snapshotForGlobalID(gid) != null) {
				return gid;
			}
		}
		for (EOEntity candidate : candidates) {
			NSArray<NSDictionary> rows = _fetchRows(candidate, _primaryKeyQualifier(candidate, keyValues));
			if (rows.count() > 0) {
				EOGlobalID gid = candidate.globalIDForRow(rows.objectAtIndex(0));
				_database.recordSnapshotForGlobalID(rows.objectAtIndex(0), gid);
				return gid;
			}
		}
		return entity.isAbstractEntity() ? null : EOKeyGlobalID.globalIDWithEntityName(entity.name(), keyValues);
	}

	/** The global ID of the destination of a to-one relationship from the row, null when its foreign key is null. */
	private EOGlobalID _destinationGlobalID(EORelationship relationship, NSDictionary row) {
		if (relationship.isFlattened()) {
			EOGlobalID gid = null;
			for (EORelationship component : relationship.componentRelationships()) {
				gid = _destinationGlobalID(component, row);
				row = gid == null ? null : _snapshotOrFetch(gid);
				if (row == null) {
					return null;
				}
			}
			return gid;
		}
		EOEntity destination = relationship.destinationEntity();
		if (relationship._joinsDestinationPrimaryKey()) {
			Object[] keyValues = new Object[destination.primaryKeyAttributeNames().count()];
			for (EOJoin join : relationship.joins()) {
				Object value = row.objectForKey(join.sourceAttribute().name());
				if (value == null || value == NSKeyValueCoding.NullValue) {
					return null;
				}
				keyValues[destination.primaryKeyAttributeNames().indexOfObject(join.destinationAttribute().name())] = value;
			}
			return _concreteGlobalID(destination, keyValues);
		}
		NSArray<EOGlobalID> gids = _destinationGlobalIDs(relationship, row);
		return gids.count() == 0 ? null : gids.objectAtIndex(0);
	}

	/** The global IDs of the destination rows whose join attributes match the row's (for a relationship that is not flattened). */
	private NSArray<EOGlobalID> _destinationGlobalIDs(EORelationship relationship, NSDictionary row) {
		NSMutableArray<EOQualifier> parts = new NSMutableArray<>();
		for (EOJoin join : relationship.joins()) {
			Object value = row.objectForKey(join.sourceAttribute().name());
			if (value == null || value == NSKeyValueCoding.NullValue) {
				return NSArray.EmptyArray;
			}
			parts.addObject(new EOKeyValueQualifier(join.destinationAttribute().name(), EOQualifier.QualifierOperatorEqual, value));
		}
		NSMutableArray<EOGlobalID> gids = new NSMutableArray<>();
		for (EOEntity entity : relationship.destinationEntity()._concreteEntities(true)) {
			for (NSDictionary destinationRow : _fetchRows(entity, _and(parts))) {
				EOGlobalID gid = entity.globalIDForRow(destinationRow);
				if (gid != null && !gids.containsObject(gid)) {
					_database.recordSnapshotForGlobalID(destinationRow, gid);
					gids.addObject(gid);
				}
			}
		}
		return gids;
	}

	/** The destination global IDs of a to-many (or flattened) relationship of the source, read from the database. */
	private NSArray<EOGlobalID> _toManyGlobalIDs(EOGlobalID gid, EORelationship relationship) {
		NSArray<EOGlobalID> current = new NSArray<>(gid);
		NSArray<EORelationship> path = relationship.isFlattened() ? relationship.componentRelationships() : new NSArray<>(relationship);
		for (EORelationship component : path) {
			NSMutableArray<EOGlobalID> next = new NSMutableArray<>();
			for (EOGlobalID source : current) {
				NSDictionary row = _snapshotOrFetch(source);
				if (row == null) {
					continue;
				}
				NSArray<EOGlobalID> found = component.isToMany() ? _destinationGlobalIDs(component, row) : _nonNull(_destinationGlobalID(component, row));
				for (EOGlobalID destination : found) {
					if (!next.containsObject(destination)) {
						next.addObject(destination);
					}
				}
			}
			current = next;
		}
		return current;
	}

	private static NSArray<EOGlobalID> _nonNull(EOGlobalID gid) {
		return gid == null ? NSArray.EmptyArray : new NSArray<>(gid);
	}

	private EOEnterpriseObject _destinationObject(EORelationship relationship, NSDictionary row, EOEditingContext ec) {
		EOGlobalID gid = _destinationGlobalID(relationship, row);
		return gid == null ? null : ec.faultForGlobalID(gid, ec);
	}

	/** The value of a flattened attribute: the last attribute of its definition, read through the to-one relationships before it. */
	private Object _flattenedAttributeValue(EOEntity entity, String definition, NSDictionary row) {
		String[] parts = definition.split("\\.");
		for (int i = 0; i < parts.length - 1; i++) {
			EORelationship relationship = entity.relationshipNamed(parts[i]);
			EOGlobalID gid = relationship == null || relationship.isToMany() ? null : _destinationGlobalID(relationship, row);
			row = gid == null ? null : _snapshotOrFetch(gid);
			if (row == null) {
				return null;
			}
			entity = _entityNamed(((EOKeyGlobalID)gid).entityName());
		}
		return row.objectForKey(parts[parts.length - 1]);
	}

	public EOEnterpriseObject faultForGlobalID(EOGlobalID gid, EOEditingContext ec) {
		EOKeyGlobalID keyGlobalID = (EOKeyGlobalID)gid;
		EOEntity entity = _entityNamed(keyGlobalID.entityName());
		if (entity.isAbstractEntity()) {
			EOGlobalID concrete = _concreteGlobalID(entity, keyGlobalID.keyValues());
			if (concrete == null) {
				throw new EOObjectNotAvailableException("No " + entity.name() + " found with globalID: " + gid);
			}
			EOEnterpriseObject registered = ec.objectForGlobalID(concrete);
			if (registered != null) {
				return registered;
			}
			gid = concrete;
			entity = _entityNamed(((EOKeyGlobalID)concrete).entityName());
		}
		EOEnterpriseObject object = entity.classDescriptionForInstances().createInstanceWithEditingContext(ec, gid);
		object.turnIntoFault(new _ObjectFault(this, gid));
		ec.recordObject(object, gid);
		return object;
	}

	public NSArray arrayFaultWithSourceGlobalID(EOGlobalID gid, String relationshipName, EOEditingContext ec) {
		return new _EOCheapCopyMutableArray(new _ToManyFault(this, gid, relationshipName, ec));
	}

	public NSArray objectsForSourceGlobalID(EOGlobalID gid, String relationshipName, EOEditingContext ec) {
		EOEntity entity = _entityNamed(((EOKeyGlobalID)gid).entityName());
		EORelationship relationship = entity.relationshipNamed(relationshipName);
		if (relationship == null) {
			throw new IllegalArgumentException("Entity " + entity.name() + " has no relationship named " + relationshipName);
		}
		NSMutableArray<EOEnterpriseObject> objects = new NSMutableArray<>();
		NSMutableArray<EOGlobalID> gids = new NSMutableArray<>();
		if (relationship.isFlattened()) {
			for (EOGlobalID destination : _toManyGlobalIDs(gid, relationship)) {
				objects.addObject(ec.faultForGlobalID(destination, ec));
				gids.addObject(destination);
			}
		} else {
			NSDictionary row = _snapshotOrFetch(gid);
			NSMutableArray<EOQualifier> parts = new NSMutableArray<>();
			for (EOJoin join : relationship.joins()) {
				Object value = row == null ? null : row.objectForKey(join.sourceAttribute().name());
				if (value == null || value == NSKeyValueCoding.NullValue) {
					return objects;
				}
				parts.addObject(new EOKeyValueQualifier(join.destinationAttribute().name(), EOQualifier.QualifierOperatorEqual, value));
			}
			EOFetchSpecification fetchSpecification = new EOFetchSpecification(relationship.destinationEntity().name(), _and(parts), null, false, true, null);
			for (Object object : objectsWithFetchSpecification(fetchSpecification, ec)) {
				objects.addObject((EOEnterpriseObject)object);
				gids.addObject(ec.globalIDForObject((EOEnterpriseObject)object));
			}
		}
		_database.recordSnapshotForSourceGlobalID(gids, gid, relationshipName);
		return objects;
	}

	/** Fills the object's class properties from the snapshot (read from the database if need be), then awakes it. */
	public void initializeObject(EOEnterpriseObject object, EOGlobalID gid, EOEditingContext ec) {
		lock();
		try {
			EOEntity entity = _entityNamed(((EOKeyGlobalID)gid).entityName());
			NSDictionary row = _snapshotOrFetch(gid);
			if (row == null) {
				throw new EOObjectNotAvailableException("No " + entity.name() + " found with globalID: " + gid);
			}
			EOEntityClassDescription description = entity.classDescriptionForInstances();
			for (Object k : description.attributeKeys()) {
				String key = (String)k;
				EOAttribute attribute = entity.attributeNamed(key);
				Object value = attribute.isFlattened() ? _flattenedAttributeValue(entity, attribute.definition(), row) : row.objectForKey(key);
				object.takeStoredValueForKey(value == NSKeyValueCoding.NullValue ? null : value, key);
			}
			for (Object key : description.toOneRelationshipKeys()) {
				object.takeStoredValueForKey(_destinationObject(entity.relationshipNamed((String)key), row, ec), (String)key);
			}
			for (Object key : description.toManyRelationshipKeys()) {
				object.takeStoredValueForKey(arrayFaultWithSourceGlobalID(gid, (String)key, ec), (String)key);
			}
		} finally {
			unlock();
		}
		object.awakeFromFetch(ec);
	}

	public void refaultObject(EOEnterpriseObject object, EOGlobalID gid, EOEditingContext ec) {
		if (gid != null && !gid.isTemporary()) {
			object.turnIntoFault(new _ObjectFault(this, gid));
		}
	}

	public void invalidateAllObjects() {
		_database.forgetAllSnapshots();
		_post(EOObjectStore.InvalidatedAllObjectsInStoreNotification, null);
	}

	public void invalidateObjectsWithGlobalIDs(NSArray gids) {
		_database.forgetSnapshotsForGlobalIDs(gids);
		_postChanges(EOObjectStore.InvalidatedKey, gids);
	}

	// saving

	public void saveChangesInEditingContext(EOEditingContext ec) {
		lock();
		try {
			EOObjectStore root = ec.rootObjectStore();
			prepareForSaveWithCoordinator(root instanceof EOObjectStoreCoordinator ? (EOObjectStoreCoordinator)root : null, ec);
			recordChangesInEditingContext();
			try {
				performChanges();
				commitChanges();
			} catch (RuntimeException e) {
				rollbackChanges();
				throw e;
			}
		} finally {
			_state = 0;
			unlock();
		}
	}

	/** Makes a database operation for each inserted, updated and deleted object of the editing context, and new primary keys. */
	public void prepareForSaveWithCoordinator(EOObjectStoreCoordinator coordinator, EOEditingContext ec) {
		lock();
		try {
			_state = 1;
			_editingContext = ec;
			if (coordinator != null) {
				_coordinator = coordinator;
			}
			_dbOperationsByGlobalID = new NSMutableDictionary<>();
			_newPrimaryKeys.clear();
			_joinOperations.clear();
			_joinOperationKeys.clear();
			_toManySnapshotsToRecord.clear();
			_alsoUpdated.removeAllObjects();
			NSMutableArray<EODatabaseOperation> inserts = new NSMutableArray<>();
			for (Object o : ec.insertedObjects()) {
				EODatabaseOperation op = _newOperation((EOEnterpriseObject)o, EODatabaseOperation.DatabaseInsertOperator);
				if (op != null) {
					inserts.addObject(op);
				}
			}
			for (Object o : ec.updatedObjects()) {
				_newOperation((EOEnterpriseObject)o, EODatabaseOperation.DatabaseUpdateOperator);
			}
			for (Object o : ec.deletedObjects()) {
				_newOperation((EOEnterpriseObject)o, EODatabaseOperation.DatabaseDeleteOperator);
			}
			_assignPrimaryKeys(inserts);
		} finally {
			unlock();
		}
	}

	private EODatabaseOperation _newOperation(EOEnterpriseObject object, int operator) {
		EOGlobalID gid = _editingContext.globalIDForObject(object);
		if (gid == null || !ownsObject(object) || (operator != EODatabaseOperation.DatabaseInsertOperator && gid.isTemporary())) {
			return null;
		}
		EODatabaseOperation op = new EODatabaseOperation(gid, object, _entityNamed(object.entityName()));
		op.setDatabaseOperator(operator);
		if (operator != EODatabaseOperation.DatabaseInsertOperator) {
			NSDictionary snapshot = _snapshotOrFetch(gid);
			op.setDBSnapshot(snapshot);
			if (snapshot == null && operator == EODatabaseOperation.DatabaseUpdateOperator) {
				throw new EOGeneralAdaptorException("The row of " + gid + " is no longer in the database.", _failureInfo(op, EOAdaptorOperation.AdaptorUpdateOperator, null));
			}
		}
		_dbOperationsByGlobalID.setObjectForKey(op, gid);
		return op;
	}

	/** The primary key values of an object (attribute name to value): of its global ID, or the new ones of this save. */
	private NSDictionary _keyOf(EOEnterpriseObject object) {
		EOGlobalID gid = _editingContext.globalIDForObject(object);
		if (gid instanceof EOKeyGlobalID) {
			return _entityNamed(((EOKeyGlobalID)gid).entityName()).primaryKeyForGlobalID(gid);
		}
		return gid == null ? null : _newPrimaryKeys.get(gid);
	}

	/** The value of the object's attribute as it is being saved (key, class property or snapshot). */
	private Object _valueOf(EOEnterpriseObject object, EOAttribute attribute) {
		NSDictionary key = _keyOf(object);
		if (key != null && key.objectForKey(attribute.name()) != null) {
			return key.objectForKey(attribute.name());
		}
		EOGlobalID gid = _editingContext.globalIDForObject(object);
		EODatabaseOperation op = gid == null ? null : _dbOperationsByGlobalID.objectForKey(gid);
		if (op != null && op.newRow().objectForKey(attribute.name()) != null) {
			return op.newRow().objectForKey(attribute.name());
		}
		if (attribute.entity()._isClassProperty(attribute.name())) {
			return object.storedValueForKey(attribute.name());
		}
		NSDictionary snapshot = gid == null || gid.isTemporary() ? null : _snapshotOrFetch(gid);
		return snapshot == null ? null : snapshot.objectForKey(attribute.name());
	}

	/**
	 * New primary keys: values the object has in class property key attributes, else values from
	 * a to-one relationship whose source attributes are the key, or from an owner that propagates
	 * its key; else new keys from the adaptor (its plug-in).
	 */
	private void _assignPrimaryKeys(NSArray<EODatabaseOperation> inserts) {
		List<EODatabaseOperation> pending = new ArrayList<>();
		for (EODatabaseOperation op : inserts) {
			NSMutableDictionary<String, Object> key = new NSMutableDictionary<>();
			for (EOAttribute attribute : op.entity().primaryKeyAttributes()) {
				Object value = op.entity()._isClassProperty(attribute.name()) ? op.object().storedValueForKey(attribute.name()) : null;
				if (value != null) {
					key.setObjectForKey(value, attribute.name());
				}
			}
			if (key.count() == op.entity().primaryKeyAttributes().count() && key.count() > 0) {
				_newPrimaryKeys.put(op.globalID(), key);
			} else {
				pending.add(op);
			}
		}
		boolean generate = false;
		while (!pending.isEmpty()) {
			boolean progress = false;
			for (EODatabaseOperation op : new ArrayList<>(pending)) {
				NSDictionary key = _derivedPrimaryKey(op, inserts);
				if (key != null) {
					_newPrimaryKeys.put(op.globalID(), key);
					pending.remove(op);
					progress = true;
				}
			}
			if (progress) {
				continue;
			}
			Map<EOEntity, List<EODatabaseOperation>> byEntity = new LinkedHashMap<>();
			for (EODatabaseOperation op : pending) {
				if (generate || !_canDerivePrimaryKey(op, inserts)) {
					byEntity.computeIfAbsent(op.entity(), e -> new ArrayList<>()).add(op);
				}
			}
			if (byEntity.isEmpty()) {
				if (generate) {
					throw new IllegalStateException("No primary key can be made for a new " + pending.get(0).entity().name() + " object.");
				}
				generate = true;
				continue;
			}
			for (Map.Entry<EOEntity, List<EODatabaseOperation>> entry : byEntity.entrySet()) {
				NSArray keys = _openChannel().primaryKeysForNewRowsWithEntity(entry.getValue().size(), entry.getKey());
				if (keys == null || keys.count() < entry.getValue().size()) {
					throw new IllegalStateException("The adaptor made no primary keys for entity " + entry.getKey().name() + ".");
				}
				for (int i = 0; i < entry.getValue().size(); i++) {
					_newPrimaryKeys.put(entry.getValue().get(i).globalID(), (NSDictionary)keys.objectAtIndex(i));
					pending.remove(entry.getValue().get(i));
				}
			}
		}
	}

	private boolean _canDerivePrimaryKey(EODatabaseOperation op, NSArray<EODatabaseOperation> inserts) {
		NSArray<EOAttribute> primaryKey = op.entity().primaryKeyAttributes();
		for (EORelationship relationship : op.entity().relationships()) {
			if (!relationship.isToMany() && !relationship.isFlattened() && primaryKey.containsObject(relationship.sourceAttributes().lastObject())) {
				return true;
			}
		}
		for (EODatabaseOperation owner : inserts) {
			for (EORelationship relationship : owner.entity().relationships()) {
				if (relationship.propagatesPrimaryKey() && !relationship.isToMany() && op.entity()._isSameOrSubEntityOf(relationship.destinationEntity())) {
					return true;
				}
			}
		}
		return false;
	}

	private NSDictionary _derivedPrimaryKey(EODatabaseOperation op, NSArray<EODatabaseOperation> inserts) {
		NSMutableDictionary<String, Object> key = new NSMutableDictionary<>();
		NSArray<EOAttribute> primaryKey = op.entity().primaryKeyAttributes();
		for (EORelationship relationship : op.entity().relationships()) {
			if (relationship.isToMany() || relationship.isFlattened() || !op.entity()._isClassProperty(relationship.name())) {
				continue;
			}
			Object destination = op.object().storedValueForKey(relationship.name());
			NSDictionary destinationKey = destination instanceof EOEnterpriseObject ? _keyOf((EOEnterpriseObject)destination) : null;
			for (EOJoin join : relationship.joins()) {
				if (primaryKey.containsObject(join.sourceAttribute()) && destinationKey != null && destinationKey.objectForKey(join.destinationAttribute().name()) != null) {
					key.setObjectForKey(destinationKey.objectForKey(join.destinationAttribute().name()), join.sourceAttribute().name());
				}
			}
		}
		for (EODatabaseOperation owner : inserts) {
			NSDictionary ownerKey = _newPrimaryKeys.get(owner.globalID());
			for (EORelationship relationship : owner.entity().relationships()) {
				if (ownerKey == null || !relationship.propagatesPrimaryKey() || relationship.isToMany() || relationship.isFlattened()
						|| !owner.entity()._isClassProperty(relationship.name()) || owner.object().storedValueForKey(relationship.name()) != op.object()) {
					continue;
				}
				for (EOJoin join : relationship.joins()) {
					Object value = ownerKey.objectForKey(join.sourceAttribute().name());
					if (value != null && primaryKey.containsObject(op.entity().attributeNamed(join.destinationAttribute().name()))) {
						key.setObjectForKey(value, join.destinationAttribute().name());
					}
				}
			}
		}
		return key.count() == primaryKey.count() && key.count() > 0 ? key : null;
	}

	/** Computes the row to write for each insert and update, and the foreign keys and join rows of changed to-many relationships. */
	public void recordChangesInEditingContext() {
		lock();
		try {
			List<EODatabaseOperation> ops = new ArrayList<>(_dbOperationsByGlobalID.values());
			for (EODatabaseOperation op : ops) {
				if (op.databaseOperator() != EODatabaseOperation.DatabaseDeleteOperator) {
					op.setNewRow(_newRow(op));
				}
			}
			for (EODatabaseOperation op : ops) {
				if (op.databaseOperator() == EODatabaseOperation.DatabaseDeleteOperator) {
					_recordJoinRowsOfDeletedObject(op);
				} else {
					_recordToManyChanges(op);
				}
			}
		} finally {
			unlock();
		}
	}

	private NSMutableDictionary _newRow(EODatabaseOperation op) {
		EOEntity entity = op.entity();
		EOEnterpriseObject object = op.object();
		boolean insert = op.databaseOperator() == EODatabaseOperation.DatabaseInsertOperator;
		NSDictionary base = op.dbSnapshot();
		NSMutableDictionary<String, Object> row = new NSMutableDictionary<>();
		for (EOAttribute attribute : entity._columnAttributes()) {
			String name = attribute.name();
			Object value = entity._isClassProperty(name) ? object.storedValueForKey(name) : base.objectForKey(name);
			row.setObjectForKey(value == null ? NSKeyValueCoding.NullValue : value, name);
		}
		NSDictionary key = insert ? _newPrimaryKeys.get(op.globalID()) : entity.primaryKeyForGlobalID(op.globalID());
		if (key != null) {
			row.addEntriesFromDictionary(key);
		}
		NSArray<EOAttribute> primaryKey = entity.primaryKeyAttributes();
		for (int pass = 0; pass < 2; pass++) {
			for (EORelationship relationship : entity.relationships()) {
				if (relationship.isToMany() || relationship.isFlattened() || !entity._isClassProperty(relationship.name())) {
					continue;
				}
				Object destination = object.storedValueForKey(relationship.name());
				if ((destination == null) != (pass == 0)) {
					continue;
				}
				for (EOJoin join : relationship.joins()) {
					EOAttribute source = join.sourceAttribute();
					if (primaryKey.containsObject(source)) {
						continue;
					}
					Object value;
					if (destination != null) {
						value = _valueOf((EOEnterpriseObject)destination, join.destinationAttribute());
					} else if (entity._isClassProperty(source.name()) && !_sameValue(row.objectForKey(source.name()), base.objectForKey(source.name()))) {
						continue;
					} else {
						value = null;
					}
					row.setObjectForKey(value == null ? NSKeyValueCoding.NullValue : value, source.name());
				}
			}
		}
		return row;
	}

	/** The update operation of an object that the save changes only through another object's to-many relationship. */
	private EODatabaseOperation _operationForObject(EOEnterpriseObject object) {
		EOGlobalID gid = _editingContext.globalIDForObject(object);
		if (gid == null || _editingContext.deletedObjects().containsObject(object)) {
			return null;
		}
		EODatabaseOperation op = _dbOperationsByGlobalID.objectForKey(gid);
		if (op == null && !gid.isTemporary() && ownsObject(object)) {
			op = _newOperation(object, EODatabaseOperation.DatabaseUpdateOperator);
			op.setNewRow(_newRow(op));
			_alsoUpdated.addObject(gid);
		}
		return op;
	}

	private void _recordToManyChanges(EODatabaseOperation op) {
		EOEntity entity = op.entity();
		NSArray toManyKeys = entity.classDescriptionForInstances().toManyRelationshipKeys();
		if (toManyKeys.count() == 0) {
			return;
		}
		NSDictionary snapshot = op.object().snapshot();
		for (Object k : toManyKeys) {
			String name = (String)k;
			Object value = snapshot.objectForKey(name);
			if (!(value instanceof NSArray) || (value instanceof EOFaulting && ((EOFaulting)value).isFault())) {
				continue;
			}
			EORelationship relationship = entity.relationshipNamed(name);
			NSMutableArray<EOEnterpriseObject> objects = new NSMutableArray<>();
			NSMutableArray<EOGlobalID> current = new NSMutableArray<>();
			for (Object destination : (NSArray)value) {
				EOGlobalID gid = _editingContext.globalIDForObject((EOEnterpriseObject)destination);
				if (gid != null) {
					objects.addObject((EOEnterpriseObject)destination);
					current.addObject(gid);
				}
			}
			NSArray previous = NSArray.EmptyArray;
			if (op.databaseOperator() != EODatabaseOperation.DatabaseInsertOperator) {
				previous = _database.snapshotForSourceGlobalID(op.globalID(), name);
				if (previous == null) {
					previous = _toManyGlobalIDs(op.globalID(), relationship);
				}
			}
			if (relationship.isFlattened()) {
				_recordJoinRowChanges(op, relationship, current, previous);
			} else {
				_propagateForeignKeys(op, relationship, objects, current, previous);
			}
			_toManySnapshotsToRecord.add(new Object[] {op.globalID(), name, current});
		}
	}

	/** Objects added to a to-many relationship get the source's key in their foreign key; removed ones lose it. */
	private void _propagateForeignKeys(EODatabaseOperation op, EORelationship relationship, NSArray objects, NSArray<EOGlobalID> current, NSArray previous) {
		EOEntity destinationEntity = relationship.destinationEntity();
		for (EOAttribute attribute : relationship.destinationAttributes()) {
			if (destinationEntity.primaryKeyAttributeNames().containsObject(attribute.name())) {
				return;
			}
		}
		EORelationship inverse = relationship.inverseRelationship();
		String inverseName = inverse != null && inverse.entity()._isClassProperty(inverse.name()) ? inverse.name() : null;
		for (int i = 0; i < objects.count(); i++) {
			EOEnterpriseObject destination = (EOEnterpriseObject)objects.objectAtIndex(i);
			if (previous.containsObject(current.objectAtIndex(i)) || _ownedElsewhere(destination, inverseName, op.object())) {
				continue;
			}
			EODatabaseOperation destinationOp = _operationForObject(destination);
			if (destinationOp != null) {
				for (EOJoin join : relationship.joins()) {
					destinationOp.newRow().setObjectForKey(op.newRow().objectForKey(join.sourceAttribute().name()), join.destinationAttribute().name());
				}
			}
		}
		for (Object gid : previous) {
			EOEnterpriseObject destination = current.containsObject(gid) ? null : _editingContext.objectForGlobalID((EOGlobalID)gid);
			if (destination == null || _ownedElsewhere(destination, inverseName, op.object())) {
				continue;
			}
			EODatabaseOperation destinationOp = _operationForObject(destination);
			if (destinationOp == null) {
				continue;
			}
			boolean stillPointsHere = true;
			for (EOJoin join : relationship.joins()) {
				stillPointsHere &= _sameValue(destinationOp.newRow().objectForKey(join.destinationAttribute().name()), op.newRow().objectForKey(join.sourceAttribute().name()));
			}
			if (stillPointsHere) {
				for (EOJoin join : relationship.joins()) {
					destinationOp.newRow().setObjectForKey(NSKeyValueCoding.NullValue, join.destinationAttribute().name());
				}
			}
		}
	}

	private static boolean _ownedElsewhere(EOEnterpriseObject destination, String inverseName, EOEnterpriseObject source) {
		if (inverseName == null) {
			return false;
		}
		Object owner = destination.storedValueForKey(inverseName);
		return owner != null && owner != source;
	}

	/** Rows of the join entity of a flattened many-to-many relationship: inserted for added objects, deleted for removed ones. */
	private void _recordJoinRowChanges(EODatabaseOperation op, EORelationship relationship, NSArray<EOGlobalID> current, NSArray previous) {
		NSArray<EORelationship> components = relationship.componentRelationships();
		if (components.count() != 2 || !components.objectAtIndex(0).isToMany() || components.objectAtIndex(1).isToMany()) {
			return;
		}
		for (EOGlobalID gid : current) {
			if (!previous.containsObject(gid)) {
				_addJoinOperation(EOAdaptorOperation.AdaptorInsertOperator, components.objectAtIndex(0).destinationEntity(), _joinRow(op, components, gid));
			}
		}
		for (Object gid : previous) {
			if (!current.containsObject(gid)) {
				_addJoinOperation(EOAdaptorOperation.AdaptorDeleteOperator, components.objectAtIndex(0).destinationEntity(), _joinRow(op, components, (EOGlobalID)gid));
			}
		}
	}

	private NSDictionary _joinRow(EODatabaseOperation op, NSArray<EORelationship> components, EOGlobalID destinationGid) {
		NSMutableDictionary<String, Object> row = new NSMutableDictionary<>();
		for (EOJoin join : components.objectAtIndex(0).joins()) {
			row.setObjectForKey(op.newRow().objectForKey(join.sourceAttribute().name()), join.destinationAttribute().name());
		}
		EOEnterpriseObject destination = _editingContext.objectForGlobalID(destinationGid);
		for (EOJoin join : components.objectAtIndex(1).joins()) {
			Object value = destination != null ? _valueOf(destination, join.destinationAttribute())
					: _entityNamed(((EOKeyGlobalID)destinationGid).entityName()).primaryKeyForGlobalID(destinationGid).objectForKey(join.destinationAttribute().name());
			row.setObjectForKey(value == null ? NSKeyValueCoding.NullValue : value, join.sourceAttribute().name());
		}
		return row;
	}

	private void _addJoinOperation(int operator, EOEntity joinEntity, NSDictionary row) {
		String key = operator + joinEntity.name() + new java.util.TreeMap<>(row);
		if (!_joinOperationKeys.add(key)) {
			return;
		}
		EOAdaptorOperation adaptorOperation = new EOAdaptorOperation(joinEntity);
		adaptorOperation.setAdaptorOperator(operator);
		if (operator == EOAdaptorOperation.AdaptorInsertOperator) {
			adaptorOperation.setChangedValues(row);
		} else {
			adaptorOperation.setQualifier(EOQualifier.qualifierToMatchAllValues(row));
		}
		_joinOperations.add(adaptorOperation);
	}

	/** A deleted object's rows in the join entities of its flattened to-many relationships are deleted too. */
	private void _recordJoinRowsOfDeletedObject(EODatabaseOperation op) {
		for (EORelationship relationship : op.entity().relationships()) {
			if (!relationship.isFlattened() || !relationship.isToMany()) {
				continue;
			}
			NSArray<EORelationship> components = relationship.componentRelationships();
			if (components.count() != 2 || !components.objectAtIndex(0).isToMany()) {
				continue;
			}
			NSMutableDictionary<String, Object> row = new NSMutableDictionary<>();
			for (EOJoin join : components.objectAtIndex(0).joins()) {
				row.setObjectForKey(op.dbSnapshot().objectForKey(join.sourceAttribute().name()), join.destinationAttribute().name());
			}
			_addJoinOperation(EOAdaptorOperation.AdaptorDeleteOperator, components.objectAtIndex(0).destinationEntity(), row);
		}
	}

	/** Writes the operations in one transaction: inserts (referenced rows first), updates, join rows, deletes (referencing rows first). */
	public void performChanges() {
		lock();
		try {
			_state = 2;
			EOAdaptorChannel channel = _openChannel();
			NSMutableArray<EODatabaseOperation> inserts = new NSMutableArray<>();
			NSMutableArray<EODatabaseOperation> updates = new NSMutableArray<>();
			NSMutableArray<EODatabaseOperation> deletes = new NSMutableArray<>();
			for (EODatabaseOperation op : _dbOperationsByGlobalID.values()) {
				(op.databaseOperator() == EODatabaseOperation.DatabaseInsertOperator ? inserts
						: op.databaseOperator() == EODatabaseOperation.DatabaseDeleteOperator ? deletes : updates).addObject(op);
			}
			channel.adaptorContext().beginTransaction();
			for (EODatabaseOperation op : _ordered(inserts, false)) {
				channel.insertRow(op.newRow(), op.entity());
			}
			for (EODatabaseOperation op : updates) {
				NSDictionary diffs = op.rowDiffs();
				if (diffs.count() == 0) {
					op.setDatabaseOperator(EODatabaseOperation.DatabaseNothingOperator);
					continue;
				}
				if (channel.updateValuesInRowsDescribedByQualifier(diffs, _lockingQualifier(op), op.entity()) != 1) {
					throw _lockingFailure(op, EOAdaptorOperation.AdaptorUpdateOperator, diffs);
				}
			}
			for (int pass = 0; pass < 2; pass++) {
				for (EOAdaptorOperation op : _joinOperations) {
					if (pass == 0 && op.adaptorOperator() == EOAdaptorOperation.AdaptorDeleteOperator) {
						channel.deleteRowsDescribedByQualifier(op.qualifier(), op.entity());
					} else if (pass == 1 && op.adaptorOperator() == EOAdaptorOperation.AdaptorInsertOperator) {
						channel.insertRow(op.changedValues(), op.entity());
					}
				}
			}
			for (EODatabaseOperation op : _ordered(deletes, true)) {
				if (channel.deleteRowsDescribedByQualifier(_lockingQualifier(op), op.entity()) != 1) {
					throw _lockingFailure(op, EOAdaptorOperation.AdaptorDeleteOperator, null);
				}
			}
		} finally {
			unlock();
		}
	}

	/**
	 * The operations ordered so that a row comes after the rows it references (inserts), or
	 * before them (deletes); references are the to-one foreign keys between rows of this save.
	 */
	private List<EODatabaseOperation> _ordered(NSArray<EODatabaseOperation> ops, boolean referencingFirst) {
		Map<String, EODatabaseOperation> byKey = new HashMap<>();
		for (EODatabaseOperation op : ops) {
			NSDictionary row = referencingFirst ? op.dbSnapshot() : op.newRow();
			byKey.put(_rowKey(op.entity(), op.entity().primaryKeyAttributes(), row), op);
		}
		Map<EODatabaseOperation, List<EODatabaseOperation>> edges = new IdentityHashMap<>();
		for (EODatabaseOperation op : ops) {
			NSDictionary row = referencingFirst ? op.dbSnapshot() : op.newRow();
			for (EORelationship relationship : op.entity().relationships()) {
				if (relationship.isToMany() || relationship.isFlattened() || relationship.destinationEntity() == null || !relationship._joinsDestinationPrimaryKey()) {
					continue;
				}
				NSMutableDictionary<String, Object> foreignKey = new NSMutableDictionary<>();
				for (EOJoin join : relationship.joins()) {
					Object value = row.objectForKey(join.sourceAttribute().name());
					foreignKey.setObjectForKey(value == null ? NSKeyValueCoding.NullValue : value, join.destinationAttribute().name());
				}
				EODatabaseOperation target = byKey.get(_rowKey(relationship.destinationEntity(), relationship.destinationEntity().primaryKeyAttributes(), foreignKey));
				if (target != null && target != op) {
					if (referencingFirst) {
						edges.computeIfAbsent(target, t -> new ArrayList<>()).add(op);
					} else {
						edges.computeIfAbsent(op, t -> new ArrayList<>()).add(target);
					}
				}
			}
		}
		List<EODatabaseOperation> result = new ArrayList<>();
		Set<EODatabaseOperation> visited = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
		for (EODatabaseOperation op : ops) {
			_visit(op, edges, visited, result);
		}
		return result;
	}

	private static void _visit(EODatabaseOperation op, Map<EODatabaseOperation, List<EODatabaseOperation>> edges, Set<EODatabaseOperation> visited,
			List<EODatabaseOperation> result) {
		if (!visited.add(op)) {
			return;
		}
		for (EODatabaseOperation first : edges.getOrDefault(op, java.util.Collections.emptyList())) {
			_visit(first, edges, visited, result);
		}
		result.add(op);
	}

	/** The table and key values of a row, comparable across entities sharing a table and across number classes. */
	private static String _rowKey(EOEntity entity, NSArray<EOAttribute> keyAttributes, NSDictionary row) {
		StringBuilder key = new StringBuilder(String.valueOf(entity.externalName()).toUpperCase());
		for (EOAttribute attribute : keyAttributes) {
			Object value = row.objectForKey(attribute.name());
			if (value instanceof Number) {
				try {
					value = new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
				} catch (NumberFormatException e) {
					// keep the value as it is
				}
			}
			key.append('|').append(value);
		}
		return key.toString();
	}

	/** The row's primary key, and for optimistic locking its snapshot values of the locking attributes that compare exactly. */
	private EOQualifier _lockingQualifier(EODatabaseOperation op) {
		EOEntity entity = op.entity();
		NSMutableArray<EOQualifier> parts = new NSMutableArray<>();
		NSDictionary key = entity.primaryKeyForGlobalID(op.globalID());
		for (String name : entity.primaryKeyAttributeNames()) {
			parts.addObject(new EOKeyValueQualifier(name, EOQualifier.QualifierOperatorEqual, key.objectForKey(name)));
		}
		if (op.dbSnapshot().count() > 0) {
			// Unlike WebObjects' EODatabaseContext, which puts every attribute used for locking in
			// the qualifier, this stub leaves out those that _comparesExactly rejects, such as
			// dates, floating numbers and long text. A change made by someone else to one of those
			// columns therefore does not cause a locking failure here.
			for (EOAttribute attribute : entity.attributesUsedForLocking()) {
				if (!attribute._isColumn() || key.objectForKey(attribute.name()) != null || !_comparesExactly(attribute)) {
					continue;
				}
				Object value = op.dbSnapshot().objectForKey(attribute.name());
				parts.addObject(new EOKeyValueQualifier(attribute.name(), EOQualifier.QualifierOperatorEqual, value == null ? NSKeyValueCoding.NullValue : value));
			}
		}
		return _and(parts);
	}

	/** Whole numbers and short character columns; dates, floats, long texts and binary data may not read back exactly as written. */
	private static boolean _comparesExactly(EOAttribute attribute) {
		switch (attribute.adaptorValueType()) {
			case EOAttribute.AdaptorNumberType:
				return !"d".equals(attribute.valueType()) && !"f".equals(attribute.valueType()) && !"java.lang.Double".equals(attribute.className());
			case EOAttribute.AdaptorCharactersType:
				return attribute.width() > 0 && attribute.width() <= 1000 && EOSQLExpression._createParameterCount(attribute.externalType()) == 1;
			default:
				return false;
		}
	}

	private EOGeneralAdaptorException _lockingFailure(EODatabaseOperation op, int adaptorOperator, NSDictionary diffs) {
		return new EOGeneralAdaptorException("Optimistic locking failure: the row of " + op.globalID() + " was changed or deleted by someone else.",
				_failureInfo(op, adaptorOperator, diffs));
	}

	private NSDictionary _failureInfo(EODatabaseOperation op, int adaptorOperator, NSDictionary diffs) {
		EOAdaptorOperation adaptorOperation = new EOAdaptorOperation(op.entity());
		adaptorOperation.setAdaptorOperator(adaptorOperator);
		NSMutableDictionary<String, Object> changes = new NSMutableDictionary<>();
		if (diffs != null) {
			for (Object key : diffs.allKeys()) {
				if (op.entity()._isClassProperty((String)key)) {
					changes.setObjectForKey(diffs.objectForKey(key), (String)key);
				}
			}
		}
		adaptorOperation.setChangedValues(changes);
		NSMutableDictionary<String, Object> info = new NSMutableDictionary<>();
		info.setObjectForKey(EOGeneralAdaptorException.AdaptorOptimisticLockingFailure, EOGeneralAdaptorException.AdaptorFailureKey);
		info.setObjectForKey(adaptorOperation, EOGeneralAdaptorException.FailedAdaptorOperationKey);
		info.setObjectForKey(op, EOGeneralAdaptorException.FailedDatabaseOperationKey);
		return info;
	}

	/** Commits, records the written rows as snapshots, gives new objects their permanent global IDs and key values. */
	public void commitChanges() {
		lock();
		NSMutableDictionary<EOGlobalID, EOGlobalID> newGlobalIDs = new NSMutableDictionary<>();
		NSMutableArray<EOGlobalID> alsoUpdated;
		try {
			_openChannel().adaptorContext().commitTransaction();
			for (EODatabaseOperation op : _dbOperationsByGlobalID.values()) {
				EOGlobalID gid = op.globalID();
				if (op.databaseOperator() == EODatabaseOperation.DatabaseDeleteOperator) {
					_database.forgetSnapshotForGlobalID(gid);
					continue;
				}
				if (op.databaseOperator() == EODatabaseOperation.DatabaseInsertOperator) {
					gid = op.entity().globalIDForRow(op.newRow());
					newGlobalIDs.setObjectForKey(gid, op.globalID());
				}
				_database.recordSnapshotForGlobalID(op.newRow().immutableClone(), gid);
				for (EOAttribute attribute : op.entity()._columnAttributes()) {
					String name = attribute.name();
					if (op.entity()._isClassProperty(name) && !_sameValue(op.object().storedValueForKey(name), op.newRow().objectForKey(name))) {
						Object value = op.newRow().objectForKey(name);
						op.object().takeStoredValueForKey(value == NSKeyValueCoding.NullValue ? null : value, name);
					}
				}
			}
			for (Object[] toMany : _toManySnapshotsToRecord) {
				NSMutableArray<EOGlobalID> gids = new NSMutableArray<>();
				for (EOGlobalID gid : (NSArray<EOGlobalID>)toMany[2]) {
					gids.addObject(newGlobalIDs.objectForKey(gid) != null ? newGlobalIDs.objectForKey(gid) : gid);
				}
				EOGlobalID source = newGlobalIDs.objectForKey((EOGlobalID)toMany[0]) != null ? newGlobalIDs.objectForKey((EOGlobalID)toMany[0]) : (EOGlobalID)toMany[0];
				_database.recordSnapshotForSourceGlobalID(gids, source, (String)toMany[1]);
			}
			alsoUpdated = new NSMutableArray<>(_alsoUpdated);
			_dbOperationsByGlobalID = new NSMutableDictionary<>();
			_state = 0;
		} finally {
			unlock();
		}
		if (newGlobalIDs.count() > 0) {
			NSNotificationCenter.defaultCenter().postNotification(EOObjectStore.GlobalIDChangedNotification, this, newGlobalIDs);
		}
		_postChanges(EOObjectStore.UpdatedKey, alsoUpdated);
	}

	public void rollbackChanges() {
		lock();
		try {
			if (_channel != null && _channel.adaptorContext().hasOpenTransaction()) {
				_channel.adaptorContext().rollbackTransaction();
			}
			_state = 0;
		} finally {
			unlock();
		}
	}

	// values

	static boolean _sameValue(Object a, Object b) {
		if (a == null) {
			a = NSKeyValueCoding.NullValue;
		}
		if (b == null) {
			b = NSKeyValueCoding.NullValue;
		}
		if (a == b) {
			return true;
		}
		if (a == NSKeyValueCoding.NullValue || b == NSKeyValueCoding.NullValue) {
			return false;
		}
		if (a instanceof Number && b instanceof Number) {
			try {
				return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
			} catch (NumberFormatException e) {
				return a.equals(b);
			}
		}
		if (a instanceof Date && b instanceof Date) {
			return ((Date)a).getTime() == ((Date)b).getTime();
		}
		return a.equals(b);
	}

	private static boolean _sameRow(NSDictionary a, NSDictionary b) {
		if (a.count() != b.count()) {
			return false;
		}
		for (Object key : a.allKeys()) {
			if (!_sameValue(a.objectForKey(key), b.objectForKey(key))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		return "<EODatabaseContext " + _database.models() + ">";
	}

	// fault handlers and the coordinator's observer

	/** Fills an enterprise object from the snapshot of its global ID. */
	private static final class _ObjectFault extends EOFaultHandler {
		private final EODatabaseContext _context;
		private final EOGlobalID _gid;

		_ObjectFault(EODatabaseContext context, EOGlobalID gid) {
			_context = context;
			_gid = gid;
		}

		public void completeInitializationOfObject(Object object) {
			EOEnterpriseObject eo = (EOEnterpriseObject)object;
			_context.initializeObject(eo, _gid, eo.editingContext());
		}
	}

	/** Fills a to-many array with the destination objects. */
	private static final class _ToManyFault extends EOFaultHandler {
		private final EODatabaseContext _context;
		private final EOGlobalID _gid;
		private final String _relationshipName;
		private final EOEditingContext _ec;

		_ToManyFault(EODatabaseContext context, EOGlobalID gid, String relationshipName, EOEditingContext ec) {
			_context = context;
			_gid = gid;
			_relationshipName = relationshipName;
			_ec = ec;
		}

		public void completeInitializationOfObject(Object array) {
			((NSMutableArray)array).setArray(_context.objectsForSourceGlobalID(_gid, _relationshipName, _ec));
		}
	}

	/** Adds the database context of an entity's model to a coordinator that needs one. */
	private static final class _StoreObserver {
		public void cooperatingObjectStoreNeeded(NSNotification notification) {
			if (!(notification.object() instanceof EOObjectStoreCoordinator) || notification.userInfo() == null) {
				return;
			}
			NSDictionary info = notification.userInfo();
			Object gid = info.objectForKey("globalID");
			Object fetchSpecification = info.objectForKey("fetchSpecification");
			Object object = info.objectForKey("object");
			String entityName = gid instanceof EOKeyGlobalID ? ((EOKeyGlobalID)gid).entityName()
					: fetchSpecification instanceof EOFetchSpecification ? ((EOFetchSpecification)fetchSpecification).entityName()
					: object instanceof EOEnterpriseObject ? ((EOEnterpriseObject)object).entityName() : null;
			EOEntity entity = entityName == null ? null : EOModelGroup.defaultGroup().entityNamed(entityName);
			if (entity != null) {
				registeredDatabaseContextForModel(entity.model(), (EOObjectStoreCoordinator)notification.object());
			}
		}
	}
}
