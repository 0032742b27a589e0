/*
 * Basic edit page for one department group, sharing the selection and editing context of
 * DepartmentGroupContainer. Unlike departments, groups are deleted outright. Delete and save clear
 * the session's cached group array and reset the subscriber's refresh flag only after a successful
 * commit.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.DepartmentGroup;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

public class DepartmentGroupBasics extends DepartmentGroupContainer {

    public DepartmentGroupBasics (WOContext context) {
        super(context);
    }
	
	/** @see com.webobjects.appserver.WOComponent#appendToResponse(WOResponse, WOContext) */
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// A new, unsaved group is shown in edit mode from the first render.
		if (aDepartmentGroup().isNew()) {
			editMode = true;
		}
		
		super.appendToResponse(aResponse,aContext);
	}

	public WOComponent delete() {
		try {
			// Groups are removed outright rather than flagged; if the save fails, the deletion
			// is reverted.
			ec().deleteObject(aDepartmentGroup());
			ec().saveChanges();
		} catch (Exception ex) {
			// Reverting undoes the deleteObject, so after a failed save the group stays in the
			// editing context unchanged.
			ec().revert();
			dialogMessageObject().displayErrorMessage("Error deleting the Department Group: "+ex);
			return null;
		}

		((Session)session())._departmentGroupArray = null;
		RefreshFlagHandler.updateRefreshFlagForSubscriberId(subscriber().id(),false);
		cancel();

		return null;
	} // End delete()

	public WOComponent save() {
		// Only a null name is refused here; an empty but non-null name passes this check.
		if (aDepartmentGroup().groupName() == null) {
			dialogMessageObject().displayErrorMessage("The Department Group must have a Name.");
			return null;
		}

		// Save the edits
		try {
			ec().saveChanges();
		} catch (Exception ex) {
			dialogMessageObject().displayErrorMessage("Error saving the Department Group: "+ex);
			return null;
		}

		((Session)session())._departmentGroupArray = null;
		RefreshFlagHandler.updateRefreshFlagForSubscriberId(subscriber().id(),false);

		dialogMessageObject().displayInfoMessage("The Department Group was saved successfully.");

		return null;
	} // End save()

	public WOComponent saveAndNew() {
		save();
		// Success is judged by whether save() left an error showing. Only when it did not is a
		// fresh group inserted and selected.
		if (!dialogMessageObject().isShowingErrorMessage()) {
			newDepartmentGroup();
			dialogMessageObject().appendInfoMessage("<br>Editing new Department Group.");
		}
		return null;
	} // End saveAndNew()

	public WOComponent newDepartmentGroup() {
		DepartmentGroup aDepartmentGroup = new DepartmentGroup();
		ec().insertObject(aDepartmentGroup);
		aDepartmentGroup.setSubscriber(subscriber());
		detailItemDG().setSelectedObject(aDepartmentGroup);
		return null;
	} // End newDepartmentGroup()
	
	public Tech aTech;
	
} // End DepartmentGroupBasics class definition
