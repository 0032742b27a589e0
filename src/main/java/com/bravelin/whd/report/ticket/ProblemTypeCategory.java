/*
 * Builds one item for each problem type that the current tech can see for the report's subscriber.
 * Each item's qualifier matches tickets of that type or any of its child types. The full set,
 * including parent types, is kept in categoryItems(), but unfilteredCategoryItems() narrows it to
 * leaf types. The static leafCategoryItems helper is shared with ProblemTypeFilter, which uses the
 * same leaf rule.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Report;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Tech;
import com.webobjects.eocontrol.EOOrQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.io.Serializable;
import java.util.Enumeration;

public class ProblemTypeCategory extends AbstractCategory implements Serializable {
       
    // Static members ---------------------------------------------------------
    private static final long serialVersionUID = 1L;

    
    // Instance constructors --------------------------------------------------
    public ProblemTypeCategory() {
        super();
    }
    public ProblemTypeCategory(Report report, HelpdeskUser currentUser) {
        super(report, currentUser);
    }    
       
    // Information ------------------------------------------------------------
    public String name() {
        return "Problem Type";
    }
    
    public int categoryId(){
        return 102;
    }

    public int sqlFetchPriority() {
        return 2;
    }
        
    /**
     * Parent types stay in categoryItems() so that filters can still select them, but the
     * unfiltered list shows only leaves.
     */
    public NSArray unfilteredCategoryItems() { 
        return leafCategoryItems(categoryItems());
    }

    /**
     * Keeps the input order. Null input returns an empty array, not null. Every item's object must
     * be a ProblemType, or the cast throws ClassCastException.
     */
    public static NSArray leafCategoryItems(NSArray categoryItems) { 
        NSMutableArray result = new NSMutableArray();
        if (categoryItems != null) {
        
	    	for (Enumeration e = categoryItems.objectEnumerator(); e.hasMoreElements(); ) {
	    	    CategoryItem item = (CategoryItem)e.nextElement();
	    	    if (((ProblemType)item.object()).isLeafChild()) {
	    	        result.addObject(item);
	    	    }
	    	}
        }
        
        return result;
    }

    protected NSArray createCategoryItems() {
        Report r = report();
        if (r == null) {
            throw new RuntimeException( "INTERNAL ERROR: Attempt to create categoryItems " +
                                        "without setting report for category " + this);
        }
        Subscriber sub = r.subscriber();
        Tech currentTech = null;
        // A user who is not a Tech also leaves currentTech null, so the exception below fires for
        // non-tech users as well as for a missing one, despite its message.
        if (currentUser() instanceof Tech) {
            currentTech = (Tech)currentUser();
        }
        if (currentTech == null) {
            throw new RuntimeException("INTERNAL ERROR: Attempt to create ProblemTypeCategory with null current user.");
        }
        // The subscriber comes from the report, so sub must be non-null here; the current tech is
        // passed so the list matches what that tech sees.
        NSArray problemTypes =  ProblemType.problemTypeArrayForSubscriberId(   r.editingContext(), sub.id(), false, 
                                                                                false, currentTech);
        NSMutableArray items = new NSMutableArray();
        for (Enumeration e = problemTypes.objectEnumerator(); e.hasMoreElements(); ) {
            ProblemType t = (ProblemType)e.nextElement();
            // The OR over the type and its children lets a parent item match tickets filed under
            // any of its subtypes through the ticket's "problemtype" key.
            EOOrQualifier q = t.orQualifierForProblemTypeAndChildren("problemtype");
            CategoryItem item = new CategoryItem(   r, this, t, 
                    								t.abbreviatedEmailDisplayString(),
                    								q,
                    								MDSDatabaseUtils.primaryKeyForObject(t));
            items.addObject(item);
        }   
        return items;
    }
       
}
