/*
 * Serves the popup request of MDSLargeListPopUpButton: builds the panel page, passes it the id,
 * cacheId (as cacheKey) and selectionIdx form values, and then initializes it.
 */
package com.bravelin.whd.ui;

import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WODirectAction;
import com.webobjects.appserver.WORequest;

public class MDSLargeListPopUpButtonActions extends WODirectAction {
    
    public MDSLargeListPopUpButtonActions(WORequest aRequest) {
        super(aRequest);
    }
    
    public WOActionResults popupAction() {
        MDSLargeListPopUpButtonPanel page = (MDSLargeListPopUpButtonPanel)pageWithName("MDSLargeListPopUpButtonPanel");
        page.takeValueForKey( (String)request().formValueForKey("id") , "id");
        page.takeValueForKey( (String)request().formValueForKey("cacheId") , "cacheKey");
        page.takeValueForKey( (String)request().formValueForKey("selectionIdx") , "selectionIdx");
        // Called only after all three values are set on the page.
        page.initialize();
        return page;
    }

}
