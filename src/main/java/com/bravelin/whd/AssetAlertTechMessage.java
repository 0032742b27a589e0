package com.bravelin.whd;

import com.webobjects.appserver.WOContext;

/**
 * The e-mail sent to the asset alert tech when an asset's contract, lease or warranty expires.
 * The asset comes under the key "asset".
 */
public class AssetAlertTechMessage extends HelpdeskUserMessageTemplate {

	public Asset asset;

	public AssetAlertTechMessage(WOContext context) {
		super(context);
	}
}
