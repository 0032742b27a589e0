/*
 * Web component that previews ticket notification emails: each ...String method renders a named
 * message template for the current ticket and returns its HTML for embedding in this page. The
 * ticket is held in _aJobTicket and must be set before those methods run. The cached
 * EmbeddableResourcesManager is dropped at the start of each appendToResponse and rebuilt on
 * demand.
 */
package com.bravelin.whd;

import com.bravelin.util.EmbeddableResourcesManager;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;

public class EmailPreview extends WOComponent {

    private JobTicket _aJobTicket;
    public TicketStatusTime aStatusTime;
    private EmbeddableResourcesManager _embeddableResourcesManager;

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Reset before rendering so each response gets a fresh manager from
        // embeddableResourcesManager().
        _embeddableResourcesManager = null;
        super.appendToResponse(aResponse, aContext);
    }

    public EmailPreview(WOContext context) {
        super(context);
    }

    public boolean synchronizesVariablesWithBindings() {
        // Bindings are not synchronized automatically, so the ticket arrives only through
        // setAJobTicket or key-value access.
        return false;
    }
    
    public JobTicket aJobTicket() {
        return this._aJobTicket;
    }
    
    public void setAJobTicket(JobTicket value) {
        this._aJobTicket = value;
    }
    
    public String ticketUpdateTechMessageString() {
        return _contentStringForTicketMessageComponent("TicketUpdateTechMessage", aJobTicket());
    }

    public String ticketUpdateClientMessageString2() {
        return _contentStringForTicketMessageComponent("TicketUpdateClientMessage", aJobTicket());
    }

    public String clientCCMessageString() {
        return _contentStringForTicketMessageComponent("ClientCCMessage", aJobTicket());
    }

    public EmbeddableResourcesManager embeddableResourcesManager() {
        if (_embeddableResourcesManager == null) {
            _embeddableResourcesManager = new EmbeddableResourcesManager("/helpdesk", "helpdesk", false);
        }

        return _embeddableResourcesManager;
    }    

    // Renders the named message template for the ticket in a standalone context
    private String _contentStringForTicketMessageComponent(String componentName, JobTicket aJobTicket) {
        
        // A synthetic GET request gives the template its own context, separate from the one
        // rendering this page.
        WOContext context = new WOContext(new WORequest("GET", "/", "HTTP/1.0", null, null, null));
        // pageWithName must yield a HelpdeskUserMessageTemplate for the given name, or the cast
        // throws.
        HelpdeskUserMessageTemplate component = (HelpdeskUserMessageTemplate) WOApplication.application().pageWithName(componentName, context);
        EmbeddableResourcesManager resourceMgr = new EmbeddableResourcesManager("/helpdesk", "helpdesk", false);
        // init runs before the ticket is set; a null ticket throws NullPointerException here at
        // preference().
        component.init(aJobTicket.preference(), resourceMgr, null, null);
        component.takeValueForKey(aJobTicket, "aJobTicket");
        // generateResponse renders the whole template, and its content string is the HTML the
        // preview embeds.
        return component.generateResponse().contentString();
    }
}
