/* Stand-in for WebObjects' com.webobjects.eocontrol.EOGenericRecord: a small working replacement for this program (see README). */
package com.webobjects.eocontrol;

/**
 * The enterprise object class of entities; entities with a class of their own subclass it. An
 * entity without a class is an EOGenericRecord made with its class description.
 */
public class EOGenericRecord extends EOCustomObject {

	public EOGenericRecord() {
	}

	public EOGenericRecord(EOClassDescription classDescription) {
		super(classDescription);
	}
}
