/*
 * Supplies table-cell attributes for a list view of custom fields: a class attribute built from
 * the tdClass binding, and a row span chosen from the handler's entity type and, for tickets,
 * whether the ticket was updated. The tdClass value is cached within one render and cleared in
 * appendToResponse.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.CustomField;
import com.bravelin.whd.JobTicket;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;

import org.apache.log4j.Logger;

public class InlineCustomFieldsListView extends AbstractCustomFieldListComponent {

    protected static Logger _logger = LoggerUtils.getLogger(InlineCustomFieldsListView.class);
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

    @Override
    protected String[] recognizedTypes() { return new String[] { null }; }

    public InlineCustomFieldsListView(WOContext context) {
        super(context);
    }

    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Reset per render so a changed tdClass binding is read again.
        _tdClass = null;
        super.appendToResponse(aResponse, aContext);
    }

    @Override
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    private String _tdClass;
    /**
     * A null binding falls back to "leftAlign", and that default is cached too, so later calls in
     * the same render skip the binding.
     */
    public String tdClass() {
        if (_tdClass == null) {
            _tdClass = (String)valueForBinding("tdClass");
            if (_tdClass == null) {
                _tdClass = "leftAlign";
            }
        }
        return _tdClass;
    }

    /**
     * An unbound tdClass gives class="leftAlign"; an empty-string binding gives class="" because
     * emptiness is not checked here.
     */
    public String otherTagString() {
        return "class=\"" + tdClass() + "\"";
    }

    public String rowspan() {
        // Only when entityType is 4 is the entity cast to JobTicket: an updated ticket spans 3
        // rows, and everything else spans 1.
        if (CustomField.TICKET_TYPE.equals(customFieldHandler().entityType())) {
            // The entity is cast only after the type check, so non-ticket entities never reach the
            // cast.
            if (((JobTicket)customFieldHandler().entity()).isUpdated()) {
                return "3";
            } else {
                return "1";
            }
        } else {
            return "1";
        }
    }

private static final String _TD_CLASS_KEY = "tdClass";

}
