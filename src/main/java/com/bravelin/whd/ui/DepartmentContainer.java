/*
 * Base component for the department detail views. It gets the department being edited from the
 * selection in the inherited detail display group. It also tells the page whether the technicians
 * tab is disabled, using the session's preference. A static flag turns binding synchronization
 * off, so subclasses work on the selected object directly.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Department;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

import org.apache.log4j.Logger;

public class DepartmentContainer extends DetailComponent {

	protected static Logger _logger = LoggerUtils.getLogger(DepartmentContainer.class);

	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

    public DepartmentContainer (WOContext context) {
        super(context);
    }

	public boolean disableTechsTab() {
		return !((Session)session()).aPreference().useDepartmentTechsBoolean();
	}

	/** @see com.webobjects.appserver.WOComponent#appendToResponse(WOResponse, WOContext) */
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		super.appendToResponse(aResponse,aContext);
	}

	/** @see com.webobjects.appserver.WOComponent#synchronizesVariablesWithBindings() */
	public boolean synchronizesVariablesWithBindings() {
		return !_SAVE_CHANGES_TO_CURRENT_EC_ONLY;
	}

	public Department aDepartment() {
		// No type check is made, so whatever the detail display group has selected must be a
		// Department.
		return(Department)detailItemDG().selectedObject();
	}

} // End DepartmentContainer class definition
