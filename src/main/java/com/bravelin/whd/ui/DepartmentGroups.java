/*
 * List page for department groups that switches between a list view and a detail view with a
 * visibility flag. While the list is visible, the first render fills the display group and creates
 * a ListPanel once. Editing or creating a group selects it and hides the list; hiding the detail
 * shows the list and rebuilds it. One lazily created editing context holds all its objects.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.MultiECLockManager;
import com.bravelin.whd.Department;
import com.bravelin.whd.DepartmentGroup;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;

public class DepartmentGroups extends ListComponent {

	public DepartmentGroup aDepartmentGroup;
	public Tech aTechnician;
	public Department aDepartment;
	public DepartmentGroup aDepartmentGroupToEdit;
	public boolean setupContainer;

    public DepartmentGroups (WOContext context) {
        super(context);
		setListVisible(true);
	}
	
	/** @see com.webobjects.appserver.WOComponent#synchronizesVariablesWithBindings() */
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	/** @see com.webobjects.appserver.WOComponent#appendToResponse(WOResponse, WOContext) */
    public void appendToResponse(WOResponse res, WOContext context) {		
		if (listVisible()) {
			// The list is rebuilt only when the display group holds nothing, so a populated list
			// is not refetched on every render.
			if (MDSUtils.isEmptyOrNullArray(listDG.allObjects())) {
				refreshList();
			}
			// Create the listPanel object
			if (listPanel == null) {
				listPanel = new ListPanel("DepartmentGroups",currentTech(),listDG(),((Session)session()));
			}
		}

		super.appendToResponse(res,context);
	}
	
	private EOEditingContext _ecCache = null;
	public EOEditingContext ec() {
		// The context is created once and registered with the session's lock manager. Later calls
		// reuse it, so unsaved inserts remain pending across requests until they are saved or
		// reverted.
		if (_ecCache == null) {
			_ecCache = new MDSConflictResolvingEditingContext("departmentGroupsEc");
			((MultiECLockManager.Session)session()).ecLockManager().registerEditingContext(_ecCache);
		}
		return _ecCache;
	}

	public void refreshList() {
		buildList("DepartmentGroup", "DepartmentGroups", 25);
	}
	
	public WOComponent newDepartmentGroup() {
		aDepartmentGroupToEdit = new DepartmentGroup();
		ec().insertObject(aDepartmentGroupToEdit);
		aDepartmentGroupToEdit.setSubscriber(subscriber);
		listDG().setSelectedObject(aDepartmentGroupToEdit);

		setListVisible(false);
		
		return null;
	} // End newDepartmentGroup()

	public WOComponent edit() {
		listDG().setSelectedObject(aDepartmentGroup);
		
		setListVisible(false);
		
		return null;
	} // End edit()
	
	public WOComponent hideDetail() {
		setListVisible(true);

		// Refresh the list
		refreshList();
		
		return null;
	} // End hideDetail()
	
	public WOComponent filterGroups() {
		// The list is rebuilt before the display group is qualified, so the filter applies to
		// freshly loaded rows.
		refreshList();

		listDG().qualifyDisplayGroup();

		return null;
	} // End filterGroups()
	
} // End DepartmentGroups class definition
