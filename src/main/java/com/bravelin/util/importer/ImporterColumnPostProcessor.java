package com.bravelin.util.importer;

import com.webobjects.eocontrol.EOEnterpriseObject;

/**
 * Called once a column's value has been set on the imported object, for work that needs the
 * object itself.
 */
public interface ImporterColumnPostProcessor {

	public void postProcess(ImporterContext context, EOEnterpriseObject baseObject, ImporterColumn col)
		throws ImporterException;

}
