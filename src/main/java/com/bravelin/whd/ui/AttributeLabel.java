package com.bravelin.whd.ui;

import com.bravelin.whd.Permission;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

/**
 * Renders the attribute label for an AttributeTextField. If an attribute is required, an asterisk is appended or the label is marked as required.
 */
public class AttributeLabel extends WOComponent {
  public String attributeLabel;
  public Integer permissionForAttribute;
  public boolean mdsRequired, editMode, isNew;
  public Boolean clientInterface;

  public boolean  synchronizesVariablesWithBindings() { return false; }

  public AttributeLabel(WOContext context) {
    super(context);
  }

  public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    attributeLabel = (String)valueForBinding("attributeLabel");
    permissionForAttribute = (Integer)valueForBinding("permissionForAttribute");
    Boolean mdsRequiredBool = (Boolean)valueForBinding("mdsRequired");
    mdsRequired = (mdsRequiredBool == null ) ? false : mdsRequiredBool.booleanValue();
    Boolean editModeBool = (Boolean)valueForBinding("editMode");
    editMode = (editModeBool == null) ? true : editModeBool.booleanValue();
    Boolean isNewBool = (Boolean)valueForBinding("isNew");
    isNew = (isNewBool == null) ? false : isNewBool.booleanValue();
    clientInterface = (Boolean)valueForBinding("clientInterface");
    super.appendToResponse(aResponse, aContext);
  }

  /** Returns the attribute label w/ a postpended asterisk. Used in client interface. */
  public String clientInterfaceLabel() {
    String label = attributeLabel;
    if (editMode && (mdsRequired && (isNew || !permissionForAttribute.equals(Permission.VIEW)) || permissionForAttribute.equals(Permission.REQUIRED))) {
      label += '*';
    }
    return label;
  }


  /** Returns the attribute label bracketed in a 'required' div. */
  public String label() {
    String label = attributeLabel;
    if (editMode && (mdsRequired && (isNew || !permissionForAttribute.equals(Permission.VIEW)) || permissionForAttribute.equals(Permission.REQUIRED))) {
      label = "<div class=\"required\">" + label + "</div>";
    }
    return label;
  }

}
