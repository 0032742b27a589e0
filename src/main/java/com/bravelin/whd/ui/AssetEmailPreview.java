/*
 * Renders the AssetAlertTechMessage email for an asset as a string, for preview. The asset comes
 * from the "asset" binding, read once, or from setAsset.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.EmbeddableResourcesManager;
import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Asset;
import com.bravelin.whd.AssetAlertTechMessage;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;

import org.apache.log4j.Logger;

public class AssetEmailPreview extends WOComponent {

	protected static Logger _logger = LoggerUtils.getLogger(AssetEmailPreview.class);
	
	public static final String _ASSET_KEY = "asset";

	private Asset _asset;

	public AssetEmailPreview(WOContext context) {
        super(context);
    }

	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
			super.appendToResponse(aResponse, aContext);
	}
	
	
	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest, aContext);
	}
	
	
	
	public Asset asset() {
		// The binding is read only while no asset is cached, so a value given to setAsset takes
		// priority.
		if (_asset == null) {
			_asset = (Asset)valueForBinding(_ASSET_KEY);
		}
		return _asset;
	}
	
	
	
	public void setAsset(Asset asset) {
		_asset = asset;
	}
	
	
	
	public String assetAlertTechMessageString() {
		return _contentStringForAssetMessageComponent("AssetAlertTechMessage", asset());
	}
	
	
	
	private String _contentStringForAssetMessageComponent(String componentName, Asset asset) {
		// Builds a fresh context from a made-up GET request and renders the page by itself. The
		// named component has to be an AssetAlertTechMessage, because of the cast. The asset's
		// preference and the resource manager are set before the asset is assigned.
		WOContext context = new WOContext(new WORequest("GET","/","HTTP/1.0",null,null,null));
		AssetAlertTechMessage emailTemplate = (AssetAlertTechMessage)WOApplication.application().pageWithName(componentName,context);
		emailTemplate.init(asset.preference(),new EmbeddableResourcesManager("/helpdesk","helpdesk",false),null,null);
		emailTemplate.takeValueForKey(asset,_ASSET_KEY);
		return emailTemplate.generateResponse().contentString();
	}	
}
