/*
 * Holds, for each entity name, a dictionary of fetched objects or raw rows keyed through an
 * attribute accessor. The dictionary is built on first request and reused after that. The public
 * lookup methods all lead to the five-argument method, and they differ only in the accessor, the
 * filter and whether full objects are fetched. The cache is looked up by entity name alone, so
 * once an entity is cached, later calls get that same dictionary whatever accessor, filter or
 * full-object flag they pass. cacheKey gives the upper-case string form that EOLocator uses for
 * keys.
 */
package com.bravelin.util.importer;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.webobjects.eoaccess.EOAdaptorChannel;
import com.webobjects.eoaccess.EODatabaseContext;
import com.webobjects.eoaccess.EOEntity;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

public class EOCache {

    private static Logger _logger = LoggerUtils.getLogger(EOCache.class);

    /**
     * Maps entity name to that entity's cache dictionary.
     */
    private NSMutableDictionary _entityCaches = new NSMutableDictionary();
    private EOEditingContext _ec;

    public EOCache(EOEditingContext ec) {
        _ec = ec;
	}

	public EOEditingContext editingContext() {
		return _ec;
	}

    public NSMutableDictionary objectCacheForRelationship (
        ImporterContext context, ImporterRelationship rel) 
    throws ImporterException {
        _logger.debug("Getting object cache for relationship '" + rel.name
            + "' (" + rel.relationshipName + ")...");
        // The context's entity filter is cloned and run through ImporterUtils for the target
        // entity, and the cache is keyed by the relationship's target attribute, read as a key
        // path.
        NSMutableDictionary bindings = context.entityFilter().mutableClone();
        NSDictionary entitySafeBindings = ImporterUtils.attributeDictionaryFilteredForEntityNamed(
            bindings, rel.targetEntityName);
        NSMutableDictionary cachedObjects = objectCacheForEntityNameIndexedByAttributeAccessor(
            context, rel.targetEntityName, 
            new ImporterAttribute.KeyPathAttributeAccessor(rel.targetAttributeName), 
            entitySafeBindings);
        _logger.debug("Returning cache of " + cachedObjects.allKeys().count() + " objects...");
        _logger.debug("Cache keys: " + cachedObjects.allKeys());
        return cachedObjects;
    }

    /**
     * Shared empty key-path list, used when the accessor names no key paths to fetch.
     */
    private static NSArray _emptyArray = new NSArray();

    /** Get a cache of the objects of the specified entity, indexed using
      * the given accessor. Full objects are fetched instead of raw rows.
	  * @param entityName Name of the entity of which to cache objects
      */
    public NSMutableDictionary objectCacheForEntityNameIndexedByAttributeAccessorUsingFullObjects (
        ImporterContext context, String entityName, 
        ImporterAttribute.AttributeAccessor accessor, NSDictionary entityFilter)
    throws ImporterException {
		// Same as the accessor-based lookup, but with the full-object flag set, so no raw-row key
		// paths are applied.
		return objectCacheForEntityNameIndexedByAttributeAccessor(
			context, entityName, accessor, entityFilter, true);
    }

    /** Get a cache of the full objects of the specified entity, indexed by
      * the value of the named attribute.
      */
    public NSMutableDictionary objectCacheForEntityNameIndexedByAttributeName (
        String entityName, String attributeName, NSDictionary entityFilter)
    throws ImporterException {
		// Passes no importer context, so the fill step receives null for it.
		return objectCacheForEntityNameIndexedByAttributeAccessorUsingFullObjects(
			null, entityName, new ImporterAttribute.KeyPathAttributeAccessor(attributeName), entityFilter);
    }

    public NSMutableDictionary objectCacheForEntityNameIndexedByAttributeAccessor (
        ImporterContext context, String entityName, 
        ImporterAttribute.AttributeAccessor accessor, NSDictionary entityFilter)
    throws ImporterException {
		return objectCacheForEntityNameIndexedByAttributeAccessor(
			context, entityName, accessor, entityFilter, false);
    }

    public NSMutableDictionary objectCacheForEntityNameIndexedByAttributeAccessor (
        ImporterContext context, String entityName, 
        ImporterAttribute.AttributeAccessor accessor, 
		NSDictionary entityFilter, boolean useFullObjects)
    throws ImporterException {
        NSMutableDictionary cache = 
			(NSMutableDictionary)_entityCaches.objectForKey(entityName);
        if (cache == null) {
            // The cache is registered before fetching. If the fetch throws, it is removed again
            // so later calls retry the fetch.
            _entityCaches.setObjectForKey(cache = new NSMutableDictionary(),
                entityName);
            boolean filled = false;
            try {
            EOEntity entity = MDSDatabaseUtils.entityForEntityNamed(entityName);
			// Check if SQL query for fetching from accessor
			String sqlQuery = accessor.sqlQueryForRawRows();
			NSArray objects;
			if (sqlQuery == null) {
				EOQualifier fetchQual = ImporterUtils.fetchQualifierForFilterAndEntityNamed(
								entityFilter, entityName);
            	EOFetchSpecification fetchSpec = new EOFetchSpecification(
                	entityName, fetchQual, null);
            	// Refetched objects replace any snapshots already held, so the cache reflects
            	// current database values.
            	fetchSpec.setRefreshesRefetchedObjects(true);
				// Raw-row fetches are limited to the accessor's key paths plus the primary key.
				// EOLocator later rebuilds EOs from these rows with EOUtilities.objectFromRawRow,
				// which needs the primary key.
				if (!useFullObjects) {
					NSArray keyPaths = accessor.keyPathsToFetch();
					if (keyPaths == null) {
						keyPaths = _emptyArray;
					}
					else {
						// Example: key paths [code] joined with primary key names [id] give [code,
						// id]. A name already present is not added twice.
						keyPaths = MDSUtils.arrayByJoiningDistinctObjectsFromArrays(
									keyPaths, entity.primaryKeyAttributeNames());
					}
					_logger.info("Attributes to fetch: " + keyPaths);
               		fetchSpec.setRawRowKeyPaths(keyPaths);
            	}
            	objects = _ec.objectsWithFetchSpecification(fetchSpec);
			}
			else {
            	_logger.info("Using sql query to fetch object cache: " + sqlQuery);
				EOAdaptorChannel channel = 
					MDSDatabaseUtils.adaptorChannelFromModel(entity.model());
				EODatabaseContext dbContext = 
					MDSDatabaseUtils.databaseContextForAdaptorChannel(channel);
				NSMutableArray resultObjects = new NSMutableArray();
				try {
					// The database context stays locked while the expression runs and rows are
					// read, and the finally block unlocks it.
					dbContext.lock();
					channel.evaluateExpression(
						MDSDatabaseUtils.expressionFactory().expressionForString(
							sqlQuery));
					NSMutableDictionary row;
					while ((row = channel.fetchRow()) != null) {
						resultObjects.addObject(accessor.rawRowFromQueryResult(row));
					}
				}
				finally {
					try {	
						if (dbContext != null) { dbContext.unlock(); }
					}
					catch (Exception e) {
						// An unlock failure is only logged, so it does not replace an exception
						// already thrown by the fetch.
						_logger.error("Error while unlocking database context: " + e);
					}
				}
				objects = resultObjects;
			}
            _logger.info("Object-cache fetch returned "
                + objects.count() + " objects.");
			if (objects.count() > 0) 
		    	_logger.info("Sample fetched object raw row: " + objects.objectAtIndex(0));
            // ImporterUtils indexes the fetched objects or rows into the new cache dictionary,
            // using the accessor.
            ImporterUtils.fillDictionaryWithObjectsUsingAttributeAccessorForKey(
                context, cache, objects, accessor);
            filled = true;
            }
            finally {
                // The fetch or fill failed, so the empty cache registered earlier is dropped and
                // the next request fetches again.
                if (!filled) {
                    _entityCaches.removeObjectForKey(entityName);
                }
            }
        }
        return cache;
    }
		
    /**
     * Normalizes a lookup key: null becomes "", a non-string becomes its toString, and the result
     * is upper-cased. For example, 42 becomes "42" and "abc" becomes "ABC". EOLocator applies it
     * both when storing and when looking up, so matches ignore case.
     */
    public static Object cacheKey (Object key) {
		Object cacheKey = key;
		if (cacheKey == null) 
			cacheKey = "";
        if (!(cacheKey instanceof String))
            cacheKey = cacheKey.toString();
        cacheKey = ((String)cacheKey).toUpperCase();
		return cacheKey;
	}
}
