/*
 * Ticket search page that opens with its result list shown and, when clearFields is set, resets
 * its search parameters before rendering.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

import org.apache.log4j.Logger;

public class AdvancedTicketSearch extends TicketSearch {
	
	/** logging support */
  private Logger _logger = LoggerUtils.getLogger(AdvancedTicketSearch.class);

  public Boolean clearFields;

  public AdvancedTicketSearch(WOContext context) {
    super(context);
    
    // set the list as visible on load
    setListVisible(true);
  }
  
  public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    // Boolean.TRUE.equals treats a null clearFields as false, so an unset binding never clears the
    // fields.
    if(Boolean.TRUE.equals(clearFields)) {
      super.resetSearchParameters();
      clearFields = Boolean.FALSE;
    }
    
    super.appendToResponse(aResponse, aContext);
  }
  
}
