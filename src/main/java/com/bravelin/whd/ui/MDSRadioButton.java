package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

import org.apache.log4j.Logger;

/**
 * Really it's only a wrapper for the WORadioButton
 * so we can test for "selectedness" in a table row (which multiple radio button
 * elements do not handle).
 */
public class MDSRadioButton extends WOComponent
{
    /**
     * The logger is keyed to this class.
     */
    protected static Logger _logger = LoggerUtils.getLogger(MDSRadioButton.class);

    public MDSRadioButton(WOContext aContext)
    {
        super(aContext);
    }
    public boolean synchronizesVariablesWithBindings()
        {return false;}
    public void appendToResponse(WOResponse r, WOContext ctx)
        {super.appendToResponse(r, ctx);}

    /**
     * True when the bound value equals the bound selection. Each table row computes its own
     * checked state this way. Equality follows the value object's equals method.
     */
    public boolean isSelected()
        {
        Object value = valueForBinding("value");
        Object selection = valueForBinding("selection");

        return value.equals(selection);
        }
}
