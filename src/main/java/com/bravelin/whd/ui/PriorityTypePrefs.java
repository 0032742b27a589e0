package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Alert;
import com.bravelin.whd.Condition;
import com.bravelin.whd.Preference;
import com.bravelin.whd.PriorityType;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOObjectNotAvailableException;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

/**
 * Preferences page for the session subscriber's priority types. Each successful insert or delete
 * clears the session's cached priority type array, sets the subscriber's refresh flag and rebuilds
 * the list.
 */
public class PriorityTypePrefs extends DetailComponent
{
  protected static Logger _logger = LoggerUtils.getLogger(PriorityTypePrefs.class);
  
  public PriorityType		aPriorityTypeToEdit;	// Item edited in the editor
  public PriorityType       aPriorityType;
  public boolean            showEditor; 
  public Number             aDisplayOrder;
  public Number             displayOrderBeforeEditing; // Display order of the selected PriorityType before editing
  public PriorityType.IntervalOption aIntervalOption;
  public Preference         aPreference;
  public Alert              anAlert;
  public Condition          aCondition;
  public DialogMessage      dialogMessage;
  public NSArray            timeNumberArray;

  public PriorityTypePrefs(WOContext context) {
      super(context);
  }

  // The constructor is too early to place interface items, so do it now with this
  public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    // Reset before rendering so isFirstAlert counts from zero on each pass. Without this the
    // counter would keep growing across requests and no alert would ever count as first again.
    _alertLoopCounter = 0;
    _lastAlert = null;

    // The list is fetched only while the display group is empty. After a change, the action
    // methods rebuild it themselves.
    if (MDSUtils.isEmptyOrNullArray(listDG.allObjects())) {
	buildList("PriorityType", "PriorityTypes", 10);
    }
    
    super.appendToResponse(aResponse, aContext);  
    // Reset again after the pass so an action handled before the next render does not see a stale
    // counter.
    _alertLoopCounter = 0;
  }


  /**
   * Offers positions 1..count, plus one extra slot while a new type is being added. Example: 4
   * existing types and isNew() gives 1, 2, 3, 4, 5.
   */
  public NSArray displayOrders() {
    int count = priorityTypeArray().count();

    if (isNew())
      count++;

    NSMutableArray displayOrders = new NSMutableArray();
    for (int i=0; i < count; i++) {
      displayOrders.addObject(new Integer(i+1));
    }
    
    return displayOrders;
  }


  public PriorityType aPriorityTypeToEdit() {
    return aPriorityTypeToEdit;
  }
  
  public void setAPriorityTypeToEdit(PriorityType newAPriorityTypeToEdit) {
    aPriorityTypeToEdit = newAPriorityTypeToEdit;
  }
 
  public WOComponent edit() {
      // Keep the order as it was before the pull-down can change it. delete() relies on this value
      // to find the neighbouring type.
      displayOrderBeforeEditing = aPriorityType.displayOrder();
      setAPriorityTypeToEdit(aPriorityType);
      setShowEditor(true);
      setIsNew(false);
      
      return null;
  }

  /**
   * Maps condition types 1, 2 and 3 to their subcomponent names. Any other value throws. The
   * default conditions created in addAlertDefautsToPriorityType use only these three.
   */
  public String conditionComponent() {
      
      switch(aCondition.conditionType().intValue()) {
          case Condition.NOT_ASSIGNED:
              return "NotAssignedCondition";
          case Condition.NOT_UPDATED:
              return "NotUpdatedCondition";
          case Condition.NOT_COMPLETED:
              return "NotCompletedCondition";
              default:
                  throw new RuntimeException("INTERNAL ERROR: Unknown Condition component");
      }
      
  }
  
  public WOComponent insert() {
      if (aPriorityTypeToEdit.priorityTypeName() == null) {
          dialogMessage.displayErrorMessage("You must give the Priority Type a name.");
          return null;
      }
      NSMutableDictionary ptBindings = new NSMutableDictionary();
      ptBindings.setObjectForKey(((Session)session()).subscriber().id(),"subscriberId");
      ptBindings.setObjectForKey(aPriorityTypeToEdit.priorityTypeName(),"priorityTypeName");
      // Check for duplicate name
      try {
          // The fetch throws EOObjectNotAvailableException when no type of this subscriber has the
          // name, and that is the path that allows the insert. A match with a different id rejects
          // the insert.
          PriorityType type = (PriorityType)MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(ec(),
              "PriorityType", "PriorityTypeWithName", ptBindings);
  
              if ( !type.priorityTypeId().equals(aPriorityTypeToEdit.priorityTypeId()) ) {
                  dialogMessage.displayErrorMessage("Another Priority Type already has this name.");
                  return null;
              }
      } catch (EOObjectNotAvailableException ex) {
          // If this is thrown, that means that it is OK to proceed -- no
          // duplicate was found.
      };
      
      try {
          // Alerts are attached before insertObject so the type and all its alerts are written by
          // the single saveChanges below.
          addAlertDefautsToPriorityType(aPriorityTypeToEdit);
          ec().insertObject(aPriorityTypeToEdit);
          ec().saveChanges(); 
      } catch (Exception ex) {
        _logger.error("Problem inserting new Priority Type: " + ex, ex);
        dialogMessage.displayErrorMessage("Problem inserting the Priority Type: "+ ex);
        return null;
      }
      
      dialogMessage.displayInfoMessage("The Priority Type was added successfully.");
      // Re-display list of priority types
      setShowEditor(false);
      ((Session)session())._priorityTypeArray = null;  // Invalidate this cache entry as we have just made a change
      RefreshFlagHandler.updateRefreshFlagForSubscriberId(subscriber().id(), false);  // Mark refresh flag for all in the subscriber company
      buildList("PriorityType", "PriorityTypes", 10);  // Reset it
  
      return null;
  }
  
 // Creates default alerts so a new priority does not have blank Reminder prefs
  private void addAlertDefautsToPriorityType(PriorityType aPriorityType) {
      if ( (aPriorityType.alerts() == null) || (aPriorityType.alerts().count() == 0) ) {
          for (int alertLevel = 1; alertLevel <= 3; alertLevel++) {
              Alert anAlert = new Alert();
              ec().insertObject(anAlert);
              anAlert.setPriorityType(aPriorityType);
              aPriorityType.addToAlerts(anAlert);
              anAlert.setLevel(new Integer(alertLevel));
              Condition aCondition = new Condition();
              ec().insertObject(aCondition);
              aCondition.setAlert(anAlert);
              anAlert.addToConditions(aCondition);
              aCondition.setConditionType(new Integer(Condition.NOT_ASSIGNED));
              aCondition.setDisplayOrder(new Integer(1));
              aCondition = new Condition();
              ec().insertObject(aCondition);
              aCondition.setAlert(anAlert);
              anAlert.addToConditions(aCondition);
              aCondition.setConditionType(new Integer(Condition.NOT_UPDATED));
              aCondition.setDisplayOrder(new Integer(2));
              aCondition = new Condition();
              ec().insertObject(aCondition);
              aCondition.setAlert(anAlert);
              anAlert.addToConditions(aCondition);
              aCondition.setConditionType(new Integer(Condition.NOT_COMPLETED));
              aCondition.setDisplayOrder(new Integer(3));
          }
      }
  }
  public WOComponent newPriorityType() {
      // The new type is not inserted into the editing context here; insert() does that after
      // validation. Example: 4 existing types gives a default display order of 5.
      PriorityType newType = new PriorityType();
      int maxDisplayOrder = priorityTypeArray().count();
      newType.setSubscriberId(((Session)session()).subscriber().id());
      newType.setDeleted(new Integer(0));
      newType.setDisplayOrder(new Integer(maxDisplayOrder+1)); // Set default display order as end of array
      // Make sure we are editing a new object -- then set fields to defaults
      newType.setReminderIntervalPeriod(new MDSTimePeriod());
      newType.setTimePeriodUntilDue(new MDSTimePeriod());
      displayOrderBeforeEditing = newType.displayOrder();
      
      setAPriorityTypeToEdit(newType);
      setShowEditor(true);
      setIsNew(true);
      
      return null;
  }

    /**
     * The edited type is already in the editing context, so saving only needs saveChanges after
     * the name checks.
     */
    public WOComponent save() {
        if (aPriorityTypeToEdit.priorityTypeName() == null) {
            dialogMessage.displayErrorMessage("You must give the Priority Type a name.");
            return null;
        }

        NSMutableDictionary ptBindings = new NSMutableDictionary();
        ptBindings.setObjectForKey(((Session)session()).subscriber().id(),"subscriberId");
        ptBindings.setObjectForKey(aPriorityTypeToEdit.priorityTypeName(),"priorityTypeName");

        try {
            PriorityType type = (PriorityType)MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(ec(),
                "PriorityType", "PriorityTypeWithName", ptBindings);

                if ( !type.priorityTypeId().equals(aPriorityTypeToEdit.priorityTypeId()) ) {
                    dialogMessage.displayErrorMessage("Another Priority Type already has this name.");
                    return null;
                }
        } catch (EOObjectNotAvailableException ex) {
            // If this is thrown, that means that it is OK to proceed -- no
            // duplicate was found.
        };
        
        try {
          ec().saveChanges(); 
        } catch (Exception ex) {
            _logger.error("Problem saving the Priority Type: " + ex, ex);
            dialogMessage.displayErrorMessage("Problem saving the Priority Type: "+ ex);
            return null;
        }
        
        dialogMessage.displayInfoMessage("The Priority Type was saved successfully.");
        // Re-display list of priority types
        setShowEditor(false);
        buildList("PriorityType", "PriorityTypes", 10);  // Reset it

        return null;
    }

    public boolean showEditor() {
        return showEditor;
    }

    public void setShowEditor(boolean newShowEditor) {
        showEditor = newShowEditor;
    }
    
  /**
   * Refuses to remove the last remaining type. The type is only flagged deleted=1, not removed
   * from the database.
   */
  public WOComponent delete() {
    NSArray priorityTypeArray = priorityTypeArray();
    if (priorityTypeArray.count() == 1) {
      dialogMessage.displayErrorMessage("You must have at least one Priority Type.");
      return null;
    }
    
    try {
      // Need to make sure we don't orphan the default priority type when we delete the priority type
      if (aPriorityTypeToEdit.priorityTypeId().equals(aPreference.defaultPriority().priorityTypeId())) {
        
        // NOTE: displayOrderBeforeEditing = the old order, as aPriorityTypeToEdit has already been changed by the pull-down -- so use that
          int newDefPriorityDO = displayOrderBeforeEditing.intValue()  + 1; // Make the new default the one after the deleted one
        // The preference's default moves to the next display order, or to the previous one when
        // the deleted type is last. Example: with 5 types, deleting order 3 gives new default 4.
        // Deleting order 5 gives 6, which exceeds 5, so the new default is 4.
        if (newDefPriorityDO > priorityTypeArray.count())  // Unless the one deleted is the last, then use the one before as new default
          newDefPriorityDO = displayOrderBeforeEditing.intValue()  - 1;
        
        NSMutableDictionary bindings = new NSMutableDictionary();
        bindings.setObjectForKey(new Integer(0), "deleted");
        bindings.setObjectForKey(aPriorityTypeToEdit.subscriber(), "subscriber");
        bindings.setObjectForKey(new Integer(newDefPriorityDO), "displayOrder");
        
        // EOUtilities.objectMatchingValues throws unless exactly one row matches. The catch below
        // then aborts the whole delete with an error message.
        PriorityType newDefaultType = (PriorityType)EOUtilities.objectMatchingValues(ec(), "PriorityType", bindings);
        
        aPreference.setDefaultPriority(newDefaultType);
      }
      
      aPriorityTypeToEdit.setDeleted(new Integer(1));
      ec().saveChanges();
    } catch (Exception ex) {
        _logger.error("ERROR deleting priority type: " + ex, ex);
        dialogMessage.displayErrorMessage("Problem deleting the Priority Type: "+ ex);
        return null;
    }
      
    dialogMessage.displayInfoMessage("The Priority Type was deleted successfully.");
    // Re-display list of priority types
    setShowEditor(false);
      ((Session)session())._priorityTypeArray = null;  // Invalidate this cache entry as we have just made a change
      RefreshFlagHandler.updateRefreshFlagForSubscriberId(subscriber().id(), false);  // Mark refresh flag for all in the subscriber company
    buildList("PriorityType", "PriorityTypes", 10);  // Reset it


    return null;
  }

  public WOComponent cancel() {
      // Discards every unsaved change in the editing context, not only the fields of this editor.
      ec().revert();
      setShowEditor(false);
      return null;
  }
  
  private Alert _lastAlert = null;
  private int _alertLoopCounter;
  
  // True only while the first alert of the current render pass is displayed
  public boolean isFirstAlert() {
      // The counter rises each time the repetition moves to a different alert, so only the first
      // distinct alert of the pass yields true.
      if ( _lastAlert != anAlert ) {
          _lastAlert = anAlert;
          _alertLoopCounter++;
      }
      if (_alertLoopCounter == 1) {
        return true;
      } else {
        return false;
      }
  }

}
