/*
 * Base component for the department group detail views. It exposes the group selected in the
 * inherited detail display group and can force that group and the technicians to be reloaded. A
 * static flag disables binding synchronization, as in DepartmentContainer.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.DepartmentGroup;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOObjectStoreCoordinator;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class DepartmentGroupContainer extends DetailComponent {

	protected static Logger _logger = LoggerUtils.getLogger(DepartmentGroupContainer.class);

	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

    public DepartmentGroupContainer (WOContext context) {
        super(context);
    }
	
	/** @see com.webobjects.appserver.WOComponent#appendToResponse(WOResponse, WOContext) */
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		super.appendToResponse(aResponse,aContext);
	}
	
	/** @see com.webobjects.appserver.WOComponent#synchronizesVariablesWithBindings() */
	public boolean synchronizesVariablesWithBindings() {
		return !_SAVE_CHANGES_TO_CURRENT_EC_ONLY;
	}

	public DepartmentGroup aDepartmentGroup() {
		return(DepartmentGroup)detailItemDG().selectedObject();
	}

	public void refreshGroupEOs() {
		// Invalidating through the shared default coordinator drops the cached snapshots for these
		// objects. Editing contexts then refetch them from the database on next access.
		EOObjectStoreCoordinator coordinator = EOObjectStoreCoordinator.defaultCoordinator();
		NSMutableArray globalIds =  new NSMutableArray();
		
		// Get the Techs
		Enumeration enumerator = techArray().objectEnumerator();
		while (enumerator.hasMoreElements()) {
			Tech aTech = (Tech)enumerator.nextElement();
			// Each tech from the inherited techArray() is first brought into this component's
			// editing context, so that its global ID is taken there.
			globalIds.addObject(ec().globalIDForObject(EOUtilities.localInstanceOfObject(ec(),aTech)));
		}
		// Get the DepartmentGroup
		globalIds.addObject(ec().globalIDForObject(EOUtilities.localInstanceOfObject(ec(),aDepartmentGroup())));
		
		coordinator.invalidateObjectsWithGlobalIDs(globalIds);
	} // End refreshGroupEOs()

} // End DepartmentGroupContainer class definition
