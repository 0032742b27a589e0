/*
 * Reuses the MyJobs ticket page for mobile, overriding updateBatching so the ticketDG display
 * group shows five tickets per batch.
 */
package com.bravelin.whd.mobile;

import com.bravelin.whd.ui.MyJobs;
import com.webobjects.appserver.WOContext;

public class MobileMyTickets extends MyJobs {
    public MobileMyTickets(WOContext aContext) {
        super(aContext);        
    }
    
    public void updateBatching() {
        ticketDG.setNumberOfObjectsPerBatch(new Integer(5));
    }
}
