/*
 * List page for departments that toggles between a list and the department detail, like
 * DepartmentGroups. On render it loads the list when empty, creates the ListPanel once, and
 * computes the table's column span. Editing or creating a department selects it in the display
 * group and shows the detail by hiding the list.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.MultiECLockManager;
import com.bravelin.whd.Client;
import com.bravelin.whd.Department;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;

import org.apache.log4j.Logger;

public class Departments extends ListComponent {

	private Logger _logger = LoggerUtils.getLogger(Departments.class);
	public Department aDepartment;
	public Tech aTechnician;
	public Department aDepartmentToEdit;
	public int colspan;

    public Departments (WOContext context) {
        super(context);
		setListVisible(true);
	}
	
	/** @see com.webobjects.appserver.WOComponent#synchronizesVariablesWithBindings() */
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	/** @see com.webobjects.appserver.WOComponent#appendToResponse(WOResponse, WOContext) */
    public void appendToResponse(WOResponse r, WOContext c) {		
		if (listVisible()) {
			if (MDSUtils.isEmptyOrNullArray(listDG.allObjects())) {
				refreshList();
			}
			// Create the listPanel object
			if (listPanel == null) {
				listPanel = new ListPanel("Departments",currentTech(),listDG(),((Session)session()));
			}
		}

		// The span is four fixed columns plus one per department custom field definition in the
		// session preference. With 3 definitions, colspan becomes 7.
		colspan = 4; //--> Start with initial column count
		colspan += ((Session)session()).aPreference().departmentCustomFieldDefs().count();
		
		super.appendToResponse(r,c);
	}
	
	private EOEditingContext _ecCache = null;
	public EOEditingContext ec() {
		if (_ecCache == null) {
			// The context is built lazily once per component and registered with the session's
			// lock manager, so all list and edit actions share it.
			_ecCache = new MDSConflictResolvingEditingContext("departmentsEc");
			((MultiECLockManager.Session)session()).ecLockManager().registerEditingContext(_ecCache);
		}
		return _ecCache;
	}

	public WOComponent refreshList() {
		buildList("Department", "Departments", 25);
		
		return null;
	}

	public WOComponent editDepartment() {
		listDG().setSelectedObject(aDepartment);
		
		setListVisible(false);
		
		return null;
	}
	
	public WOComponent hideDetail() {
		setListVisible(true);

		// Refresh the list
		refreshList();
		
		return null;
	} // End hideDetail()
	
	public WOComponent filterDepartments() {
		// Reloading before qualifying makes the filter apply to current rows rather than to rows
		// loaded earlier.
		refreshList();

		listDG().qualifyDisplayGroup();

		return null;
	} // End filterDepartments()
	
	public WOComponent newDepartment() {
		// Reverting first discards any unsaved edits, or an earlier new department, in this
		// context, so only the fresh insert is pending.
		ec().revert();
		aDepartmentToEdit = new Department();
		ec().insertObject(aDepartmentToEdit);
		aDepartmentToEdit.setSubscriber(subscriber);
		listDG.setSelectedObject(aDepartmentToEdit);
		setListVisible(false);
		
		return null;
	} // End newDepartment()
	
	public Client aClient;
	
} // End Departments class definition
