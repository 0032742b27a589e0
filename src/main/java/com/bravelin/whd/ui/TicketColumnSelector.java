package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;

import org.apache.log4j.Logger;

/**
 * Ticket specific implementation of <tt>ColumnSelector</tt>.
 *
 */
public class TicketColumnSelector extends ColumnSelector {

    /** logging support */
    protected static Logger _logger = LoggerUtils.getLogger(TicketColumnSelector.class);

    /**
     * Public constructor
     *
     * @param aContext context this component is located within
     * @param message DialogMessage object used in parent component
     * @param anEc EOEditingContext for the current session
     * @param aTech Current user of application
     * @param prefColumnKey Key used to store and retrieve column selections
     */
    public TicketColumnSelector(WOContext aContext, DialogMessage message, EOEditingContext anEc,
            Tech aTech, String prefColumnKey) {
        // All arguments pass unchanged to ColumnSelector. prefColumnKey selects where this user's
        // column choice is stored and read.
        super(aContext, message, anEc, aTech, prefColumnKey);
    }

    /**
     * Public constructor
     *
     * @param aContext context this component is located within
     */
    public TicketColumnSelector(WOContext aContext) {
        // Context-only constructor. Every other ColumnSelector setting is left to the superclass.
        super(aContext);
    }
}
