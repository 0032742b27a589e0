package com.bravelin.util;

/**
 * A simple wrapper class that can store an object reference and retrieve it.
 */
public class ObjectWrapper {
	////////// Member Variables //////////
	private Object _object;

	////////// Constructors //////////
	public ObjectWrapper() {
		this(null);
	}

	public ObjectWrapper(Object aObject) {
		_object = aObject;
	}

	////////// Accessors //////////
	public Object object() {
		return _object;
	}

	public void setObject(Object aObject) {
		_object = aObject;
	}

	////////// Misc Methods //////////
	public String toString() {
		// Returns null, not the string "null", when nothing is held.
		return _object == null ? null : _object.toString();
	}
}
