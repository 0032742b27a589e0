/*
 * Shows a technician list and switches to a single-technician detail view through the inherited
 * list-visible flag. Each render refills an empty list, works out the table's column count and
 * builds the list panel once. Actions select a technician, start a new one after a seat-limit
 * check, or go back to the list and re-filter it.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Department;
import com.bravelin.whd.DepartmentGroup;
import com.bravelin.whd.LocationGroup;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroup;
import com.bravelin.whd.TechGroupLevel;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;

/**
 * <br>An editor to display, create and change technician data</br>
 */
public class Technicians extends ListComponent {
	public ListPanel listPanel = null;
	public Tech aTechnician;
	public Tech aTechnicianToEdit;
	public Department aDepartment;
	public TechGroup aTechGroup;
	public LocationGroup aLocationGroup;
	public int colCount;
	public TechGroupLevel aTechGroupLevel;
	public DepartmentGroup aDepartmentGroup;
	
	/**
	 * standard constructor:
	 * @param aContext
	 */
	public Technicians(WOContext aContext) {
		super(aContext);
		// Starts in list mode, so the first render fills the list.
		setListVisible(true);
	}
	/*
	 * synchronizesVariablesWithBindings:
	 * @return false
	 */
	public boolean synchronizesVariablesWithBindings() {
		// Returning false stops WebObjects from copying bound values into this component's fields
		// and back automatically.
		return false;
	}

	/**
	 * appendToResponse:
	 * @param res
	 * @param context
	 */
	public void appendToResponse(WOResponse res, WOContext context) {
		if (listVisible()) {
			if (MDSUtils.isEmptyOrNullArray(listDG.allObjects())) {
				refreshList();
			}
			
			// Eight base columns, plus one when any LDAP connection exists and one when department
			// techs are enabled, so with both colCount is 10.
			colCount = 8;
			if (ldapConnectionArray().count() > 0) colCount++;
			if (((Session)session()).aPreference().useDepartmentTechsBoolean()) colCount++;
			
			// Created once and reused on later renders.
			if (listPanel == null) {
				listPanel = new ListPanel("TechnicianList",currentTech(),listDG(),(Session)session());
			}
		}

		super.appendToResponse(res, context);
	}
	
	/** 
	 * refreshList:
	 */
	public void refreshList()	{
		buildList("Tech","Technicians",25);
	}
	  
	/**
	 * editTechnician:
	 * @return
	 */
	public WOComponent editTechnician() {
		listDG().setSelectedObject(aTechnician);
		setListVisible(false);
		setEditMode(false);
		return null;
	}
	  
	/**
	 * newTech:
	 * @return
	 */
	public WOComponent newTech() {
		NSArray techArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec(),"Tech","LoginTechnicians",new NSDictionary(subscriber.id(),"subscriberId"));
		// Refuses a new technician only when the session is limited and the fetched login
		// technicians for this subscriber already number things() or more; with 5 fetched and
		// things() at 5, the error shows and the list stays.
		if (techArray.count() >= ((Session)session()).things() && ((Session)session()).limited()) {
			dialogMessageObject().displayErrorMessage("You have reached the maximum number of licensed seats.");
			return null;
		}
		// Clearing the selection before hiding the list leaves the detail view with no technician
		// selected.
		listDG().setSelectedObject(null);
		setListVisible(false);
		return null;
	 }

	/**
	 * hideDetail:
	 * @return
	 */
	public WOComponent hideDetail() {
		setListVisible(true);
		refreshList();
		return null;
	}

	/**
	 * filterTechs:
	 * @return
	 */
	public WOComponent filterTechs() {
		refreshList();
		// Refetches first, so the display group's qualifier filters fresh objects.
		listDG().qualifyDisplayGroup();
		return null;
	}
}
