package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

/**
 * This component displays an input field in two modes, editMode, or viewMode.
 */
public class AttributeTextField extends WOComponent {
  public boolean isNew, editMode, editableAttribute;
  public String  attributeString;

  public AttributeTextField(WOContext context) {
    super(context);
  }
}
