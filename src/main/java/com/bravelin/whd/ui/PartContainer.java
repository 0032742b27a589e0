/*
 * Tab actions set one tab flag and the name of the subcomponent to show, while navigation actions
 * copy the inherited display group's selection into aPart. Each action clears showMessage and
 * returns null, so the same page redraws.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Part;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class PartContainer extends DetailComponent
{
	public String		componentName;
	public Part		aPart;
		
    public PartContainer(WOContext context)
    {
        super(context);
    }

	public WOComponent goPartDetails()
	{
		resetTabs();
		tab1 = true;
		componentName = "PartDetail";
		showMessage = false;
		return null;
	}
	
	public WOComponent goInventoryHistory()
	{
		resetTabs();
		tab2 = true;
		componentName = "InventoryHistory";
		showMessage = false;
		return null;
	}
	
	public void setAPart(Part newAPart)
	{ 
		aPart = newAPart;
	}
	
	public WOComponent nextItem()
	{
	    // The selection moves before it is read, so aPart gets the newly selected part.
	    detailItemDG.selectNext();
	    setAPart((Part)detailItemDG.selectedObject());
		showMessage = false;
	    return null;
	}

	public WOComponent previousItem()
	{
	    detailItemDG.selectPrevious();
	    setAPart((Part)detailItemDG.selectedObject());
		showMessage = false;
	    return null;
	}
}
