/*
 * Shows a manufacturer's models in a list panel and marks a chosen model for editing; the actions
 * return null, so WebObjects redraws the same page.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Model;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;

public class ModelList extends ManufacturerContainer {

  public ModelList(WOContext aContext) {
    super(aContext);
    listPanel = new ListPanel("ModelList", currentTech(), listDG(), (Session)session());
  }
  
  public Model aModel;
  public WOComponent newModel() {
    return null;
  }
  
  public Model aModelToEdit;
  
  public boolean showEditor;
  
  /**
   * Copies the current row's model so the choice outlives the loop variable, then turns the editor
   * on.
   */
  public WOComponent editModel() {
    aModelToEdit = aModel;
    showEditor = true;
    return null;
  }
  
  public WODisplayGroup listDG() {
    // Refills the display group on every call, so the list follows the manufacturer's current
    // models.
    listDG.setObjectArray(aManufacturer().sortedModels());
    return listDG;
  }
}
