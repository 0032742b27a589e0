/*
 * Chooses which department view to show and remembers that choice in prefsDict under the
 * "Departments" key. The constructor restores the saved choice through selectSubOption. Each go
 * action reverts the editing context, resets the column headers, sets one column flag and the
 * embedded component name, then stores its code so the next construction opens the same view.
 */
package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class DepartmentManager extends ListComponent {
  
  public String componentName;
  public boolean defaultAction;
  
  public DepartmentManager(WOContext context) {
    super(context);
    selectSubOption();
  }
  
  public void selectSubOption() {
    
    if (prefsDict.objectForKey("Departments") != null) {
      // The stored code is a String. "2" opens DepartmentContainer, and "1" or any other number
      // opens the department list.
      switch (Integer.valueOf((String)prefsDict.objectForKey("Departments")).intValue()) {
        case 1 :
          goAllDepartments();
          break;
        case 2 :
          goNewDepartment();
          break;
        default :
          goAllDepartments();
      }
    }
    else {
      goAllDepartments();
    }
    
  }
  
  public WOComponent goAllDepartments() {
    ec().revert();
    resetColumnHeaders();
    col1 = true;
    setComponentName("Departments");
    setDefaultAction(true);
    updatePrefsDict("1", "Departments");
    return null;
  }
  
  public WOComponent goNewDepartment() {
    ec().revert();
    resetColumnHeaders();
    col2 = true;
    setComponentName("DepartmentContainer");
    setDefaultAction(true);
    updatePrefsDict("2", "Departments");
    return null;
  }
  
  public String componentName() { return componentName; }
  public void setComponentName(String newComponentName) { componentName = newComponentName; }
  
  public boolean defaultAction() { return defaultAction; }
  public void setDefaultAction(boolean newDefaultAction) { defaultAction = newDefaultAction; }
}
