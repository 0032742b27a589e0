/*
 * Holds the selected tab name and index plus its own DialogMessage for the e-mail preference
 * pages, extending BillingPrefContainer.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.webobjects.appserver.WOContext;

/** Container for the e-mail preference pages. */
public class EmailPrefContainer extends BillingPrefContainer {

  public String selectedTabName;
  public int selectedTabIndex;
  public DialogMessage dialogMessage = new DialogMessage();

  public EmailPrefContainer(WOContext aContext) {
    super(aContext);
  }

}
