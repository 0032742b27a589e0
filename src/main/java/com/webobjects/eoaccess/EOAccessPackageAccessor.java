package com.webobjects.eoaccess;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

/**
 * Reaches package-level state of the access layer for diagnostics: the database operations of a
 * save being prepared, the keys of an entity's database snapshots, and relationship paths.
 */
public class EOAccessPackageAccessor {

	public static NSMutableDictionary dbOperationsByGlobalIDForDatabaseContext(EODatabaseContext context) {
		return context._dbOperationsByGlobalID;
	}

	public static NSArray dbSnapshotKeysForEntity(EOEntity entity) {
		NSMutableArray keys = new NSMutableArray();
		for (EOAttribute attribute : entity._columnAttributes()) {
			keys.addObject(attribute.name());
		}
		return keys;
	}

	public static boolean entityHasNonUpdateableAttributes(EOEntity entity) {
		for (EOAttribute attribute : entity.attributes()) {
			if (attribute._isNonUpdateable()) {
				return true;
			}
		}
		return false;
	}

	public static EORelationship relationshipForPath(EOEntity entity, String path) {
		return entity._relationshipForPath(path);
	}
}
