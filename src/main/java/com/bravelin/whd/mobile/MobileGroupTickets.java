/*
 * Reuses the GroupJobs ticket page for mobile, overriding updateBatching so the ticketDG display
 * group shows five tickets per batch.
 */
package com.bravelin.whd.mobile;

import com.bravelin.whd.ui.GroupJobs;
import com.webobjects.appserver.WOContext;

public class MobileGroupTickets extends GroupJobs {

    public MobileGroupTickets(WOContext aContext) {
        super(aContext); 
    }
    
    public void updateBatching() {
        ticketDG.setNumberOfObjectsPerBatch(new Integer(5));
    }
}
