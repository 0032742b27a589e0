/*
 * Detail component for tech groups. aTechGroup() puts the selected group into the inherited ec(),
 * or returns null when nothing is selected. The navigation actions revert unsaved edits before
 * moving the selection. refreshTechs() invalidates every technician and the selected group in the
 * default coordinator, so they are fetched again.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroup;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOObjectStoreCoordinator;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class TechGroupContainer extends DetailComponent {

	/**
	 * Constructor
	 */
	public TechGroupContainer(WOContext context) {
		super(context);
	}
	protected static Logger _logger =
	  LoggerUtils.getLogger(TechGroupContainer.class);

  private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
	public void appendToResponse(
	  WOResponse aResponse,
		WOContext aContext) {
		super.appendToResponse(aResponse, aContext);
	}
	public boolean synchronizesVariablesWithBindings() { return false; }
	/**
   * Returns the selected TechGroup as a local instance in ec(), or null.
   */
	public TechGroup aTechGroup() {
		if (detailItemDG().selectedObject() != null) {
		  // This lookup runs on every call, with no cached instance, so each call resolves the
		  // current selection again.
		  return (TechGroup) EOUtilities.localInstanceOfObject(ec(),
		    (TechGroup) detailItemDG().selectedObject());
		}
		return null;
	}
	/**
	 * Discards unsaved changes and selects the previous group.
   */
	public WOComponent previousGroup() {
	  // Reverting before moving keeps unsaved edits of one group from carrying over to the next.
	  ec().revert();
		detailItemDG().selectPrevious();
		return null;
	}
	/**
	 * Discards unsaved changes and selects the next group.
   */
	public WOContext nextGroup() {
	  ec().revert();
		detailItemDG().selectNext();
		return null;
	}	
	/**
	 * Forcibly invalidates technicians and the selected group so they are refetched.
	 */
	public void refreshTechs() {
		EOObjectStoreCoordinator coordinator =
			EOObjectStoreCoordinator.defaultCoordinator();
		NSMutableArray globalIds = new NSMutableArray();
		Enumeration enumerator = techArray().objectEnumerator();
		while (enumerator.hasMoreElements()) {
			// Each tech is moved into ec() first, so the global ID is taken from this context.
			Tech aTech = (Tech) enumerator.nextElement();
			globalIds.addObject(ec().globalIDForObject(
				EOUtilities.localInstanceOfObject(ec(), aTech)));
		}
		// With no group selected, only the technicians are invalidated.
		if (aTechGroup() != null) {
		globalIds.addObject(ec().globalIDForObject(
				EOUtilities.localInstanceOfObject(ec(), aTechGroup())));
		}
		coordinator.invalidateObjectsWithGlobalIDs(globalIds);
	}
}
