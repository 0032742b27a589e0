/*
 * Renders a sortable column header: the selected and sort-direction setters turn flags into CSS
 * class names for the template, and sort() hands a click to the parent component's action named by
 * parentAction, doing nothing when none is bound.
 */
package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class ColumnHeader extends WOComponent{
    public boolean selected;
    public boolean sortDescending;
    public boolean disableSortOrder;
    public String displayString;
    public String parentAction;
    public boolean showSortOrder;
    
    public String cssSubMenuButton;
    public String cssColumnSelection;
    public String cssSortDirection;
    
    public ColumnHeader(WOContext context) {
        super(context);
    }
	
	public void setSelected(boolean aBool) {
		
		selected = aBool;
		
		if (selected) {
			cssSubMenuButton = "subMenuDown";
			cssColumnSelection = "columnDown";
			// disableSortOrder is read only here, so it must be set before selected for
			// showSortOrder to reflect it.
			showSortOrder = !disableSortOrder;
		} else {
			cssSubMenuButton = "subMenuUp";
			cssColumnSelection = "columnUp";
			showSortOrder = false;
		}
    }
		
    public void setSortDescending(boolean aBool) {
		sortDescending = aBool;

		if (sortDescending) {
			cssSortDirection = "sortDescending";
		} else {
			cssSortDirection = "sortAscending";
		}
    }
    
    
    public void setDisplayString(String aString) {
    	displayString = aString;
    }
	
	public WOComponent sort() {
		if (parentAction != null) {
		   	performParentAction(parentAction);
		   	selected = true;
		}
		// Returning null keeps the current page as the response.
		return null;
	}
	
	public void setParentAction(String newParentAction) {
    	parentAction = newParentAction;
    }
}
