/*
 * Exports the asset list as a tab-separated file through TSVComponent. The caller supplies the
 * display group and current tech through the setters.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Asset;
import com.bravelin.whd.Client;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;

public class AssetReportTSV extends TSVComponent {
    
    public WODisplayGroup assetDG;
    public Asset aAsset;
    public Tech currentTech;
    public Asset aParent, aChild;
    public Client aClient;

    
    public AssetReportTSV(WOContext context) {
        super(context);
	// The constructor fixes the file name, so every export from this component is named
	// "WHD_Assets.tsv".
	setFilename("WHD_Assets.tsv");
    }
    
    public WODisplayGroup assetDG() {
	return assetDG;
    }

    public void setAssetDG(WODisplayGroup newAssetDG) {
	assetDG = newAssetDG;
    }
    
    public void setCurrentTech(Tech newCurrentTech) {
        currentTech = newCurrentTech;
    }
}
