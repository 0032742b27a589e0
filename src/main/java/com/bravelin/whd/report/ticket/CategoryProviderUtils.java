package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;

/**
 * Helpers for arrays of categories.
 */
public class CategoryProviderUtils {

	/**
	 * Initializes each category of the array with the report and user; null entries are skipped.
	 */
	public static void initCategories(CategoryProvider[] categories, Report report, HelpdeskUser currentUser) {
		for (int index = 0; index < categories.length; index++) {
			if (categories[index] != null) categories[index].init(report, currentUser);
		}
	}
}
