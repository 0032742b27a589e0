/* Stand-in for WebObjects' com.webobjects.eocontrol.EOClassDescription: a small working replacement for this program (see README). */
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSNotificationCenter;
import com.webobjects.foundation.NSValidation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What an enterprise object's class knows about its keys and relationships. The registry maps
 * entity names and classes to descriptions; the model side (EOEntityClassDescription) registers
 * them and answers the questions, this base class answers with empty arrays.
 */
public class EOClassDescription {
	public static final String ClassDescriptionNeededForClassNotification = "EOClassDescriptionNeededForClassNotification";
	public static final String ClassDescriptionNeededForEntityNameNotification = "EOClassDescriptionNeededForEntityNameNotification";

	public static final int DeleteRuleNullify = 0;
	public static final int DeleteRuleCascade = 1;
	public static final int DeleteRuleDeny = 2;
	public static final int DeleteRuleNoAction = 3;

	private static final Map<String, EOClassDescription> _descriptionsByEntityName = new ConcurrentHashMap<>();
	private static final Map<Class<?>, EOClassDescription> _descriptionsByClass = new ConcurrentHashMap<>();

	public EOClassDescription() {
	}

	public static void registerClassDescription(EOClassDescription description, Class aClass) {
		if (description.entityName() != null) {
			_descriptionsByEntityName.put(description.entityName(), description);
		}
		// Entities without a class of their own share EOGenericRecord; they are found by entity name.
		if (aClass != null && aClass != EOGenericRecord.class) {
			_descriptionsByClass.put(aClass, description);
		}
	}

	public static EOClassDescription classDescriptionForClass(Class aClass) {
		EOClassDescription description = _lookUpForClass(aClass);
		if (description == null) {
			_loadModelSide();
			NSNotificationCenter.defaultCenter().postNotification(ClassDescriptionNeededForClassNotification, aClass, null);
			description = _lookUpForClass(aClass);
		}
		return description;
	}

	private static EOClassDescription _lookUpForClass(Class<?> aClass) {
		for (Class<?> c = aClass; c != null && c != EOGenericRecord.class && c != Object.class; c = c.getSuperclass()) {
			EOClassDescription description = _descriptionsByClass.get(c);
			if (description != null) {
				return description;
			}
		}
		return null;
	}

	public static EOClassDescription classDescriptionForEntityName(String entityName) {
		if (entityName == null) {
			return null;
		}
		EOClassDescription description = _descriptionsByEntityName.get(entityName);
		if (description == null) {
			_loadModelSide();
			NSNotificationCenter.defaultCenter().postNotification(ClassDescriptionNeededForEntityNameNotification, entityName, null);
			description = _descriptionsByEntityName.get(entityName);
		}
		return description;
	}

	/** Initialises the access layer (when present) so that its observers for the notifications above are registered. */
	private static void _loadModelSide() {
		try {
			Class.forName("com.webobjects.eoaccess.EOModelGroup", true, EOClassDescription.class.getClassLoader());
		} catch (ClassNotFoundException | LinkageError e) {
			// no access layer: descriptions come only from registerClassDescription
		}
	}

	public String entityName() {
		return null;
	}

	public NSArray attributeKeys() {
		return NSArray.EmptyArray;
	}

	public NSArray toOneRelationshipKeys() {
		return NSArray.EmptyArray;
	}

	public NSArray toManyRelationshipKeys() {
		return NSArray.EmptyArray;
	}

	public String inverseForRelationshipKey(String relationshipKey) {
		return null;
	}

	public EOClassDescription classDescriptionForDestinationKey(String detailKey) {
		return null;
	}

	public boolean ownsDestinationObjectsForRelationshipKey(String relationshipKey) {
		return false;
	}

	public int deleteRuleForRelationshipKey(String relationshipKey) {
		return DeleteRuleNullify;
	}

	public EOEnterpriseObject createInstanceWithEditingContext(EOEditingContext ec, EOGlobalID gid) {
		return null;
	}

	/** A new object starts with an empty mutable array for each to-many relationship. */
	public void awakeObjectFromInsertion(EOEnterpriseObject object, EOEditingContext ec) {
		for (Object key : toManyRelationshipKeys()) {
			if (object.storedValueForKey((String)key) == null) {
				object.takeStoredValueForKey(new _EOCheapCopyMutableArray(), (String)key);
			}
		}
	}

	public void awakeObjectFromFetch(EOEnterpriseObject object, EOEditingContext ec) {
	}

	/** Applies the delete rules of the object's relationships: nullify, cascade; deny is checked in validateObjectForDelete. */
	public void propagateDeleteForObject(EOEnterpriseObject object, EOEditingContext ec) {
		NSMutableArray keys = new NSMutableArray(toOneRelationshipKeys());
		keys.addObjectsFromArray(toManyRelationshipKeys());
		for (Object k : keys) {
			String key = (String)k;
			int rule = deleteRuleForRelationshipKey(key);
			if (rule != DeleteRuleNullify && rule != DeleteRuleCascade) {
				continue;
			}
			for (EOEnterpriseObject destination : _destinations(object, key)) {
				if (rule == DeleteRuleCascade) {
					if (!ec.deletedObjects().containsObject(destination)) {
						ec.deleteObject(destination);
					}
				} else {
					object.removeObjectFromBothSidesOfRelationshipWithKey(destination, key);
				}
			}
		}
	}

	private static NSArray<EOEnterpriseObject> _destinations(EOEnterpriseObject object, String key) {
		Object value = object.storedValueForKey(key);
		if (value instanceof NSArray) {
			return new NSArray<EOEnterpriseObject>((NSArray<EOEnterpriseObject>)value);
		}
		return value instanceof EOEnterpriseObject ? new NSArray<>((EOEnterpriseObject)value) : NSArray.EmptyArray;
	}

	public void validateObjectForSave(EOEnterpriseObject object) throws NSValidation.ValidationException {
	}

	/** Refuses the delete while a relationship with the deny rule still has destinations. */
	public void validateObjectForDelete(EOEnterpriseObject object) throws NSValidation.ValidationException {
		NSMutableArray keys = new NSMutableArray(toOneRelationshipKeys());
		keys.addObjectsFromArray(toManyRelationshipKeys());
		for (Object key : keys) {
			if (deleteRuleForRelationshipKey((String)key) == DeleteRuleDeny && _destinations(object, (String)key).count() > 0) {
				throw new NSValidation.ValidationException("The " + entityName() + " object cannot be deleted while its "
						+ key + " relationship is not empty.", object, (String)key);
			}
		}
	}

	public Object validateValueForKey(Object value, String key) throws NSValidation.ValidationException {
		return value;
	}

	@Override
	public String toString() {
		return "<" + getClass().getName() + " " + entityName() + ">";
	}
}
