/*
 * Category of techs assigned to tickets. Items are fetched through the shared descriptor as "Tech"
 * entities labelled by "fullName" and matched on the ticket's "clientTech" key. It also reports
 * which tech a user maps to when the filter is locked to the report user, which TechFilter allows.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.bravelin.whd.Tech;
import com.webobjects.foundation.NSArray;

import java.io.Serializable;

import org.apache.log4j.Logger;

public class TechCategory extends AbstractCategory
                                 implements Serializable {
    
    // Static members ---------------------------------------------------------
    private static transient Logger _logger = LoggerUtils.getLogger(TechCategory.class);
    private static final long serialVersionUID = 1L;
    
    // Instance constructors --------------------------------------------------
    public TechCategory() {
        super();
    }
    public TechCategory(Report report, HelpdeskUser currentUser) {
        super(report, currentUser);
    }

    public String name() {return "Assigned Tech";}
    public int categoryId() {return 104;}
    public int sqlFetchPriority() {return 2;}

    /**
     * A Tech maps to a one-element array holding just that user. Any other user, or null, gives
     * null rather than an empty array, and callers must handle that.
     */
    protected NSArray categoryItemObjectsLockedToUser(HelpdeskUser u) {
        NSArray result = null;
        if (u instanceof Tech) {
            result = new NSArray(u);
        }
        // The log line prints "null" for objects whenever the user is not a tech.
        _logger.debug("TechCategory.categoryItemObjectsLockedToUser(): user: " + u + " objects: " + result);
        return result;
    }
    
    protected NSArray createCategoryItems() {
        AbstractCategory.CategoryItemFetchDescriptor fd = 
                new AbstractCategory.CategoryItemFetchDescriptor(   "Tech", "fullName", 
                                                                    "Technicians", 
                                                                    "clientTech");
        // Passes true, as TechGroupCategory does, the two categories that also supply
        // locked-to-user objects.
        return fetchCategoryItemsForFetchDescriptor(fd, true);
    }
        
}
