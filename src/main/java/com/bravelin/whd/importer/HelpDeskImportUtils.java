/*
 * Helpers for an importer that turns rows of cell values into help desk records. Initializers fill
 * default fields on objects the importer creates for an unknown lookup value. Most of them copy
 * subscriberId from the root object. Each locator turns a cell value into a related object by
 * checking its own cache, then fetching through the context's cache editing context. If nothing
 * matches, it creates the object and saves it at once in a separate staging editing context. It
 * always returns an instance local to the base object's editing context. The delete post processor
 * reads the row's delete flag and sets or clears the object's deleted attribute.
 */
package com.bravelin.whd.importer;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.importer.BooleanIntegerParser;
import com.bravelin.util.importer.EOCache;
import com.bravelin.util.importer.EOInitializer;
import com.bravelin.util.importer.EOLocator;
import com.bravelin.util.importer.ImporterAttribute;
import com.bravelin.util.importer.ImporterColumn;
import com.bravelin.util.importer.ImporterColumnPostProcessor;
import com.bravelin.util.importer.ImporterContext;
import com.bravelin.util.importer.ImporterException;
import com.bravelin.util.importer.ImporterRelationship;
import com.bravelin.whd.Alert;
import com.bravelin.whd.Asset;
import com.bravelin.whd.AssetType;
import com.bravelin.whd.Condition;
import com.bravelin.whd.Location;
import com.bravelin.whd.Manufacturer;
import com.bravelin.whd.Model;
import com.bravelin.whd.PriorityType;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Room;
import com.bravelin.whd.StatusType;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Tech;
import com.bravelin.whd.WarrantyType;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class HelpDeskImportUtils
{
	/**
	 * One logger shared by the outer class and all of its nested classes.
	 */
	protected static Logger _logger = LoggerUtils.getLogger(HelpDeskImportUtils.class);

	/**
	 * Fills a new Location named by the cell value and owned by the root object's subscriber.
	 * keyValue must be a String and rootObject must answer subscriberId.
	 */
	public static EOInitializer locationInitializer = new EOInitializer()
	{
		public void initialize(EOEnterpriseObject object,EOEnterpriseObject rootObject,Object keyValue)
		{
			Location loc = (Location)object;
			loc.setSubscriberId((Number)rootObject.valueForKey("subscriberId")); 
			loc.setDeleted(new Integer(0));
			loc.setLocationName((String)keyValue);
			loc.setHasParts(new Integer(0));
		}
	};
	
	public static EOInitializer statusTypeInitializer = new EOInitializer()
	{
		public void initialize(EOEnterpriseObject object, EOEnterpriseObject rootObject, Object keyValue)
		{
			StatusType newType = (StatusType)object;
			newType.setSubscriberId((Number)rootObject.valueForKey("subscriberId"));
			newType.setDeleted(new Integer(0)); 
			newType.setStatusTypeName((String)keyValue);
			newType.setReminderEnabledBoolean(false);
			HelpDeskImportUtils.setDisplayOrderForNewObject(newType,"StatusType");
		}
	};

	public static EOInitializer priorityTypeInitializer = new EOInitializer()
	{
		public void initialize(EOEnterpriseObject object, EOEnterpriseObject rootObject, Object keyValue)
		{
			PriorityType newType = (PriorityType)object;
			newType.setSubscriberId((Number)rootObject.valueForKey("subscriberId"));
			newType.setDeleted(new Integer(0));
			newType.setPriorityTypeName((String)keyValue);
			// As with status types, subscriberId is set before the display order is computed,
			// since the fetch is bound on it.
			HelpDeskImportUtils.setDisplayOrderForNewObject(newType,"PriorityType");
			newType.setReminderIntervalPeriod(new MDSTimePeriod());
			newType.setTimePeriodUntilDue(new MDSTimePeriod());
			
			_addAlertDefautsToPriorityType(newType);
		}
 
		// Runs only when the priority type has no alerts. It then builds levels 1 to 3, each with
		// NOT_ASSIGNED, NOT_UPDATED and NOT_COMPLETED conditions in display orders 1, 2 and 3.
		// That is 3 alerts and 9 conditions inserted into the priority type's own editing context,
		// so the priority type must already be inserted in one.
		private void _addAlertDefautsToPriorityType(PriorityType aPriorityType)
		{
			EOEditingContext ec = aPriorityType.editingContext();
			if ((aPriorityType.alerts() == null) || (aPriorityType.alerts().count() == 0))
			{
				int alertLevel;
				for (alertLevel=1;alertLevel<=3;alertLevel++)
				{
					Alert anAlert = new Alert();
					// Each new object is inserted into the priority type's context before its
					// relationships are set, so both ends of each relationship live in one editing
					// context.
					ec.insertObject(anAlert);
					anAlert.setPriorityType(aPriorityType);
					aPriorityType.addToAlerts(anAlert);
					anAlert.setLevel(new Integer(alertLevel));
					
					Condition aCondition = new Condition();
					ec.insertObject(aCondition);
					aCondition.setAlert(anAlert);
					anAlert.addToConditions(aCondition);
					aCondition.setConditionType(new Integer(Condition.NOT_ASSIGNED));
					aCondition.setDisplayOrder(new Integer(1));
					
					aCondition = new Condition();
					ec.insertObject(aCondition);
					aCondition.setAlert(anAlert);
					anAlert.addToConditions(aCondition);
					aCondition.setConditionType(new Integer(Condition.NOT_UPDATED));
					aCondition.setDisplayOrder(new Integer(2));

					aCondition = new Condition();
					ec.insertObject(aCondition);
					aCondition.setAlert(anAlert);
					anAlert.addToConditions(aCondition);
					aCondition.setConditionType(new Integer(Condition.NOT_COMPLETED));
					aCondition.setDisplayOrder(new Integer(3));
				}
			}
		}
	};
	
	public static EOInitializer manufacturerInitializer = new EOInitializer()
	{
		public void initialize(EOEnterpriseObject object, EOEnterpriseObject rootObject, Object keyValue)
		{
			// Name and full name both take the raw cell value.
			Manufacturer mf = (Manufacturer)object;
			mf.setSubscriberId((Number)rootObject.valueForKey("subscriberId"));
			mf.setDeleted(new Integer(0));
			mf.setName((String)keyValue);
			mf.setFullName((String)keyValue);
		}
	};
	
	public static EOInitializer warrantyTypeInitializer = new EOInitializer()
	{
		public void initialize(EOEnterpriseObject object, EOEnterpriseObject rootObject, Object keyValue)
		{
			WarrantyType wt = (WarrantyType)object;
			wt.setSubscriberId((Number)rootObject.valueForKey("subscriberId"));
			wt.setDeleted(new Integer(0));
			wt.setWarrantyName((String)keyValue);
			// New warranty types start with a length of zero days.
			wt.setLengthInDays(new Integer(0));
		}
	};
			
	/**
	 * Builds the importer attribute for the delete column. Cells are parsed with
	 * BooleanIntegerParser, and the resulting flag is acted on by DeleteObjectPostProcessor.
	 * labelAttributeName is used only to name the object in the log line when it is deleted.
	 */
	public static ImporterAttribute deleteColumnForObjectLabeledByAttribute(String labelAttributeName,boolean allowDelete) {
		return new ImporterAttribute(_DELETE_COLUMN_LABEL,false,false,false,BooleanIntegerParser.instance,null,new DeleteObjectPostProcessor(labelAttributeName,allowDelete));
	}
	/**
	 * This label is both the column header and the record cache key that DeleteObjectPostProcessor
	 * reads, so the two uses must stay equal.
	 */
	private final static String _DELETE_COLUMN_LABEL = "Delete? (Y/N)";

	/**
	 * Resolves a semicolon-delimited path of problem type names into a parent/child chain,
	 * creating any level that is missing.
	 */
	public static class ProblemTypeLocator extends EOLocator
	{
		/**
		 * Each problem type this locator creates gets this tech, made local to the staging
		 * context, as its client.
		 */
		private Tech _leadTech;
		
		private ProblemTypeLocator()
		{
			
		}
		
		public ProblemTypeLocator(Tech leadTech)
		{
			_leadTech = leadTech;
		}
		
		/**
		 * Built lazily on the first lookup from context.cacheEc(). emptyCaches drops it, so the
		 * next lookup rebuilds it from that context.
		 */
		private EOCache _cache;

		public void emptyCaches()
		{
			_cache = null;
		}

		/**
		 * For "Hardware; Printer" it finds or creates Hardware, then finds or creates Printer
		 * under it, and returns Printer local to the base object's editing context. The subscriber
		 * comes from the base object's subscriber relationship.
		 */
		public EOEnterpriseObject locateRelatedObject(ImporterContext context,EOEnterpriseObject baseObject,ImporterRelationship rel,Object keyValue) throws ImporterException
		{
			EOEditingContext ec = baseObject.editingContext();
			if (_cache == null)
				_cache = new EOCache(context.cacheEc());
			// Index of the subscriber's problem types, keyed by EOCache.cacheKey of their
			// detailDisplayName and limited by the context's entity filter.
			NSMutableDictionary ptCache = _cache.objectCacheForEntityNameIndexedByAttributeName("ProblemType","detailDisplayName",context.entityFilter());
			String problemTypeSemicolonDelimitedString = (String)keyValue;
			Subscriber subscriber = (Subscriber)baseObject.valueForKey("subscriber");
			ProblemType aProblemType = _problemTypeForSubscriberAndProblemTypeStr(ptCache,subscriber,problemTypeSemicolonDelimitedString);
			aProblemType = (ProblemType)MDSUtils.localInstanceOfObject(baseObject.editingContext(),aProblemType);
			return aProblemType;
		}

		/**
		 * Creates and saves one problem type in its own staging context, so it is stored before
		 * the next level uses it as a parent. It returns the saved object local to ec; the caller
		 * passes the cache's editing context.
		 */
		private ProblemType _newProblemTypeWithNameAndParent(EOEditingContext ec,Subscriber subscriber,String name,ProblemType parent) throws ImporterException
		{
			EOEditingContext stagingEc = new MDSConflictResolvingEditingContext("stagingEc");
			ProblemType pt = null;
			try {
				// Undo is turned off for this short-lived context. The context is locked here and
				// always unlocked and disposed in the finally block.
				stagingEc.setUndoManager(null);
				stagingEc.lock();
				_logger.info("Creating new Problem Type: " + name);
				_logger.debug("HelpdeskImportUtils.ProblemTypeLocator._newProblemTypeWithNameAndParent(): _stagingEc = " + stagingEc);
				pt = (ProblemType)EOUtilities.createAndInsertInstance(stagingEc,"ProblemType");
				pt.setProblemTypeName(name);
				pt.setDeleted(new Integer(0));
				pt.setSubscriberId(subscriber.id());
        // Subscriber, client and parent are all made local to the staging context, because EOF
        // relationships cannot join objects in different editing contexts.
        pt.setSubscriber((Subscriber)MDSUtils.localInstanceOfObject(stagingEc,subscriber));
				pt.setLocked(new Integer(0));
				pt.setModelRequired(new Integer(0));
				pt.setShowClient(new Integer(1));
				pt.setClient((Tech)MDSUtils.localInstanceOfObject(stagingEc,_leadTech));
				parent = (ProblemType)MDSUtils.localInstanceOfObject(stagingEc,parent);
				pt.setParent(parent);
				if (parent != null) {
					// Only a child level reaches this branch; a null parent makes the new type a
					// top-level one.
					pt.addObjectToBothSidesOfRelationshipWithKey(parent,"parent");
					_logger.debug("Making " + name + " a new child problem type of " + parent.problemTypeName() + " . . .");
				} else {
					_logger.debug("Parent of " + name + " is null.  Making " + name + " a new parent problem type . . .");			
				}
				try {
					// A save failure is rethrown as an ImporterException that names the type. The
					// finally block still releases the staging context.
					stagingEc.saveChanges();
					// The copy into the caller's context is taken only after the save succeeds, so
					// it refers to the stored row.
					pt = (ProblemType)MDSUtils.localInstanceOfObject(ec,pt);
        } catch (Exception e) {
        	throw new ImporterException("Error while saving problem type " + pt.detailDisplayName() + ": " + MDSUtils.beautifiedMessageForThrowable(e));
        }
			} finally {
				// Cleanup errors are only logged, so they cannot hide an ImporterException thrown
				// by the save.
				try {
					stagingEc.unlock();
					stagingEc.dispose();
					stagingEc = null;
        } catch (Exception e) {
        	_logger.error("Error while unlocking problem type staging ec: " + e,e);
        }
			}
			return pt;
		}
		
		private ProblemType _problemTypeForProblemTypeStringAndParent(NSMutableDictionary ptCache,Subscriber subscriber,String aProblemTypeStr,ProblemType parent) throws ImporterException
		{
			String displayNameForProblemTypeStr = null;
			// The lookup key is built from the parent's display name plus this name. New entries
			// are stored under the created object's own detailDisplayName, so the two must agree
			// for a later lookup to hit the cache. Example: parent "Hardware" and name "Printer"
			// give "Hardware &#8226; Printer".
			if (parent != null)
				displayNameForProblemTypeStr = parent.detailDisplayName() + " &#8226; " + aProblemTypeStr; // parent and child names are joined by an HTML bullet entity
			else
				displayNameForProblemTypeStr = aProblemTypeStr;
			ProblemType problemTypeForPtString = (ProblemType)ptCache.objectForKey(EOCache.cacheKey(displayNameForProblemTypeStr));
			if (problemTypeForPtString == null)
			{
				// A miss creates the type and caches it at once, so later rows naming the same
				// path reuse it.
				problemTypeForPtString = _newProblemTypeWithNameAndParent(_cache.editingContext(),subscriber,aProblemTypeStr,parent);
				ptCache.setObjectForKey(problemTypeForPtString,EOCache.cacheKey(problemTypeForPtString.detailDisplayName()));
			}
			return problemTypeForPtString;
		}
		
		/**
		 * Walks the names left to right, each found or created type becoming the parent of the
		 * next, and returns the deepest one. A null or empty string returns null. Names are
		 * trimmed, so "Hardware ; Printer" gives "Hardware" and "Printer".
		 */
		private ProblemType _problemTypeForSubscriberAndProblemTypeStr(NSMutableDictionary ptCache,Subscriber subscriber,String probTypeSemicolonDelimitedStr) throws ImporterException
		{
			ProblemType aProblemType = null;
			if (!MDSUtils.isEmptyOrNullString(probTypeSemicolonDelimitedStr)) {
				NSMutableArray probTypeStrings = MDSUtils.parseValuesFromSemicolonDelimitedString(probTypeSemicolonDelimitedStr, false);
				for (Enumeration probTypeStrEnum = probTypeStrings.objectEnumerator(); probTypeStrEnum.hasMoreElements();) {
					_logger.debug("  number of inserted objects after = " + _cache.editingContext().insertedObjects().count());
					String aProblemTypeStr = ((String)probTypeStrEnum.nextElement()).trim();
					aProblemType = _problemTypeForProblemTypeStringAndParent(ptCache,subscriber,aProblemTypeStr,aProblemType);
				}
			} 			
			return aProblemType;
		}
	}	
	
	/**
	 * Sets displayOrder to the number of rows returned by the fetch specification named entityName
	 * plus "s" (for example "StatusTypes"), bound on subscriberId, plus 1. With 4 existing rows
	 * the new object gets 5; a null result gives 1.
	 */
	public static void setDisplayOrderForNewObject(EOEnterpriseObject object,String entityName)
	{
		NSMutableDictionary bindings = new NSMutableDictionary();
		bindings.setObjectForKey(object.valueForKey("subscriberId"),"subscriberId");
		NSArray array = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(object.editingContext(),entityName,entityName + "s",bindings);
		int maxDisplayOrder = 0;
		if (array != null)
			maxDisplayOrder = array.count();
		object.takeValueForKey(new Integer(maxDisplayOrder+1),"displayOrder");
	}
	/**
	 * Acts on the delete column after a row is applied, using the flag the delete column's parser
	 * stored in the record cache.
	 */
	public static class DeleteObjectPostProcessor implements ImporterColumnPostProcessor
	{
		private String _entityLabelAttributeName;
		
		/**
		 * When false, a flagged row raises an ImporterException, and an unflagged row leaves
		 * deleted unchanged.
		 */
		private boolean _allowDelete = false;
	
		public DeleteObjectPostProcessor(String entityLabelAttributeName,boolean allowDelete)
		{
			_entityLabelAttributeName = entityLabelAttributeName;
			_allowDelete = allowDelete;
		}

		public void postProcess(ImporterContext context,EOEnterpriseObject baseObject,ImporterColumn col) throws ImporterException
		{
			Number deleteFlag = (Number)context.recordCacheObjectForKey(_DELETE_COLUMN_LABEL);
			// Only a value equal to Integer 1 counts as a delete. A null flag or any other value
			// falls through to the else branch.
			if (new Integer(1).equals(deleteFlag))
			{
				if (!_allowDelete)
					throw new ImporterException("You do not have permission to delete " + baseObject.entityName() + " records.");
				_logger.info("Deleting " + baseObject.entityName() + " '" + baseObject.valueForKey(_entityLabelAttributeName) + "'");
				baseObject.takeValueForKey(new Integer(1),"deleted");
			}
			else
			{
				// Clears deleted to null, so re-importing a row without the flag removes an
				// earlier deletion mark.
				if (_allowDelete)
					baseObject.takeValueForKey(null,"deleted");
			}
		}
	}
	
	public static class ModelOfManufacturerLocator extends EOLocator
	{
		private NSMutableDictionary _modelManufacturerCache;

		public void emptyCaches()
		{
			_modelManufacturerCache = null;
		}
		
		public EOEnterpriseObject locateRelatedObject(ImporterContext context,EOEnterpriseObject baseObject,ImporterRelationship rel,Object keyValue) throws ImporterException
		{
			EOEditingContext ec = baseObject.editingContext();
			Model model = null;
			// Manufacturer and asset type are taken first from this row's record cache, then from
			// the asset's current model. If both are missing the row fails with an
			// ImporterException.
			Manufacturer aManufacturer = (Manufacturer)context.recordCacheObjectForKey("Manufacturer");
			if (aManufacturer == null) {
				aManufacturer = (Manufacturer)baseObject.valueForKeyPath("model.manufacturer");
				if (aManufacturer == null)
					throw new ImporterException("Need manufacturer to associate model '" + keyValue + "' with.");
			}
			_logger.debug("HelpDeskImportUtils.ModelOfManufacturerLocator: aManufacturer editing context = " + aManufacturer.editingContext());
			AssetType aAssetType = (AssetType)context.recordCacheObjectForKey("Asset Type");
			if (aAssetType == null) {
				aAssetType = (AssetType)baseObject.valueForKeyPath("model.assettype");
				if (aAssetType == null)
					throw new ImporterException("Need asset type to associate model '" + keyValue + "' with.");
			}
			_logger.debug("HelpDeskImportUtils.ModelOfManufacturerLocator: aAssetType editing context = " + aAssetType.editingContext());
			Asset aAsset = (Asset)baseObject;
			String modelName = (String)keyValue;
			if (_modelManufacturerCache == null)
				_modelManufacturerCache = new NSMutableDictionary();
			// Matching is case-insensitive. Manufacturer name, model name and asset type name must
			// be non-null, or this line throws.
			String modelManufacturerKey = aManufacturer.name().toUpperCase() + "__@@__" + modelName.toUpperCase() + "__@@__" + aAssetType.assetType().toUpperCase();
			if ((model = (Model)_modelManufacturerCache.objectForKey(modelManufacturerKey)) == null)
			{
				NSMutableDictionary dict = new NSMutableDictionary(modelName,"modelName");
				dict.setObjectForKey(aAsset.subscriberId(),"subscriberId");
				dict.setObjectForKey(aManufacturer,"manufacturer");
				dict.setObjectForKey(aAssetType,"assetType");
				// Looks for an existing model through the "Models" fetch specification bound on
				// name, subscriber, manufacturer and asset type.
				NSArray dupeModels = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
          context.cacheEc(),"Model","Models",dict
        );
				if ((dupeModels != null) && (dupeModels.count() > 0)) {
					// When several models match, the first one returned is used.
					model = (Model)dupeModels.objectAtIndex(0);
					_logger.debug("HelpDeskImportUtils.ModelOfManufacturerLocator [after locating model]: model ec = " + model.editingContext() +
          	", manufacturer ec = " + model.manufacturer().editingContext());
				} else {
					EOEditingContext stagingEc = new MDSConflictResolvingEditingContext("stagingEc");
					try {
						stagingEc.lock();
						_logger.debug("Could not find model: Manufacturer=" + aManufacturer.name() + ", subscriberId=" + aAsset.subscriberId() + ", modelName=" + modelName + ", assetType=" + aAssetType.assetType());
						model = (Model)EOUtilities.createAndInsertInstance(stagingEc,"Model");
						// The relationship's own initializer takes precedence. It receives the
						// staging-context model and the base object from another context. Without
						// one, only name, deleted flag and subscriber are set.
						if (rel.eoInitializer != null) {
							rel.eoInitializer.initialize(model,baseObject,keyValue);
						} else {
							model.setModelName(modelName);
							model.setDeleted(new Integer(0));
							model.setSubscriberId(aAsset.subscriberId());
						}
						model.setAssettype((AssetType)MDSUtils.localInstanceOfObject(stagingEc,aAssetType));
						model.addObjectToBothSidesOfRelationshipWithKey((Manufacturer)MDSUtils.localInstanceOfObject(stagingEc,aManufacturer),"manufacturer");
						try {
							stagingEc.saveChanges();
              } catch (Exception e) {
              	throw new ImporterException("Error while saving model " + modelName + " of manufacturer " + aManufacturer.name() + ": " + MDSUtils.beautifiedMessageForThrowable(e));
              }
						// The saved model is copied into the cache editing context, so cached
						// entries share one context whether they were fetched or created.
						model = (Model)MDSUtils.localInstanceOfObject(context.cacheEc(),model);
						_logger.debug("HelpDeskImportUtils.ModelOfManufacturerLocator [after making new instance local to cacheEc]: model ec = " + model.editingContext() +
              	", manufacturer ec = " + model.manufacturer().editingContext());
					} finally {
						try {
							stagingEc.unlock();
							stagingEc.dispose();
							stagingEc = null;
            } catch (Exception e) {
            	_logger.error("Error while unlocking staging ec: " + e,e);
            }
					}
				}
				// Only the cache-context instance is stored. Each call returns a copy local to the
				// base object's context.
				_modelManufacturerCache.setObjectForKey(model,modelManufacturerKey);
			}
			_logger.debug("HelpDeskImportUtils.ModelOfManufacturerLocator: model ec = " + model.editingContext() + ", manufacturer ec = " + model.manufacturer().editingContext());
			model = (Model)MDSUtils.localInstanceOfObject(ec,model);
			return model;
		}
	}
	
	/**
	 * Resolves a room name within the base object's location, creating the room if none exists.
	 */
	public static class RoomInLocationLocator extends EOLocator
	{
		private NSMutableDictionary _roomLocationCache;

		public void emptyCaches()
		{
			_roomLocationCache = null;
		}
		
		public EOEnterpriseObject locateRelatedObject(ImporterContext context,EOEnterpriseObject baseObject,ImporterRelationship rel,Object keyValue) throws ImporterException
		{
			EOEditingContext ec = baseObject.editingContext();
			Room room = null;
			// The base object's location must already be set when this column is processed, or the
			// row fails.
			if (baseObject.valueForKey("location") == null)
				throw new ImporterException("Client has no location to associate room '" + keyValue + "' with.");
			if (_roomLocationCache == null)
				_roomLocationCache = new NSMutableDictionary();
			Location aLocation = (Location)baseObject.valueForKey("location");
			// Key example: location "Main" and room "101" give "MAIN__@@__101". Because the key
			// uses only the location's name, locations whose names differ only by case share
			// entries.
			String roomLocationKey = aLocation.locationName().toUpperCase() + "__@@__" + ((String)keyValue).toUpperCase();
			if ((room = (Room)_roomLocationCache.objectForKey(roomLocationKey)) == null)
			{
				NSMutableDictionary dict = new NSMutableDictionary();
				_logger.debug("Searching for room named '" + keyValue + "' in location named '" + ((Location)baseObject.valueForKey("location")).locationName() + "'...");
				dict.setObjectForKey(aLocation,"location");
				dict.setObjectForKey(keyValue,"roomName");
				// The fetch through the "Rooms" specification is bound on location, room name and
				// the base object's subscriberId.
				dict.setObjectForKey(baseObject.valueForKey("subscriberId"),"subscriberId");
				NSArray rooms = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
          context.cacheEc(),"Room","Rooms",dict
        );
				if ((rooms != null) && (rooms.count() > 0)) {
					_logger.debug("Found it.");
					room = (Room)rooms.objectAtIndex(0);
				} else {
					EOEditingContext stagingEc = new MDSConflictResolvingEditingContext("stagingEc");
					try {
						stagingEc.lock();
						_logger.debug("Couldn't find it. Creating new...");
						room = (Room)EOUtilities.createAndInsertInstance(stagingEc,"Room");
						if (rel.eoInitializer != null) {
							rel.eoInitializer.initialize(room,baseObject,keyValue);
						} else {
							room.takeValueForKey(baseObject.valueForKey("subscriberId"),"subscriberId");
							room.takeValueForKey(new Integer(0),"deleted");
							room.takeValueForKey(keyValue,"roomName");
						}
						_logger.debug("Location from base object: " + aLocation);
						// Only logs which importer context holds the location. It does not change
						// the result.
						if (aLocation.editingContext() == context.changesEc())
							_logger.debug("Location is in changesEc");
						else if (aLocation.editingContext() == context.cacheEc())
							_logger.debug("Location is in cacheEc");
						// The location is made local to the staging context before it is linked,
						// so the room and its location are in the same editing context.
						Location stagingLocation = (Location)MDSUtils.localInstanceOfObject(stagingEc,aLocation);
						room.setLocation(stagingLocation);
						try {
							stagingEc.saveChanges();
						} catch (Exception e) {
							throw new ImporterException("Error while saving room " + keyValue + " of location " + aLocation.locationName() + ": " + MDSUtils.beautifiedMessageForThrowable(e));
						}
						// As with models, the saved room is kept in the cache editing context
						// before it is cached.
						room = (Room)MDSUtils.localInstanceOfObject(context.cacheEc(),room);
					} finally {
						try {
							stagingEc.unlock();
							stagingEc.dispose();
							stagingEc = null;
						} catch (Exception e) {
							_logger.error("Error while unlocking staging ec: " + e,e);
						}
					}
				}
				_roomLocationCache.setObjectForKey(room,roomLocationKey);
			}
	    room = (Room)MDSUtils.localInstanceOfObject(ec,room);
			return room;
		}
	}

	/**
	 * Does the same as locationInitializer, except that subscriberId comes from the constructor
	 * and rootObject is ignored.
	 */
	public static class LocationInitializerForSubscriberId implements EOInitializer
	{
		private Number _subscriberId;
		public LocationInitializerForSubscriberId(Number subscriberId)
		{
			_subscriberId = subscriberId;
		}
		public void initialize(EOEnterpriseObject object,EOEnterpriseObject rootObject,Object keyValue)
		{
			Location loc = (Location)object;
			loc.setSubscriberId(_subscriberId); 
			loc.setDeleted(new Integer(0));
			loc.setLocationName((String)keyValue);
			loc.setHasParts(new Integer(0));
		}
	}
}
