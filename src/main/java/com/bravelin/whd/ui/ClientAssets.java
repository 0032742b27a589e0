/*
 * Shows a client's assets in a batched list and hands a chosen asset to the parent component.
 * Setting the client loads its assets into listDG in pages of 25, and editAsset stores the chosen
 * asset and the list in the session before running the parent action named by showAsset.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Asset;
import com.bravelin.whd.Client;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class ClientAssets extends DetailComponent {   
	public boolean isNew;
	public Client aClient;
	public Asset aAsset;
	public String showAsset;
	public boolean searchResultsHandledExternally;
	
    public ClientAssets(WOContext context) {
        super(context);
		listPanel = new ListPanel("ClientAssets", currentTech, listDG, (Session)session());
	}

	public Client aClient() {
		return aClient;
	}
	
	/**
	 * A null client is ignored, which keeps the previous client and its list.
	 */
	public void setAClient(Client newAClient) {
		if (newAClient != null) {
			aClient = newAClient;
			listDG.setObjectArray(aClient.allAssetsArray());
			listDG.setNumberOfObjectsPerBatch(25);
		}
    }
	
	public Asset aAsset() {
		return aAsset;
	}
	
	public void setAAsset(Asset newAAsset) {
		aAsset = newAAsset;
	}
	
    public WOComponent editAsset() {  
		((Session)session()).setAAsset(aAsset);
		listDG.setSelectedObject(aAsset);
		((Session)session()).setListDG(listDG);
        performParentAction(showAsset);
		return null;
    }
	
	public String showAsset() {
		return showAsset;
	}
	
	public void setShowAsset(String newShowAsset) {
		showAsset = newShowAsset;
	}
}
