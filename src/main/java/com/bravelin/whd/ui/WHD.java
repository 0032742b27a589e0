/*
 * Home page component that picks one of six named tabs, renders it, and keeps the choice in the
 * tech's sub-option preferences under the HOME key. The constructor seeds the tab from that saved
 * value. appendToResponse lets two one-shot flags override it for a single response and then
 * clears them. saveSelectedTab writes the tab back, and every tab change passes through
 * _setSelectedTab, which keeps techs without message rights off the Messages tab.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.MultiECLockManager;
import com.bravelin.util.ResettableComponent;
import com.bravelin.util.license.ActionKey;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;

public class WHD extends ListComponent {
	
	public WHD( WOContext context ) {
		super( context );
		
		// Relies on prefsDict, and for a saved Messages tab on currentTech, being usable once
		// super(context) returns; with no saved value the page opens on My Tickets.
		String homePref = ( String ) prefsDict.objectForKey( WHD._SELECTED_TAB_PREFDICT_KEY );
		if ( homePref == null ) {
			_setSelectedTab( WHD.MY_TICKETS );
		}
		else {
			_setSelectedTab( homePref );
		}
		
	}

	// Variables
	public String componentName;
    public boolean viewSpecificTicket = false; // when set, overrides the saved home tab preference for the next response
    private static final String _SELECTED_TAB_PREFDICT_KEY  = "HOME";
    public ResettableComponent currentResettableComponent;
	
    /**
     * Make 'selectedTabName' the given tab unless the User can't make it active because he doesn't have 
     * permission to view that feature.  If the User doesn't have that permission, resort to the base default, "My Tickets".
     */
    private void _setSelectedTab( String name ) {
		// A null name leaves selectedTabName as it was, so a missing value never clears the tab.
		if ( name != null ) {
			// Only the Messages tab is checked against a permission; any other string, even one
			// not in tabs(), is taken as it is.
			if ( WHD.MESSAGES.equals( name ) ) {
				if ( currentTech.allowTechCreateTechMessagesBoolean() ) {
					selectedTabName = name;
				}
				else {
					selectedTabName = WHD.MY_TICKETS;
				}
			}
			else {
				selectedTabName = name;
			}
		}
	}

	@Override
	public void appendToResponse( WOResponse aResponse, WOContext aContext ) {
		if ( viewSpecificTicket ) {
			String homePref = ( String ) prefsDict.objectForKey( WHD._SELECTED_TAB_PREFDICT_KEY );
			// A specific ticket shows only under a ticket list tab: a saved Group Tickets home is
			// kept, and any other saved home, such as My Calendar, falls back to My Tickets.
			if ( WHD.MY_TICKETS.equals( homePref ) || WHD.GROUP_TICKETS.equals( homePref ) ) {
				_setSelectedTab( homePref );
			}
			else {
				_setSelectedTab( WHD.MY_TICKETS );
			}
		}
		// Checked after the ticket rule, so My Account wins when both flags are set.
		if ( ( ( Session ) session() ).isMyAccountSelected ) {
			_setSelectedTab( WHD.MY_ACCOUNT );
		}
		super.appendToResponse( aResponse, aContext );
		// Both flags are cleared only after rendering, so each override lasts exactly one
		// response.
		viewSpecificTicket = false;
		( ( Session ) session() ).isMyAccountSelected = false;
	}
	
	private NSMutableDictionary _titlesDict = null;
	public NSMutableDictionary titlesDict() {
		// Built on first use from the session's translations and reused for the life of this
		// component, keyed by the tab-name constants.
		if ( _titlesDict == null ) {
			NSMutableDictionary translationDict = ( ( Session ) session() ).translationDict();
			_titlesDict = new NSMutableDictionary();
			_titlesDict.setObjectForKey( translationDict.objectForKey( "helpMsg.home.myTickets" ), WHD.MY_TICKETS );
			_titlesDict.setObjectForKey( translationDict.objectForKey( "helpMsg.home.myCalendar" ), WHD.MY_CALENDAR );
			_titlesDict.setObjectForKey( translationDict.objectForKey( "helpMsg.home.groupTickets" ), WHD.GROUP_TICKETS );
			_titlesDict.setObjectForKey( translationDict.objectForKey( "helpMsg.home.myAccount" ), WHD.MY_ACCOUNT );
			_titlesDict.setObjectForKey( translationDict.objectForKey( "helpMsg.home.messages" ), WHD.MESSAGES );
			_titlesDict.setObjectForKey( translationDict.objectForKey( "helpMsg.home.recentTickets" ), WHD.RECENT_TICKETS );
		}
		return _titlesDict;
	}
	public NSArray tabs() {
		// The array order is the tab order. The last entry is the plain Messages name only for
		// techs allowed to create messages; otherwise it is an HTML anchor that opens the messages
		// view in a pop-up window.
		return new NSArray( new String[] { WHD.MY_TICKETS, WHD.RECENT_TICKETS, WHD.GROUP_TICKETS, WHD.MY_CALENDAR, WHD.MY_ACCOUNT, _messagesStr() } );
	}
	private String _messagesStr() {
		String messagesStr;
		// Reads the tech from the session, while _messagesPopupLink and disableMessagesLink use
		// the inherited currentTech field.
		if ( ( ( Session ) session() ).currentTech().allowTechCreateTechMessagesBoolean() ) {
			messagesStr = WHD.MESSAGES;
		}
		else {
			messagesStr = _messagesPopupLink();
		}
		return messagesStr;
	}
	private String _messagesPopupLink() {
		String url = _messagesUrlForTech( currentTech );
		return new StringBuilder()
			.append( "<A target=\"MessageWindow\" onClick=\"window.open('" ).append( url ).append( "','MessageWindow','toolbar=no,location=no,status=no,menubar=no,resizable=yes,scrollbars=yes,width=475,height=500'); return false\" href=\"javascript:;\">" )
			.append( WHD.MESSAGES )
			.append( "</A>" )
			.toString();
	}
	private String _messagesUrlForTech( Tech tech ) {
		Preference preference = tech.preference();
		ActionKey messagesAction = new ActionKey();
		// The action key carries the tech's primary key and the license name, and its string form
		// becomes the action query parameter of the MessageActions/view direct action URL.
		messagesAction.setAction( MDSDatabaseUtils.primaryKeyForObject( tech ).intValue(), preference.licenseName() );
		NSDictionary queryDict = new NSDictionary( messagesAction.toString(), "action" );
		String url = preference.directActionUrlForAction( "MessageActions/view", queryDict );
		return url;
	}
	public boolean disableMessagesLink() {
		return ! currentTech.allowTechCreateTechMessagesBoolean();
	}
	public static final String MY_TICKETS     = "My Tickets";
    public static final String MY_CALENDAR    = "My Calendar";
    public static final String GROUP_TICKETS  = "Group Tickets";
    public static final String MY_ACCOUNT     = "My Account";
    public static final String MESSAGES       = "Messages";
    public static final String RECENT_TICKETS = "Recent Tickets";

    private EOEditingContext _selectedTabEc = null;
    private Tech _localInstanceOfCurrentTech = null;
    
    public WOComponent saveSelectedTab() {
    	// Made once per component and registered with the session's lock manager, with the tech
    	// copied into it so the save below commits through this context.
    	if ( _selectedTabEc == null ) {
    		_selectedTabEc =  new MDSConflictResolvingEditingContext( "SelectedTabEc" );
    		( ( MultiECLockManager.Session ) session() ).ecLockManager().registerEditingContext( _selectedTabEc );
    		_localInstanceOfCurrentTech = ( Tech ) MDSUtils.localInstanceOfObject( _selectedTabEc, currentTech );
    	}
    	String key = WHD._SELECTED_TAB_PREFDICT_KEY;
    	String value = selectedTabName;
		// Saves only when no HOME value is stored yet or it differs from the current tab, so
		// re-saving the same tab writes nothing.
		if ( prefsDict.objectForKey( key ) == null || ! ( ( String ) prefsDict.objectForKey( key ) ).equals( value ) ) {
			prefsDict.setObjectForKey( value, key );
			_localInstanceOfCurrentTech.updateSubOptionPrefs( prefsDict );
			_selectedTabEc.saveChanges();
		}
		// reset the current component
		currentResettableComponent = null;
    	return null;
    }

}
