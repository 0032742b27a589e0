/*
 * Hides zero-valued category containers from a ticket report's results tree in two passes. The
 * first traversal records each category item whose container value is nonzero; isContainerAllowed
 * then checks that set, so the first pass must finish first. Only containers whose category
 * matches a report category with its non-zero filter on can be rejected.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.util.LoggerUtils;
import com.webobjects.foundation.NSMutableSet;

import org.apache.log4j.Logger;

public class ZeroValuesTrimmer
implements TicketCategoryResultsBuilder.CategoryResultsTreeTrimmer
{
	private static Logger _logger = LoggerUtils.getLogger(ZeroValuesTrimmer.class);
	
	/**
	 * An item stays here once any of its containers is nonzero.
	 */
	private NSMutableSet _nonZeroCategoryItems = new NSMutableSet();
	private TicketReport _ticketReport;
	
	public ZeroValuesTrimmer(TicketReport ticketReport)
	{
		_ticketReport = ticketReport;
	}
	
	/**
	 * @see TicketCategoryResultsBuilder.CategoryResultsTreeTrimmer#inspectContainerInFirstPassTraversal(CategoryResultsContainer)
	 */
	public void inspectContainerInFirstPassTraversal(
		CategoryResultsContainer container)
	{
		if(container.categoryItem() != null &&
		   !container.statistics().isContainerValueZero())
		{
			_nonZeroCategoryItems.addObject(container.categoryItem());
		}
	}
	
	/**
	 * @see TicketCategoryResultsBuilder.CategoryResultsTreeTrimmer#isContainerAllowed(CategoryResultsContainer, String)
	 */
	public boolean isContainerAllowed(CategoryResultsContainer container, String path)
	{
		boolean allowed = true;
		
		// Because && binds tighter than ||, each filter flag pairs only with its own category
		// comparison.
		if(container.categoryItem() != null
			&& (_ticketReport.isRepeatCategoryFilteredToNonZeroItems()
				&& container.categoryItem().category().equals(_ticketReport.repeatCategory())
				|| _ticketReport.isGroupingCategoryFilteredToNonZeroItems()
				&& container.categoryItem().category().equals(_ticketReport.groupingCategory())
				|| _ticketReport.isMajorCategoryFilteredToNonZeroItems()
				&& container.categoryItem().category().equals(_ticketReport.majorCategory())
				|| _ticketReport.isMinorCategoryFilteredToNonZeroItems()
				&& container.categoryItem().category().equals(_ticketReport.minorCategory()))
		)
		{
			// An item nonzero in any container keeps all its containers.
			allowed = _nonZeroCategoryItems.containsObject(
				container.categoryItem());
		}
		
		return allowed;
	}
}
