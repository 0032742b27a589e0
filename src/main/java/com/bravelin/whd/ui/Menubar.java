/*
 * Drives the application's menu bar by deciding which tabs are visible from session preferences
 * and the current tech's permission flags, and provides the My Account and logout actions. Flags
 * are Integers where only 1 means enabled, so null or any other value counts as off.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

public class Menubar extends DetailComponent {
	
	public boolean locationsSelected;
	public WOComponent nextPage;
	public String divType;
	
	public MDSUtils.BrowserInfo browserInfo;
	
	public boolean viewSpecificTicket = false;

	public Menubar(WOContext context) {
		super(context);
	}

	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Browser info is recomputed on every render, and viewSpecificTicket is reset after
		// rendering so it applies to only one response.
		browserInfo = MDSUtils.browserInfo(aContext.request());
		super.appendToResponse(aResponse, aContext);
		viewSpecificTicket = false;
	}
	
	public boolean synchronizesVariablesWithBindings() { return false; }
	
	/**
	 * The Preferences page is created once, when this component is constructed.
	 */
	private WOComponent preferencesPage =  pageWithName("Preferences");
	

	/**
	 * Parts needs billing turned on in preferences and also either an admin or the tech's
	 * part-edit permission.
	 */
	public boolean partsTabVisible() {
		return new Integer(1).equals( ((Session)session()).aPreference().billingEnabled() )
		&& ( currentTech.isAdmin() || new Integer(1).equals( currentTech().allowTechPartEdit() ) );
	}

	public boolean locationsTabVisible() {
		return currentTech.isAdmin() || new Integer(1).equals( currentTech().allowTechLocationEdit() );
	}

	public boolean reportsTabVisible() {
		return currentTech.isAdmin() || new Integer(1).equals( currentTech().allowTechReports() );
	}

	public boolean techsTabVisible() {
		return currentTech.isAdmin() || new Integer(1).equals( currentTech().allowTechViewTechs() );
	}
	
	public boolean assetsVisible() {
		// Unlike the other tabs, assets gives admins no bypass; both the preference and the tech's
		// flag must be 1.
		return new Integer(1).equals(((Session)session()).aPreference().useAssets())
		&& new Integer(1).equals(currentTech.allowTechViewAssets());
	}

	public WOComponent goMyAccount() {
		// Reverting discards any unsaved edits in the editing context before switching to the Home
		// tab.
		ec().revert();
		selectedTabName = "Home";
		((Session)session()).isMyAccountSelected = true;
		return null;
	}

	public WOComponent logout() {
		LogoutPage nextPage = (LogoutPage)pageWithName("LogoutPage");
		nextPage.preference = ((Session)session()).aPreference();
		return nextPage;
	}

	/*=====
	Menubar indexes

	Home Page			1
	Tickets Page			2
	Techs Page			3
	Customers Page		4
	Assets Page			5
	Parts Page			6
	Locations Page		7
	FAQs Page			8
	Reports Page		9
	Preferences Page		10
	=====*/
	
	public static final int HOME_INDEX		= 1;
	public static final int TICKETS_INDEX		= 2;
	public static final int TECHS_INDEX		= 3;
	public static final int CLIENTS_INDEX		= 4;
	public static final int ASSETS_INDEX		= 5;
	public static final int PARTS_INDEX		= 6;
	public static final int LOCATIONS_INDEX	= 7;
	public static final int FAQS_INDEX		= 8;
	public static final int REPORTS_INDEX	= 9;
	public static final int PREFERENCES_INDEX	= 10;
	
	public boolean testMode() {
		return AppProperties.isTestMode();
	}
	
	public boolean sqlDebugMode() {
		return Application.sqlDebug();
	}
	
}
