/*
 * Import page that creates a FAQ importer from the session's preference and current tech on the
 * first render. The importer is kept in a public field for the template, and an importer assigned
 * before rendering is left as is.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Session;
import com.bravelin.whd.importer.FaqImporter;
import com.bravelin.whd.importer.HelpDeskImporter;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

public class FaqImport extends DetailComponent {
	public HelpDeskImporter helpDeskImporter = null;

    public FaqImport(WOContext context) {
        super(context);
    }
	
	// Overrides
	
	public void appendToResponse (WOResponse aResponse, WOContext aContext) {
	    if(helpDeskImporter == null) {
            helpDeskImporter = new FaqImporter(((Session)session()).aPreference(), ((Session)session()).currentTech());
	    }

		super.appendToResponse(aResponse, aContext);
	}
}
