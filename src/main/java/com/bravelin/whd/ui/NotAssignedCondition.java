/*
 * A WebObjects component that holds one Condition and adds no behaviour of its own.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Condition;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

/** Not assigned condition. */
public class NotAssignedCondition extends WOComponent
{
  /**
   * Null until set; public, so key-value coding can read and assign it.
   */
  public Condition condition;

  /** Class constructor. */
  public NotAssignedCondition(WOContext context)
  {
    super(context);
  }

}
