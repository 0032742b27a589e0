/*
 * A WebObjects component that holds a single Condition and adds no behaviour beyond its
 * superclass.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Condition;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

/** Not Completed condition. */
public class NotCompletedCondition extends WOComponent
{
  /**
   * Public and null by default, so key-value bindings can set it.
   */
  public Condition condition;

  /** Class constructor. */
  public NotCompletedCondition(WOContext context)
  {
    super(context);
  }

}
