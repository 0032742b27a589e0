/* Stand-in for WebObjects' com.webobjects.eocontrol.EOGlobalID: a small working replacement for this program (see README). */
package com.webobjects.eocontrol;

/** Identifies an enterprise object across editing contexts and object stores. */
public abstract class EOGlobalID {

	public boolean isTemporary() {
		return false;
	}
}
