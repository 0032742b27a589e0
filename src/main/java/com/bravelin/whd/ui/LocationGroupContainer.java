/*
 * Gives editing panels the location group selected in the detail display group. refreshGroupEOs
 * makes the shared object store drop its cached copies of that group and of every tech in
 * techArray(), so their next fetch reads the database.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.LocationGroup;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOContext;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOObjectStoreCoordinator;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

/**
 * Base of the panels that edit the location group selected in the detail display group.
 */
public class LocationGroupContainer extends DetailComponent {

    public LocationGroupContainer(WOContext context) {
        super(context);
    }

	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	public LocationGroup aLocationGroup() {
		return (LocationGroup)detailItemDG().selectedObject();
	}

	public void refreshGroupEOs() {
		EOObjectStoreCoordinator coordinator = EOObjectStoreCoordinator.defaultCoordinator();
		NSMutableArray globalIds = new NSMutableArray();
		Enumeration enumerator = techArray().objectEnumerator();
		while (enumerator.hasMoreElements()) {
			Tech aTech = (Tech)enumerator.nextElement();
			// Each tech is mapped into ec() before its global ID is taken.
			globalIds.addObject(ec().globalIDForObject(EOUtilities.localInstanceOfObject(ec(), aTech)));
		}
		globalIds.addObject(ec().globalIDForObject(EOUtilities.localInstanceOfObject(ec(), aLocationGroup())));
		// Invalidating through the default coordinator refaults these objects in every editing
		// context that shares it, not only in ec().
		coordinator.invalidateObjectsWithGlobalIDs(globalIds);
	}
}
