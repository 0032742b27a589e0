package com.bravelin.whd.ui;

import com.webobjects.appserver.WOContext;

/**
 * This class is a subclass of TechBasics and is intended to represent
 * the user's own user information entity.
 */
public class TechPrefIndividual extends TechBasics 
{
    /**
     * Adds no behavior; as a separate component it gets its own template.
     */
    public TechPrefIndividual(WOContext aContext) {
        super(aContext);
    }
}
