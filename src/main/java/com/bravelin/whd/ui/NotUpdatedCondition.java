/*
 * A WebObjects component whose only state is one Condition, with no logic added.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Condition;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

/** Not Updated condition. */
public class NotUpdatedCondition extends WOComponent
{
  public Condition condition;

  /** Class constructor. */
  public NotUpdatedCondition(WOContext context)
  {
    // WebObjects creates components through this one-argument constructor, so it just passes the
    // context on.
    super(context);
  }

}
