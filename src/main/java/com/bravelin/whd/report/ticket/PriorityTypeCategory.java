/*
 * Category whose items are the priority types, fetched through AbstractCategory's shared
 * descriptor mechanism. The same mechanism serves the status type, tech and tech group categories;
 * only the entity, attribute, title and ticket key path strings differ.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.webobjects.foundation.NSArray;

import java.io.Serializable;

public class PriorityTypeCategory extends AbstractCategory
                                          implements Serializable {

	// Static members ---------------------------------------------------------
	private static final long serialVersionUID = 1L;
	
	// Instance constructors --------------------------------------------------
    public PriorityTypeCategory() {super();}
	public PriorityTypeCategory(Report report, HelpdeskUser currentUser) {
		super(report, currentUser);
	}
	   
    // Information
    public String name() {return "Priority Type";}
    public int categoryId() {return 103;}

	public int sqlFetchPriority() {return 2;}

	/**
	 * The descriptor follows the same four-string pattern as StatusTypeCategory. "prioritytype" is
	 * this category's key path, where TechGroupCategory uses "problemtype.techgroup".
	 */
	protected NSArray createCategoryItems() {
        AbstractCategory.CategoryItemFetchDescriptor fd = 
                new AbstractCategory.CategoryItemFetchDescriptor(   "PriorityType", "priorityTypeName", 
                                                                    "PriorityTypes",
                                                                    "prioritytype" );
        // Passes false, as StatusTypeCategory does. TechCategory and TechGroupCategory pass true,
        // and they are also the two categories that override categoryItemObjectsLockedToUser.
        return fetchCategoryItemsForFetchDescriptor(fd, false);
    }

}
