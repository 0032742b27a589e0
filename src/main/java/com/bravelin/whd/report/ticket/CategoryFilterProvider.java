package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.webobjects.foundation.NSArray;

/**
 * A report filter over the items of one category. Implement it by subclassing
 * {@link AbstractCategoryFilter}.
 */
public interface CategoryFilterProvider {

	public void init(Report report, HelpdeskUser currentUser);

	public CategoryProvider category();

	public boolean allowsLockingToUser();

	/** The category items that the filter setting lets through. */
	public NSArray filteredCategoryItems(CategoryFilterSetting filterSetting);

	public boolean isContainerAccepted(CategoryResultsContainer container, CategoryFilterSetting filterSetting);
}
