/*
 * Drives the editor for the one ProblemType selected in detailItemDG, and every action reads that
 * selection again through aProblemType(). save() runs its checks in order and stops at the first
 * failure, showing the error through the dialog message. On success it saves the editing context,
 * invalidates the techs, the type and its parent, clears the session's problem-type and FAQ caches
 * and marks the subscriber's refresh flag. delete() follows the same path after a soft delete.
 * copySettingsFromParent() and filter() only change the object in memory, so a later save is
 * needed to store them.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.CustomField;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.CustomFieldUtils;
import com.bravelin.whd.Department;
import com.bravelin.whd.Location;
import com.bravelin.whd.LocationGroup;
import com.bravelin.whd.PriorityType;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Session;
import com.bravelin.whd.Survey;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroup;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOGlobalID;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

// Prerequisites: detailItemDG must have a selected object

public class ProblemDetail extends DetailComponent
{
    protected static Logger _logger = LoggerUtils.getLogger(ProblemDetail.class);
    
    public Tech aTech;
    public boolean showEditor;
    public boolean isParent;
    public NSArray parentList;
    public String noParentSelection;
    public ProblemType aParent;
    public String refreshList;
    public Location aLocation;
    public PriorityType aPriorityType;
    public TechGroup aTechGroup;
    public WODisplayGroup listDG = new WODisplayGroup();
    public Survey aSurvey;
    public NSArray allProblemTypesArray;
    public LocationGroup aLocationGroup;
    public LocationGroup selectedLocationGroup;
    public DialogMessage dialogMessage;
    public Department aDepartment;
    public CustomFieldDefinition aCustomFieldDefinition;
    public boolean showCustomFieldOptions;
    
	/**
	 * allProblemTypesArray is read once here, so it stays the same for the whole life of this
	 * component instance.
	 */
	public ProblemDetail(WOContext context) {
	    super(context);
        this.allProblemTypesArray = allProblemTypesArray();
  	}


    /**
     * The unlocked parent choices are fetched again on every render, so a type saved or deleted
     * since the last page shows up at once. showCustomFieldOptions is true only when
     * specificCustomFields equals 1, and a null value gives false.
     */
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        parentList = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec(),
            "ProblemType", "ParentsNotLocked", bindings());
            
        showCustomFieldOptions = new Integer(1).equals(aProblemType().specificCustomFields()) ? true : false;
            
        super.appendToResponse(aResponse,aContext);
    }

    /**
     * With false, WebObjects does not push or pull bound values on its own, so this component
     * works only from its own fields and the inherited accessors.
     */
    public boolean synchronizesVariablesWithBindings() {
		return false;
	}
	
	/**
	 * Every call asks detailItemDG again, so after saveAndNew() changes the selection all methods
	 * work on the new object.
	 */
	public ProblemType aProblemType() {
		return (ProblemType)detailItemDG().selectedObject();
	}

    /**
     * The locations are copied into this component's editing context, because EOF relationships
     * need both objects in the same context. It returns null rather than an empty array when there
     * are no locations.
     */
    public NSArray locationArrayLocalInstance() {
      if (!MDSUtils.isEmptyOrNullArray(super.locationArray())) {
        return EOUtilities.localInstancesOfObjects(ec(), super.locationArray());
      } else {
        return null;
      }
    }

    /**
     * This is the same local-instance conversion as for locations, applied to departments, and it
     * returns null when there are none.
     */
    public NSArray departmentArrayLocalInstance() {
      if (!MDSUtils.isEmptyOrNullArray(super.departmentArray())) {
        return EOUtilities.localInstancesOfObjects(ec(), super.departmentArray());
      } else {
        return null;
      }
    }
    
    /**
     * Only definitions of the ticket custom-field type for the current preference are offered, and
     * they are converted to local instances so they can be related to the edited type.
     */
    public NSArray customFieldDefArray() {
      NSArray customFieldDefs =
          CustomFieldUtils.getCustomFieldDefsForPreferenceAndType(
          aPreference(), CustomField.TICKET_TYPE);
          
      if (!MDSUtils.isEmptyOrNullArray(customFieldDefs)) {
        return EOUtilities.localInstancesOfObjects(ec(), customFieldDefs);
      }
      else {
        return null;
      }
    }
    
  /**
   * Each check returns null at its first failure and leaves the editing context unsaved. The
   * caller can tell success from failure only through dialogMessageObject().
   */
  public WOComponent save() {
    // If a locked type has been renamed, the name goes back to "E-Mail Report" in memory before
    // the error is shown. A locked type whose name is unchanged goes on to the other checks.
    if (new Integer(1).equals(aProblemType().locked()) &&
      !"E-Mail Report".equals(aProblemType().problemTypeName())) {
        dialogMessageObject().displayErrorMessage(
            "You cannot change the E-Mail Report problem type name.");
        aProblemType().setProblemTypeName("E-Mail Report");
        
        return null;
    }

    // The stored value is checked before trimming, so the trim() below never runs on null.
    if (aProblemType().storedValueForKey("problemTypeName") == null) {
		dialogMessageObject().displayErrorMessage(
            "You must include a name for the problem type.");
		return null;
    }
	aProblemType().setProblemTypeName(aProblemType().problemTypeName().trim());

    // client holds the lead technician, as the error message says.
    if (aProblemType().client() == null) {
        dialogMessageObject().displayErrorMessage(
            "You must assign a lead technician.");
        return null;
    }

    if (MDSUtils.eoEqualsEo(aProblemType(), aProblemType().parent())) {
      dialogMessageObject().displayErrorMessage(
        "You cannot make a problem type a parent of itself.");
      return null;
    }

    // A type that is not limited to specific locations is removed from the problemTypes list of
    // every location linked to it. If there are no locations, specificLocations is never read.
    Enumeration enumerator = aProblemType().locations().objectEnumerator();
    while (enumerator.hasMoreElements()) {
      Location location = (Location)(enumerator.nextElement());
        _logger.debug("ProblemDetail.save(): Found a location: " + location.locationName());
      
      if (aProblemType().specificLocations().intValue() == 0) {
        location.removeObjectFromPropertyWithKey(aProblemType(), "problemTypes");
      }
    }

      // Invalidation comes after saveChanges() so that the refetched objects hold the stored
      // values. If the save throws, no invalidation or cache clearing happens.
      try {
          ec().saveChanges();
          invalidateTechs();
          invalidateProblemType(aProblemType());
      } catch (Exception ex) {
          _logger.error("ERROR while saving problem type: " +
                        ex, ex);
          dialogMessageObject().displayErrorMessage(
           "There was a problem saving the Problem Type: " + ex);
          return null;
      }
      
      ((Session)session())._problemTypeArrayForCurrentTech = null; // Invalidate this cache entry as we have just made a change
      ((Session)session())._allProblemTypeArray = null; // Invalidate this cache entry as we have just made a change
      // Invalidate cached FAQCategory entry.
      ((Session)session())._allFAQCategoriesArray = null;
      // The session caches above are cleared only on the success path, and this flag then makes
      // other users of the same subscriber refresh as well.
      RefreshFlagHandler.updateRefreshFlagForSubscriberId(subscriber().id(), false);  // Mark refresh flag for all in the subscriber company
      dialogMessageObject().displayInfoMessage("The entry was saved successfully.");

      return null;
        
      }
    
  /**
   * save() always returns null, so the dialog's error state is the only sign that the save failed.
   * The method leaves through cancel() only when save() raised no error.
   */
  public WOComponent saveAndReturnToList() {
      _logger.debug("Saving and returning to list...");
    save(); // Save first

    return dialogMessageObject().isShowingErrorMessage() ?
        null : cancel();
  }
    
    /**
     * The new ProblemType is inserted and selected, so the next render edits it. appendInfoMessage
     * adds its text after save()'s success message instead of replacing it.
     */
    public WOComponent saveAndNew() {
        save();
        if (dialogMessageObject().isShowingErrorMessage()) {
            return null;
        }
        ProblemType newProblem = new ProblemType();
        ec().insertObject(newProblem);
        newProblem.setSubscriber(subscriber());
        detailItemDG().setSelectedObject(newProblem);
        dialogMessageObject().appendInfoMessage("<br>Editing new Problem Type.");
        
        return null;
    }
    
    /**
     * A parent must be set, or the first line fails. Locations, departments and custom fields are
     * copied only when the copied specific flag equals 1. Otherwise the child keeps its own arrays
     * even though its flag now matches the parent's.
     */
    public WOComponent copySettingsFromParent() {
      aProblemType().setTechgroup(aProblemType().parent().techgroup());
      aProblemType().setPriorityType(aProblemType().parent().priorityType());
      aProblemType().setDescriptionRequired(aProblemType().parent().descriptionRequired());
      aProblemType().setDefaultText(aProblemType().parent().defaultText());
      aProblemType().setShowClient(aProblemType().parent().showClient());
      aProblemType().setModelRequired(aProblemType().parent().modelRequired());
      aProblemType().setSpecificLocations(aProblemType().parent().specificLocations());
      if (new Integer(1).equals(aProblemType().specificLocations())) {
        // Locations, departments and custom fields are copied as mutable clones, so later edits on
        // the child leave the parent's arrays alone.
        aProblemType().setLocations(aProblemType().parent().locations().mutableClone());
      }
      aProblemType().setSpecificDepartments(aProblemType().parent().specificDepartments());
      if (new Integer(1).equals(aProblemType().specificDepartments())) {
        aProblemType().setDepartments(aProblemType().parent().departments().mutableClone());
      }
      aProblemType().setSpecificCustomFields(aProblemType().parent().specificCustomFields());
      if (new Integer(1).equals(aProblemType().specificCustomFields())) {
        aProblemType().setCustomFieldDefinitions(aProblemType().parent().customFieldDefinitions().mutableClone());
      }
      aProblemType().setClient(aProblemType().parent().client());
      aProblemType().setSurvey(aProblemType().parent().survey());
      aProblemType().setHideFromFaqs(aProblemType().parent().hideFromFaqs());
      aProblemType().setAttachmentsEnabled(aProblemType().parent().attachmentsEnabled());
      dialogMessageObject().displayWarningMessage(
        "Parent settings copied -- changes not yet saved.");

      return null;
    }

    /**
     * Objects not yet known to the editing context have no global ID and are skipped, so a type
     * that was never saved adds nothing.
     */
    public void invalidateProblemType(ProblemType aProblemType) {
        // Invalidate the problem type (otherwise might still be a child) and its parent
        // so that dropdowns, etc, are not out of date.

        NSMutableArray objectsToInvalidate = new NSMutableArray();

        EOGlobalID problemTypeID = ec().globalIDForObject(aProblemType);
        if (problemTypeID != null) {
            objectsToInvalidate.addObject(problemTypeID);
        }

        if (aProblemType.parent() != null) {
          EOGlobalID parentID = ec().globalIDForObject(aProblemType.parent());
          if (parentID != null) {
              objectsToInvalidate.addObject(parentID);
          }
        }
        
        ec().invalidateObjectsWithGlobalIDs(objectsToInvalidate);
    }

    // More efficient to do this as a helper method than to just to blow entire cache
    public void invalidateTechs() {
      // Invalidate any tech that might be affected by this problem type.

        NSMutableArray objectsToInvalidate = new NSMutableArray();

        // Each tech from techArray() that has a global ID is invalidated, so its relationships to
        // problem types are fetched again on next access.
        Enumeration enumerator = techArray().objectEnumerator();
        while (enumerator.hasMoreElements()) {
            Tech aTech = (Tech)enumerator.nextElement();
            EOGlobalID techId = ec().globalIDForObject(aTech);
            if (techId != null) {
                objectsToInvalidate.addObject(techId);
            }
        }

        ec().invalidateObjectsWithGlobalIDs(objectsToInvalidate);
    }
    
    /**
     * Deletion is a soft delete: deleted is set to 1 and the row stays. A locked type, or one with
     * children, is refused before anything is changed.
     */
    public WOComponent delete() {
        if (new Integer(1).equals(aProblemType().locked())) {
            dialogMessageObject().displayErrorMessage(
              "The E-Mail Report problem type cannot be deleted.");

            return null;
        }

        if (aProblemType().children() != null && aProblemType().children().count() != 0) {
            dialogMessageObject().displayErrorMessage(
              "This problem type has children and cannot be deleted.");

            return null;
        }
        
        aProblemType().setDeleted(new Integer(1));
        
        // The tech group is unlinked on both sides, and the parent is cleared, so the deleted type
        // no longer shows up under either one in memory.
        if (aProblemType().techgroup() != null) {
          aProblemType().removeObjectFromBothSidesOfRelationshipWithKey(
          aProblemType().techgroup(), "techgroup");
        }
        aProblemType().setParent(null);
        
        try {
            ec().saveChanges();
            
            invalidateTechs();
            invalidateProblemType(aProblemType());
        } catch (Exception ex) {
            dialogMessageObject().displayErrorMessage(
              "There was a problem deleting the problem type: " + ex);
            return null;
        }
        
        ((Session)session())._problemTypeArrayForCurrentTech = null; // Invalidate this cache entry as we have just made a change
        ((Session)session())._allProblemTypeArray = null; // Invalidate this cache entry as we have just made a change
        // Invalidate cached FAQCategory entry.
        ((Session)session())._allFAQCategoriesArray = null;
        RefreshFlagHandler.updateRefreshFlagForSubscriberId(subscriber().id(), false);  // Mark refresh flag for all in the subscriber company

        // After a successful delete the component calls cancel(), the same call
        // saveAndReturnToList() uses to leave the editor.
        cancel();
        
        return null;
    }
    
    public void setShowEditor(boolean newShowEditor) {
    	showEditor = newShowEditor;
  	}

    /**
     * The type's locations are replaced by local copies of the chosen group's locations. With no
     * group chosen nothing changes, and nothing is saved until save().
     */
    public WOComponent filter() {
        if (selectedLocationGroup != null) {
            aProblemType().setLocations(
                EOUtilities.localInstancesOfObjects(ec(),
                selectedLocationGroup.locations()).mutableClone());
        }

        return null;
  	}

    /**
     * The "no survey" entry is added at the end of the subscriber's active surveys each time this
     * method is called.
     */
    public NSMutableArray allActiveSurveys() {
      // Only return non-deleted surveys
      NSMutableArray activeSurveys = ((Session)session()).subscriber().activeSurveys();

      // Add a "no survey" option
      activeSurveys.addObject(Survey.NO_SURVEY());

      return activeSurveys;
    }
    
}
