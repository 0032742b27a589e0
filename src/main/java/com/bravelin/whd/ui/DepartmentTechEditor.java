/*
 * Links technicians to the current department and unlinks them. Before each render, the choice
 * list is rebuilt from techArray so it offers only techs the department lacks. addTech opens the
 * editor with an empty selection, save links every selected tech and commits once, and cancelAdd
 * closes the editor. deleteTech unlinks the tech bound to aTechnician.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class DepartmentTechEditor extends DepartmentContainer {
  
  protected static Logger _logger = LoggerUtils.getLogger(DepartmentTechEditor.class);
  public boolean showEditor;
  public Tech aTechnician;
  public Tech aTechToAdd;
  public NSMutableArray selectedTechs;
  public NSMutableArray filteredTechs;
  
  public DepartmentTechEditor(WOContext context) {
    super(context);
  }
  
  public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    // Filtering before super renders keeps the choices in step with links saved or removed by the
    // previous action.
    qualifyTechs();
    super.appendToResponse(aResponse, aContext);
  }
  
  public WOComponent addTech() {
    // A fresh array for each add, so picks from an earlier add don't carry over.
    selectedTechs = new NSMutableArray();
    showEditor = true;
    return null;
  }
  
  // Collects the techs not yet assigned to this department.
  public void qualifyTechs() {
    filteredTechs = new NSMutableArray();
    Enumeration enumerator = techArray().objectEnumerator();
    while (enumerator.hasMoreElements()) {
      Tech aTech = (Tech)enumerator.nextElement();
      if (!(aDepartment().techs().containsObject(aTech)))
        filteredTechs.addObject(aTech);
    }
  }
  
  public WOComponent save() {
    try {
      Enumeration techEnum = selectedTechs.objectEnumerator();
      while (techEnum.hasMoreElements()) {
        Tech aTech = (Tech)MDSUtils.localInstanceOfObject(ec(), (Tech)techEnum.nextElement());
        // Both sides of the "departments" relationship change, so aDepartment().techs() gains the
        // tech and the next qualifyTechs drops it from the choices.
        aTech.addObjectToBothSidesOfRelationshipWithKey(aDepartment(), "departments");
      }
      // All selected techs are saved in one saveChanges. On failure the editor stays open and the
      // unsaved links are reverted in the editing context.
      ec().saveChanges();
    }
    catch (Exception ex) {
      ec().revert();
      _logger.error("Error adding technicians: " + ex);
      dialogMessageObject().displayErrorMessage("Error: " + ex);
      return null;
    }
    showEditor = false;
    return null;
  }
  
  public WOComponent deleteTech() {
    try {
      // aTechnician holds the row's tech, so only that one link is removed and then committed.
      aTechnician.removeObjectFromBothSidesOfRelationshipWithKey(aDepartment(), "departments");
      ec().saveChanges();
    }
    catch (Exception ex) {
      _logger.error("Error deleting technician: " + ex);
      dialogMessageObject().displayErrorMessage("Error: " + ex);
      return null;
    }
    return null;
  }
  
  public WOComponent cancelAdd() {
    showEditor = false;
    return null;
  }
}
