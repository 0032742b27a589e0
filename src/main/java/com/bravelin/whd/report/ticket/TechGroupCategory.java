/*
 * Category of tech groups. Items are fetched through the shared descriptor as "TechGroup" entities
 * labelled by "name". When locked to a user, the category maps a Tech to every group that tech
 * belongs to.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.bravelin.whd.Tech;
import com.webobjects.foundation.NSArray;

import java.io.Serializable;

public class TechGroupCategory extends AbstractCategory implements Serializable {

	// Static members ---------------------------------------------------------
	private static final long serialVersionUID = 1L;
	
	// Instance constructors --------------------------------------------------
	public TechGroupCategory() {super();}
	public TechGroupCategory(Report report, HelpdeskUser currentUser) {
		super(report, currentUser);
	}

    // Information
    public String name() {return "Tech Group";}
    public int categoryId() {return 105;}
    
	/**
	 * Shares 0 with OnTimeStatusCategory, while the other fetched categories here return 2.
	 */
	public int sqlFetchPriority() {return 0;}

	/**
	 * A Tech maps to all of their groups, so a tech in two groups is locked to both. A user who is
	 * not a tech gives null.
	 */
	protected NSArray categoryItemObjectsLockedToUser(HelpdeskUser u) {
        NSArray result = null;
        if (u instanceof Tech) {
        	result = ((Tech)u).techGroups();
        }
        return result;
    }
    
	/**
	 * The key path "problemtype.techgroup" means a ticket belongs to the group of its problem
	 * type, not to a group of its assigned tech.
	 */
	protected NSArray createCategoryItems() {
        AbstractCategory.CategoryItemFetchDescriptor fd = 
                new AbstractCategory.CategoryItemFetchDescriptor(   "TechGroup", "name",
                                                                    "TechGroups",
                                                                    "problemtype.techgroup");
        // Passes true, like TechCategory, matching its override of
        // categoryItemObjectsLockedToUser.
        return fetchCategoryItemsForFetchDescriptor(fd, true);
    }

}
