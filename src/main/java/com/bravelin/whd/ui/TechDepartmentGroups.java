/*
 * Manages which department groups the current tech belongs to. Each render rebuilds the list of
 * groups the tech is not yet in. addGroup() opens the editor with an empty selection. save()
 * attaches the chosen groups and deleteGroup() detaches the group from the current iteration; each
 * then saves ec(). On failure the relationship change is undone in memory. On success
 * refreshDepartmentGroups() invalidates the groups and the tech so they are fetched again. ec() is
 * the "ec" binding or the session default, cleared on every render.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.DepartmentGroup;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class TechDepartmentGroups extends TechEditor {

	protected static Logger _logger =
	  LoggerUtils.getLogger(TechDepartmentGroups.class);
	/** public aDepartmentGroup for enumerations **/
	public DepartmentGroup aDepartmentGroup, aDepartmentGroupToAdd;
	/** 'showEditor' is a non-transactional boolean **/
	public boolean showEditor;
	/** non-transactional, possibly edited NSMutableArray **/
	public NSMutableArray filteredDepartmentGroups, selectedDepartmentGroups;

	/**
	 * Constructor
	 */
	public TechDepartmentGroups(WOContext context) {
		super(context);
	}
	private EOEditingContext _ec = null;
	/**
	 * Overrides TechEditor.ec(); inherited calls such as aTechnician() and
	 * refreshDepartmentGroups() therefore use this context.
	 */
	public EOEditingContext ec() {
		if (_ec == null) {
			_ec = (EOEditingContext) valueForBinding("ec");
			if (_ec == null) {
	      _logger.debug(
	  		  "TechDepartmentGroups: No 'ec' binding provided;" +
	  		  " using session-default editing context.");
				_ec = session().defaultEditingContext();
			}
		}
		return _ec;
	}
	/** 
   * Overridden to qualify, synch application of ec.
   */
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// The list of addable groups is rebuilt before the context is cleared, so it is built from
		// the context used during this request.
		qualifyDepartmentGroups();
		_ec = null;
		super.appendToResponse(aResponse, aContext);
	}
	public WOComponent addGroup() {
		// A new empty array each time, so earlier picks never carry over into the next add.
		selectedDepartmentGroups = new NSMutableArray();
		showEditor = true;
	  return null;
	}
	/**
	 * Inserts selected dept groups into Tech (if any); saves changes.
   */
	public WOComponent save() {
		try {
			// If the selection is null, as when no addGroup() ran first, this throws inside the
			// try and is reported like any save failure.
			Enumeration enumerator = selectedDepartmentGroups.objectEnumerator();
			while (enumerator.hasMoreElements()) {
				DepartmentGroup aDepartmentGroup = 
					(DepartmentGroup) enumerator.nextElement();
				// Both sides of each relationship are set, so the group's techs are updated along
				// with the tech's departmentGroups.
				aTechnician().addObjectToBothSidesOfRelationshipWithKey(aDepartmentGroup, 
					"departmentGroups");
			}
			ec().saveChanges();
		} catch (Exception ex) {
      _logger.error("Error inserting Tech Group: " + ex);
      dialogMessageObject()
      .displayErrorMessage(
        "Error: " + ex);
			// On failure the editor stays open and the in-memory relationship changes are undone in
			// ec().
			if (selectedDepartmentGroups != null) {
				Enumeration undo = selectedDepartmentGroups.objectEnumerator();
				while (undo.hasMoreElements())
					aTechnician().removeObjectFromBothSidesOfRelationshipWithKey(
						(DepartmentGroup) undo.nextElement(), "departmentGroups");
			}
			return null;
		}
		refreshDepartmentGroups();
		showEditor = false;
	  return null;
	}
	public WOComponent deleteGroup() {
		try {
			// aDepartmentGroup is the row bound by the repetition when the action fires. After the
			// save, the tech is refreshed so its departmentGroups reflect the removal.
			aDepartmentGroup.removeObjectFromBothSidesOfRelationshipWithKey(aTechnician(), "techs");
		  ec().saveChanges();
			ec().refreshObject(aTechnician());
		} catch (Exception ex) {
      _logger.error("Error deleting Department group: " + ex);
      displayMessage("Error: " + ex, 3, false);
			// Puts the link back in memory so the page still shows the group the save failed to
			// detach.
			aDepartmentGroup.addObjectToBothSidesOfRelationshipWithKey(aTechnician(), "techs");
			return null;
		}
		refreshDepartmentGroups();
	  return null;
	}
	public WOComponent cancelAdd() {
		showEditor = false;
	  return null;
	}
	/**
   * Qualifies List of available Department groups to be added.
   */
	public void qualifyDepartmentGroups() {
	  // Each group is moved into ec() before the check, so the test uses that context's techs.
	  // Example: with groups A, B and C and the tech in B, the list becomes A and C.
	  filteredDepartmentGroups = new NSMutableArray();
	  Enumeration enumerator = 
	    departmentGroupArray().objectEnumerator();
	  DepartmentGroup aDepartmentGroup;
	  while (enumerator.hasMoreElements()) {
	    aDepartmentGroup = 
	      (DepartmentGroup)
	      EOUtilities.
	        localInstanceOfObject(ec(),
	          (DepartmentGroup) enumerator.nextElement());
	    if (!aDepartmentGroup.techs().containsObject(aTechnician()))
	      filteredDepartmentGroups.addObject(aDepartmentGroup);
	  }
	}
}
