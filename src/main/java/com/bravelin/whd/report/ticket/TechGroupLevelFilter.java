/*
 * Category filter whose provider is a new TechGroupLevelCategory, created without a report or
 * user, and which does not allow locking to a user.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;

import java.io.Serializable;

public class TechGroupLevelFilter extends AbstractCategoryFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	public TechGroupLevelFilter() {
		super();
	}

	public TechGroupLevelFilter(Report report, HelpdeskUser currentUser) {
		super(report, currentUser);
	}

	public CategoryProvider createCategoryProvider() {
		return new TechGroupLevelCategory();
	}

	public boolean allowsLockingToUser() { return false; }

}
