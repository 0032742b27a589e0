/*
 * Finds the object an importer relationship points to for a given key value, and returns it in the
 * importer context's changesEc. OptionalExistenceLocator looks the key up in the cache. If the key
 * is missing and the context allows it, it creates the object, saves it and caches it.
 * MandatoryExistenceLocator only looks in the cache and throws on a miss.
 * NonCachingMandatoryExistenceLocator fetches straight from the database on every call. The two
 * caching strategies share one lazily built EOCache on the context's cacheEc, and emptyCaches
 * discards it.
 */
package com.bravelin.util.importer;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.MDSUtils;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

/** Objects of this class locate an EO satisfying a specified relationship
  * link, and return it via its <code>locateRelatedObject</code> method. 
  * Caching locators use an EOCache object to keep track of their candidate
  * objects, in order to ensure good performance.
  */
public abstract class EOLocator {

    protected static Logger _logger = LoggerUtils.getLogger(EOLocator.class);

    /** Subclasses should implement this method to locate related objects */
    public abstract EOEnterpriseObject locateRelatedObject (
        ImporterContext context, EOEnterpriseObject baseObject,
        ImporterRelationship rel, Object keyValue) 
    throws ImporterException;

    /** Subclasses should completely empty out their caches in this method */
    public abstract void emptyCaches();

    /** Abstract base class for locators that use an EOCache */
    public static abstract class CachingLocator extends EOLocator {
        
        /**
         * Created on first use with the cacheEc of that context. Later calls reuse it, even with
         * another context, until emptyCaches is called.
         */
        private EOCache _eoCache;

        public CachingLocator() {
            super();
        }

        public void emptyCaches() {
            // Dropping the EOCache discards every entity cache at once, so the next lookup fetches
            // again.
            _eoCache = null;
        }

        private EOCache _eoCacheForContext (ImporterContext context) {
            if (_eoCache == null) {
                _eoCache = new EOCache(context.cacheEc());
            }
            return _eoCache;
        }

        /** Add an object to the cache */
        public void addToCache (ImporterContext context, ImporterRelationship rel,
            Object keyValue, EOEnterpriseObject relObj) 
        throws ImporterException {
            NSMutableDictionary cachedObjects = 
                _eoCacheForContext(context).objectCacheForRelationship(context, rel);
            // Stored instances are moved into cacheEc, so objects added here sit in the same
            // editing context as the fetched ones.
            relObj = MDSUtils.localInstanceOfObject(context.cacheEc(), relObj);
            cachedObjects.setObjectForKey(relObj, EOCache.cacheKey(keyValue));
        }

        /** Retrieve cached object for given key. This method returns either a
          * cached EO, an EO created from a cached raw row in the changes ec,
          * or null if no such EO could be found. */
        public EOEnterpriseObject cachedObjectForKey (
            ImporterContext context, ImporterRelationship rel, Object keyValue) 
        throws ImporterException {
            EOEnterpriseObject relObj = null;
            NSMutableDictionary cachedObjects = 
                _eoCacheForContext(context).objectCacheForRelationship(context, rel);
            // A cached value may be a full EO or a raw-row dictionary, depending on how EOCache
            // filled the entity's cache.
            Object cachedObj = cachedObjects.objectForKey(EOCache.cacheKey(keyValue));
            if (cachedObj == null) {
                relObj = null;
            }
            else if (cachedObj instanceof EOEnterpriseObject) {
                relObj = (EOEnterpriseObject)cachedObj;
            }
            else if (cachedObj instanceof NSDictionary) {
                // A raw row is turned into an EO in changesEc, using the primary key that EOCache
                // adds to raw-row fetches.
                relObj = EOUtilities.objectFromRawRow(
                    context.changesEc(), rel.targetEntityName, 
                    (NSDictionary)cachedObj);
            }
            else {
                // Any other cached value type means the cache was filled with something
                // unexpected, and it is reported as an internal error.
                throw new ImporterException("INTERNAL ERROR: Unrecognized cached object type '" +
                    cachedObj.getClass().getName() + 
                    "' encountered in EOLocator.cachedObjectForKey()");
            }
            return relObj;
        }
    }

    /** Locates an existing EO in the cache, or creates one if 
      * none can be found, and it's allowed to create new objects.
      */
    public static class OptionalExistenceLocator extends CachingLocator {
        public EOEnterpriseObject locateRelatedObject (
            ImporterContext context, EOEnterpriseObject baseObject,
            ImporterRelationship rel, Object keyValue) throws ImporterException {

            EOEnterpriseObject relObj = null;
            EOEditingContext changesEc = context.changesEc();
            EOEditingContext cacheEc = context.cacheEc();
            EOEditingContext baseObjectEc = baseObject.editingContext();

            _logger.debug("EOLocator.OptionalExistenceLocator(): changesEc: " + changesEc + 
                " cacheEc: " + cacheEc + 
                " baseObjectEc: " + baseObjectEc +
                " baseObject type: " + baseObject.getClass().getName());

            // The base object must be in the changesEc, since the located
            // object is returned there.
            if (baseObjectEc != changesEc) {
                // Prints the current stack trace to standard error before throwing, so the caller
                // that passed the wrong editing context can be found.
                Thread.dumpStack();
                throw new ImporterException("INTERNAL ERROR: Base object of type " +
                    baseObject.getClass().getName() +
                    " not in changes ec.");
            }

			// A new object is created and saved in a separate staging context on the same root
			// object store, so saving it does not also commit edits pending in changesEc. The
			// staging context is locked here and unlocked and disposed in the finally block.
			EOEditingContext stagingEc =
				new MDSConflictResolvingEditingContext(
					baseObjectEc.rootObjectStore(), "stagingEc");
			stagingEc.lock();
			try {
				relObj = cachedObjectForKey(context, rel, keyValue);
				if (relObj == null) {
					// When the context forbids creating missing related objects, a cache miss ends
					// with an error whose message tells the user which option allows creation.
					if (context.errIfRelationshipNotFound()) {
						throw new ImporterException(rel.name + " '" + keyValue + "' does not exist. " +
							"To create new objects automatically, check Add New Entities.<br>");
					}
					relObj = EOUtilities.createAndInsertInstance(stagingEc, rel.targetEntityName);

					// A relationship initializer, if one is set, fills in the new object.
					// Otherwise the entity-filter values for the target entity are copied, and the
					// key value is set on the target attribute. For example, key "X12" with target
					// attribute code gives code = "X12".
					if (rel.eoInitializer != null) {
						rel.eoInitializer.initialize(relObj, baseObject, keyValue);
					}
					else {
						NSMutableDictionary entityValues = 
							ImporterUtils.attributeDictionaryFilteredForEntityNamed(
								context.entityFilter(), rel.targetEntityName).mutableClone();
						entityValues.setObjectForKey(keyValue, rel.targetAttributeName);
						ImporterUtils.initEntityWithValues(relObj, entityValues);
					}

					// Save the new related object before caching it.
					stagingEc.saveChanges();

					// Moving the saved object into cacheEc keeps it valid after the staging
					// context is disposed.
					relObj = MDSUtils.localInstanceOfObject(cacheEc, relObj);
					addToCache(context, rel, keyValue, relObj);
				}
				if (_logger.isDebugEnabled()) {
					_logger.debug("cacheEc before returning from locator of '" + 
						rel.name + "': " + Importer.ecStats(cacheEc));
				}
				if (_logger.isDebugEnabled()) {
					_logger.debug("changesEc before returning from locator of '" + 
						rel.name + "': " + Importer.ecStats(changesEc));
				}
        	}
			catch (ImporterException e) {
				// Failures are logged with their stack trace and rethrown unchanged, so the
				// finally block still releases the staging context.
				_logger.error("Error while locating related object: " + e, e);
				throw e;
			}
			catch (RuntimeException e) {
				_logger.error("Error while locating related object: " + e, e);
				throw e;
			}
        	finally {
        	    _logger.debug("'" + keyValue + "' ec before disposing stagingEc " +
				" = " + (relObj == null ? "null" : ""+relObj.editingContext()));
        		// Unlocking comes before disposal, and any result has already left the staging
        		// context, as the debug lines before and after show.
        		stagingEc.unlock();
        		stagingEc.dispose();
        	    _logger.debug("'" + keyValue + "' ec after disposing stagingEc " +
				" = " + (relObj == null ? "null" : ""+relObj.editingContext()));
        	}

            // Get the result's instance in changesEc and return that instance.
            _logger.debug("'" + keyValue + "' ec before getting changesEc instance = " +
							relObj.editingContext());
            // relObj is never null here: a cache miss either threw or produced a new saved object.
            relObj = MDSUtils.localInstanceOfObject(changesEc, relObj);
            _logger.debug("Located object for key '" + keyValue + "'. " +
                "Returning object in ec " + relObj.editingContext());

            return relObj;
        }
    }

    /** Locator which expects the related EO to already exist in the cache.
      * If the EO in question does not exist, an exception will be thrown.
      */
    public static class MandatoryExistenceLocator extends CachingLocator {
        public EOEnterpriseObject locateRelatedObject (
            ImporterContext context, EOEnterpriseObject baseObject,
            ImporterRelationship rel, Object keyValue)
        throws ImporterException {
            EOEnterpriseObject relObj = null;

            _logger.debug("Searching for object with key value '" + 
                EOCache.cacheKey(keyValue) + "'");

            // Look for matching object in cache.
            relObj = cachedObjectForKey(context, rel, keyValue);

            // This locator never creates objects, so a missing key is always an error.
            if (relObj == null) {
                throw new ImporterException("No " + rel.name +
                    " matching '" + keyValue + "' could be found.");
            }
            _logger.debug("Found the object.");

            // Now turn that instance into an instance local to the changesEc
            relObj = EOUtilities.localInstanceOfObject(context.changesEc(), relObj);
            // The returned instance belongs to changesEc, just as with the other locators.
            _logger.debug("New ec of object after creating instance local to changes ec: " +
                relObj.editingContext());
            return relObj;
        }    
    }

    public static class NonCachingMandatoryExistenceLocator extends EOLocator {

        public NonCachingMandatoryExistenceLocator () {
            super();
        }

        /**
         * Nothing is cached, so there is nothing to clear.
         */
        public void emptyCaches() {
            // Do nothing
        }

        public EOEnterpriseObject locateRelatedObject (
            ImporterContext context, EOEnterpriseObject baseObject,
            ImporterRelationship rel, Object keyValue) 
        throws ImporterException {

            EOEnterpriseObject locatedObject = null;

            _logger.debug("EOLocator.NonCachingMandatoryExistenceLocator(): " +
                "changesEc: " + context.changesEc() + 
                " cacheEc: " + context.cacheEc() + 
                " baseObjectEc: " + baseObject.editingContext() +
                " baseObject type: " + baseObject.getClass().getName());

            NSArray objects;
            try {
                EOQualifier entityFilterQual = 
                    ImporterUtils.fetchQualifierForFilterAndEntityNamed(
                        context.entityFilter(), rel.targetEntityName);
                // The key is matched case-insensitively against the target attribute, which agrees
                // with the upper-cased keys the caching locators use.
                EOQualifier keyValQual = 
                    EOQualifier.qualifierWithQualifierFormat(
                        rel.targetAttributeName + " caseInsensitiveLike %@", new NSArray(keyValue));
                // Both the entity-filter condition and the key match must hold.
                EOQualifier fetchQual = new EOAndQualifier(
                    new NSArray(new EOQualifier[] {
                        entityFilterQual, keyValQual
                    })
                );

                EOFetchSpecification fetchSpec = new EOFetchSpecification(
                    rel.targetEntityName, fetchQual, null);
                fetchSpec.setRefreshesRefetchedObjects(true);
                // Each call fetches straight into changesEc, so every lookup costs a database
                // round trip.
                objects = context.changesEc().objectsWithFetchSpecification(fetchSpec);
            }
            catch (Exception e) {
                // Any failure while building the qualifiers or fetching is wrapped in an
                // ImporterException with a readable message.
                throw new ImporterException(
                    "Error occurred while locating " + rel.name + " for '" + keyValue + "': " +
                    MDSUtils.beautifiedMessageForThrowable(e));
            }

            if (objects.count() == 0) {
                throw new ImporterException("No " + rel.name +
                    " matching '" + keyValue + "' could be found.");
            }

            // No sort orderings are given, so when several objects match, this code does not fix
            // which one comes first.
            locatedObject = (EOEnterpriseObject)objects.objectAtIndex(0);
            return locatedObject;
        }
    }
}
