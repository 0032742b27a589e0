/*
 * Draws a navigation tab whose three CSS ids switch between the "Down" and "Up" sets depending on
 * the "selected" binding. Clicking the tab first fires the parent's action named by
 * "parentAction", then returns the component bound to "nextPage".
 */
package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;

public class LargeTab extends WOComponent {
    
	public LargeTab(WOContext context) {
        super(context);
    }

	public boolean synchronizesVariablesWithBindings() { return false; }

    public String centerCssId;
    public String leftCssId;
    public String rightCssId;
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
    	super.takeValuesFromRequest(aRequest, aContext);
    }
    
    public void appendToResponse(WOResponse response, WOContext context) {
    	// The ids are set before super renders so the template reads the set that matches the
    	// current selection.
    	if (selected()) {
    		centerCssId = "navCenterDown";
    		leftCssId = "navLeftDown";
    		rightCssId = "navRightDown";
    	} else {
    		centerCssId = "navCenterUp";
    		leftCssId = "navLeftUp";
    		rightCssId = "navRightUp";
    	}
    	super.appendToResponse(response, context);
    }
    
    public boolean omitLink() {
    	// The link is omitted only when the binding is Boolean.TRUE.
    	return Boolean.TRUE.equals(valueForBinding("omitLink"));
    }
    	
    public boolean selected() {
    	// A null binding counts as not selected. A binding that is not a Boolean fails the cast.
    	Boolean binding = (Boolean) valueForBinding("selected");
    	if (binding != null && binding.booleanValue()) return true;
    	return false;
    }
    

	public String parentAction() {
		return (String) valueForBinding("parentAction");
	}
    
    /**
     * The parent action runs before nextPage is read, so the parent can change state first. If
     * nextPage is unbound, the null result redisplays the current page.
     */
    public WOComponent tabAction() {
    	// First send out parentAction, then return nextPage.
    	performParentAction(parentAction());
    	return nextPage();
    }
    
    public WOComponent nextPage() {
    	return (WOComponent) valueForBinding("nextPage");
    }
}
