/*
 * Filter over assigned techs, and the only filter here whose locking label is "Report user". It
 * supplies a TechCategory and allows locking, so the locked objects come from
 * TechCategory.categoryItemObjectsLockedToUser.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;

import java.io.Serializable;

public class TechFilter extends AbstractCategoryFilter implements Serializable {

	// Static members --------------------------------------------------------
	private static final long serialVersionUID = 1L;

	// Instance constructors --------------------------------------------------
	public TechFilter() {super();}
	public TechFilter(Report report, HelpdeskUser currentUser) {
		super(report, currentUser);
	}

	// Implementation ---------------------------------------------------------
    public CategoryProvider createCategoryProvider() {
        // Built with the no-argument constructor, so the category receives no report or user from
        // this method.
        return new TechCategory();
    }
    
    public boolean allowsLockingToUser() {
        // Locking is possible because TechCategory maps a Tech user to their own item. For a user
        // who is not a tech, that mapping gives null.
        return true;
    }
	public String lockingToUserLabel() {
		return "Report user";
	}

}
