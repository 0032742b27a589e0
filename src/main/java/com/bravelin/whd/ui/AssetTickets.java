/*
 * Shows the tickets of the asset given by the aAsset binding in a paged list, ten per batch. The
 * list is filled on a render only while the assetTicketsFirstView binding is true. That flag is
 * then set back to false, so the list is not reloaded on every request. editTicket selects the
 * clicked ticket, places the display group in the session, and then runs the parent action named
 * by the showTicket binding.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Asset;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

/**
 * This class is responsible for displaying tickets associated with an Asset.
 */
public class AssetTickets extends ListComponent {
    
    public JobTicket aJobTicket;
    
    /**
     * Binding keys.
     */
    private static final String _ASSET_KEY = "aAsset",
    							_ASSET_TICKET_FIRST_VIEW_KEY = "assetTicketsFirstView",
    							_SEARCH_RESULTS_EXTERNAL_KEY = "searchResultsHandledExternally",
    							_CANCEL_ACTION_KEY = "cancelAction",
    							_SHOW_TICKET_KEY = "showTicket";
    public AssetTickets (WOContext context) {
        super(context);
        
        // The panel is built on listDG(), which is the same display group that
        // assetTicketsFirstView fills.
        listPanel = new ListPanel("AssetTickets", currentTech, listDG(), (Session)session());
    }

    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // This runs before super renders, so on a first view the page already shows the asset's
        // tickets.
        assetTicketsFirstView();
        super.appendToResponse(aResponse, aContext);
    }
    
    /**
     * Returning false turns off automatic binding sync, so every binding is read or written only
     * through valueForBinding and setValueForBinding here.
     */
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    public Asset aAsset() {
    	return (Asset)valueForBinding(_ASSET_KEY);
    }

    private Boolean _assetTicketsFirstView;
    public Boolean assetTicketsFirstView() {
        _assetTicketsFirstView = (Boolean)valueForBinding(_ASSET_TICKET_FIRST_VIEW_KEY);
        // The list loads only when the binding is true. The binding is then set to false, so later
        // renders keep the current batch and selection.
        if (_assetTicketsFirstView == true) {
            listDG().setObjectArray(aAsset().tickets());
            listDG().setNumberOfObjectsPerBatch(10);
            setValueForBinding(Boolean.FALSE, _ASSET_TICKET_FIRST_VIEW_KEY);
        }
        return _assetTicketsFirstView;
    }

    public Boolean searchResultsHandledExternally() {
        return (Boolean)valueForBinding(_SEARCH_RESULTS_EXTERNAL_KEY);
    }

    @Override
    public String cancelAction() {
        return (String)valueForBinding(_CANCEL_ACTION_KEY);
    }

    public String showTicket() {
        return (String)valueForBinding(_SHOW_TICKET_KEY);
    }

    public WOComponent editTicket() {
        listDG.setSelectedObject(aJobTicket);
        ((Session)session()).setListDG(listDG);
        performParentAction(showTicket());
        return null;
    }

}
