/*
 * Finds a subscriber's location by name through the Location entity's Locations fetch
 * specification. When none exists, it creates, inserts and saves a new one in the given editing
 * context, so a later call with the same name and subscriber finds it.
 */
package com.bravelin.whd.util;

import com.bravelin.whd.Location;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

public class LocationLocator {
    //  Class Variables

    protected static Logger _logger =
        Logger.getLogger(LocationLocator.class);

    //  Public API

    public static Location locateOrCreateLocationWithName(EOEditingContext ec,
        String locationName, Number subscriberId) {
        // Stays null until a location is found or created, which lets the catch block tell whether
        // there is a new object to remove.
        Location location = null;
        NSArray locations;
        NSMutableDictionary bindings = new NSMutableDictionary();
        bindings.setObjectForKey(subscriberId, "subscriberId");
        bindings.setObjectForKey(locationName, "locationName");
        try {
            locations =
                EOUtilities.objectsWithFetchSpecificationAndBindings(ec,
                "Location", "Locations", bindings);
            // With several matches only the first one fetched is used.
            if (locations.count() > 0) {
                location = (Location) locations.objectAtIndex(0);
            } else {
                location = _createLocationWithName(ec, locationName,
                    subscriberId);
                ec.insertObject(location);
                // Saving here commits every pending change in ec, not only the new location.
                ec.saveChanges();
            }
        } catch (Exception e) {
            // A failed fetch or save returns null, and an unsaved new location is removed from ec.
            _logger.error("Error locating/creating location \"" + locationName +
                "\": " + e, e);
            if (location != null && ec.insertedObjects().containsObject(location)) {
                ec.deleteObject(location);
            }
            location = null;
        }
        return location;
    }

    //  Private API

    private static Location _createLocationWithName(EOEditingContext ec,
        String locationName, Number subscriberId) {
        // Only sets the fields; inserting and saving the returned object is left to the caller.
        Location loc = new Location();
        loc.setLocationName(locationName);
        loc.setSubscriberId(subscriberId);
        loc.setDeleted(new Integer(0));
        loc.setHasParts(new Integer(0));
        return loc;
    }
}
