/* Stand-in for WebObjects' com.webobjects.eocontrol.EOTemporaryGlobalID: a small working replacement for this program (see README). */
package com.webobjects.eocontrol;

import java.util.concurrent.atomic.AtomicLong;

/** Global ID of a newly inserted object; unique in this process, equal only to itself. */
public class EOTemporaryGlobalID extends EOGlobalID {
	private static final AtomicLong _counter = new AtomicLong();
	private final long _number = _counter.incrementAndGet();

	@Override
	public boolean isTemporary() {
		return true;
	}

	@Override
	public String toString() {
		return "<EOTemporaryGlobalID " + _number + ">";
	}
}
