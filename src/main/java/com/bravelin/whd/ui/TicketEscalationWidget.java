/*
 * Draws a ticket's escalation level as a three-part widget, choosing the text, CSS classes and
 * button image from the ticket bound to aJobTicket, and passes clicks back to the parent as the
 * bound action names. Automatic binding synchronization is turned off, so every value comes
 * through valueForBinding. The ticket is re-read on each call, while each action name is read once
 * and then kept. levelMismatch() decides when error text and the level-0 look are shown, and
 * level() turns the ticket's level into an index from 0 to 5 that the class and image methods put
 * into names and paths.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.JobTicket;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;

public class TicketEscalationWidget extends WOComponent
{
protected static org.apache.log4j.Logger _logger = com.bravelin.util.LoggerUtils.getLogger                       (TicketEscalationWidget.class);
/**
 * Index 0 is used for a mismatch or a missing level, and 5 is the highest index any level is shown
 * with.
 */
private        static final int          GROUP_MISMATCH          = 0;
private        static final int          TOP_INDICATOR_LEVEL     = 5;
private              static final String       _JOB_TICKET_KEY         = "aJobTicket";
private              static final String       _ESCALATE_ACTION_KEY    = "escalateAction";
private              static final String       _FIX_MISMATCH_ACTION_KEY= "fixMismatchAction";

public TicketEscalationWidget(WOContext context) {
    super(context);
}


    /**
     * Returning false means the fields below are never pushed to or pulled from the parent; each
     * binding is read only where it is used.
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

private String _escalateAction = null;
public String escalateAction()
{
    if(_escalateAction == null)
    {
        // The action name is read from the binding once and then kept for the life of this
        // component instance.
        _escalateAction = (String)valueForBinding(_ESCALATE_ACTION_KEY);
    }
    return _escalateAction;
}


private String _fixMismatchAction = null;
public String fixMismatchAction()
{
    if(_fixMismatchAction == null)
    {
        _fixMismatchAction = (String)valueForBinding(_FIX_MISMATCH_ACTION_KEY);
    }
    return _fixMismatchAction;
}

public boolean escalationAvailable()
{
    // Escalation is offered only when the ticket has a level and that level is not the lead tech
    // level.
    if(_aJobTicket().techGroupLevel() != null)
    {
        return !_aJobTicket().techGroupLevel().isLeadTechLevel();
    }
    return false;
}

public String esclationLevelIndicator()
{
    if(_aJobTicket().techGroupLevel() != null)
    {
        if(levelMismatch())
        {
            return "Level Error";
        }
        return _aJobTicket().techGroupLevel().levelName();
    }
    return "Level Error";
}

public String esclationLevelIndicatorList()
{
    if(_aJobTicket().techGroupLevel() != null)
    {
        if(levelMismatch())
        {
            return "Level Error";
        }
        return _aJobTicket().techGroupLevel().shortLevelName();
    }
    return "Level Error";
}

public String levelOnly()
{
    if(_aJobTicket().techGroupLevel() != null)
    {
        if(levelMismatch())
        {
            return "Level Error";
        }
        // A hidden level is shown by its name, and any other level by its number.
        if(_aJobTicket().techGroupLevel().isHidden())
        {
            return _aJobTicket().techGroupLevel().levelName();
        }
        return _aJobTicket().techGroupLevel().level().toString();
    }
    return "Level Error";
}

public String widgetLeftClass()
{
    if(!levelMismatch())
    {
        // The index from level() goes into the class name; for example, level 3 gives
        // "escalation_3_left", and level 7 is capped at 5 to give "escalation_5_left".
        return "escalation_" + level() + "_left";
    }
    else
    {
        return "escalation_0_left";
    }
}

public String widgetMiddleClass()
{
    if(!levelMismatch())
    {
        return "escalation_" + level() + "_middle";
    }
    else
    {
        return "escalation_0_middle";
    }
}

public String escalationButtonPath()
{
    if(!levelMismatch())
    {
        // For example, level 2 gives "/helpdesk/escalation_widget/2/right_enabled.gif"; a mismatch
        // gets the plain right edge from folder 0 instead of a button.
        return "/helpdesk/escalation_widget/" + level() + "/right_enabled.gif";

    }
    else
    {
        return "/helpdesk/escalation_widget/0/right_edge.gif";
    }
}

public String widgetRightClass()
{
    if(!levelMismatch())
    {
        return "escalation_" + level() + "_right";
    }
    else
    {
        return "escalation_0_right";
    }
}

public boolean hasGroupLevel()
{
    // Also true when the ticket has no level but its tech group offers visible levels, so the
    // widget can show the error state.
    return ((_aJobTicket().techGroupLevel() != null)||levelMismatch());
}


public WOComponent escalateTicket()
{
    // performs the action table escalation
    performParentAction(escalateAction());
    return null;
}

public WOComponent fixTechGroupMismatch()
{
    // re-sets the problem type making sure that the tech group and tech group levels match

    _aJobTicket().setProblemtype(_aJobTicket().problemtype());
    return null;
}

private JobTicket _aJobTicket()
{
    return (JobTicket) valueForBinding(_JOB_TICKET_KEY);
}

public boolean levelMismatch() 
{
    // With a level set, it is a mismatch when the level has no tech group or belongs to a
    // different tech group from the ticket.
    if(_aJobTicket().techGroupLevel() != null)
    {
        if( ( _aJobTicket().techGroupLevel().techGroup() != null) &&
            (_aJobTicket().techGroupLevel().techGroup().equals(
            _aJobTicket().techGroup())) 
        )
        {
            if((_aJobTicket().techGroup()==null)&&
               (_aJobTicket().techGroupLevel()!=null))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return true;
        }
    }
    else
    if((_aJobTicket().techGroup() != null) && 
        (_aJobTicket().techGroup().visibleSortedTechGroupLevels().count() != 0))
    {
        return true;
    }
    // no problem, there's no group or level to hose up.
    return false;
}

// The level selects the CSS classes and the image folder used for display.
protected int level()
{
    // Returns 0 for a missing or mismatched level, 5 for a hidden level or any level of 5 or more,
    // and otherwise the level number itself; for example, 3 stays 3.
    if(_aJobTicket().techGroupLevel() != null)
    {
        if(levelMismatch())
        {
        return GROUP_MISMATCH;
    }
        if(_aJobTicket().techGroupLevel().isHidden())
        {
            return TOP_INDICATOR_LEVEL;
        }
        if(_aJobTicket().techGroupLevel().level().intValue() >= TOP_INDICATOR_LEVEL)
    {
        return TOP_INDICATOR_LEVEL;
    }
        return _aJobTicket().techGroupLevel().level().intValue();
    }
    return GROUP_MISMATCH;
}
}
