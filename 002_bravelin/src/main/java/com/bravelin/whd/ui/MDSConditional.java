/*
 * A conditional component whose test, conditionEvaluation(), treats the bound condition according
 * to its type.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

import org.apache.log4j.Logger;

public class MDSConditional extends WOComponent {
    protected static Logger _logger = LoggerUtils.getLogger(MDSConditional.class);

    public MDSConditional(WOContext context) { super(context); }

    public boolean negate;
    public Object condition;

    public boolean conditionEvaluation() {
        boolean aCondition;
        // Strings count as true unless MDSUtils judges them empty, and Booleans give their own
        // value. Any other object is true, and null is false because it fails both instanceof
        // checks.
        if (condition instanceof String)
            aCondition = !MDSUtils.isEmptyOrNullString((String) condition);
        else if (condition instanceof Boolean)
            aCondition = condition == null ? false: ((Boolean) condition).booleanValue();
        else
            aCondition = condition != null;
        return aCondition;
    }
}
