/*
 * A list cell component for custom fields that supplies its table cell's CSS class and row span.
 * The class comes from the tdClass binding, defaults to "leftAlign", and is cached until the next
 * render clears it.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.JobTicket;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;

import org.apache.log4j.Logger;

public class InlineCustomFieldsListView extends AbstractCustomFieldListComponent {

    /** logging support */
    protected static Logger _logger = LoggerUtils.getLogger(InlineCustomFieldsListView.class);

    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

    // binding keys
    private static final String _TD_CLASS_KEY = "tdClass";
    
    // instance variables
    //   - value cache
    private String _tdClass;
    
    protected String[] recognizedTypes() {
        // Hands the base class a one-element array whose only entry is null.
        return new String[] {null};
    }
    
    public InlineCustomFieldsListView(WOContext context) {
        super(context);
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {

        // Reset so that each render re-reads the tdClass binding.
        _tdClass = null;

        super.appendToResponse(aResponse, aContext);
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }


    // component specific API

    public String tdClass() {
        
        if (_tdClass == null) {
            
            _tdClass = (String) valueForBinding(_TD_CLASS_KEY);
            
            if (_tdClass == null) {
                _tdClass = "leftAlign";
            }
        }
        return _tdClass;
    }

    public String otherTagString() {
        // With no tdClass binding, this yields class="leftAlign".
        return "class=\"" + tdClass() + "\"";
    }

    public String rowspan() {

        // The entity is cast to JobTicket only when the handler's entity type equals Integer 4; an
        // updated ticket then spans 2 rows. Every other case, including a non-Integer number type,
        // gives "1".
        if (new Integer(4).equals(customFieldHandler().entityType())) {
            JobTicket ticket = (JobTicket) customFieldHandler().entity();
            if (ticket.isUpdated()) return "2";
        }

        return "1";
    
    }
}
