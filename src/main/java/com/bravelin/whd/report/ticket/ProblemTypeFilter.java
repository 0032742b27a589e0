/*
 * Filters the problem type hierarchy so that selecting a parent type covers its subtypes.
 * filteredCategoryItems first drops any selected item whose type descends from another selected
 * type. An inclusive filter returns that reduced set, or every leaf when nothing is selected. An
 * exclusive filter inverts the selection, returning each leaf that is neither selected nor under a
 * selected type. Descent is tested by evaluating a parent's OR qualifier, built with the "self"
 * key path, against the candidate type.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Report;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.io.Serializable;
import java.util.Enumeration;

import org.apache.log4j.Logger;

public class ProblemTypeFilter extends AbstractCategoryFilter implements Serializable {
    
    // Static members ---------------------------------------------------------
    private static final long serialVersionUID = 1L;
    private static transient Logger _logger = LoggerUtils.getLogger(ProblemTypeFilter.class);
    
    // Instance constructors --------------------------------------------------
    public ProblemTypeFilter() {
        super();
    }
    public ProblemTypeFilter(Report report, HelpdeskUser currentUser) {
        super(report, currentUser);
    }
    
    public CategoryProvider createCategoryProvider() {
        return new ProblemTypeCategory();
    }
    
    public boolean allowsLockingToUser() {
        return false;
    }
    
    public NSArray filteredCategoryItems(CategoryFilterSetting filterSetting) {
        // The candidates come from categoryItemsForCurrentUser() and are not reduced to leaves, so
        // the exclusive branch below checks isLeafChild itself.
        NSArray items = category().categoryItemsForCurrentUser();
        _logger.debug("ProblemTypeFilter.filteredCategoryItems(): items = " + items);
        
        NSArray result = _filteredItemsWithoutSubtypesOfSelectedItems(filterSetting);
        _logger.debug("  ItemsWithoutSubtypesOfSelectedItems = " + result);
        
        // If the filter list is exclusive we need to switch the item set.
        if (filterSetting.isInclusiveFilter()) {
            // An empty inclusive selection means everything: with leaves Printer, Monitor and
            // Software and nothing selected, all three are returned.
            if (result.count() == 0) {
                result = ProblemTypeCategory.leafCategoryItems(items);
            }
        } else {
            NSMutableArray filtered = new NSMutableArray();
            for (Enumeration e = items.objectEnumerator(); e.hasMoreElements();) {
                CategoryItem item = (CategoryItem)e.nextElement();
                ProblemType problemType = (ProblemType)item.object();
                // This is the same list on every pass, because result does not change inside the
                // loop.
                NSArray selectedObjects = (NSArray)result.valueForKey("object");
                // Example with Hardware over Printer and Monitor, plus Software: excluding
                // Hardware leaves only Software. Hardware fails the leaf test, and Printer and
                // Monitor fail the descendant test.
                if (   problemType.isLeafChild() == true &&
                		selectedObjects.containsObject(problemType) == false &&
                		_isDescendentOfProblemTypes(	(ProblemType)item.object(),
                										selectedObjects) == false) {
                    filtered.addObject(item);
                }
            }
            // For an exclusive filter, the returned set is what remains after removing the
            // selection, not the selection itself.
            result = filtered;
        }   
        
        _logger.debug("  Items after applying exclusivity setting (" + filterSetting.isInclusiveFilter() + "): " + result);

        return result;
    }

    /**
     * Returns true when any ancestor other than the candidate itself has a qualifier that matches
     * the candidate. An empty ancestors list gives false, and the loop stops at the first match.
     */
    private boolean _isDescendentOfProblemTypes(	ProblemType candidate, 
    												NSArray ancestors) {
    	boolean result = false;
    	for (Enumeration e = ancestors.objectEnumerator(); 
    			result == false && e.hasMoreElements(); ) {
    		ProblemType ancestor = (ProblemType)e.nextElement();
    		// Skipping the candidate itself stops a type from counting as its own descendant,
    		// since its OR qualifier also matches itself. The check compares object identity.
    		if (ancestor != candidate) {
    			// "self" makes the qualifier test the ProblemType object directly rather than a
    			// ticket's problemtype relationship.
    			EOQualifier q = ancestor.orQualifierForProblemTypeAndChildren("self");
    			if (q.evaluateWithObject(candidate)) {
    				result = true;
    			}
    		}
    	}
    	return result;
    }
    
    /**
     * Example: selecting Hardware and Printer gives only Hardware, because Printer is under
     * Hardware. Since ancestors exclude only the identical object, two selections of one type both
     * survive.
     */
    private NSMutableArray _filteredItemsWithoutSubtypesOfSelectedItems(CategoryFilterSetting filterSetting) {
        NSArray selectedItemsIncludingCurrentUserItems = filterSetting.selectedCategoryItemsIncludingCurrentUserItems();
        _logger.debug("ProblemTypeFilter.adjustFilteredItemsList(): Removing sub items from included categories...");
        NSMutableArray filteredItems = new NSMutableArray();
        for (Enumeration e = selectedItemsIncludingCurrentUserItems.objectEnumerator(); e.hasMoreElements();) {
            CategoryItem item = (CategoryItem)e.nextElement();
            // The selection's objects are recomputed on each pass, but the list is the same each
            // time.
            NSArray selectedObjects = (NSArray)selectedItemsIncludingCurrentUserItems.valueForKey("object");
            if (_isDescendentOfProblemTypes((ProblemType)item.object(), selectedObjects) == false) {
            	filteredItems.addObject(item);
            }
        }
        _logger.debug("ProblemTypeFilter.adjustedFilteredItemsList() = " + filteredItems);
        return filteredItems;
    }
    
    
}
