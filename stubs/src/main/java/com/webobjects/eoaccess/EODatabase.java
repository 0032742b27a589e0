/* Stand-in for WebObjects' com.webobjects.eoaccess.EODatabase: a small working replacement for this program (see README). */
package com.webobjects.eoaccess;

import com.webobjects.eocontrol.EOGlobalID;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;

import java.util.HashMap;
import java.util.Map;

/**
 * The models of one database, its adaptor, and the snapshots: the last row read or written for
 * each global ID, and the destination global IDs of fetched to-many relationships.
 */
public class EODatabase {
	private final NSMutableArray<EOModel> _models = new NSMutableArray<>();
	private EOAdaptor _adaptor;
	private final Map<EOGlobalID, NSDictionary> _snapshots = new HashMap<>();
	private final Map<EOGlobalID, Map<String, NSArray>> _toManySnapshots = new HashMap<>();

	public EODatabase(EOModel model) {
		_models.addObject(model);
	}

	/** Made from the first model's adaptor name and connection dictionary when first asked for. */
	public synchronized EOAdaptor adaptor() {
		if (_adaptor == null) {
			_adaptor = EOAdaptor.adaptorWithModel(_models.objectAtIndex(0));
		}
		return _adaptor;
	}

	public synchronized NSArray<EOModel> models() {
		return _models.immutableClone();
	}

	public synchronized EOEntity entityNamed(String name) {
		for (EOModel model : _models) {
			EOEntity entity = model.entityNamed(name);
			if (entity != null) {
				return entity;
			}
		}
		return null;
	}

	public synchronized NSDictionary snapshotForGlobalID(EOGlobalID gid) {
		return _snapshots.get(gid);
	}

	public synchronized void recordSnapshotForGlobalID(NSDictionary snapshot, EOGlobalID gid) {
		_snapshots.put(gid, snapshot);
	}

	public synchronized void forgetSnapshotForGlobalID(EOGlobalID gid) {
		_snapshots.remove(gid);
		_toManySnapshots.remove(gid);
	}

	public synchronized void forgetSnapshotsForGlobalIDs(NSArray gids) {
		for (Object gid : gids) {
			forgetSnapshotForGlobalID((EOGlobalID)gid);
		}
	}

	public synchronized void forgetAllSnapshots() {
		_snapshots.clear();
		_toManySnapshots.clear();
	}

	synchronized NSArray<EOGlobalID> _globalIDsWithSnapshots() {
		return new NSArray<EOGlobalID>(_snapshots.keySet());
	}

	/** Records the destination global IDs of the relationship; null forgets them. */
	public synchronized void recordSnapshotForSourceGlobalID(NSArray gids, EOGlobalID gid, String name) {
		if (gids == null) {
			Map<String, NSArray> byName = _toManySnapshots.get(gid);
			if (byName != null) {
				byName.remove(name);
			}
		} else {
			_toManySnapshots.computeIfAbsent(gid, g -> new HashMap<>()).put(name, gids.immutableClone());
		}
	}

	public synchronized NSArray snapshotForSourceGlobalID(EOGlobalID gid, String name) {
		Map<String, NSArray> byName = _toManySnapshots.get(gid);
		return byName == null ? null : byName.get(name);
	}

	/** There is no cache of fetch results; rows are read from the database each time. */
	public void invalidateResultCache() {
	}

	public void invalidateResultCacheForEntityNamed(String entityName) {
	}
}
