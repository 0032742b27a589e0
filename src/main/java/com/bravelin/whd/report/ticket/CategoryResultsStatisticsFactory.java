package com.bravelin.whd.report.ticket;

/**
 * Creates the statistics for the results container of a category item.
 */
public interface CategoryResultsStatisticsFactory {

	public CategoryResultsStatistics createStatistics(CategoryItem categoryItem);
}
