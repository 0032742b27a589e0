package com.bravelin.whd.report.ticket;

import com.webobjects.foundation.NSArray;

import java.text.NumberFormat;

/**
 * The statistics of one results container of a report, such as {@link TicketStatistics}.
 */
public interface CategoryResultsStatistics {

	public void computeStatisticsForObjects(NSArray objects);

	/** Adds the other statistics into these. */
	public void add(CategoryResultsStatistics statistics);

	public boolean isContainerValueZero();

	public Number valueForChart();

	public NumberFormat valueFormatForChart();

	public String valueLabelForChart();
}
