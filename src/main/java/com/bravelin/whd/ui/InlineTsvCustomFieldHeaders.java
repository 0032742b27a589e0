/*
 * Supplies each custom field definition's label as a header in tab-separated output, formatted
 * through TSVFormatter, using the current definition in aCustomFieldDefinition, which is inherited
 * from AbstractCustomFieldHeaderListComponent.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.TSVFormatter;
import com.webobjects.appserver.WOContext;

import org.apache.log4j.Logger;

/*********************************************************************
 *
 * Bindings:
 *			none (requires parent list AbstractCustomFieldHeaderListComponent)
 **********************************************************************/

public class InlineTsvCustomFieldHeaders extends AbstractCustomFieldHeaderListComponent {
	protected static Logger _logger = LoggerUtils.getLogger(InlineTsvCustomFieldHeaders.class);


 //========================================================
 //				CONSTRUCTOR
 //--------------------------------------------------------
	public InlineTsvCustomFieldHeaders(WOContext context) {
		super(context);
	}


 //========================================================
 //				TSV FORMATTED CUSTOM FIELD LABEL
 //--------------------------------------------------------
	private TSVFormatter _tsvFormatter = new TSVFormatter();

	/**
	 * A single TSVFormatter per component instance is reused for every label, and
	 * aCustomFieldDefinition must be set when this is called.
	 */
	public String tsvFormattedCustomFieldLabel() {
		return _tsvFormatter.format(aCustomFieldDefinition.label());
	}

	
}  //#### end of InlineTsvCustomFieldHeaders class ####
