/* Stand-in for WebObjects' com.webobjects.eocontrol.EOQualifierVariable: a small working replacement for this program (see README). */
package com.webobjects.eocontrol;

import java.io.Serializable;

/** A $variable in a qualifier, replaced by a binding in EOQualifier.qualifierWithBindings. */
public class EOQualifierVariable implements EOKeyValueArchiving, Serializable {
	private static final long serialVersionUID = 1L;
	private final String _key;

	public EOQualifierVariable(String key) {
		_key = key;
	}

	public String key() {
		return _key;
	}

	public void encodeWithKeyValueArchiver(EOKeyValueArchiver archiver) {
		archiver.encodeObject(_key, "_key");
	}

	public static Object decodeWithKeyValueUnarchiver(EOKeyValueUnarchiver unarchiver) {
		return new EOQualifierVariable((String)unarchiver.decodeObjectForKey("_key"));
	}

	@Override
	public String toString() {
		return "$" + _key;
	}
}
