package com.bravelin.whd.report.ticket;

import com.bravelin.util.LoggerUtils;
import com.webobjects.foundation.NSArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Second-pass trimmer. A container is kept only if every filter setting accepts it.
 */
class ReportFiltersTrimmer implements TicketCategoryResultsBuilder.CategoryResultsTreeTrimmer {
	
	// Static members ------------------------------------------------------
	private static Logger _logger = LoggerUtils.getLogger(ReportFiltersTrimmer.class);
	
	// Instance members	----------------------------------------------------
	
	private NSArray _filterSettings;
	
	// Instance constructors -----------------------------------------------
	public ReportFiltersTrimmer(NSArray filterSettings) {
		super();

		_filterSettings = filterSettings;
	}
	
    /**
     * The first pass is not needed, since each container is judged alone.
     */
    public void inspectContainerInFirstPassTraversal(CategoryResultsContainer container) {
        // Implements protocol, does nothing.
    }
    
    /**
     * Logical AND over the settings, stopping at the first rejection. An empty list allows
     * everything, and path is used only in logging. filterSettings must be non-null.
     */
    public boolean isContainerAllowed(CategoryResultsContainer container, String path) {
    	boolean result = true;
		for (Enumeration e = _filterSettings.objectEnumerator(); e.hasMoreElements(); ) {
			CategoryFilterSetting setting = (CategoryFilterSetting)e.nextElement();
			_logger.debug(	"TicketCategoryResultsBuilder._trimFilteredContainers(): " +
							"Checking if " + path + ":" + container.categoryItem() + 
							" container is allowed by " + setting.provider().category() + 
							" filter... ");
			// Check if the container should be removed.
			if (setting.isCategoryResultsContainerAccepted(container) == false) {
				result = false;
				_logger.debug("   TicketCategoryResultsBuilder._trimFilteredContainers(): " +
								"Filter does NOT allow this container.");
				break;
			}
		}
		return result;
    }
    
}
