package com.bravelin.whd.ui;

import com.bravelin.whd.Session;
import com.bravelin.whd.importer.AssetImporter;
import com.bravelin.whd.importer.HelpDeskImporter;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

public class AssetImport extends DetailComponent {

	public HelpDeskImporter helpDeskImporter = null;

	/**
	 * Constructor
	 */
	public AssetImport(WOContext context) {
		super(context);
	}


	/***************************************************************************
	* Overrides the WOComponent appendToResponse method to create the asset
	* importer for the session's preference and tech on first use.
	*
	* @param aResponse - The WOResponse for this context.
	* @param aContext - The current WOContext
	***************************************************************************/
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Created once per component instance and kept across renders. It uses the session's
		// preference and tech at the time of the first render.
		if (helpDeskImporter == null) {
			helpDeskImporter = new AssetImporter(((Session)session()).aPreference(),((Session)session()).currentTech());
		}
		super.appendToResponse(aResponse, aContext);
	}

}
