/* Stand-in for WebObjects' com.webobjects.eocontrol.EOKeyGlobalID: a small working replacement for this program (see README). */
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSArray;

import java.util.Arrays;

/** Global ID made of an entity name and the primary key values of a row. */
public class EOKeyGlobalID extends EOGlobalID {
	private final String _entityName;
	private final Object[] _keyValues;
	/** The key values with whole numbers as Long, so that Integer 5 and Long 5 name the same row. */
	private final Object[] _comparableValues;

	protected EOKeyGlobalID(String entityName, Object[] keyValues) {
		_entityName = entityName;
		_keyValues = keyValues.clone();
		_comparableValues = new Object[_keyValues.length];
		for (int i = 0; i < _keyValues.length; i++) {
			Object value = _keyValues[i];
			if (value instanceof Number) {
				java.math.BigDecimal d = new java.math.BigDecimal(value.toString());
				value = (d.signum() == 0 || d.stripTrailingZeros().scale() <= 0) ? (Object)Long.valueOf(d.longValue()) : d.stripTrailingZeros();
			}
			_comparableValues[i] = value;
		}
	}

	public static EOKeyGlobalID globalIDWithEntityName(String entityName, Object[] keyValues) {
		return new EOKeyGlobalID(entityName, keyValues);
	}

	public String entityName() {
		return _entityName;
	}

	public Object[] keyValues() {
		return _keyValues.clone();
	}

	public NSArray keyValuesArray() {
		return new NSArray(_keyValues);
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof EOKeyGlobalID)) {
			return false;
		}
		EOKeyGlobalID gid = (EOKeyGlobalID)other;
		return _entityName.equals(gid._entityName) && Arrays.equals(_comparableValues, gid._comparableValues);
	}

	@Override
	public int hashCode() {
		return _entityName.hashCode() * 31 + Arrays.hashCode(_comparableValues);
	}

	@Override
	public String toString() {
		return "_EOIntegralKeyGlobalID[" + _entityName + " (" + Arrays.toString(_keyValues) + ")]";
	}
}
