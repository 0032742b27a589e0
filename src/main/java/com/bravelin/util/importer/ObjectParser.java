package com.bravelin.util.importer;

import com.webobjects.eocontrol.EOEnterpriseObject;

/**
 * Turns the text of an imported cell into the value stored on the object, and an exported value
 * back into text. <code>rootObject</code> is the object whose row is being exported.
 */
public interface ObjectParser {

	public Object parse(String data) throws ImporterException;

	public String format(Object value, EOEnterpriseObject rootObject) throws ExporterException;

}
