/*
 * Shows one DisplayableLogger with an expand/collapse toggle and a level picker. logLevelNames and
 * logLevelValues are parallel arrays, matched by position. The logger is read from the
 * displayableLogger binding before each render. Choosing a level saves it at once through the
 * session's default editing context.
 */
package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

import org.apache.log4j.Level;

public class CollapsableLogger extends WOComponent {
	
    public DisplayableLogger displayableLogger;
    /**
     * The names must stay in the same order as the log4j values below, since position links a
     * label to its level.
     */
    public NSArray logLevelNames = new NSArray(new String[] {"Off", "Fatal","Error", "Warn", "Info", "Debug"});
    // log4j level values matching logLevelNames
    public NSArray logLevelValues = new NSArray(new Integer[] {
    		new Integer(Level.OFF_INT),
    		new Integer(Level.FATAL_INT),
    		new Integer(Level.ERROR_INT),
    		new Integer(Level.WARN_INT),
    		new Integer(Level.INFO_INT),
    		new Integer(Level.DEBUG_INT)
    });
    public boolean showMessage;
    
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}
	
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		this.displayableLogger = (DisplayableLogger) this.valueForBinding("displayableLogger");
		super.appendToResponse(aResponse, aContext);
	}
	
    public CollapsableLogger(WOContext context) {
        super(context);
    }

    /**
     * The change is saved immediately; an error from saveChanges propagates to the caller.
     */
    public void setLevel(Integer newLevel) {
        showMessage = false;
    		EOEditingContext ec = session().defaultEditingContext();   
		this.displayableLogger.setLevel(ec, newLevel);
		ec.saveChanges();
    }
    
    public Integer level() {
    		return displayableLogger.level();
    }
    public WOComponent setIsExpanded() {
    		// Flips the logger's isExpanded flag; returning null redisplays the same page.
    		if (this.displayableLogger.isExpanded) {
    			this.displayableLogger.isExpanded = false;
    		} 
    		else {
    			this.displayableLogger.isExpanded = true;
    		}
    		return null;
    }
    public String loggerLevelName() {
    		return displayableLogger.loggerLevelName();
    }
   
    public Integer currentLevel() {
    		Integer bindingLevel = (Integer) valueForBinding("currentLevel");
    		if(bindingLevel == null) {
    			bindingLevel = new Integer(0);
    		}
    		// Returns the bound value plus one, treating a missing binding as 0; for example, 2
    		// gives 3 and unbound gives 1.
    		return new Integer(bindingLevel.intValue()+1);
    }
    
}
