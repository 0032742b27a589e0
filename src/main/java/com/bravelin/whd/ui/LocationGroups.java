/*
 * Lists location groups and switches to a detail view to edit one of them, with listVisible
 * deciding which view is shown. While the list is visible, it is built when the list display group
 * is empty, and a ListPanel named "LocationGroups" is created once for sorting. The component uses
 * its own conflict-resolving editing context, registered with the session's lock manager.
 * Returning from the detail view or filtering rebuilds the list.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.MultiECLockManager;
import com.bravelin.whd.Location;
import com.bravelin.whd.LocationGroup;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;

public class LocationGroups extends ListComponent
{
	/** @TypeInfo LocationGroup */
	public LocationGroup aLocationGroup;

	/** @TypeInfo Tech */
	public Tech aTechnician;

	/** @TypeInfo Location */
	public Location aLocation;

	public LocationGroup aLocationGroupToEdit;
	public boolean setupContainer;

	// CONSTRUCTORS
	public LocationGroups(WOContext context)
	{
		super(context);
		this.setListVisible(true);
	}

	/**
	 * Turns off automatic synchronization of variables with bindings.
	 */
	public boolean synchronizesVariablesWithBindings()
	{
		return false;
	}

	@Override
	public void appendToResponse(WOResponse res, WOContext context)
	{
		if (this.listVisible())
		{
			// should not have to init this and list if not visible
			if (MDSUtils.isEmptyOrNullArray(this.listDG.allObjects())) this.refreshList();
			
			// The panel is created only once and is keyed by "LocationGroups", which is the name
			// its sort preferences are stored under.
			if (this.listPanel == null) this.listPanel = new ListPanel("LocationGroups", this.currentTech(), this.listDG(), (Session)this.session());
		}
		super.appendToResponse(res, context);
	}

	private EOEditingContext _ecCache = null;
	@Override
	public EOEditingContext ec()
	{
		// Created on first use and registered with the session's lock manager, so it is locked
		// together with the session's other editing contexts.
		if(this._ecCache == null)
		{
			this._ecCache = new MDSConflictResolvingEditingContext("locationGroupsEc");
				((MultiECLockManager.Session)this.session()).ecLockManager().registerEditingContext(this._ecCache);
		}
		return this._ecCache;
	}
	
	public void refreshList()
	{
		this.buildList("LocationGroup", "LocationGroups", 25);
	}

	public WOComponent newLocationGroup()
	{
		this.aLocationGroupToEdit = new LocationGroup();
		this.ec().insertObject(this.aLocationGroupToEdit);
		this.aLocationGroupToEdit.setSubscriber(this.subscriber);
		this.listDG().setSelectedObject(this.aLocationGroupToEdit);
		// Hiding the list shows the detail view for the group that was just selected.
		this.setListVisible(false);
		return null;
	}

	public WOComponent edit()
	{
		this.listDG().setSelectedObject(this.aLocationGroup);
		this.setListVisible(false);
		return null;
	} // end of edit()

	@Override
	public WOComponent hideDetail()
	{
		this.setListVisible(true);
		// The list is rebuilt when the user returns to it, so changes made in the detail view
		// appear.
		this.refreshList();
		return null;
	} // end of hideDetail()

	public WOComponent filterGroups()
	{
		// The list is rebuilt before the display group's qualifier is applied.
		this.refreshList();
		this.listDG().qualifyDisplayGroup();
		return null;
	}
} // end of class LocationGroups
