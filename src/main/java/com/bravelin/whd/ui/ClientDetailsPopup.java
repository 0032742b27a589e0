/*
 * Sets up a popup page that shows either client or asset details for a display group and parent
 * object handed to it. The fields are assigned directly by the page that opens it, and each render
 * turns targetType into the two flags and the window title that the template reads.
 */
package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEnterpriseObject;

public class ClientDetailsPopup extends WOComponent {
	public WODisplayGroup detailItemDG;
	public EOEnterpriseObject parentObject;
	public int targetType;
	public static final int CLIENT_TARGET = 1;
	public static final int ASSET_TARGET = 2;
	public boolean assetTarget;
	public boolean clientTarget;
	public String windowName;
	public boolean editMode;
	public boolean firstView;

	public ClientDetailsPopup(WOContext context) {
		super(context);
	}

	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Only targets 1 and 2 are handled; any other value leaves both flags and windowName as
		// they were, which is false and null on a fresh page.
		switch(targetType){
		case CLIENT_TARGET:
			assetTarget = false;
			clientTarget = true;
			windowName="Client Detail";
			break;

		case ASSET_TARGET:
			assetTarget = true;
			clientTarget = false;
			windowName="Asset Detail";
			break;


		}
		super.appendToResponse(aResponse,aContext);
	}

	/**
	 * Returning false means bindings are never pushed into these fields, so they hold only what
	 * the opening page assigns.
	 */
	public boolean synchronizesVariablesWithBindings() { return false; }

}
