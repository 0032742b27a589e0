package com.bravelin.whd.util;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Location;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

public class LocationLocator {
	
	protected static Logger _logger = LoggerUtils.getLogger(LocationLocator.class);

	/**
	 * Only builds the object; the caller must insert it. New locations start not deleted and with
	 * no parts.
	 */
	private static Location _createLocationWithName(EOEditingContext ec,
			String locationName, Number subscriberId) {
		
		Location loc = new Location();
		
		loc.setLocationName(locationName);
		loc.setSubscriberId(subscriberId);
		loc.setDeleted(new Integer(0));
		loc.setHasParts(new Integer(0));
		
		return loc;
	}

	/**
	 * Return existing Location record for locationName and subscriberId 
	 * or create new one.  If Location already exists, ec will not be saved. 
	 * However, if a new location is created, it will be added to
	 * ec and ec will be saved.
	 * 
	 * @param locationName name of the location
	 * @param subscriberId subscriber ID of the location
	 * @return New or existing location record; may return null.
	 */
	public static Location locateOrCreateLocationWithName(
			EOEditingContext ec, String locationName, Number subscriberId ) {

		Location location = null;
		NSArray locations;
		NSMutableDictionary bindings = new NSMutableDictionary();
		bindings.setObjectForKey(subscriberId, "subscriberId");
		bindings.setObjectForKey(locationName, "locationName");
		
		try {
			// Uses the "Locations" fetch specification; if several rows match, the first one is
			// returned.
			locations = EOUtilities.objectsWithFetchSpecificationAndBindings(
					ec, "Location", "Locations", bindings );

			if ( locations.count() > 0 ) {
				location = (Location) locations.objectAtIndex(0);
			}
			else {
				location = _createLocationWithName(ec, locationName, subscriberId);
				ec.insertObject( location );
				// Saving commits every pending change in ec, not just the new location.
				ec.saveChanges();
			}
		}
		catch ( Exception e ) {
			_logger.error("Error locating/creating location \"" +
					locationName + "\": " + e, e);
			if ( location != null && ec.insertedObjects().containsObject( location ) ) {
				ec.deleteObject( location );
			}
			location = null;
		}		
		return location;
	}
	
}
