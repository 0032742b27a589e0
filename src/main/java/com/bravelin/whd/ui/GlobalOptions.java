/*
 * Extends the login preference editor with company-wide settings: choices for charset, maximum
 * popup size and password-reset attribute, a demo guard on saving, and a link for changing the log
 * level. The password-attribute labels are rebuilt on each render from the session preference's
 * client custom labels. They line up index by index with passwordAttributeValues.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

/** Allows a user to modify global company-wide settings. */

public class GlobalOptions extends LoginPref {

	public GlobalOptions(WOContext context) {
        super(context);
    }

	public NSArray charsets = MDSUtils.availableCharsets();
	public String aCharset;
	/**
	 * Labels pair by position with maxPopupItemsValues, so "No limit" is stored as the value 1000.
	 */
	public NSArray maxPopupItemsLabels = new NSArray(new String[] { "25", String.valueOf(Preference.DEFAULT_MAX_POPUP_ITEMS), "50", "75", "100", "150", "No limit" });
	public NSArray maxPopupItemsValues = new NSArray(new Integer[]{ new Integer(25), new Integer(Preference.DEFAULT_MAX_POPUP_ITEMS), new Integer(50), new Integer(75), new Integer(100), new Integer(150), new Integer(1000)});
	public NSArray  passwordAttributeLabels = null;
	public NSArray passwordAttributeValues = new NSArray(new Integer[]{ Preference.PASSWORD_RESET_RANDOM, Preference.PASSWORD_RESET_EMAIL, Preference.PASSWORD_RESET_USERNAME, Preference.PASSWORD_RESET_CUSTOM1, Preference.PASSWORD_RESET_CUSTOM2, Preference.PASSWORD_RESET_CUSTOM3, Preference.PASSWORD_RESET_CUSTOM4}); 
	
	public void appendToResponse(WOResponse aResponse, WOContext aContext)
		{
		// Rebuilt before each render, so renamed custom client fields show their current labels.
		// The seven labels must stay in the same order as the seven values.
		passwordAttributeLabels = new NSArray(new String[] { "Random", "E-Mail", "User Name", ((Session)session()).aPreference().clientCustom1Label(), ((Session)session()).aPreference().clientCustom2Label(), ((Session)session()).aPreference().clientCustom3Label(), ((Session)session()).aPreference().clientCustom4Label()});
		super.appendToResponse(aResponse,aContext);
		}// appendToResponse
	
	public WOComponent saveChanges()
		{
		WOComponent nextPage = null;
		// In a demo that is not a live demo, the edits are reverted and a null page is returned.
		// Otherwise the superclass save decides the next page.
		if (AppProperties.isDemo() && AppProperties.isLiveDemo() == false)
			{
			dialogMessage.displayErrorMessage("Global Options cannot be changed for the demo.");
			ec().revert();
			}// if (AppProperties.isDemo()) 
		else nextPage = super.saveChanges();
	    return nextPage;
	    }// saveChanges

	public String urlForLoggerLevelPopup()
		{
		Logger rootLogger = Logger.getRootLogger();
		NSMutableDictionary queryData = new NSMutableDictionary();
		queryData.setObjectForKey(rootLogger, "rootLogger");
		return context().directActionURLForActionNamed
			("LoggerActions/changeLoggerLevel",queryData);
		}// urlForLoggerLevelPopup
	
}// GlobalOptions
