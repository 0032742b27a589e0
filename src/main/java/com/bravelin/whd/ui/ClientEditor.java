/*
 * Chooses which client-management sub-panel this WebObjects component embeds (search, client
 * details, import or LDAP configuration) and remembers the choice under the "Clients" preference
 * key. The constructor restores the last choice through selectSubOption, and each go method
 * switches to its panel, marks one column flag, stores the panel's component name and records its
 * code 1 to 4. awake recomputes on each request whether the session's subscriber has active LDAP
 * connections.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;

import org.apache.log4j.Logger;

public class ClientEditor extends ListComponent {
    protected static Logger _logger = LoggerUtils.getLogger(ClientEditor.class);
    public boolean defaultAction;
    public String componentName;
    public boolean hasActiveLdapConnections;
    public DialogMessage dialogMessage = new DialogMessage();

    public ClientEditor(WOContext c) {
	super(c);
	selectSubOption();
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
	super.appendToResponse(aResponse, aContext);
    }

    public void awake() 
    {
	NSArray activeLdapConnections = ((Session)session()).aPreference().subscriber().activeLdapConnections();
	// A null list and an empty list both leave the flag false.
	if ((activeLdapConnections != null) && (activeLdapConnections.count() > 0))
	    {
		hasActiveLdapConnections = true;
	    }
	else 
	    {
		hasActiveLdapConnections = false;
	    }
    }	


    public void selectSubOption() {
	if (prefsDict.objectForKey("Clients") != null) {
	    // The stored string is parsed as an integer, so a non-numeric value throws
	    // NumberFormatException here.
	    switch(Integer.valueOf((String)prefsDict.objectForKey("Clients")).intValue()) {
	    case 1:
		goClientSearch();
		break;
	    case 2:
		goNewClient();
		break;
	    case 3:
		goClientImport();
		break;
	    case 4:
		goLdap();
		break;
	    // Any unknown code, for example "7", falls back to the search panel, which also rewrites
	    // the preference to "1".
	    default:
		goClientSearch();
		break;
	    }
	}
	else {
	    goClientSearch();
	}
    }

    public boolean defaultAction() {
	return defaultAction;
    }
    
    public void setDefaultAction(boolean newDefaultAction) {
	defaultAction = newDefaultAction;
    }
    
    public WOComponent goClientSearch() {
	resetColumnHeaders();
	col1 = true;
	setComponentName("ClientSearch");
	setDefaultAction(true);
	updatePrefsDict("1", "Clients");
	// Returning null from an action makes WebObjects redisplay the current page, now embedding the
	// newly named panel.
	return null;
    }
    
    public WOComponent goNewClient() {
	resetColumnHeaders();
	col2 = true;
	setComponentName("ClientDetails");
	setDefaultAction(true);
	updatePrefsDict("2", "Clients");
	return null;
    }
    
    public String componentName() {
	return componentName;
    }

    public void setComponentName(String newComponentName) {
	componentName = newComponentName;
    }

    public WOComponent syncWithLDAP() {
	SyncWithLDAP nextPage = (SyncWithLDAP) pageWithName("SyncWithLDAP");
	nextPage.setLdapConnection(null);
	// The same DialogMessage instance is handed over, so messages the next page sets land in this
	// component's object.
	nextPage.setDialogMessage(this.dialogMessage);
	return nextPage;
    }

    public WOComponent goClientImport() {
	resetColumnHeaders();
	col3 = true;
	setComponentName("ClientImport");
	setDefaultAction(true);
	updatePrefsDict("3", "Clients");
	return null;
    }

    public WOComponent goLdap() {
	resetColumnHeaders();
	col4 = true;
	setComponentName("LdapConfigListPanel");
	setDefaultAction(true);
	updatePrefsDict("4", "Clients");
	return null;
    }
}
