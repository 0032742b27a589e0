/*
 * Report filter over CreatorTechCategory; unlike the department, location, weekday and hour
 * filters it permits locking to a user and supplies its own label, "Report user", for that option.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;

import java.io.Serializable;

public class CreatorTechFilter extends AbstractCategoryFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    
    public CreatorTechFilter() {
    }

    public CreatorTechFilter(Report report, HelpdeskUser user) {
        super(report, user);
    }
    
    public CategoryProvider createCategoryProvider() {
        // A new provider is built on each call with the no-argument constructor, so no report or
        // user is passed to it.
        return new CreatorTechCategory();
    }

    public boolean allowsLockingToUser() {
        return true;
    }
    
    public String lockingToUserLabel() {
        return "Report user";
    }
}
