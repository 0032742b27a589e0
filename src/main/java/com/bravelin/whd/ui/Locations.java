package com.bravelin.whd.ui;

import com.bravelin.whd.Session;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

/**
 * Allows you to manage the locations, location groups, and, where enabled,
 * departments and department groups, each on its own tab.
 */
public class Locations extends ListComponent {

	public String componentName;
	public boolean allLocations; //binding gets set by bindings file/editor
	public boolean newLocation; //binding gets set by bindings file/editor
	
	public Locations(WOContext context) {
        super(context);
    }
	
	@Override
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		_tabs = null; //redo tabs every time.
		super.appendToResponse(aResponse, aContext);
	}
	

	public final String LOCATION_LIST = locationListLbl();   
	//Label depends on the "lbl.location" entry in translationDict.
	public final String LOCATION_GROUPS = locationGroupsLbl(); 
	//Label depends on the "lbl.location" entry in translationDict.
	public final String DEPARTMENT_LIST = departmentListLbl();
	public final String DEPARTMENT_GROUPS = departmentGroupsLbl();
	private NSMutableDictionary _titlesDict = null;
	
	public NSMutableDictionary titlesDict() {
		if (_titlesDict == null) {
			//Get title from translations.
			NSMutableDictionary translationDict = ((Session)session()).translationDict();
			_titlesDict = new NSMutableDictionary();
			_titlesDict.setObjectForKey(translationDict.objectForKey("helpMsg.location.locationList"),
					LOCATION_LIST);
			_titlesDict.setObjectForKey(translationDict.objectForKey("helpMsg.location.locationGroups"), 
					LOCATION_GROUPS);
			_titlesDict.setObjectForKey(translationDict.objectForKey("helpMsg.location.departments"), 
					DEPARTMENT_LIST);
			_titlesDict.setObjectForKey(translationDict.objectForKey("helpMsg.location.departmentGroups"),
					DEPARTMENT_GROUPS);
		}
		return _titlesDict;
	}
	
	
	private NSMutableArray _tabs = null;
	public NSMutableArray tabs() {
		if (_tabs == null) {
			_tabs = new NSMutableArray();
			_tabs.addObject(LOCATION_LIST); 
			_tabs.addObject(LOCATION_GROUPS); 
			if (((Session)session()).useDepartments() && new Integer(1).equals(currentTech.allowTechDeptEdit())) {
				_tabs.addObject(DEPARTMENT_LIST); 
				_tabs.addObject(DEPARTMENT_GROUPS); 
			}
		}
		return _tabs;
	}

	
	public String locationGroupsLbl() {
		return "" + ((Session)session()).translationDict().objectForKey("lbl.location") + " Groups";
	}
	
	
	public String locationListLbl() {
		return "" + ((Session)session()).translationDict().objectForKey("lbl.location") + " List";
	}

	public String departmentListLbl() {
		return "" + ((Session)session()).translationDict().objectForKey("lbl.department") + " List";
	}
	
	public String departmentGroupsLbl() {
		return "" + ((Session)session()).translationDict().objectForKey("lbl.department") + " Groups";
	}
}
