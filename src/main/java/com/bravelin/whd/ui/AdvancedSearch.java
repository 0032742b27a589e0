/*
 * Asset search page that opens with its result list shown and can clear its search parameters
 * before it renders.
 */
package com.bravelin.whd.ui;

import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

public class AdvancedSearch extends AssetSearch {

	public Boolean clearFields;
	
  public AdvancedSearch(WOContext context) {
    super(context);
    // set the list as visible on load
    setListVisible(true);
  }
  
  public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    if(Boolean.TRUE.equals(clearFields)) {
      super.resetSearchParameters();
      // Set back to false so the fields clear on this render only, not on every later one.
      clearFields = Boolean.FALSE;
    }
    
    super.appendToResponse(aResponse, aContext);
  }
   
}
