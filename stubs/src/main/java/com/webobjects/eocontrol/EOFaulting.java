/* Stand-in for WebObjects' com.webobjects.eocontrol.EOFaulting: a small working replacement for this program (see README). */
package com.webobjects.eocontrol;

/** An object (enterprise object or to-many array) that can stand empty until first read. */
public interface EOFaulting {

	/** Fills the object through its fault handler if it is a fault. */
	void willRead();

	boolean isFault();

	EOFaultHandler faultHandler();

	void turnIntoFault(EOFaultHandler handler);

	void clearFault();
}
