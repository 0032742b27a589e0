/*
 * Filter over LocationCategory that returns false for locking to a user and defines no related
 * container categories of its own.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;

import java.io.Serializable;

public class LocationFilter extends AbstractCategoryFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    
    public LocationFilter() {
    }

    public LocationFilter(Report report, HelpdeskUser user) {
        super(report, user);
    }
    
    public CategoryProvider createCategoryProvider() {
        // A new provider on each call, built without a report or user.
        return new LocationCategory();
    }
    
    public boolean allowsLockingToUser() {
        return false;
    }
}
