package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

/*
 Renders a DisplayableLogger that can be toggled between a collapsed and an expanded state.
 The "isExpanded" flag is kept on the DisplayableLogger itself; this component only toggles it.
 */

public class CollapsableLogger extends WOComponent {

    public DisplayableLogger displayableLogger;

    /**
     * logLevelNames and logLevelValues are parallel arrays: the name at index i labels the value
     * at index i, so reorder or extend both together.
     */
    public NSArray logLevelNames = new NSArray(new String[] {"Off","Fatal","Error","Warn", "Info", "Debug"});
    public NSArray logLevelValues = new NSArray( new Integer[] { new Integer(Integer.MAX_VALUE), new Integer(50000),new Integer(40000),new Integer(30000), new Integer(20000), new Integer(10000)});
    public boolean showMessage;

    /**
     * Bindings are not synchronized automatically, so displayableLogger is pulled from its binding
     * at the start of each render.
     */
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        displayableLogger = (DisplayableLogger) valueForBinding("displayableLogger");
        super.appendToResponse(aResponse, aContext);
    }

    public CollapsableLogger(WOContext context) {
        super(context);
    }

    public void setLevel(Integer newLevel) {
        showMessage = false;
        EOEditingContext ec = session().defaultEditingContext();
        displayableLogger.setLevel(ec, newLevel);
        ec.saveChanges();
    }

    public Integer level() {
        return displayableLogger.level();
    }

    //If the logger is currently expanded, switch to collapsed.  If it is collapsed, switch to expanded.
    public WOComponent setIsExpanded() {
        if (displayableLogger.isExpanded) {
            displayableLogger.isExpanded = false;
        } else {
            displayableLogger.isExpanded = true;
        }
        return null;    
    }

    public String loggerLevelName() {
        return displayableLogger.loggerLevelName();
    }

    /**
     * Returns the bound currentLevel plus one, with a missing binding treated as 0. For example,
     * unbound gives 1 and a bound 2 gives 3.
     */
    public Integer currentLevel() {
        Integer bindingLevel = (Integer)valueForBinding("currentLevel");
        if ( bindingLevel == null ) bindingLevel = new Integer(0);
        return new Integer(bindingLevel.intValue() + 1);
    }
}
