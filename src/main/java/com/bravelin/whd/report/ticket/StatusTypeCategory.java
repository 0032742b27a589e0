/*
 * Category whose items are the status types, fetched through AbstractCategory's shared descriptor
 * with the "StatusType" entity, "statusTypeName" labels and the ticket key path "statustype".
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.webobjects.foundation.NSArray;

import java.io.Serializable;

public class StatusTypeCategory extends AbstractCategory
                                       implements Serializable {
    
	// Static members ---------------------------------------------------------
	private static final long serialVersionUID = 1L;
	
	// Instance constructors --------------------------------------------------
	
    public StatusTypeCategory() {super();}
	public StatusTypeCategory(Report report, HelpdeskUser currentUser) {
		super(report, currentUser);
	}
	
    // Information
    public String name() {return "Status Type";}
    public int categoryId() {return 101;}

	public int sqlFetchPriority() {return 2;}
    
	/**
	 * The descriptor follows the same pattern as PriorityTypeCategory, differing only in its
	 * strings.
	 */
	protected NSArray createCategoryItems() {
        AbstractCategory.CategoryItemFetchDescriptor fd = 
                new AbstractCategory.CategoryItemFetchDescriptor(   "StatusType", "statusTypeName", 
                                                                    "StatusTypes",
                                                                    "statustype");
        // Passes false, like PriorityTypeCategory. Only TechCategory and TechGroupCategory, which
        // define locked-to-user objects, pass true.
        return fetchCategoryItemsForFetchDescriptor(fd, false);
    }

}
