/*
 * Keeps one lookup table per entity name. Each table is filled on its first request by fetching
 * the matching objects into the given editing context and indexing them by one attribute's value.
 * The filter and attribute passed on that first call decide the table's contents. Later calls for
 * the same entity return the existing table whatever filter or attribute they pass.
 */
package com.bravelin.util.importer;

import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

public class EOCache {
	private NSMutableDictionary _entityCaches = new NSMutableDictionary();

	private EOEditingContext _ec;

	public EOCache(EOEditingContext ec) {
		_ec = ec;
	}

	public EOEditingContext editingContext() {
		return _ec;
	}

	public NSMutableDictionary objectCacheForRelationship(
			ImporterContext context, ImporterRelationship rel) {
		// Uses the context's entity filter, narrowed to attributes of the target entity, and
		// indexes the table by the relationship's target attribute.
		NSMutableDictionary bindings = context
				.entityFilter().mutableClone();
		NSDictionary entitySafeBindings = ImporterUtils
				.attributeDictionaryFilteredForEntityNamed(bindings,
						rel.targetEntityName);
		NSMutableDictionary cachedObjects = objectCacheForEntityNameIndexedByAttributeName(
				rel.targetEntityName, rel.targetAttributeName,
				entitySafeBindings);
		return cachedObjects;
	}

	public NSMutableDictionary objectCacheForEntityNameIndexedByAttributeName(
			String entityName, String entityAttribute, NSDictionary entityFilter) {
		NSMutableDictionary cache = (NSMutableDictionary) _entityCaches
				.objectForKey(entityName);
		if (cache == null) {
			_entityCaches.setObjectForKey(cache = new NSMutableDictionary(),
					entityName);
			try {

			NSMutableDictionary bindings = 
				ImporterUtils
					.attributeDictionaryFilteredForEntityNamed(
							entityFilter,
							entityName).mutableClone();

			// Assume only 1 'deleted' attribute in a given entity :-)
			boolean useDeletedQual = false;
			// A filter value of Integer 0 for "deleted" is replaced by a qualifier that also
			// accepts nil, so rows whose deleted flag was never set still count as not deleted.
			if (new Integer(0).equals(bindings.objectForKey("deleted"))) {
				useDeletedQual = true;
				bindings.removeObjectForKey("deleted");
			}
			EOQualifier fetchQual = EOQualifier
					.qualifierToMatchAllValues(bindings);
			if (useDeletedQual) {
				EOQualifier deletedQual = EOQualifier
						.qualifierWithQualifierFormat(
								"(deleted = 0) or (deleted = nil)", null);
				NSMutableArray andQuals = ((EOAndQualifier) fetchQual)
						.qualifiers().mutableClone();
				andQuals.addObject(deletedQual);
				fetchQual = new EOAndQualifier(andQuals);
			}
			EOFetchSpecification fetchSpec = new EOFetchSpecification(
					entityName, fetchQual, null);
			// Refreshing makes this fetch overwrite snapshots already held by the editing context
			// with current database values.
			fetchSpec.setRefreshesRefetchedObjects(true);
			NSArray objects = _ec.objectsWithFetchSpecification(fetchSpec);

			ImporterUtils.fillDictionaryWithObjectsUsingAttributeNamedForKey(
					cache, objects, entityAttribute);
			} catch (RuntimeException e) {
				// A failed fetch leaves no empty cache behind, so later calls retry it.
				_entityCaches.removeObjectForKey(entityName);
				throw e;
			}
		}
		return cache;
	}

	/**
	 * Uppercases String keys so lookups ignore letter case; for example "abc" and "ABC" share one
	 * entry. Keys of other types, and null, are returned unchanged.
	 */
	public static Object cacheKey(Object key) {
		Object cacheKey = key;
		if (key instanceof String) {
			String keyStr = (String) key;
			if (keyStr == null) {
				cacheKey = "";
			}
			else {
				cacheKey = keyStr.toUpperCase();
			}
		}

		return cacheKey;
	}
}
