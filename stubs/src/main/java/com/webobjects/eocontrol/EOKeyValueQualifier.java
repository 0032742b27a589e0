/* Stand-in for WebObjects' com.webobjects.eocontrol.EOKeyValueQualifier: a small working replacement for this program (see README). */
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSKeyValueCodingAdditions;
import com.webobjects.foundation.NSSelector;

import java.util.List;

/** Compares the value at a key path with a constant (or a $variable until bound). */
public class EOKeyValueQualifier extends EOQualifier {
	private static final long serialVersionUID = 1L;

	private final String _key;
	private final NSSelector _selector;
	private final Object _value;

	public EOKeyValueQualifier(String key, NSSelector selector, Object value) {
		_key = key;
		_selector = selector;
		_value = value == null ? NSKeyValueCoding.NullValue : value;
	}

	public String key() {
		return _key;
	}

	public NSSelector selector() {
		return _selector;
	}

	public Object value() {
		return _value;
	}

	/** True when the value at the key path (any of them, through a to-many) stands in the relation to the constant. */
	public boolean evaluateWithObject(Object object) {
		boolean[] throughToMany = new boolean[1];
		List<Object> values = _valuesAtKeyPath(object, _key, throughToMany);
		for (Object value : values) {
			if (_compare(value, _selector, _value)) {
				return true;
			}
		}
		return false;
	}

	public EOQualifier qualifierWithBindings(NSDictionary bindings, boolean requiresAll) {
		if (!(_value instanceof EOQualifierVariable)) {
			return this;
		}
		String variable = ((EOQualifierVariable)_value).key();
		Object value = bindings == null ? null : NSKeyValueCodingAdditions.Utility.valueForKeyPath(bindings, variable);
		if (value == null) {
			if (requiresAll) {
				throw new QualifierVariableSubstitutionException("Value for qualifier variable $" + variable + " is not bound");
			}
			return null;
		}
		return new EOKeyValueQualifier(_key, _selector, value);
	}

	public void encodeWithKeyValueArchiver(EOKeyValueArchiver archiver) {
		archiver.encodeObject(_key, "key");
		archiver.encodeObject(_selector.name(), "selectorName");
		if (_value != NSKeyValueCoding.NullValue) {
			archiver.encodeObject(_value, "value");
		}
	}

	public static Object decodeWithKeyValueUnarchiver(EOKeyValueUnarchiver unarchiver) {
		return new EOKeyValueQualifier((String)unarchiver.decodeObjectForKey("key"),
				_selectorNamed((String)unarchiver.decodeObjectForKey("selectorName")), unarchiver.decodeObjectForKey("value"));
	}

	static NSSelector _selectorNamed(String name) {
		for (String operator : new String[] {"=", "!=", "<", ">", "<=", ">=", "contains", "like", "caseInsensitiveLike"}) {
			NSSelector selector = operatorSelectorForString(operator);
			if (selector.name().equals(name)) {
				return selector;
			}
		}
		return new NSSelector(name, _objectArgument);
	}

	@Override
	public String toString() {
		return "(" + _key + " " + stringForOperatorSelector(_selector) + " " + _formatValue(_value) + ")";
	}
}
