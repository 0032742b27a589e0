/* Stand-in for WebObjects' com.webobjects.eocontrol.EOOrQualifier: a small working replacement for this program (see README). */
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;

/** True when any of its qualifiers is. */
public class EOOrQualifier extends EOQualifier {
	private static final long serialVersionUID = 1L;

	private final NSArray _qualifiers;

	public EOOrQualifier(NSArray qualifiers) {
		_qualifiers = new NSArray(qualifiers);
	}

	public NSArray qualifiers() {
		return _qualifiers;
	}

	public boolean evaluateWithObject(Object object) {
		for (Object q : _qualifiers) {
			if (((EOQualifier)q).evaluateWithObject(object)) {
				return true;
			}
		}
		return false;
	}

	public EOQualifier qualifierWithBindings(NSDictionary bindings, boolean requiresAll) {
		NSArray bound = EOAndQualifier._boundQualifiers(_qualifiers, bindings, requiresAll);
		if (bound == _qualifiers) {
			return this;
		}
		return bound.count() == 0 ? null : bound.count() == 1 ? (EOQualifier)bound.objectAtIndex(0) : new EOOrQualifier(bound);
	}

	public void encodeWithKeyValueArchiver(EOKeyValueArchiver archiver) {
		archiver.encodeObject(_qualifiers, "qualifiers");
	}

	public static Object decodeWithKeyValueUnarchiver(EOKeyValueUnarchiver unarchiver) {
		return new EOOrQualifier((NSArray)unarchiver.decodeObjectForKey("qualifiers"));
	}

	@Override
	public String toString() {
		return EOAndQualifier._joined(_qualifiers, " or ");
	}
}
