/* Stand-in for WebObjects' com.webobjects.eoaccess.EOUtilities: a small working replacement for this program (see README). */
package com.webobjects.eoaccess;

import com.webobjects.eocontrol.EOClassDescription;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOGlobalID;
import com.webobjects.eocontrol.EOKeyValueQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;

/** Convenience fetches and lookups on an editing context. */
public class EOUtilities {

	/** More than one object matched where one was expected. */
	public static class MoreThanOneException extends RuntimeException {
		public MoreThanOneException(String message) {
			super(message);
		}
	}

	private EOUtilities() {
	}

	private static EOEntity entityNamed(EOEditingContext ec, String entityName) {
		// The editing context is ignored here and the entity comes from the default model group,
		// whereas WebObjects' EOUtilities looks it up in the model group of the context's object
		// store coordinator.
		EOEntity entity = EOModelGroup.defaultGroup().entityNamed(entityName);
		if (entity == null) {
			throw new IllegalArgumentException("No entity named " + entityName);
		}
		return entity;
	}

	public static EOEntity entityForObject(EOEditingContext ec, EOEnterpriseObject object) {
		return entityNamed(ec, object.entityName());
	}

	public static NSArray objectsForEntityNamed(EOEditingContext ec, String entityName) {
		return ec.objectsWithFetchSpecification(new EOFetchSpecification(entityName, null, null));
	}

	public static NSArray objectsMatchingKeyAndValue(EOEditingContext ec, String entityName, String key, Object value) {
		return ec.objectsWithFetchSpecification(new EOFetchSpecification(entityName, new EOKeyValueQualifier(key, EOQualifier.QualifierOperatorEqual, value), null));
	}

	public static NSArray objectsMatchingValues(EOEditingContext ec, String entityName, NSDictionary values) {
		return ec.objectsWithFetchSpecification(new EOFetchSpecification(entityName, EOQualifier.qualifierToMatchAllValues(values), null));
	}

	private static EOEnterpriseObject _onlyObject(NSArray objects, String entityName, String description) {
		if (objects.count() == 0) {
			throw new EOObjectNotAvailableException("No " + entityName + " found matching " + description);
		}
		if (objects.count() > 1) {
			throw new MoreThanOneException("More than one " + entityName + " matches " + description);
		}
		return (EOEnterpriseObject)objects.objectAtIndex(0);
	}

	public static EOEnterpriseObject objectMatchingKeyAndValue(EOEditingContext ec, String entityName, String key, Object value) {
		return _onlyObject(objectsMatchingKeyAndValue(ec, entityName, key, value), entityName, key + " = " + value);
	}

	public static EOEnterpriseObject objectMatchingValues(EOEditingContext ec, String entityName, NSDictionary values) {
		return _onlyObject(objectsMatchingValues(ec, entityName, values), entityName, String.valueOf(values));
	}

	public static NSArray objectsWithFetchSpecificationAndBindings(EOEditingContext ec, String entityName, String fetchSpecificationName, NSDictionary bindings) {
		EOFetchSpecification fetchSpecification = EOFetchSpecification.fetchSpecificationNamed(fetchSpecificationName, entityName);
		if (fetchSpecification == null) {
			throw new IllegalArgumentException("No fetch specification named " + fetchSpecificationName + " in entity " + entityName);
		}
		return ec.objectsWithFetchSpecification(fetchSpecification.fetchSpecificationWithQualifierBindings(bindings));
	}

	public static EOEnterpriseObject objectWithFetchSpecificationAndBindings(EOEditingContext ec, String entityName, String fetchSpecificationName, NSDictionary bindings) {
		return _onlyObject(objectsWithFetchSpecificationAndBindings(ec, entityName, fetchSpecificationName, bindings), entityName,
				"fetch specification " + fetchSpecificationName);
	}

	/** The object whose primary key (attribute name to value) is given, fetched from the database. */
	public static EOEnterpriseObject objectWithPrimaryKey(EOEditingContext ec, String entityName, NSDictionary primaryKey) {
		return _onlyObject(objectsMatchingValues(ec, entityName, primaryKey), entityName, "primary key " + primaryKey);
	}

	public static EOEnterpriseObject objectWithPrimaryKeyValue(EOEditingContext ec, String entityName, Object value) {
		NSArray<String> names = entityNamed(ec, entityName).primaryKeyAttributeNames();
		if (names.count() != 1) {
			throw new IllegalArgumentException("Entity " + entityName + " has no single-attribute primary key");
		}
		return objectWithPrimaryKey(ec, entityName, new NSDictionary<String, Object>(value, names.objectAtIndex(0)));
	}

	/** The primary key (attribute name to value) of a saved object; null for an object not saved yet. */
	public static NSDictionary primaryKeyForObject(EOEditingContext ec, EOEnterpriseObject object) {
		EOGlobalID gid = ec.globalIDForObject(object);
		return gid == null || gid.isTemporary() ? null : entityForObject(ec, object).primaryKeyForGlobalID(gid);
	}

	/** The object of a raw row (a row with the entity's primary key attributes). */
	public static EOEnterpriseObject objectFromRawRow(EOEditingContext ec, String entityName, NSDictionary row) {
		EOGlobalID gid = entityNamed(ec, entityName).globalIDForRow(row);
		if (gid == null) {
			throw new IllegalArgumentException("The row " + row + " has no primary key of entity " + entityName);
		}
		return ec.faultForGlobalID(gid, ec);
	}

	public static EOEnterpriseObject createAndInsertInstance(EOEditingContext ec, String entityName) {
		EOClassDescription description = EOClassDescription.classDescriptionForEntityName(entityName);
		if (description == null) {
			throw new IllegalArgumentException("No class description for entity " + entityName);
		}
		EOEnterpriseObject object = description.createInstanceWithEditingContext(ec, null);
		ec.insertObject(object);
		return object;
	}

	public static EOEnterpriseObject localInstanceOfObject(EOEditingContext ec, EOEnterpriseObject object) {
		return EOEditingContext.localInstanceOfObject(ec, object);
	}

	public static NSArray localInstancesOfObjects(EOEditingContext ec, NSArray objects) {
		NSMutableArray<EOEnterpriseObject> result = new NSMutableArray<>();
		if (objects != null) {
			for (Object object : objects) {
				result.addObject(localInstanceOfObject(ec, (EOEnterpriseObject)object));
			}
		}
		return result;
	}
}
