/*
 * Renders a download link for one ticket attachment. Each render, appendToResponse reads the
 * ticketAttachment binding into a field that href and string then use. href builds a direct-action
 * URL for CommonActions/download from the ticket's preference and appends an ActionKey made from
 * the attachment's primary key and the license name. string shows the bound text, or falls back to
 * the attachment's file name.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.license.ActionKey;
import com.bravelin.whd.Preference;
import com.bravelin.whd.TicketAttachment;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

public class TicketAttachmentLink extends WOComponent {
    /* ********************************************************* */
    /*              CONSTRUCTOR(S)                               */
    /* ********************************************************* */

    public TicketAttachmentLink(WOContext context) {
        super(context);
    }
    
    public boolean synchronizesVariablesWithBindings()
    {
        // Returns false, so bindings are read explicitly through valueForBinding.
        return false;
    }
    
    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Read before super.appendToResponse so that href() and string(), called during rendering,
        // see this render's attachment.
        _ticketAttachment = (TicketAttachment)valueForBinding("ticketAttachment");
        super.appendToResponse(aResponse, aContext);
    }

    /* ********************************************************* */
    /*              INSTANCE VARIABLES                           */
    /* ********************************************************* */

    // UI VARIABLES
    private TicketAttachment _ticketAttachment = null;

    /* ********************************************************* */
    /*              BINDINGS ACCESSORS                           */
    /* ********************************************************* */

    public Boolean noHtml() {
        Boolean noHtml = (Boolean)valueForBinding("noHtml");
        if (noHtml == null) {
            // An unbound noHtml is treated as false.
            noHtml = new Boolean(false);
        }
        return noHtml;
    }
    
    /* ********************************************************* */
    /*              COMPONENT UI PROPERTIES                      */
    /* ********************************************************* */
    
    public String href() {
        Integer entityId =
        MDSDatabaseUtils.primaryKeyForObject(_ticketAttachment);
        // Throws rather than building a link when no primary key is found for the attachment.
        if (entityId == null) {
            throw new RuntimeException("INTERNAL ERROR: Null primary" +
                " key value for enterprise _ticketAttachmentect.");
        }
        
        // create action key instance for the entity id
        Preference aPreference = _ticketAttachment.jobticket().preference();
        String licenseName = aPreference.licenseName();
        String hostName = aPreference.hostAddressAndPortForLinks();
        String downloadHref =
            MDSUtils.directActionURLForActionNamed(
                aPreference.httpProtocolStringForNonLoginPage(),
                hostName, aPreference.appUrl(),
                "CommonActions/download", null);
    
        ActionKey actionKey = new ActionKey();
        // The key is built from the attachment's integer primary key and the license name. Its
        // string form becomes the id query parameter.
        actionKey.setAction(entityId.intValue(), licenseName);
        downloadHref += "?id=" + actionKey;
        
        return downloadHref;
    }
    
    public String string() {
        String string = (String)valueForBinding("string");
        // A null or empty string binding falls back to the file name. If the attachment binding
        // was not read either, an internal error text is shown instead.
        if (MDSUtils.isEmptyOrNullString(string)) {
            if (_ticketAttachment == null) {
                string = "<<INTERNAL ERROR: Could not get attachment binding.>>";
            } else {
                string = _ticketAttachment.fileName();
            }
        }
        return string;
    }

}
