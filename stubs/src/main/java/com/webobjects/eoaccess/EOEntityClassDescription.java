/* Stand-in for WebObjects' com.webobjects.eoaccess.EOEntityClassDescription: a small working replacement for this program (see README). */
package com.webobjects.eoaccess;

import com.webobjects.eocontrol.EOClassDescription;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOGenericRecord;
import com.webobjects.eocontrol.EOGlobalID;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSValidation;

import java.math.BigDecimal;

/** The class description of an entity: its class properties, relationships, delete rules and validation. */
public class EOEntityClassDescription extends EOClassDescription {
	private final EOEntity _entity;
	private Class<?> _instanceClass;
	private NSArray<String> _attributeKeys;
	private NSArray<String> _toOneKeys;
	private NSArray<String> _toManyKeys;

	public EOEntityClassDescription(EOEntity entity) {
		_entity = entity;
	}

	@Override
	public String entityName() {
		return _entity.name();
	}

	/** The entity's class; EOGenericRecord when it names none, names EOGenericRecord or names a class that is not there. */
	synchronized Class<?> _instanceClass() {
		if (_instanceClass == null) {
			String className = _entity.className();
			Class<?> found = EOGenericRecord.class;
			if (className != null && !className.equals("EOGenericRecord") && !className.equals(EOGenericRecord.class.getName())) {
				try {
					found = Class.forName(className, false, Thread.currentThread().getContextClassLoader() != null
							? Thread.currentThread().getContextClassLoader() : EOEntityClassDescription.class.getClassLoader());
				} catch (ClassNotFoundException e) {
					found = EOGenericRecord.class;
				}
			}
			_instanceClass = found;
		}
		return _instanceClass;
	}

	private synchronized void _computeKeys() {
		if (_attributeKeys == null) {
			NSMutableArray<String> attributes = new NSMutableArray<>();
			NSMutableArray<String> toOne = new NSMutableArray<>();
			NSMutableArray<String> toMany = new NSMutableArray<>();
			for (String name : _entity.classPropertyNames()) {
				EORelationship relationship = _entity.relationshipNamed(name);
				if (relationship != null) {
					(relationship.isToMany() ? toMany : toOne).addObject(name);
				} else if (_entity.attributeNamed(name) != null) {
					attributes.addObject(name);
				}
			}
			_toOneKeys = toOne;
			_toManyKeys = toMany;
			_attributeKeys = attributes;
		}
	}

	@Override
	public NSArray attributeKeys() {
		_computeKeys();
		return _attributeKeys;
	}

	@Override
	public NSArray toOneRelationshipKeys() {
		_computeKeys();
		return _toOneKeys;
	}

	@Override
	public NSArray toManyRelationshipKeys() {
		_computeKeys();
		return _toManyKeys;
	}

	@Override
	public String inverseForRelationshipKey(String relationshipKey) {
		EORelationship relationship = _entity.relationshipNamed(relationshipKey);
		EORelationship inverse = relationship == null ? null : relationship.inverseRelationship();
		return inverse == null || !inverse.entity()._isClassProperty(inverse.name()) ? null : inverse.name();
	}

	@Override
	public EOClassDescription classDescriptionForDestinationKey(String detailKey) {
		EORelationship relationship = _entity.relationshipNamed(detailKey);
		return relationship == null ? null : relationship.destinationEntity().classDescriptionForInstances();
	}

	@Override
	public boolean ownsDestinationObjectsForRelationshipKey(String relationshipKey) {
		EORelationship relationship = _entity.relationshipNamed(relationshipKey);
		return relationship != null && relationship.ownsDestination();
	}

	@Override
	public int deleteRuleForRelationshipKey(String relationshipKey) {
		EORelationship relationship = _entity.relationshipNamed(relationshipKey);
		return relationship == null ? DeleteRuleNullify : relationship.deleteRule();
	}

	@Override
	public EOEnterpriseObject createInstanceWithEditingContext(EOEditingContext ec, EOGlobalID gid) {
		// Only a public no-argument constructor is tried here, and the editing context and global
		// ID arguments are not used. WebObjects can also build the object through a constructor
		// that takes the editing context, the class description and the global ID.
		Class<?> instanceClass = _instanceClass();
		if (instanceClass == EOGenericRecord.class) {
			return new EOGenericRecord(this);
		}
		try {
			return (EOEnterpriseObject)instanceClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create an instance of " + instanceClass.getName() + " for entity " + entityName() + ": " + e, e);
		}
	}

	/**
	 * An attribute must have a value unless it allows null (keys and foreign keys are set when the
	 * object is saved), and a string must fit the width of a character column. A string given for a
	 * number attribute is turned into a number. A mandatory to-one relationship must have a value.
	 */
	@Override
	public Object validateValueForKey(Object value, String key) throws NSValidation.ValidationException {
		EORelationship relationship = _entity.relationshipNamed(key);
		if (relationship != null) {
			if (value == null && relationship.isMandatory() && !relationship.isToMany()) {
				throw new NSValidation.ValidationException("The " + key + " property of " + entityName() + " must have a value.", null, key);
			}
			return value;
		}
		EOAttribute attribute = _entity.attributeNamed(key);
		if (attribute == null) {
			return value;
		}
		if (value == null) {
			if (!attribute.allowsNull() && !attribute.isReadOnly() && !_isSetOnSave(attribute)) {
				throw new NSValidation.ValidationException("The " + key + " property of " + entityName() + " must have a value.", null, key);
			}
			return value;
		}
		if (value instanceof String && attribute.adaptorValueType() == EOAttribute.AdaptorNumberType && !"java.lang.Boolean".equals(attribute.className())) {
			try {
				return attribute._numberOfValueType(new BigDecimal(((String)value).trim()));
			} catch (NumberFormatException e) {
				throw new NSValidation.ValidationException("The " + key + " property of " + entityName() + " must be a number.", null, key);
			}
		}
		if (value instanceof String && attribute.width() > 0 && ((String)value).length() > attribute.width()
				&& EOSQLExpression._createParameterCount(attribute.externalType()) == 1) {
			throw new NSValidation.ValidationException("The " + key + " property of " + entityName() + " exceeds the maximum length of "
					+ attribute.width() + " characters.", null, key);
		}
		return value;
	}

	/** Primary keys and the source attributes of to-one relationships get their values when the object is saved. */
	private boolean _isSetOnSave(EOAttribute attribute) {
		if (_entity.primaryKeyAttributes().containsObject(attribute)) {
			return true;
		}
		for (EORelationship relationship : _entity.relationships()) {
			if (!relationship.isFlattened() && relationship.sourceAttributes().containsObject(attribute)) {
				return true;
			}
		}
		return false;
	}
}
