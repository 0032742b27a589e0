/*
 * Web page component that manages which locations belong to a location group. Before each render
 * it refetches the "UnassignedLocations" list. addLocation opens an editor with an empty
 * selection, save links every selected location to the group, and deleteLocation unlinks one
 * location, each committing through ec(). Every action returns null, so the same page redraws.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.whd.Location;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class LocationGroupLocations extends LocationGroupContainer {
    protected static Logger _logger=LoggerUtils.getLogger(LocationGroupLocations.class);
	public Location aLocation;
	public boolean showEditor;
	public NSMutableArray selectedLocations;

	public NSArray filteredLocations;

  	public LocationGroupLocations(WOContext context)
	{
    	super(context);
  	}

	public void appendToResponse(WOResponse aResponse, WOContext aContext) { 

		// Refetching before each render lets the list reflect changes committed by the actions.
		qualifyLocations();

		super.appendToResponse(aResponse, aContext);
	}

	public WOComponent deleteLocation() {

		try {
			// Removing on both sides keeps the location and its group consistent in memory before
			// the commit.
			aLocation.removeObjectFromBothSidesOfRelationshipWithKey(aLocationGroup(), "locationgroup");
			ec().saveChanges();
			return null;
		}
		catch (Exception ex) {
			dialogMessageObject().displayErrorMessage("Error removing location from group: "+ex);
			_logger.error("Error removing location from the group: "+ex);
			return null;
		}
	}
	

	public WOComponent save() {

		try {
			// addLocation must run first, because it creates selectedLocations.
			Enumeration enumerator = selectedLocations.objectEnumerator();
			while (enumerator.hasMoreElements()) {
				Location aLocation = (Location)enumerator.nextElement();
				aLocation.addObjectToBothSidesOfRelationshipWithKey(aLocationGroup(), "locationgroup");
			}
			ec().saveChanges();
		}
		catch (Exception ex) {
			// On failure showEditor stays true, so the editor remains open with its selection.
			dialogMessageObject().displayErrorMessage("Error adding locations: "+ex);
			_logger.error("Error inserting locations: "+ex);
			return null;
		}

		showEditor = false;
		return null;
	}

	public void qualifyLocations() {
		filteredLocations = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec(), "Location", "UnassignedLocations", bindings());
	}


	public WOComponent cancelEdit() {
		showEditor = false;
		return null;
	}

	public WOComponent addLocation() {
		// A new empty array keeps choices from an earlier edit from carrying over.
		selectedLocations = new NSMutableArray();
		showEditor = true;
		return null;
	}
}
