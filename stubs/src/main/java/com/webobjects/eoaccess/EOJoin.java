/* Stand-in for WebObjects' com.webobjects.eoaccess.EOJoin: a small working replacement for this program (see README). */
package com.webobjects.eoaccess;

/** A pair of attributes whose values are equal in related rows. */
public class EOJoin {
	private final EOAttribute _sourceAttribute;
	private final EOAttribute _destinationAttribute;

	public EOJoin(EOAttribute sourceAttribute, EOAttribute destinationAttribute) {
		_sourceAttribute = sourceAttribute;
		_destinationAttribute = destinationAttribute;
	}

	public EOAttribute sourceAttribute() {
		return _sourceAttribute;
	}

	public EOAttribute destinationAttribute() {
		return _destinationAttribute;
	}

	@Override
	public String toString() {
		return "<EOJoin " + _sourceAttribute.name() + " = " + _destinationAttribute.name() + ">";
	}
}
