/* Stand-in for WebObjects' com.webobjects.eocontrol.EOFaultHandler: a small working replacement for this program (see README). */
package com.webobjects.eocontrol;

/** Fills a fault (an EOFaulting object) when it is first read. */
public abstract class EOFaultHandler {

	/**
	 * Fills the object. It is called after the object's fault was cleared, so the handler may read
	 * and write it freely.
	 */
	public abstract void completeInitializationOfObject(Object object);
}
