/* Stand-in for WebObjects' com.webobjects.eocontrol.EONotQualifier: a small working replacement for this program (see README). */
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSDictionary;

/** The negation of a qualifier. */
public class EONotQualifier extends EOQualifier {
	private static final long serialVersionUID = 1L;

	private final EOQualifier _qualifier;

	public EONotQualifier(EOQualifier qualifier) {
		_qualifier = qualifier;
	}

	public EOQualifier qualifier() {
		return _qualifier;
	}

	public boolean evaluateWithObject(Object object) {
		return !_qualifier.evaluateWithObject(object);
	}

	public EOQualifier qualifierWithBindings(NSDictionary bindings, boolean requiresAll) {
		EOQualifier bound = _qualifier.qualifierWithBindings(bindings, requiresAll);
		return bound == null ? null : bound == _qualifier ? this : new EONotQualifier(bound);
	}

	public void encodeWithKeyValueArchiver(EOKeyValueArchiver archiver) {
		archiver.encodeObject(_qualifier, "qualifier");
	}

	public static Object decodeWithKeyValueUnarchiver(EOKeyValueUnarchiver unarchiver) {
		return new EONotQualifier((EOQualifier)unarchiver.decodeObjectForKey("qualifier"));
	}

	@Override
	public String toString() {
		return "(not " + _qualifier + ")";
	}
}
