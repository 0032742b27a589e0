/*
 * Category named Creator with the fixed id 112. Its items come from a fetch descriptor over Tech
 * records that uses fullName for labels and the techLoggedBy key. When the filter is locked to a
 * user, only a Tech user yields a locked item, namely that same user.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.bravelin.whd.Tech;
import com.webobjects.foundation.NSArray;

import java.io.Serializable;

import org.apache.log4j.Logger;

public class CreatorTechCategory extends AbstractCategory implements Serializable {

	private static transient Logger _logger = LoggerUtils.getLogger(CreatorTechCategory.class);

	static private final long serialVersionUID = 1L;

	public CreatorTechCategory() {
		super();
	}

	public CreatorTechCategory(Report report, HelpdeskUser currentUser) {
		super(report, currentUser);
	}

	public String name() {
		return "Creator";
	}

	public int categoryId() {
		// Fixed id identifying this category.
		return 112;
	}

	public int sqlFetchPriority() {
		return 2;
	}

	/**
	 * A Tech user gets a one-element array holding that user; any other user gets null.
	 */
	protected NSArray categoryItemObjectsLockedToUser(HelpdeskUser user) {
		NSArray techs;
		techs = null;
		if (user instanceof Tech)
			techs = new NSArray(user);
		_logger.debug("TechCategory.categoryItemObjectsLockedToUser(): user: " + user + " objects: " + techs);
		return techs;
	}

	protected NSArray createCategoryItems() {
		return fetchCategoryItemsForFetchDescriptor(
				new AbstractCategory.CategoryItemFetchDescriptor(
						"Tech", "fullName", "Technicians", "techLoggedBy"), 
						true, "Clients");
	}

}
