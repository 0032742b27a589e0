package com.bravelin.whd.ui;

import com.bravelin.whd.ProblemType;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

/*
 *	This can be used to show the hierarchy for a problem type, or
 *	the hierarchy-relative name of all problem types that are children
 *	of another type.
 * 	
 */
public class ProblemTypeHierarchyDisplay extends WOComponent
{
    //----------------------------------------------------------------------------------------------------

    public ProblemType problemType;
    public ProblemType aProblemType;

    public final String HTML_DOT = "&#8226;";
    
    //----------------------------------------------------------------------------------------------------

    public ProblemTypeHierarchyDisplay(WOContext context)
    {
        super(context);
    }

    //----------------------------------------------------------------------------------------------------

    public boolean synchronizesVariablesWithBindings()
    {
        return false;
    }

    //----------------------------------------------------------------------------------------------------

    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext)
    {
        // Re-read on every render.
        problemType = (ProblemType)valueForBinding("problemType");
        _problemTypeDepth = -1;

        super.appendToResponse(aResponse, aContext);
    }

    //----------------------------------------------------------------------------------------------------

    private int _problemTypeDepth = -1;

    public int problemTypeDepth()
    {
        // -1 marks the depth as not yet computed. Once set, it is kept until the next render
        // re-reads the problemType binding. A null problemType has depth 0.
        if (_problemTypeDepth == -1)
            _problemTypeDepth = (problemType == null) ? 0 : problemType.depth();
        return _problemTypeDepth;
    }

    //----------------------------------------------------------------------------------------------------

    public int problemTypeNameColumnSpan()
    {
        int aProblemTypeDepth = (aProblemType == null) ? 0 : aProblemType.depth();
        // A null aProblemType counts as depth 0. Example: problemType depth 4 under aProblemType
        // depth 1 spans 3 columns.
        return problemTypeDepth() - aProblemTypeDepth;
    }

    //----------------------------------------------------------------------------------------------------

}
