/*
 * Filter over the Alert Level category. category() builds its AlertLevelCategory on first use.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;

import java.io.Serializable;

/**
 * Implementation of alert level filters.
 */
public class AlertLevelFilter extends AbstractCategoryFilter implements Serializable {
	private static final long serialVersionUID = 1L;

	
	public AlertLevelFilter() {
	}
	
    /**
     * Initializing constructor.
     */
    public AlertLevelFilter(Report report, HelpdeskUser currentUser) {
    	super(report, currentUser);
    }
    


    /////////////////////////////////////
    /////////// CategoryFilterProvider ///////////
    /////////////////////////////////////
    
	public CategoryProvider createCategoryProvider() {
		// Created without a report or user; the base class's init supplies them afterward.
		return new AlertLevelCategory();
	}
    
    /**
     * Locking to the report user is not offered for alert levels.
     */
    public boolean allowsLockingToUser() { return false; }


    
}
