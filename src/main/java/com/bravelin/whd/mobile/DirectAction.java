/*
 * Answers the default direct action with the MobileMain page, so the bare application address
 * opens the mobile login.
 */
package com.bravelin.whd.mobile;

import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WODirectAction;
import com.webobjects.appserver.WORequest;

public class DirectAction extends WODirectAction
{
  public DirectAction(WORequest aRequest) {
    super(aRequest);
  }

  public WOActionResults defaultAction() {
    return pageWithName("MobileMain");
  }
}
