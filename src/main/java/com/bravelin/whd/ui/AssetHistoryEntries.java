/*
 * Lists an asset's history entries using the ListComponent machinery. The asset is read from the
 * "aAsset" binding once per render, and its history entries are loaded into listDG(). The list
 * panel is built on first use and then reused.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Asset;
import com.bravelin.whd.AssetHistory;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

public class AssetHistoryEntries extends ListComponent {

	public AssetHistoryEntries(WOContext context) {
		super(context);
	}

	public AssetHistory aAssetHistory;
	public Asset aAsset;

	private static final String
		_ASSET_KEY = "aAsset",
		_SEARCH_RESULTS_EXTERNAL_KEY = "searchResultsHandledExternally",
		_CANCEL_ACTION_KEY = "cancelAction";

	public boolean synchronizesVariablesWithBindings() { return false; }
		
	
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Clearing the cache makes each render read the binding again and reload the entries.
		_aAsset = null;
		super.appendToResponse(aResponse, aContext);
	}
	
	
	private Asset _aAsset = null;
    public Asset aAsset() {
    	if (_aAsset == null) {
    		_aAsset = (Asset)valueForBinding(_ASSET_KEY);
    		// The bound asset must not be null, because its history entries are loaded here.
    		listDG().setObjectArray(_aAsset.historyEntries());
    	}
    	return _aAsset;
    }
    
    // For ListComponent interface:
    public String cancelAction() { return (String)valueForBinding(_CANCEL_ACTION_KEY); }
    
 
    private ListPanel _listPanel = null;
    public ListPanel listPanel() {
    	if (_listPanel == null) {
			_listPanel = new ListPanel("AssetHistoryEntries", currentTech(), listDG(), (Session)session());
        }
    	return _listPanel;
    }
    
    
    public Boolean searchResultsHandledExternally() {
		return (Boolean)valueForBinding(_SEARCH_RESULTS_EXTERNAL_KEY);
	}
    
}// AssetHistoryEntries
