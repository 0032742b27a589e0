/*
 * Renders an asset list as a PDF: the constructor hands the fonts folder to FOComponent and sets
 * the PDF content type, and the caller supplies the display group and current tech through the
 * setters. Each asset set on aAsset flips the row background, so consecutive rows alternate
 * between white and grey. Before each render the column selections handler's caches are cleared.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.Asset;
import com.bravelin.whd.Client;
import com.bravelin.whd.CustomField;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.bravelin.whd.util.ColumnSelectionsHandler;
import com.bravelin.widgets.FOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSTimestamp;

import org.apache.log4j.Logger;

public class AssetReport extends FOComponent {
	
    public WODisplayGroup assetDG;
    public Asset aAsset;
    /**
     * Starts white so that the first asset set flips it to grey, giving the first row "#e9e9e9".
     */
    public String bgColor = "#ffffff";
    /**
     * Captured once when the component is created, not on each render.
     */
    public NSTimestamp currentDate = new NSTimestamp();
    public Tech currentTech;
    public Asset aParent, aChild;
    public Client aClient;
    
    private static Logger _logger = LoggerUtils.getLogger(AssetReport.class);

    /**
     * Built when the instance is created, for the session's current tech. AssetSearch sets its own
     * handler through setColumnSelectionsHandler so the report shows the same columns as the search.
     */
    public com.bravelin.whd.util.ColumnSelectionsHandler columnSelectionsHandler =
	new com.bravelin.whd.util.ColumnSelectionsHandler(CustomField.ASSET_TYPE, 
							    ((Session)session()).currentTech(),
							    "columnPrefs",
							    1);

    public void setColumnSelectionsHandler(ColumnSelectionsHandler newColumnSelectionsHandler) {
	columnSelectionsHandler = newColumnSelectionsHandler;
    }


    public AssetReport(WOContext context) {
        super(context, AppProperties.fontsFolder());
	setContentType("application/pdf");
    }


    /**
     * Clearing the caches before the superclass renders keeps cached column data from an earlier
     * response out of this one.
     */
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
	columnSelectionsHandler.clearCaches();
	super.appendToResponse(aResponse, aContext);
    }
    
    
    public WODisplayGroup assetDG() {
	return assetDG;
    }

    public void setAssetDG(WODisplayGroup newAssetDG) {
	assetDG = newAssetDG;
    }
    
    
    /**
     * Setting each asset also flips the background, so the colour follows the order of the calls:
     * the first asset gives "#e9e9e9" and the second gives "#ffffff".
     */
    public void setAAsset(Asset newAAsset) {
	aAsset = newAAsset;
	toggleBackground();
    }
    
    public String bgColor() {
	return bgColor;
    }
    
    public void setBgColor(String newBgColor) {
	bgColor = newBgColor;
    }
    
    /**
     * Any value other than "#ffffff" goes back to white, so a custom colour set through setBgColor
     * is lost on the next toggle.
     */
    public void toggleBackground() {
	if (bgColor.equals("#ffffff")) {
	    setBgColor("#e9e9e9");
        }
	else {
	    setBgColor("#ffffff");
	}
    }

    
    public NSTimestamp currentDate() {
        return currentDate;
    }
    
    public void setCurrentTech(Tech newCurrentTech) {
        currentTech = newCurrentTech;
    }
}
