/*
 * Category that buckets records by location group, reached through each record's location, and can
 * narrow its items to the location groups of a tech.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.bravelin.whd.Tech;
import com.webobjects.foundation.NSArray;

import java.io.Serializable;

public class LocationGroupCategory extends AbstractCategory implements Serializable {
    private static final long serialVersionUID = 1L;
    
    public LocationGroupCategory() {
    }

    public LocationGroupCategory(Report report, HelpdeskUser user) {
        super(report, user);
    }

    public String name() {
        return "Location Group";
    }
    
    public int categoryId() {
        return 107;
    }

    public int sqlFetchPriority() {
        return 0;
    }
    
    /**
     * Only a Tech yields its locationGroups; any other kind of user, or null, gets null.
     */
    protected NSArray categoryItemObjectsLockedToUser(HelpdeskUser user) {
        NSArray res = null;
        if (user instanceof Tech) {
            Tech tech = (Tech) user;
            res = tech.locationGroups();
        }
        return res;
    }
    
    protected NSArray createCategoryItems() {
        // The key path and the last argument use the lowercase locationgroup exactly as written;
        // the last argument matches records with no location, or whose location has no group, for
        // which location.locationgroup leads to nothing.
        CategoryItemFetchDescriptor desc = new CategoryItemFetchDescriptor("LocationGroup",
                                                                           "name",
                                                                           "LocationGroups",
                                                                           "location.locationgroup", 
                                                                           "(location = nil) or (location.locationgroup = nil)");
        // Same fetch call as the department and location categories, with true as the second
        // argument.
        return fetchCategoryItemsForFetchDescriptor(desc, true);
    }
}
