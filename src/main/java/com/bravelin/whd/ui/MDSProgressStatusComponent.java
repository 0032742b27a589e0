/*
 * Declares a WebObjects component that adds no behavior of its own beyond how it handles bindings.
 */
package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

/**
 * A progress status component.
 */
public class MDSProgressStatusComponent extends WOComponent
{
    public MDSProgressStatusComponent(WOContext aContext)
    {
        super(aContext);
    }
    /**
     * Returning false stops WebObjects from copying binding values to and from same-named fields
     * automatically.
     */
    public boolean synchronizesVariablesWithBindings()
    {
        return false;
    }
}
