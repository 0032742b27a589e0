/*
 * Extends the asset search with its result list visible from the start, and clears the search
 * parameters once before rendering whenever clearFields is true.
 */
package com.bravelin.whd.ui;

import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

public class BasicSearch extends AssetSearch {

  public Boolean clearFields; // Reset search parameters if set to true 

  public BasicSearch(WOContext context) {
    super(context);
    setListVisible(true);
  }

  public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    if (Boolean.TRUE.equals(clearFields)) {
      super.resetSearchParameters();
      // Setting the flag back to FALSE makes the reset happen only once per request to clear, so
      // later renders keep the user's entries.
      clearFields = Boolean.FALSE;
    }
    super.appendToResponse(aResponse, aContext);

  }


}
