/*
 * WebObjects wrapper component that turns off automatic binding synchronization, so bound values
 * are never pushed into or pulled from fields.
 */
package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class RoundedBorder extends WOComponent
{

    public RoundedBorder(WOContext context) {
        super(context);
    }


    public boolean synchronizesVariablesWithBindings()
    {
        return false;
    }
}
