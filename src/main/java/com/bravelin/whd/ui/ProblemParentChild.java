/*
 * Renders one node of a problem-type tree as a WebObjects component that nests other instances of
 * its own class, reading its aParent, editActionName and currentLevel bindings lazily and caching
 * them until the next appendToResponse. toggleChildren flips showChildren and swaps the disclosure
 * image path to match. edit climbs past every enclosing instance of this same class to the
 * outermost one and pushes aParent into that instance's aProblemTypeToEdit binding. It then uses
 * reflection to call the no-argument method named by editActionName on that outermost instance's
 * parent, and returns the resulting page.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.ProblemType;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;

//-----------------------------------------------------------------------

public class ProblemParentChild extends WOComponent
{

    //-----------------------------------------------------------------------

    private static Logger _logger = LoggerUtils.getLogger(ProblemParentChild.class);

    public ProblemType aProblemType;
    public boolean showEditor;
    public boolean showChildren;
    /**
     * The starting image path matches the collapsed state, because showChildren starts as false
     * and toggleChildren pairs false with triangle_up.
     */
    public String disclosureTriangle = "/helpdesk/triangle_up.gif";

    //-----------------------------------------------------------------------

    public ProblemParentChild(WOContext context)
    {
        super(context);
    }

    //-----------------------------------------------------------------------

    public boolean synchronizesVariablesWithBindings()
    {
        // Returning false stops WebObjects from syncing fields with bindings, so each bound value
        // is read explicitly through valueForBinding.
        return false;
    }

    //-----------------------------------------------------------------------

    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext)
    {
        // clear cache variables
        _aParent = null;
        // Clearing the three caches before each render makes the accessors read their bindings
        // again, so a binding that changed since the last response is not shown stale.
        _editActionName = null;
        _currentLevel = null;

        super.appendToResponse(aResponse, aContext);
    }

    //-----------------------------------------------------------------------

    private ProblemType _aParent = null;

    public ProblemType aParent()
    {
        if (_aParent == null)
        {
            _aParent = (ProblemType)valueForBinding("aParent");
        }
        return _aParent;
    }

    //-----------------------------------------------------------------------

    private String _editActionName = null;

    public String editActionName()
    {
        if (_editActionName == null)
        {
            _editActionName = (String)valueForBinding("editActionName");
        }
        return _editActionName;
    }

    //-----------------------------------------------------------------------

    private Integer _currentLevel = null;

    public Integer currentLevel()
    {
        Integer currentLevelBinding;

        if (_currentLevel == null)
        {
            // A missing currentLevel binding counts as level 0, so this node's level is 1.
            currentLevelBinding = (Integer)valueForBinding("currentLevel");
            if (currentLevelBinding == null)
                currentLevelBinding = new Integer(0);
            // The value is one deeper than the binding: a binding of 2 gives 3.
            _currentLevel = new Integer(currentLevelBinding.intValue() + 1);
        }
        return _currentLevel;
    }

    //-----------------------------------------------------------------------

    public WOComponent edit()
    {
        // Work starts from the outermost nested instance, because the edit action belongs to
        // whatever component contains the whole tree.
        WOComponent topComponent = _topComponentInRecursion();
        WOComponent returnValue = null;

        // pass the problem type to edit to the top component's binding
        topComponent.setValueForBinding(aParent(), "aProblemTypeToEdit");
        // get the parent component
        WOComponent parent = topComponent.parent();    

        try
        {
            // find the edit action method
            Method editMethod = parent.getClass().getMethod(editActionName(), (Class[])null);

            // invoke it
            returnValue = (WOComponent)editMethod.invoke(parent, (Object[])null);
        }
        catch (NoSuchMethodException e)
        {
            // A missing method is reported with both the component class and the action name,
            // which is easier to trace than the raw reflection error.
            throw new RuntimeException("Component '" + parent.getClass().getName() + "' has no action named '" + editActionName() + "'.");
        }
        catch (Exception e)
        {
            // Every other failure is wrapped unchecked, with the cause kept. This covers access
            // errors, an exception thrown inside the action, and a result that is not a
            // WOComponent.
            throw new RuntimeException(e.toString(), e);
        }

        return returnValue;
    }

    //-----------------------------------------------------------------------

    public WOComponent toggleChildren()
    {
        if (showChildren == true)
        {
            showChildren = false;
            disclosureTriangle = "/helpdesk/triangle_up.gif";
        }
        else
        {
            showChildren = true;
            disclosureTriangle = "/helpdesk/triangle_down.gif";
        }

        // Returning null keeps the current page, which is then redrawn with the new disclosure
        // state.
        return null;
    }

    //-----------------------------------------------------------------------

    private WOComponent _topComponentInRecursion()
    {
        // The empty-bodied loop compares class names, not instances, and steps up through parent()
        // while the parent has this same class. It stops at the first instance whose parent is of
        // another class.
        WOComponent top;

        // walk up while the parent is another instance of this component
        for (top = this; top.parent().getClass().getName().equals(this.getClass().getName()); top = top.parent())
            ;

        _logger.debug("Parent of top component is of type " + top.parent().getClass().getName());

        return top;
    }
}
