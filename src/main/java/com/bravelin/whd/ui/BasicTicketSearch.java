/*
 * Ticket search page that starts with its result list visible and can clear its search fields once
 * before rendering.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

import org.apache.log4j.Logger;

public class BasicTicketSearch extends TicketSearch {


	private static Logger _logger = LoggerUtils.getLogger(BasicTicketSearch.class);
	
    public Boolean clearFields;
    
    public BasicTicketSearch(WOContext context) {
        super(context);
        setListVisible(true);
    }

    public void appendToResponse(WOResponse aResponse, WOContext context) {
        _logger.debug("BasicTicketSearch.appendToResponse(): clearFields = " + clearFields);
        // Null counts as false; resetting the flag afterwards keeps later renders from wiping new
        // search input.
        if (Boolean.TRUE.equals(clearFields)) {
            super.resetSearchParameters();
            clearFields = Boolean.FALSE;
        }
        super.appendToResponse(aResponse, context);
    }  
}
