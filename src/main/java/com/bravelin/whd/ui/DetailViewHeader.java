/*
 * Header bar for detail views that shows a back arrow and previous and next arrows and can flip
 * edit mode. It reads the parent's bindings on every call instead of syncing variables. Each click
 * handler looks up an action name in a binding and runs it on the parent through
 * performParentAction, and the parent's result becomes the next page.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;

import org.apache.log4j.Logger;

public class DetailViewHeader extends WOComponent
{

    protected static Logger _logger = LoggerUtils.getLogger(
      com.bravelin.whd.ui.AbstractLdapConfigPanel.class);
    
    /**
     * Binding names the parent uses to name its cancel, previous and next actions and its
     * edit-mode flag.
     */
    public static final String _CANCEL_ACTION_KEY = "cancelAction";
    public static final String _PREV_ACTION_KEY   = "previousAction";
    public static final String _NEXT_ACTION_KEY   = "nextAction";
    public static final String _EDIT_MODE_KEY     = "editMode";

    public static final String _SEARCH_RESULTS_HANDLED_EXTERNALLY =
                                                "searchResultsHandledExternally";

    public DetailViewHeader(WOContext aContext)
    {
        super(aContext);
    }

    /**
     * synchronizesVariablesWithBindings will return false, because we're
     * always calling valueForBinding.
     *
     */

    public boolean synchronizesVariablesWithBindings()
    {
        return false;
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext)
    {
        super.appendToResponse(aResponse, aContext);
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext)
    {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    // The back arrow at the upper left is shown when a cancel action is
    // bound, unless the parent binds searchResultsHandledExternally to true.
    // With nothing bound for that key, the arrow is displayed.

    public boolean backArrowVisible()
    {
        boolean visible = false;
        if (hasBinding(_CANCEL_ACTION_KEY))
        {
           if (!Boolean.TRUE.equals(valueForBinding(
                                           _SEARCH_RESULTS_HANDLED_EXTERNALLY)))
           {
              visible = true;
           }
        }
        return visible;
    }

    /**
     * Only the previousAction binding is checked, so a parent that binds nextAction alone gets no
     * arrows.
     */
    public boolean arrowsEnabled()
    {
        return (hasBinding(_PREV_ACTION_KEY));
    }

    /**
     * Flips the parent's editMode binding, for example true to false. If the binding cannot be
     * set, nothing changes.
     */
    public WOComponent toggleMode()
    {
        if (canSetValueForBinding(_EDIT_MODE_KEY))
        {
            Boolean value = (Boolean)valueForBinding(_EDIT_MODE_KEY);
            setValueForBinding(new Boolean(!value.booleanValue()),
                               _EDIT_MODE_KEY);
        }
        return null;
    }

    /**
     * With no cancel binding this returns null and the current page stays; otherwise the parent's
     * action result becomes the next page.
     */
    public WOComponent backAction()
    {
        WOComponent nextPage = null;

        if (hasBinding(_CANCEL_ACTION_KEY))
        {
            nextPage = (WOComponent) performParentAction((String)
                                      valueForBinding(_CANCEL_ACTION_KEY));
        }
        return nextPage;
    }

    /**
     * Same pattern as backAction, using the previousAction binding.
     */
    public WOComponent parentPrevious ()
    {
        WOComponent nextPage = null;
        if (hasBinding(_PREV_ACTION_KEY))
        {
            nextPage = (WOComponent) performParentAction((String)
                                    valueForBinding(_PREV_ACTION_KEY));
        }
        return nextPage;
    }

    /**
     * Same pattern as backAction, using the nextAction binding.
     */
    public WOComponent parentNext ()
    {
        WOComponent nextPage = null;
        if (hasBinding (_NEXT_ACTION_KEY))
        {
            nextPage = (WOComponent) performParentAction((String)
                                    valueForBinding(_NEXT_ACTION_KEY));
        }
        return nextPage;
    }

}
