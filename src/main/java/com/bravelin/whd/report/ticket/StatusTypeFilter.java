/*
 * Filter over status types. It supplies a StatusTypeCategory and does not allow locking to the
 * report user.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;

import java.io.Serializable;

public class StatusTypeFilter extends AbstractCategoryFilter implements Serializable {
    
    // Static members ---------------------------------------------------------
    private static final long serialVersionUID = 1L;
    
    // Instance constructors --------------------------------------------------
    public StatusTypeFilter() {
        super();
    }
    public StatusTypeFilter(Report report, HelpdeskUser currentUser) {
        super(report, currentUser);
    }
    
    public CategoryProvider createCategoryProvider() {
        // Returned through the no-argument constructor, so no report or user is attached here.
        return new StatusTypeCategory();
    }
    
    /**
     * Returns false, unlike TechFilter and TechGroupFilter.
     */
    public boolean allowsLockingToUser() {
        return false;
    }
    
}
