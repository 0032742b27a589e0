package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;

import org.apache.log4j.Logger;

/** 
 * Allows for conditional additions to the WOResponse
 * instead of needing to set a CSS to display:none;
 * 
 * Similar in function to WEConditional but allows for negated
 * conditions and returns true for strings that have content.
 */

public class MDSConditional extends MDSDynamicBindingsComponent {
	
    
    protected static Logger _logger = LoggerUtils.getLogger(MDSConditional.class);
    

	public MDSConditional(WOContext context) {
        super(context);
    }
	

    public boolean negate;
    public Object condition;
    public boolean lateBinding;

	
	
    /** 
     * Only propagate the takeValuesFromRequest here when not doing late binding;
     * with late binding the values are taken during invokeAction instead.
     */
	public void takeValuesFromRequest(WORequest aRequest,WOContext aContext) {
		// Exactly one of takeValuesFromRequest and invokeAction forwards the request values,
		// depending on lateBinding.
		if (!lateBinding) {
			super.takeValuesFromRequest(aRequest, aContext);
		}
	}

        
	
	/** Process for action as well */
	public WOActionResults invokeAction(WORequest aRequest,WOContext aContext) {
		if (lateBinding) {
			super.takeValuesFromRequest(aRequest, aContext);
		}
		return super.invokeAction(aRequest, aContext);
	}

	
	
	public boolean conditionEvaluation() {
		boolean aCondition;
		// Strings are true when non-empty, Booleans by their value and any other object when
		// non-null; null is false. negate is not applied in this method.
		if (condition instanceof String) {
			aCondition = !MDSUtils.isEmptyOrNullString((String) condition);
		} else if (condition instanceof Boolean) {
			aCondition = condition == null ? false : ((Boolean) condition).booleanValue();
		} else {
			aCondition = condition != null;
		}
		return aCondition;
	}
	
}
