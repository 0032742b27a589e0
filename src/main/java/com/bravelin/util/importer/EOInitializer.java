package com.bravelin.util.importer;

import com.webobjects.eocontrol.EOEnterpriseObject;

/**
 * Sets up a related object that the importer had to create. <code>rootObject</code> is the object
 * being imported and <code>keyValue</code> the cell value that named the missing object.
 */
public interface EOInitializer {

	public void initialize(EOEnterpriseObject newObject, EOEnterpriseObject rootObject, Object keyValue);

}
