/*
 * Category that buckets records by location, building its items from a fetch described by the
 * Location entity and its locationName attribute, with a fetch priority of 2.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.webobjects.foundation.NSArray;

import java.io.Serializable;

public class LocationCategory extends AbstractCategory implements Serializable {
    private static final long serialVersionUID = 1L;
    
    public LocationCategory() {
    }
    
    public LocationCategory(Report report, HelpdeskUser user) {
        super(report, user);
    }
    
    public String name() {
        return "Location";
    }
    
    public int categoryId() {
        return 106;
    }
    
    public int sqlFetchPriority() {
        return 2;
    }
    
    protected NSArray createCategoryItems() {
        // Passes, in the order the descriptor's constructor takes them, the entity Location, its
        // attribute locationName, the string Locations and the key path location on the records
        // being grouped.
        CategoryItemFetchDescriptor desc = new CategoryItemFetchDescriptor("Location", "locationName", "Locations", "location");
        return fetchCategoryItemsForFetchDescriptor(desc, true);
    }

}
