package com.bravelin.util.importer;

import com.webobjects.eocontrol.EOEnterpriseObject;

/**
 * Base class for parsers; subclasses implement <code>parse</code> and may override the default
 * export format.
 */
public abstract class ObjectParserImpl implements ObjectParser {

	/**
	 * Null exports as "", any other value as its toString().
	 */
	public String format(Object value, EOEnterpriseObject rootObject) throws ExporterException {
		return (value == null) ? "" : value.toString();
	}

}
