/*
 * Turns an imported key value into the related enterprise object for a relationship. The two
 * caching strategies look keys up in an EOCache built over the context's cache editing context.
 * The mandatory one fails when the key is absent, while the optional one creates, saves and caches
 * a new object. The non-caching strategy queries through the changes editing context on every
 * call. Each strategy hands back an object in the changes editing context so it can be related to
 * objects being imported there.
 */
package com.bravelin.util.importer;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.MDSUtils;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

public abstract class EOLocator {

	protected static Logger _logger = LoggerUtils.getLogger(EOLocator.class);

	public abstract EOEnterpriseObject locateRelatedObject(
			ImporterContext context, EOEnterpriseObject baseObject,
			ImporterRelationship rel, Object keyValue) throws ImporterException;

	/**
	 * Lets callers drop cached lookups so the next lookup fetches again; the non-caching locator
	 * has nothing to drop.
	 */
	public abstract void emptyCaches();

	public static class MandatoryExistenceLocator extends CachingLocator {
		public EOEnterpriseObject locateRelatedObject(
				ImporterContext context, EOEnterpriseObject baseObject,
				ImporterRelationship rel, Object keyValue)
				throws ImporterException {
			_logger.debug(new StringBuffer().append("Searching for object with key value '").append(EOCache.cacheKey(keyValue)).append("'").toString());
			// The target entity's table is fetched once and then reused, so rows saved to the
			// database after that fetch are found only if addToCache put them there or the cache
			// was emptied.
			EOEnterpriseObject relObj = cachedObjectForKey(
					context, rel, keyValue);
			if (relObj == null) {
				throw new ImporterException(new StringBuffer().append(
    					"No ").append(
    							rel.name).append(" matching '").append(keyValue)
    					.append("' could be found.").toString());
			}
			_logger.debug("Found the object.");
			/**
			 * Return an instance of the object local to the changes ec.
			 */
			relObj = EOUtilities.localInstanceOfObject(context.changesEc(), relObj);
			_logger.debug("New ec of object after creating instance local to changes ec: " + relObj.editingContext());

			return relObj;
		}
	}

	public static class OptionalExistenceLocator extends CachingLocator {
		public EOEnterpriseObject locateRelatedObject(
				ImporterContext context, EOEnterpriseObject baseObject,
				ImporterRelationship rel, Object keyValue)
				throws ImporterException {
			EOEnterpriseObject relObj = null;
			EOEditingContext changesEc = context.changesEc();
			EOEditingContext cacheEc = context.cacheEc();

			/**
			 * Make sure baseObject is in the changes ec.
			 */
			EOEditingContext ec = baseObject.editingContext();
			_logger.debug(new StringBuffer().append("EOLocator.OptionalExistenceLocator(): changesEc: ").append(changesEc).append(" cacheEc: ").append(cacheEc).append(" baseObjectEc: ").append(ec).append(" baseObject type: ").append(baseObject.getClass().getName()).toString());
			// The base object must already be in the changes editing context, because the returned
			// object is made local there and related objects must share one editing context.
			if (ec != changesEc) {
				Thread.dumpStack();
				throw new ImporterException(new StringBuffer().append(
						"INTERNAL ERROR: Base object of type ").append(
						baseObject.getClass().getName()).append(
						" not in changes ec.").toString());
			}

			/**
			 * Create a scratchpad ec for new objects and lock it to help
			 * avoid thread conflicts.
			 */
			EOEditingContext stagingEc = new MDSConflictResolvingEditingContext(ec.rootObjectStore(), "stagingEc");
			stagingEc.lock();
			try {
    			relObj = cachedObjectForKey(context, rel, keyValue);
    			if (relObj == null) {
    				// A new object is created only on a cache miss. The relationship's initializer
    				// fills it when one is set; otherwise it gets the entity filter values that
    				// apply to the target entity plus the key value under the target attribute.
    				// For example, key "ACME" with target attribute "code" sets code to "ACME".
    				relObj = EOUtilities.createAndInsertInstance(stagingEc,
    						rel.targetEntityName);
    				if (rel.eoInitializer != null) {
    					rel.eoInitializer.initialize(relObj, baseObject, keyValue);
    				}
    				else {
    					NSMutableDictionary entityValues = ImporterUtils
    							.attributeDictionaryFilteredForEntityNamed(
    									context.entityFilter(),
    									rel.targetEntityName).mutableClone();
    					entityValues.setObjectForKey(keyValue,
    							rel.targetAttributeName);
    					ImporterUtils.initEntityWithValues(relObj, entityValues);
    				}
    				// Saving before localizing gives the new object a permanent global ID, so its
    				// instances in the cache and changes contexts refer to a stored row.
    				stagingEc.saveChanges();
    				/**
    				 * Return an object local to the cache ec
    				 */
    				relObj = MDSUtils.localInstanceOfObject(cacheEc, relObj);
    				// Caching the new object means later rows with the same key, in any letter
    				// case, reuse it instead of inserting a duplicate.
    				addToCache(context, rel, keyValue, relObj);
    			}
    			if (_logger.isDebugEnabled()) {
    				_logger.debug(new StringBuffer().append(
    						"cacheEc before returning from locator of '")
    						.append(rel.name).append("': ").append(
    								Importer.ecStats(cacheEc)).toString());
    			}
    			if (_logger.isDebugEnabled()) {
    				_logger.debug(new StringBuffer().append(
    						"changesEc before returning from locator of '")
    						.append(rel.name).append("': ").append(
    								Importer.ecStats(changesEc)).toString());
    			}
			}
			finally {
				_logger.debug(new StringBuffer().append("'").append(keyValue).append("' ec before disposing stagingEc  = ").append(relObj == null ? null : relObj.editingContext()).toString());
				// Because this is in finally, the staging context is unlocked and disposed even
				// when the lookup, initialization or save throws.
				stagingEc.unlock();
				stagingEc.dispose();
				_logger.debug(new StringBuffer().append("'").append(keyValue).append("' ec after disposing stagingEc  = ").append(relObj == null ? null : relObj.editingContext()).toString());
			}
			_logger.debug(new StringBuffer().append("'").append(keyValue).append("' ec before getting changesEc instance = ").append(relObj.editingContext()).toString());
			/**
			 * Return an object local to the changes ec 
			 */
			relObj = MDSUtils.localInstanceOfObject(changesEc, relObj);
			_logger.debug(new StringBuffer().append("Located object for key '").append(keyValue).append("'. Returning object in ec ").append(relObj.editingContext()).toString());
			return relObj;
		}
	}

	/**
	 * NOTE: This locator searches only the changes ec.
	 */
	public static class NonCachingMandatoryExistenceLocator extends EOLocator {

		public void emptyCaches() {
		}

		public EOEnterpriseObject locateRelatedObject(
				ImporterContext context, EOEnterpriseObject baseObject,
				ImporterRelationship rel, Object keyValue)
				throws ImporterException {
			EOEnterpriseObject locatedObject = null;

			_logger.debug(new StringBuffer().append("EOLocator.NonCachingMandatoryExistenceLocator(): changesEc: ").append(context.changesEc()).append(" cacheEc: ").append(context.cacheEc()).append(" baseObjectEc: ").append(baseObject.editingContext()).append(" baseObject type: ").append(baseObject.getClass().getName()).toString());

			NSMutableDictionary bindings = ImporterUtils
					.attributeDictionaryFilteredForEntityNamed(
							context.entityFilter(),
							rel.targetEntityName).mutableClone();

			// Every binding must match: the filter values that apply to the target entity plus the
			// key value. Unlike cache lookups, the key is not uppercased here.
			bindings.setObjectForKey(keyValue, rel.targetAttributeName);

			NSArray objects;
			try {
				objects = EOUtilities.objectsMatchingValues(
						context.changesEc(), rel.targetEntityName, bindings);
			}
			catch (Exception e) {
				// Any fetch failure, runtime exceptions included, becomes an ImporterException
				// naming the relationship and the key.
				throw new ImporterException(new StringBuffer().append(
						"Error occurred while locating ").append(rel.name)
						.append(" for '").append(keyValue).append("': ")
						.append(MDSUtils.beautifiedMessageForThrowable(e))
						.toString());
			}

			if (objects.count() == 0) {
				throw new ImporterException(new StringBuffer().append(
						"No ").append(
						rel.name).append(" matching '").append(keyValue)
						.append("' could be found.").toString());
			}

			// When several objects match, the first in fetch order is used and the others are
			// ignored.
			locatedObject = (EOEnterpriseObject) objects
					.objectAtIndex(0);

			return locatedObject;
		}
	}

	/**
	 * Holds a single EOCache, created lazily against the cache editing context of the first
	 * context passed in. That EOCache is reused for later contexts until emptyCaches discards it,
	 * after which the next lookup builds a new one and fetches again.
	 */
	public static abstract class CachingLocator extends EOLocator {
		private EOCache _eoCache;

		public void emptyCaches() {
			_eoCache = null;
		}

		private EOCache _eoCacheForContext(ImporterContext context) {
			if (_eoCache == null) {
				_eoCache = new EOCache(context.cacheEc());
			}
			return _eoCache;
		}

		public void addToCache(ImporterContext context,
				ImporterRelationship rel, Object keyValue,
				EOEnterpriseObject relObj) {
			NSMutableDictionary cachedObjects = _eoCacheForContext(context)
					.objectCacheForRelationship(context, rel);
			// Entries are stored as cache-context instances, like the fetched ones, under the
			// uppercased key so cachedObjectForKey finds them.
			relObj = MDSUtils.localInstanceOfObject(context.cacheEc(), relObj);
			cachedObjects.setObjectForKey(relObj, EOCache.cacheKey(keyValue));

		}

		public EOEnterpriseObject cachedObjectForKey(
				ImporterContext context, ImporterRelationship rel,
				Object keyValue) {
			NSMutableDictionary cachedObjects = _eoCacheForContext(context)
					.objectCacheForRelationship(context, rel);
			EOEnterpriseObject relObj = (EOEnterpriseObject) cachedObjects
					.objectForKey(EOCache.cacheKey(keyValue));
			return relObj;
		}
	}
}
