/* Stand-in for WebObjects' com.webobjects.eoaccess.EORelationship: a small working replacement for this program (see README). */
package com.webobjects.eoaccess;

import com.webobjects.eocontrol.EOClassDescription;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSPropertyListSerialization;

/**
 * A link from an entity to another, through the joins of source and destination attributes, or
 * (flattened) through the relationship path of its definition.
 */
public class EORelationship {
	private final EOEntity _entity;
	private final String _name;
	private final String _destinationName;
	private final boolean _isToMany;
	private final boolean _isMandatory;
	private final boolean _ownsDestination;
	private final boolean _propagatesPrimaryKey;
	private final int _deleteRule;
	private final String _definition;
	/** Pairs of source and destination attribute names. */
	private final NSArray<NSDictionary> _joinNames;
	private NSArray<EOJoin> _joins;

	EORelationship(EOEntity entity, NSDictionary plist) {
		_entity = entity;
		_name = (String)plist.objectForKey("name");
		_destinationName = (String)plist.objectForKey("destination");
		_isToMany = _flag(plist, "isToMany");
		_isMandatory = _flag(plist, "isMandatory");
		_ownsDestination = _flag(plist, "ownsDestination");
		_propagatesPrimaryKey = _flag(plist, "propagatesPrimaryKey");
		_definition = (String)plist.objectForKey("definition");
		String rule = (String)plist.objectForKey("deleteRule");
		if ("EODeleteRuleCascade".equals(rule)) {
			_deleteRule = EOClassDescription.DeleteRuleCascade;
		} else if ("EODeleteRuleDeny".equals(rule)) {
			_deleteRule = EOClassDescription.DeleteRuleDeny;
		} else if ("EODeleteRuleNoAction".equals(rule)) {
			_deleteRule = EOClassDescription.DeleteRuleNoAction;
		} else {
			_deleteRule = EOClassDescription.DeleteRuleNullify;
		}
		NSArray joins = plist.objectForKey("joins") instanceof NSArray ? (NSArray)plist.objectForKey("joins") : NSArray.EmptyArray;
		_joinNames = new NSArray<NSDictionary>(joins);
	}

	private static boolean _flag(NSDictionary plist, String key) {
		Object value = plist.objectForKey(key);
		return value != null && NSPropertyListSerialization.booleanForString(value.toString());
	}

	public String name() {
		return _name;
	}

	public EOEntity entity() {
		return _entity;
	}

	public String definition() {
		return _definition;
	}

	public boolean isFlattened() {
		return _definition != null;
	}

	/** For a flattened relationship, the relationships along its definition. */
	public NSArray<EORelationship> componentRelationships() {
		if (_definition == null) {
			return null;
		}
		NSMutableArray<EORelationship> result = new NSMutableArray<>();
		EOEntity entity = _entity;
		for (String part : _definition.split("\\.")) {
			EORelationship relationship = entity == null ? null : entity.relationshipNamed(part);
			if (relationship == null) {
				throw new IllegalStateException("Bad definition '" + _definition + "' of relationship " + _entity.name() + "." + _name);
			}
			result.addObjectsFromArray(relationship.isFlattened() ? relationship.componentRelationships() : new NSArray<>(relationship));
			entity = relationship.destinationEntity();
		}
		return result;
	}

	public EOEntity destinationEntity() {
		if (_definition != null) {
			NSArray<EORelationship> components = componentRelationships();
			return components.lastObject().destinationEntity();
		}
		return _entity.model()._entityNamedInGroup(_destinationName);
	}

	public boolean isToMany() {
		if (_definition != null) {
			for (EORelationship relationship : componentRelationships()) {
				if (relationship.isToMany()) {
					return true;
				}
			}
			return false;
		}
		return _isToMany;
	}

	public boolean isMandatory() {
		return _isMandatory;
	}

	public boolean ownsDestination() {
		return _ownsDestination;
	}

	public boolean propagatesPrimaryKey() {
		return _propagatesPrimaryKey;
	}

	public int deleteRule() {
		return _deleteRule;
	}

	public NSArray<EOJoin> joins() {
		if (_joins == null) {
			NSMutableArray<EOJoin> joins = new NSMutableArray<>();
			EOEntity destination = _definition == null ? destinationEntity() : null;
			for (NSDictionary join : _joinNames) {
				EOAttribute source = _entity.attributeNamed((String)join.objectForKey("sourceAttribute"));
				EOAttribute target = destination == null ? null : destination.attributeNamed((String)join.objectForKey("destinationAttribute"));
				if (source == null || target == null) {
					throw new IllegalStateException("Bad join " + join + " in relationship " + _entity.name() + "." + _name);
				}
				joins.addObject(new EOJoin(source, target));
			}
			_joins = joins;
		}
		return _joins;
	}

	public NSArray<EOAttribute> sourceAttributes() {
		NSMutableArray<EOAttribute> result = new NSMutableArray<>();
		for (EOJoin join : joins()) {
			result.addObject(join.sourceAttribute());
		}
		return result;
	}

	public NSArray<EOAttribute> destinationAttributes() {
		NSMutableArray<EOAttribute> result = new NSMutableArray<>();
		for (EOJoin join : joins()) {
			result.addObject(join.destinationAttribute());
		}
		return result;
	}

	/** The relationship of the destination that leads back over the same joins (or the same path reversed). */
	public EORelationship inverseRelationship() {
		EOEntity destination = destinationEntity();
		if (destination == null) {
			return null;
		}
		for (EORelationship candidate : destination.relationships()) {
			if (candidate != this && candidate.destinationEntity() != null && _isInverse(candidate)) {
				return candidate;
			}
		}
		return null;
	}

	private boolean _isInverse(EORelationship other) {
		if (!_entity._isSameOrSubEntityOf(other.destinationEntity()) && !other.destinationEntity()._isSameOrSubEntityOf(_entity)) {
			return false;
		}
		if (isFlattened() != other.isFlattened()) {
			return false;
		}
		if (isFlattened()) {
			NSArray<EORelationship> mine = componentRelationships();
			NSArray<EORelationship> theirs = other.componentRelationships();
			if (mine.count() != theirs.count()) {
				return false;
			}
			for (int i = 0; i < mine.count(); i++) {
				if (!mine.objectAtIndex(i)._joinsReverse(theirs.objectAtIndex(mine.count() - 1 - i))) {
					return false;
				}
			}
			return true;
		}
		return _joinsReverse(other);
	}

	private boolean _joinsReverse(EORelationship other) {
		NSArray<EOJoin> mine = joins();
		NSArray<EOJoin> theirs = other.joins();
		if (mine.count() == 0 || mine.count() != theirs.count()) {
			return false;
		}
		for (EOJoin join : mine) {
			boolean found = false;
			for (EOJoin their : theirs) {
				if (join.sourceAttribute().name().equals(their.destinationAttribute().name())
						&& join.destinationAttribute().name().equals(their.sourceAttribute().name())
						&& _related(join.sourceAttribute().entity(), their.destinationAttribute().entity())
						&& _related(join.destinationAttribute().entity(), their.sourceAttribute().entity())) {
					found = true;
				}
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}

	private static boolean _related(EOEntity entity, EOEntity other) {
		return entity._isSameOrSubEntityOf(other) || other._isSameOrSubEntityOf(entity);
	}

	/** A single-join relationship whose destination attributes are the destination's primary key. */
	boolean _joinsDestinationPrimaryKey() {
		NSArray<EOAttribute> destinationAttributes = destinationAttributes();
		NSArray<EOAttribute> primaryKey = destinationEntity().primaryKeyAttributes();
		if (destinationAttributes.count() == 0 || destinationAttributes.count() != primaryKey.count()) {
			return false;
		}
		for (EOAttribute attribute : destinationAttributes) {
			if (!primaryKey.containsObject(attribute)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		return "<EORelationship " + _entity.name() + "." + _name + " -> " + (_definition != null ? _definition : _destinationName) + (_isToMany ? " (to-many)" : "") + ">";
	}
}
