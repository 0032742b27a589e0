/* Stand-in for WebObjects' com.webobjects.eocontrol.EOKeyComparisonQualifier: a small working replacement for this program (see README). */
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSSelector;

import java.util.List;

/** Compares the values at two key paths of the same object. */
public class EOKeyComparisonQualifier extends EOQualifier {
	private static final long serialVersionUID = 1L;

	private final String _leftKey;
	private final NSSelector _selector;
	private final String _rightKey;

	public EOKeyComparisonQualifier(String leftKey, NSSelector selector, String rightKey) {
		_leftKey = leftKey;
		_selector = selector;
		_rightKey = rightKey;
	}

	public String leftKey() {
		return _leftKey;
	}

	public NSSelector selector() {
		return _selector;
	}

	public String rightKey() {
		return _rightKey;
	}

	public boolean evaluateWithObject(Object object) {
		List<Object> left = _valuesAtKeyPath(object, _leftKey, new boolean[1]);
		List<Object> right = _valuesAtKeyPath(object, _rightKey, new boolean[1]);
		for (Object l : left) {
			for (Object r : right) {
				if (_compare(l, _selector, r)) {
					return true;
				}
			}
		}
		return false;
	}

	public void encodeWithKeyValueArchiver(EOKeyValueArchiver archiver) {
		archiver.encodeObject(_leftKey, "leftKey");
		archiver.encodeObject(_selector.name(), "selectorName");
		archiver.encodeObject(_rightKey, "rightKey");
	}

	public static Object decodeWithKeyValueUnarchiver(EOKeyValueUnarchiver unarchiver) {
		return new EOKeyComparisonQualifier((String)unarchiver.decodeObjectForKey("leftKey"),
				EOKeyValueQualifier._selectorNamed((String)unarchiver.decodeObjectForKey("selectorName")),
				(String)unarchiver.decodeObjectForKey("rightKey"));
	}

	@Override
	public String toString() {
		return "(" + _leftKey + " " + stringForOperatorSelector(_selector) + " " + _rightKey + ")";
	}
}
