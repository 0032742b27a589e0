/* Stand-in for WebObjects' com.webobjects.eoaccess.EOEntity: a small working replacement for this program (see README). */
package com.webobjects.eoaccess;

import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOGlobalID;
import com.webobjects.eocontrol.EOKeyComparisonQualifier;
import com.webobjects.eocontrol.EOKeyGlobalID;
import com.webobjects.eocontrol.EOKeyValueQualifier;
import com.webobjects.eocontrol.EONotQualifier;
import com.webobjects.eocontrol.EOOrQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOQualifierVariable;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSPropertyListSerialization;
import com.webobjects.foundation.NSSelector;
import com.webobjects.foundation.NSTimestamp;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A table of the model and the class of its objects: attributes, relationships, primary key,
 * class properties, parent entity and named fetch specifications (from the entity's .fspec file).
 */
public class EOEntity {
	private final EOModel _model;
	private String _name;
	private String _className;
	private String _externalName;
	private String _parentName;
	private boolean _isAbstract;
	private String _restrictingQualifierFormat;
	private EOQualifier _restrictingQualifier;
	private final NSMutableArray<EOAttribute> _attributes = new NSMutableArray<>();
	private final NSMutableArray<EORelationship> _relationships = new NSMutableArray<>();
	private NSArray<String> _primaryKeyAttributeNames = NSArray.EmptyArray;
	private NSArray<String> _classPropertyNames;
	// looked up often while fetching and saving, so kept once made
	private final Map<String, EOAttribute> _attributesByName = new HashMap<>();
	private final Map<String, EORelationship> _relationshipsByName = new HashMap<>();
	private Set<String> _classPropertySet;
	private NSArray<EOAttribute> _columnAttributes;
	private NSArray<EOEntity> _subEntities;
	private NSArray<String> _lockingAttributeNames;
	private NSDictionary _fetchSpecifications = NSDictionary.EmptyDictionary;
	private EOEntityClassDescription _classDescription;

	EOEntity(EOModel model, NSDictionary plist, NSDictionary fetchSpecifications) {
		_model = model;
		_name = (String)plist.objectForKey("name");
		_className = (String)plist.objectForKey("className");
		_externalName = (String)plist.objectForKey("externalName");
		_parentName = (String)plist.objectForKey("parent");
		Object isAbstract = plist.objectForKey("isAbstractEntity") != null ? plist.objectForKey("isAbstractEntity") : plist.objectForKey("isAbstract");
		_isAbstract = isAbstract != null && NSPropertyListSerialization.booleanForString(isAbstract.toString());
		_restrictingQualifierFormat = (String)plist.objectForKey("restrictingQualifier");
		for (Object attribute : _array(plist, "attributes")) {
			EOAttribute a = new EOAttribute(this, (NSDictionary)attribute);
			_attributes.addObject(a);
			_attributesByName.put(a.name(), a);
		}
		for (Object relationship : _array(plist, "relationships")) {
			EORelationship r = new EORelationship(this, (NSDictionary)relationship);
			_relationships.addObject(r);
			_relationshipsByName.put(r.name(), r);
		}
		_primaryKeyAttributeNames = _array(plist, "primaryKeyAttributes");
		_classPropertyNames = plist.objectForKey("classProperties") == null ? null : _array(plist, "classProperties");
		_lockingAttributeNames = _array(plist, "attributesUsedForLocking");
		if (fetchSpecifications != null) {
			_fetchSpecifications = fetchSpecifications;
		}
	}

	private static NSArray _array(NSDictionary plist, String key) {
		Object value = plist.objectForKey(key);
		return value instanceof NSArray ? (NSArray)value : NSArray.EmptyArray;
	}

	public String name() {
		return _name;
	}

	public String className() {
		return _className;
	}

	public String externalName() {
		return _externalName;
	}

	public EOModel model() {
		return _model;
	}

	public boolean isAbstractEntity() {
		return _isAbstract;
	}

	public NSArray<EOAttribute> attributes() {
		return _attributes.immutableClone();
	}

	public EOAttribute attributeNamed(String name) {
		return _attributesByName.get(name);
	}

	public NSArray<EORelationship> relationships() {
		return _relationships.immutableClone();
	}

	public EORelationship relationshipNamed(String name) {
		return _relationshipsByName.get(name);
	}

	public NSArray<String> primaryKeyAttributeNames() {
		return _primaryKeyAttributeNames;
	}

	public NSArray<EOAttribute> primaryKeyAttributes() {
		NSMutableArray<EOAttribute> result = new NSMutableArray<>();
		for (String name : _primaryKeyAttributeNames) {
			EOAttribute attribute = attributeNamed(name);
			if (attribute != null) {
				result.addObject(attribute);
			}
		}
		return result;
	}

	/** Names of the attributes and relationships that are properties of the objects. */
	public NSArray<String> classPropertyNames() {
		if (_classPropertyNames == null) {
			NSMutableArray<String> names = new NSMutableArray<>();
			for (EOAttribute attribute : _attributes) {
				names.addObject(attribute.name());
			}
			for (EORelationship relationship : _relationships) {
				names.addObject(relationship.name());
			}
			return names;
		}
		return _classPropertyNames;
	}

	public NSArray<EOAttribute> attributesUsedForLocking() {
		NSMutableArray<EOAttribute> result = new NSMutableArray<>();
		for (String name : _lockingAttributeNames) {
			EOAttribute attribute = attributeNamed(name);
			if (attribute != null) {
				result.addObject(attribute);
			}
		}
		return result;
	}

	public EOEntity parentEntity() {
		return _parentName == null ? null : _model._entityNamedInGroup(_parentName);
	}

	/** Found once, when first asked for (after the models are loaded). */
	public synchronized NSArray<EOEntity> subEntities() {
		if (_subEntities != null) {
			return _subEntities;
		}
		NSMutableArray<EOEntity> result = new NSMutableArray<>();
		EOModelGroup group = _model.modelGroup();
		NSArray models = group != null ? group.models() : new NSArray<>(_model);
		for (Object model : models) {
			for (EOEntity entity : ((EOModel)model).entities()) {
				if (entity.parentEntity() == this) {
					result.addObject(entity);
				}
			}
		}
		_subEntities = result;
		return result;
	}

	public synchronized EOQualifier restrictingQualifier() {
		if (_restrictingQualifier == null && _restrictingQualifierFormat != null) {
			_restrictingQualifier = EOQualifier.qualifierWithQualifierFormat(_restrictingQualifierFormat, null);
		}
		return _restrictingQualifier;
	}

	/** The model's qualifiers already use the model's keys; they are given back unchanged. */
	public EOQualifier schemaBasedQualifier(EOQualifier qualifier) {
		// Unlike WebObjects, where schemaBasedQualifier rewrites a qualifier into one on the
		// table's attributes (for example, a relationship compared with an object becomes a
		// comparison of its join attributes), this stub returns the qualifier it is given,
		// unchanged.
		return qualifier;
	}

	/** The table name, as it appears in generated SQL. */
	public String valueForSQLExpression(EOSQLExpression expression) {
		return _externalName;
	}

	public EOEntityClassDescription classDescriptionForInstances() {
		if (_classDescription == null) {
			_classDescription = new EOEntityClassDescription(this);
		}
		return _classDescription;
	}

	/** A new fetch specification each time, so the caller may change it. */
	public EOFetchSpecification fetchSpecificationNamed(String name) {
		Object plist = _fetchSpecifications.objectForKey(name);
		return plist instanceof NSDictionary ? _fetchSpecificationFromPlist((NSDictionary)plist) : null;
	}

	public EOGlobalID globalIDForRow(NSDictionary row) {
		NSArray<String> keys = _primaryKeyAttributeNames;
		Object[] values = new Object[keys.count()];
		for (int i = 0; i < values.length; i++) {
			Object value = row.objectForKey(keys.objectAtIndex(i));
			if (value == null || value == NSKeyValueCoding.NullValue) {
				return null;
			}
			values[i] = value;
		}
		return EOKeyGlobalID.globalIDWithEntityName(_name, values);
	}

	public NSDictionary primaryKeyForGlobalID(EOGlobalID gid) {
		if (!(gid instanceof EOKeyGlobalID)) {
			return null;
		}
		Object[] values = ((EOKeyGlobalID)gid).keyValues();
		NSMutableDictionary<String, Object> result = new NSMutableDictionary<>();
		for (int i = 0; i < values.length && i < _primaryKeyAttributeNames.count(); i++) {
			result.setObjectForKey(values[i], _primaryKeyAttributeNames.objectAtIndex(i));
		}
		return result;
	}

	// for the access layer

	synchronized boolean _isClassProperty(String name) {
		if (_classPropertySet == null) {
			_classPropertySet = new HashSet<>(classPropertyNames());
		}
		return _classPropertySet.contains(name);
	}

	/** The attributes read from and written to the table. */
	synchronized NSArray<EOAttribute> _columnAttributes() {
		if (_columnAttributes == null) {
			NSMutableArray<EOAttribute> result = new NSMutableArray<>();
			for (EOAttribute attribute : _attributes) {
				if (attribute._isColumn()) {
					result.addObject(attribute);
				}
			}
			_columnAttributes = result;
		}
		return _columnAttributes;
	}

	boolean _isSameOrSubEntityOf(EOEntity entity) {
		for (EOEntity e = this; e != null; e = e.parentEntity()) {
			if (e == entity) {
				return true;
			}
		}
		return false;
	}

	/** This entity and its sub-entities at any depth that are not abstract. */
	NSArray<EOEntity> _concreteEntities(boolean deep) {
		NSMutableArray<EOEntity> result = new NSMutableArray<>();
		if (!_isAbstract) {
			result.addObject(this);
		}
		if (deep) {
			for (EOEntity subEntity : subEntities()) {
				result.addObjectsFromArray(subEntity._concreteEntities(true));
			}
		}
		return result;
	}

	/** The last relationship of a dotted path of relationship names. */
	EORelationship _relationshipForPath(String path) {
		EOEntity entity = this;
		EORelationship relationship = null;
		for (String part : path.split("\\.")) {
			relationship = entity == null ? null : entity.relationshipNamed(part);
			if (relationship == null) {
				return null;
			}
			entity = relationship.destinationEntity();
		}
		return relationship;
	}

	// fetch specifications from the .fspec plist

	private EOFetchSpecification _fetchSpecificationFromPlist(NSDictionary plist) {
		String entityName = plist.objectForKey("entityName") != null ? (String)plist.objectForKey("entityName") : _name;
		Object qualifierPlist = plist.objectForKey("qualifier");
		EOQualifier qualifier = qualifierPlist instanceof String ? EOQualifier.qualifierWithQualifierFormat((String)qualifierPlist, null)
				: qualifierPlist instanceof NSDictionary ? _qualifierFromPlist((NSDictionary)qualifierPlist) : null;
		NSMutableArray<EOSortOrdering> orderings = new NSMutableArray<>();
		for (Object ordering : _array(plist, "sortOrderings")) {
			NSDictionary o = (NSDictionary)ordering;
			orderings.addObject(new EOSortOrdering((String)o.objectForKey("key"), _sortSelector((String)o.objectForKey("selectorName"))));
		}
		EOFetchSpecification fetchSpecification = new EOFetchSpecification(entityName, qualifier, orderings,
				_flag(plist, "usesDistinct", false), _flag(plist, "isDeep", true), null);
		if (plist.objectForKey("fetchLimit") != null) {
			fetchSpecification.setFetchLimit(Integer.parseInt(plist.objectForKey("fetchLimit").toString().trim()));
		}
		if (plist.objectForKey("prefetchingRelationshipKeyPaths") != null) {
			fetchSpecification.setPrefetchingRelationshipKeyPaths(_array(plist, "prefetchingRelationshipKeyPaths"));
		}
		if (plist.objectForKey("rawRowKeyPaths") != null) {
			fetchSpecification.setRawRowKeyPaths(_array(plist, "rawRowKeyPaths"));
		}
		fetchSpecification.setRefreshesRefetchedObjects(_flag(plist, "refreshesRefetchedObjects", false));
		return fetchSpecification;
	}

	private static boolean _flag(NSDictionary plist, String key, boolean defaultValue) {
		Object value = plist.objectForKey(key);
		return value == null ? defaultValue : NSPropertyListSerialization.booleanForString(value.toString());
	}

	private static NSSelector _sortSelector(String name) {
		String n = name == null ? "compareAscending" : name.replace(":", "");
		for (NSSelector selector : new NSSelector[] {EOSortOrdering.CompareAscending, EOSortOrdering.CompareDescending,
				EOSortOrdering.CompareCaseInsensitiveAscending, EOSortOrdering.CompareCaseInsensitiveDescending}) {
			if (selector.name().equals(n)) {
				return selector;
			}
		}
		return EOSortOrdering.CompareAscending;
	}

	private static NSSelector _qualifierSelector(String name) {
		String n = name.replace(":", "");
		for (NSSelector selector : new NSSelector[] {EOQualifier.QualifierOperatorEqual, EOQualifier.QualifierOperatorNotEqual,
				EOQualifier.QualifierOperatorLessThan, EOQualifier.QualifierOperatorGreaterThan, EOQualifier.QualifierOperatorLessThanOrEqualTo,
				EOQualifier.QualifierOperatorGreaterThanOrEqualTo, EOQualifier.QualifierOperatorContains, EOQualifier.QualifierOperatorLike,
				EOQualifier.QualifierOperatorCaseInsensitiveLike}) {
			if (selector.name().equals(n)) {
				return selector;
			}
		}
		NSSelector selector = EOQualifier.operatorSelectorForString(name);
		return selector != null ? selector : new NSSelector(n, new Class[] {Object.class});
	}

	private static EOQualifier _qualifierFromPlist(NSDictionary plist) {
		String className = (String)plist.objectForKey("class");
		String shortName = className == null ? "" : className.substring(className.lastIndexOf('.') + 1);
		switch (shortName) {
			case "EOAndQualifier":
			case "EOOrQualifier":
				NSMutableArray<EOQualifier> qualifiers = new NSMutableArray<>();
				for (Object q : _array(plist, "qualifiers")) {
					qualifiers.addObject(_qualifierFromPlist((NSDictionary)q));
				}
				return shortName.equals("EOAndQualifier") ? new EOAndQualifier(qualifiers) : new EOOrQualifier(qualifiers);
			case "EONotQualifier":
				return new EONotQualifier(_qualifierFromPlist((NSDictionary)plist.objectForKey("qualifier")));
			case "EOKeyComparisonQualifier":
				return new EOKeyComparisonQualifier((String)plist.objectForKey("leftKey"), _qualifierSelector((String)plist.objectForKey("selectorName")),
						(String)plist.objectForKey("rightKey"));
			case "EOKeyValueQualifier":
				return new EOKeyValueQualifier((String)plist.objectForKey("key"), _qualifierSelector((String)plist.objectForKey("selectorName")),
						_valueFromPlist(plist.objectForKey("value")));
			default:
				throw new IllegalArgumentException("Unknown qualifier class in fetch specification: " + className);
		}
	}

	private static Object _valueFromPlist(Object value) {
		if (!(value instanceof NSDictionary)) {
			return value == null ? NSKeyValueCoding.NullValue : value;
		}
		NSDictionary plist = (NSDictionary)value;
		String className = String.valueOf(plist.objectForKey("class"));
		Object v = plist.objectForKey("value");
		switch (className.substring(className.lastIndexOf('.') + 1)) {
			case "EOQualifierVariable":
				return new EOQualifierVariable((String)(plist.objectForKey("_key") != null ? plist.objectForKey("_key") : plist.objectForKey("key")));
			case "NSNull":
				return NSKeyValueCoding.NullValue;
			case "NSNumber":
			case "Number":
			case "Integer":
			case "Long":
			case "BigDecimal":
			case "NSDecimalNumber":
				BigDecimal number = new BigDecimal(v.toString().trim());
				return number.scale() <= 0 && number.abs().compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) <= 0
						? (Object)Integer.valueOf(number.intValue()) : number;
			case "Boolean":
				return Boolean.valueOf(NSPropertyListSerialization.booleanForString(v.toString()));
			case "NSTimestamp":
			case "NSCalendarDate":
				return new NSTimestamp(Long.parseLong(plist.objectForKey("time") != null ? plist.objectForKey("time").toString() : v.toString()));
			default:
				return v;
		}
	}

	@Override
	public String toString() {
		return "<EOEntity " + _name + " " + _externalName + ">";
	}
}
