/*
 * Base component for technician detail panels. It owns a conflict-resolving editing context that
 * is registered with the session's lock manager. aTechnician() puts the selected Tech into that
 * context, and creates and selects a new Tech when nothing is selected. editMode is read from the
 * parent's binding before rendering and written back after each action. The navigation actions
 * revert unsaved edits before moving. The refresh methods invalidate snapshots in the default
 * coordinator so that groups and the tech are fetched again. Subclasses may override ec(); every
 * method here goes through ec(), so they then use the subclass's context.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.MultiECLockManager;
import com.bravelin.whd.ClientType;
import com.bravelin.whd.DepartmentGroup;
import com.bravelin.whd.LocationGroup;
import com.bravelin.whd.Session;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroup;
import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOObjectStoreCoordinator;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class TechEditor extends DetailComponent {

	/**
	 * Constructor
	 */
	public TechEditor(WOContext context) { super(context); }
	
	protected static Logger _logger =
		  LoggerUtils.getLogger(TechEditor.class);

  private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
  /**
	 * Overridden to set 'editMode'
	 */
	public void appendToResponse(
	  WOResponse aResponse,
		WOContext aContext) {
		// A new, unsaved tech always opens in edit mode; otherwise the parent's binding decides,
		// and a missing binding means false.
		if (aTechnician().isNew()) {
			editMode = true;
		} else {
			// non-transactional variable 'editMode' is synchronized with binding
			Boolean editModeBinding = (Boolean) valueForBinding("editMode");
			if (editModeBinding == null) {
				editModeBinding = Boolean.FALSE;
			}
			editMode = editModeBinding.booleanValue();
		}
		super.appendToResponse(aResponse, aContext);
	}
	private EOEditingContext _ec = null;
	public EOEditingContext ec() {
		if (_ec == null) {
			// Created on first use and registered with the session's lock manager; nothing here
			// clears it, so it lasts as long as the component.
			_ec = new MDSConflictResolvingEditingContext("techEditorEc");
			((MultiECLockManager.Session)session()).ecLockManager().
			  registerEditingContext(_ec);
		}
		return _ec;
	}
	public WOActionResults invokeAction(WORequest aRequest, WOContext aContext) {
	  WOActionResults results = super.invokeAction(aRequest, aContext);
	  // Pushes editMode back to the parent after the action has run, so a change an action makes,
	  // such as leaving edit mode after a save, reaches the parent.
	  setValueForBinding(new Boolean(editMode), "editMode");
	  return results;
	}
	/**
	 * With automatic synchronization off, bindings move only through the explicit valueForBinding
	 * and setValueForBinding calls.
	 */
	public boolean synchronizesVariablesWithBindings() { return false; }
	/** transactional variable **/
	private Tech _aTechnicianLocalInstance = null; 
	private Object _prevSelectedObject = null;
	/**
   * Returns the selected Tech as a local instance in ec(), creating and
   * selecting a new Tech when nothing is selected.
   */
	public Tech aTechnician() {
		Object selectedObject = detailItemDG().selectedObject();
		if (selectedObject == null) {
			// With nothing selected, a new Tech is inserted into ec() with the session subscriber
			// and the "AdminType" client type. It is then selected, so later calls find the
			// selection equal to _prevSelectedObject and return it.
			_aTechnicianLocalInstance = new Tech();
		  ec().insertObject(_aTechnicianLocalInstance);
		  _aTechnicianLocalInstance.setSubscriber(
		    (Subscriber) MDSUtils.localInstanceOfObject(ec(),
		      ((Session)session()).subscriber()));
		  _aTechnicianLocalInstance.setClienttype(
		    (ClientType) EOUtilities.objectWithFetchSpecificationAndBindings(ec(),
		      "ClientType", "AdminType", null));
		  detailItemDG().setSelectedObject(_aTechnicianLocalInstance);
		  _prevSelectedObject = _aTechnicianLocalInstance;
			selectedTabName = "Account Info";
		} else if (selectedObject != _prevSelectedObject) {
			_aTechnicianLocalInstance = (Tech) MDSUtils.localInstanceOfObject(
				ec(), (Tech) selectedObject);
			_prevSelectedObject = selectedObject;
		}
		return _aTechnicianLocalInstance;
	}
	/**
	 * Discards unsaved changes and selects the previous Tech.
   */
	public WOComponent previousTech() {
	  // Reverting before moving drops the unsaved edits of the current tech, so they are not kept
	  // when the next record is shown.
	  ec().revert();
		detailItemDG().selectPrevious();
		return null;
	}
	/**
	 * Discards unsaved changes and selects the next Tech.
   */
	public WOContext nextTech() {
	  ec().revert();
		detailItemDG().selectNext();
		return null;
	}	
	/**
	 * Forcibly invalidates tech groups and the current tech so they are refetched.
   */
	public void refreshTechGroups() {
		EOObjectStoreCoordinator coordinator =
			EOObjectStoreCoordinator.defaultCoordinator();
		NSMutableArray globalIds = new NSMutableArray();
		Enumeration enumerator = techGroupArray().objectEnumerator();
		while (enumerator.hasMoreElements()) {
			TechGroup aTechGroup = (TechGroup) enumerator.nextElement();
			aTechGroup = (TechGroup) EOUtilities.
				localInstanceOfObject(ec(), aTechGroup);
			// Only groups with a global ID in ec() are added; the tech's ID is always added below.
			if (ec().globalIDForObject(aTechGroup) != null) {
			  globalIds.addObject(ec().globalIDForObject(aTechGroup));
			}
		}
		globalIds.addObject(ec().globalIDForObject(aTechnician()));
		// Invalidation at the default coordinator discards its snapshots, so objects in any
		// context sharing that coordinator are fetched again on next access.
		coordinator.invalidateObjectsWithGlobalIDs(globalIds);
	}
	/**
	 * Forcibly invalidates location groups and the current tech so they are refetched.
   */
	public void refreshLocationGroups() {
		EOObjectStoreCoordinator coordinator =
			EOObjectStoreCoordinator.defaultCoordinator();
		NSMutableArray globalIds = new NSMutableArray();
		Enumeration enumerator = locationGroupArray().objectEnumerator();
		while (enumerator.hasMoreElements()) {
			LocationGroup aLocationGroup = 
				(LocationGroup) enumerator.nextElement();
			aLocationGroup = (LocationGroup) EOUtilities.
				localInstanceOfObject(ec(), aLocationGroup);
			if (ec().globalIDForObject(aLocationGroup) != null) {
			  globalIds.addObject(ec().globalIDForObject(aLocationGroup));
			}
		}
		globalIds.addObject(ec().globalIDForObject(aTechnician()));
		coordinator.invalidateObjectsWithGlobalIDs(globalIds);
	}
	/**
	 * Forcibly invalidates department groups and the current tech so they are refetched.
   */
	public void refreshDepartmentGroups() {
		EOObjectStoreCoordinator coordinator =
			EOObjectStoreCoordinator.defaultCoordinator();
		NSMutableArray globalIds = new NSMutableArray();
		Enumeration enumerator = departmentGroupArray().objectEnumerator();
		while (enumerator.hasMoreElements()) {
			DepartmentGroup aDepartmentGroup = 
				(DepartmentGroup) enumerator.nextElement();
			aDepartmentGroup = (DepartmentGroup) EOUtilities.
				localInstanceOfObject(ec(), aDepartmentGroup);
			if (ec().globalIDForObject(aDepartmentGroup) != null) {
			  globalIds.addObject(ec().globalIDForObject(aDepartmentGroup));
			}
		}
		globalIds.addObject(ec().globalIDForObject(aTechnician()));
		coordinator.invalidateObjectsWithGlobalIDs(globalIds);
	}
	public int tabPanelWidth() {
		// Example: a non-admin on a session that uses departments gets 550 + 100 = 650; an admin
		// without departments gets 450.
		int width = 550;
		if (aTechnician().isAdmin()) {
			width -= 100;
		}
		if (((Session)session()).useDepartments()) {
			width += 100;
		}
		return width;
	}
}
