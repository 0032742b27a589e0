package com.bravelin.whd.ui;

import com.bravelin.whd.Location;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOContext;

public class LocationContainer extends DetailComponent
{
	// CONSTRUCTORS
	public LocationContainer(WOContext context) {
		super(context);
	}

	// BINDING FLATTENING
	public boolean synchronizesVariablesWithBindings()
	{
		return false;
	}

	/**
	 * Determines whether or not the Room Editor functionality should be
	 * available, based on the session's "useRooms" preference and on
	 * whether a saved location is selected.
	 * 
	 * @return true if rooms are not available, false if rooms are enabled.
	 */
	public boolean roomEditorDisabled()
	{
		// Rooms also stay disabled until the selected location has been saved.
		return (!((Session)this.session()).aPreference().useRoomsBoolean() || (this.selectedLocation() == null || this.selectedLocation().isNew()));
	}

	public boolean serviceTimeBlocksDisabled()
	{
		// Uses the same rule as rooms, but driven by the service-time preference.
		return (!((Session)this.session()).aPreference().serviceTimeEnabledBoolean() || (this.selectedLocation() == null || this.selectedLocation().isNew()));
	}

	public Location selectedLocation()
	{
		return (Location)this.detailItemDG().selectedObject();
	}


}
