/*
 * Backs a ticket import page, where setting defaultAction to true hides any message and builds a
 * new TicketImporter from the session's preference and current tech.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Session;
import com.bravelin.whd.importer.HelpDeskImporter;
import com.bravelin.whd.importer.TicketImporter;
import com.webobjects.appserver.WOContext;

public class TicketImport extends DetailComponent {
    
    public boolean defaultAction;
    
    public boolean showMessage;

    public HelpDeskImporter helpDeskImporter;
    
    public TicketImport(WOContext aContext) {
        super(aContext);
    }
    
    public void setDefaultAction(boolean newDefaultAction) {
        defaultAction = newDefaultAction;
        if(defaultAction) {
            showMessage = false;
            // Reset at once so the flag acts as a one-shot trigger; each later true value replaces
            // helpDeskImporter with a new instance.
            defaultAction = false;
            helpDeskImporter = new TicketImporter(((Session)session()).aPreference(), ((Session)session()).currentTech());
        }
    }
}
