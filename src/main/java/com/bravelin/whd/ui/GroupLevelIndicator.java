/*
 * Renders a group level marker whose CSS class is chosen from the levelNumber binding, which is
 * read on demand because variable synchronization is off.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;

import org.apache.log4j.Logger;

public class GroupLevelIndicator extends WOComponent {
	protected static Logger _logger = LoggerUtils.getLogger(GroupLevelIndicator.class);
	private static final String _LEVEL_NUMBER = "levelNumber";

	public GroupLevelIndicator(WOContext context) {
        super(context);
    }

	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest, aContext);
	}
	
	public Number groupLevel() {
	    return (Number) this.valueForBinding(_LEVEL_NUMBER);
	}
	
	public String cssClass() {
	    // Levels 5 and above share one class: level 7 gives group_level_5, and level 3 gives
	    // group_level_3.
	    if (groupLevel().intValue() >= 5) {
	        return "group_level_5";
	    } else {
	        return "group_level_" + groupLevel();
	    }
	}
}
