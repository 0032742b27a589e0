/*
 * Shows the assets attached to the ticket from the aJobTicket binding and lets the user detach
 * one. Before each render it reloads the list display group from the ticket's assets unless the
 * refreshAssignedAssetsList binding is FALSE, and then writes FALSE back. removeAsset sets the
 * binding to TRUE so the next render picks up the change. The ListPanel is created lazily over the
 * same display group.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Asset;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;

import org.apache.log4j.Logger;

public class TicketAssets extends ListComponent {

    /* ********************************************************* */
    /*              INSTANCE VARIABLES                           */
    /* ********************************************************* */

    protected static Logger _logger = LoggerUtils.getLogger(TicketAssets.class);

    public Asset aAsset;

    /* ********************************************************* */
    /*              BINDING KEYS                                 */
    /* ********************************************************* */

    private final static String _JOB_TICKET_KEY = "aJobTicket";
    private final static String _REFRESH_ASSETS_KEY = "refreshAssignedAssetsList";

    /* ********************************************************* */
    /*              CONSTRUCTOR                                  */
    /* ********************************************************* */

    public TicketAssets(WOContext context) {
      super(context);


    }

    // LIST PANEL COMPONENT
    private ListPanel _listPanel = null;

    public ListPanel listPanel() {
        // Created once under the name "TicketAssets" and tied to this component's listDG() and the
        // current tech.
        if (_listPanel == null) {
            _listPanel =
                new ListPanel("TicketAssets",
                              currentTech, listDG(), (Session)session());
        }

        return _listPanel;
    }

    // Bindings are read and written manually
    public boolean synchronizesVariablesWithBindings()
    {
        return false;
    }

    /* ********************************************************* */
    /*              WOCOMPONENT METHODS                          */
    /* ********************************************************* */

    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // The reload happens before super.appendToResponse so rows render from the updated display
        // group.
        checkForAssetListRefresh();
        super.appendToResponse(aResponse, aContext);
    }

    @Override
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    /* ********************************************************* */
    /*              WOD STATIC ELEMENT VISIBILITY                */
    /* ********************************************************* */

    @Override
    public boolean listVisible() {
        // Forced to false here, whatever the superclass would return.
        return false;
    }

    /* ********************************************************* */
    /*              BINDING PROPERTIES                           */
    /* ********************************************************* */

    public JobTicket aJobTicket() {
        return (JobTicket)valueForBinding(_JOB_TICKET_KEY);
    }

    public void checkForAssetListRefresh() {
        // Any value other than Boolean.FALSE triggers a reload, including the null that a missing
        // binding gives.
        if (!Boolean.FALSE.equals( // first need to check for no binding
                (Boolean)valueForBinding(_REFRESH_ASSETS_KEY)))
        {
            // We need to refresh the assets for this ticket
            listDG.setObjectArray(aJobTicket().assets());
            // Writing FALSE back means later renders skip the reload until removeAsset or the
            // parent sets the binding again.
            setValueForBinding(Boolean.FALSE, _REFRESH_ASSETS_KEY);
        }
    }

    /* ********************************************************* */
    /*              ASSET ACTION METHODS                         */
    /* ********************************************************* */

    public WOComponent removeAsset() {
        // The asset is removed on both sides of the relationship. The ticket is then refreshed in
        // ec() and the binding set to TRUE, so the list is rebuilt on the next render.
        aJobTicket().removeObjectFromBothSidesOfRelationshipWithKey(
            aAsset, "assets");
        ec().refreshObject(aJobTicket());
        setValueForBinding(Boolean.TRUE, _REFRESH_ASSETS_KEY);
        return null;
    }
}
