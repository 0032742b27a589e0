/*
 * Filter over the Alert Condition category. category() creates its AlertConditionCategory on first
 * use.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;

import java.io.Serializable;

/**
 * Implementation of alert condition filters.
 */
public class  AlertConditionFilter extends AbstractCategoryFilter implements Serializable {
	private static final long serialVersionUID = 1L;

	
	public AlertConditionFilter() {
	}
	
    /**
     * Initializing constructor.
     */
    public AlertConditionFilter(Report report, HelpdeskUser currentUser) {
    	super(report, currentUser);
    }
    


    /////////////////////////////////////
    /////////// CategoryFilterProvider ///////////
    /////////////////////////////////////
    
	public CategoryProvider createCategoryProvider() {
		// Built with the no-argument constructor; the base class's category() then passes in this
		// filter's report and user through init.
		return new AlertConditionCategory();
	}
    
    /**
     * Locking to the report user is not offered for alert conditions.
     */
    public boolean allowsLockingToUser() { return false; }
    
    
}
