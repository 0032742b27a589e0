package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.webobjects.foundation.NSArray;

/**
 * A way of dividing a report's tickets into categories, each category item being one division.
 * Implement it by subclassing {@link AbstractCategory}.
 */
public interface CategoryProvider {

	public void init(Report report, HelpdeskUser currentUser);

	public String name();

	public int categoryId();

	public int sqlFetchPriority();

	/** The category items the current user may see in reports. */
	public NSArray categoryItemsForCurrentUser();

	public NSArray unfilteredCategoryItems();

	public NSArray categoryItems();
}
