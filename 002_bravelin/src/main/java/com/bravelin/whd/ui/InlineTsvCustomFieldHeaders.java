/*
 * Produces tab-separated header text by passing each custom field definition's label through a
 * TSVFormatter. The inherited aCustomFieldDefinition must hold the current definition when the
 * label method is called.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.TSVFormatter;
import com.webobjects.appserver.WOContext;

import org.apache.log4j.Logger;

public class InlineTsvCustomFieldHeaders extends AbstractCustomFieldHeaderListComponent {

    /** logging support */
    protected static Logger _logger = LoggerUtils.getLogger(InlineTsvCustomFieldHeaders.class);
    
    /** object to format custom field labels for TSV output */
    private TSVFormatter _tsvFormatter = new TSVFormatter();
    
    public InlineTsvCustomFieldHeaders(WOContext context) {
        super(context);
    }

    public String tsvFormattedCustomFieldLabel() {
        // Formats only the label of the definition currently being iterated.
        return _tsvFormatter.format(aCustomFieldDefinition.label());
    }
}
