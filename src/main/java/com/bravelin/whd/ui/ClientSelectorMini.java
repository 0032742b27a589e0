/*
 * Lets a user search for clients by last and first name and hands the chosen client back to the
 * parent component through bindings. lookupClient picks the result set. An admin contact gets
 * clients from the locations and/or departments where reporting for others is enabled, merged
 * without duplicates. Anyone else gets one fetch narrowed by subscriber, the deleted flag, the
 * typed names and, for location-limited users, their locations. Bindings are read by hand and
 * cached in fields, and appendToResponse clears some of those caches on each render. addClient
 * writes the chosen client into the selectedClient binding and returns the component found in the
 * addClientAction binding.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class ClientSelectorMini extends DetailComponent {

	// ~ Constructors
	// ====================================================================================================

	public ClientSelectorMini(WOContext context) {
		super(context);
	}

	// ~ Local Logger
	// ========================================================================================

	protected static Logger _logger = LoggerUtils.getLogger(ClientSelectorMini.class);

	// ~ Bindings
	// =========================================================================================================

	private static final String _EC_KEY = "ec";
	private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
	private static final String _SELECTED_CLIENT_KEY = "selectedClient";
	private static final String _ADD_CLIENT_ACTION_KEY = "addClientAction";
	private static final String _LBL_FOR_COL_2_KEY = "lblForCol2";
	private static final String _KEY_PATH_FOR_COL_2_ATTRIBUTE = "keyPathForCol2Attr";

	/**
	 * Returning false stops WebObjects from copying bindings in and out of fields automatically,
	 * so every binding is read or written explicitly through valueForBinding and
	 * setValueForBinding.
	 */
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Clearing these caches before rendering makes each render re-read the editing context,
		// column label and key path from the parent; the dialog message cache is not cleared here
		// and keeps its first value.
		_ecCache = null;
		_lblForCol2 = null;
		_keyPathForCol2Attr = null;
		super.appendToResponse(aResponse, aContext);
	}

	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest, aContext);
	}

	// ~ Properties
	// =========================================================================================================

	private EOEditingContext _ecCache = null;

	/**
	 * Reads the 'ec' binding once per render and falls back to the session's default editing
	 * context when it is unbound; every client fetch in this component runs in the returned
	 * context.
	 */
	public EOEditingContext ec() {
		if (_ecCache == null) {
			_ecCache = (EOEditingContext) valueForBinding(_EC_KEY);
			if (_ecCache == null) {
				_logger.debug("ClientSelectorMini: No 'ec' binding provided; using session-default editing context.");
				_ecCache = session().defaultEditingContext();
			}
		}
		return _ecCache;
	}
	
	
	DialogMessage _dialogMessageObjectCache = null;
	
    /**
     * Uses the bound DialogMessage, or creates a private one when the binding is empty so callers
     * never get null.
     */
    public DialogMessage dialogMessageObject() {
		if (_dialogMessageObjectCache == null) {
			_dialogMessageObjectCache = (DialogMessage) valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
			if(_dialogMessageObjectCache == null) {
				_dialogMessageObjectCache = new DialogMessage();
			}
		}
		return _dialogMessageObjectCache;
	}


	private String _lblForCol2 = null;

	/**
	 * If the binding is unbound the cache stays null, so the binding is asked again on every call.
	 */
	public String lblForCol2() {
		if (_lblForCol2 == null) {
			_lblForCol2 = (String) valueForBinding(_LBL_FOR_COL_2_KEY);
		}
		return _lblForCol2;
	}

	private String _keyPathForCol2Attr = null;

	public String keyPathForCol2Attr() {
		if (_keyPathForCol2Attr == null) {
			_keyPathForCol2Attr = (String) valueForBinding(_KEY_PATH_FOR_COL_2_ATTRIBUTE);
		}
		return _keyPathForCol2Attr;
	}

	/**
	 * True while the search results are shown; lookupClient sets it, and cancelLookup and
	 * addClient clear it.
	 */
	public boolean clientLookup;
	public String lastName;
	public String firstName;
	public WODisplayGroup clientDG = new WODisplayGroup();
	public Client aClientToAdd;

	/**
	 * Serves both as the fetch limit for each query and as the display group's batch size.
	 */
	private static final int _MAX_SEARCH_RESULTS = 100;

	// ~ Actions
	// ===============================================================================================================

	public String attributeForCol2() {
		// aClientToAdd is the row being rendered; a null attribute value becomes an empty string
		// so the second column never prints "null".
		Object attributeForCol2 = aClientToAdd.valueForKeyPath(keyPathForCol2Attr());
		return (attributeForCol2 == null ? "" : attributeForCol2.toString());
	}

	public WOComponent lookupClient() {
		clientLookup = true;
		if (currentClient != null && currentClient.isAdminContact()) {
			NSMutableArray combinedClients = new NSMutableArray();
			NSArray locationClients = new NSArray();
			NSArray departmentClients = new NSArray();

			if (currentClient.reportForOthersEnabledAtLocation()) {
				locationClients = locationSpecificClients();
			}

			if (currentClient.reportForOthersEnabledAtDepartment()) {
				departmentClients = departmentSpecificClients();				
			}
			
			// When both lists have rows, department clients come first and each location client
			// not already present is appended. For example, departments [A, B] and locations [B,
			// C] give [A, B, C], with no overall name sort. Each fetch is capped at 100, so the
			// merge can hold up to 200.
			if(locationClients.count() > 0 && departmentClients.count() > 0) {
				//both are > 0
				combinedClients = departmentClients.mutableClone();
				//Check against department-specific clients
				Enumeration locationClientEnum = locationClients.objectEnumerator();
				while(locationClientEnum.hasMoreElements()) {
					Client locationClient = (Client) locationClientEnum.nextElement();
					if(!MDSUtils.eoArrayContainsEo(departmentClients, locationClient)) {
						combinedClients.addObject(locationClient);
					}
				}
				clientDG.setObjectArray(combinedClients);
			}
			else if(locationClients.count() > 0) {
				clientDG.setObjectArray(locationClients);
			}
			else {
				// Also reached when both lists are empty, including when neither report-for-others
				// option is on, so such an admin contact gets an empty list rather than the base
				// fetch.
				clientDG.setObjectArray(departmentClients);
			}
		} else {
			baseClientFetch();
		}
		
		// Applied on every path, so results are paged 100 at a time.
		clientDG.setNumberOfObjectsPerBatch(_MAX_SEARCH_RESULTS);

		return null;
	}

	/**
	 * Sorts case-insensitively by last name, then first name, caps the fetch at 100 rows and
	 * replaces the display group's contents with the result.
	 */
	public void baseClientFetch() {
		qualifierArray = baseQualifierArray();
		EOAndQualifier fetchQualifier = new EOAndQualifier(qualifierArray);
		NSMutableArray orderings = new NSMutableArray();
		EOSortOrdering s1 = new EOSortOrdering("lastName", EOSortOrdering.CompareCaseInsensitiveAscending);
		orderings.addObject(s1);
		EOSortOrdering s2 = new EOSortOrdering("firstName", EOSortOrdering.CompareCaseInsensitiveAscending);
		orderings.addObject(s2);
		EOFetchSpecification fetchSpec = new EOFetchSpecification("Client", fetchQualifier, orderings);
		fetchSpec.setFetchLimit(_MAX_SEARCH_RESULTS);
		clientDG.setObjectArray(ec().objectsWithFetchSpecification(fetchSpec));
	}

	public NSMutableArray baseQualifierArray() {
		EOQualifier notDeletedQual;

		// The helper calls below append to this shared qualifierArray field, so it must be
		// replaced with a fresh array first or qualifiers from an earlier lookup would pile up.
		qualifierArray = new NSMutableArray();

		// User's subscriber should ALWAYS be included in array.
		addEqualsQualifierToArray("subscriber", ((Session) session()).subscriber());

		// Can't return deleted Clients
		notDeletedQual = EOQualifier.qualifierWithQualifierFormat("(deleted=0) or (deleted=nil)", null);
		qualifierArray.addObject(notDeletedQual);
		
		// Name criteria are added only when the user typed something; with both names null, all
		// non-deleted clients of the subscriber match, up to the limit.
		if (lastName != null) {
			addEqualsOrLikeQualifierToArray("lastName", lastName);
		}

		if (firstName != null) {
			addEqualsOrLikeQualifierToArray("firstName", firstName);
		}

		// A limitTicketView of exactly 1 restricts the search to clients at one of the current
		// user's locations.
		if (currentUser != null && new Integer(1).equals(currentUser.limitTicketView())) {
			addOrQualifierUsingArrayAndAttribute(currentUser.locations(), "location");
		}

		return qualifierArray;
	}

	public NSArray locationSpecificClients() {

		// Start with same qualifierArray as in baseClientFetch
		qualifierArray = baseQualifierArray();

		// TODO Do we need to exclude deleted Locations?
		// Only Clients at Locations for which the current user is an
		// admin contact and for which the reportForOthers option is on.
		addOrQualifierUsingArrayAndAttributeExcludeNil(currentClient.adminContactLocationsWithReportForOthersEnabled(), "location");

		EOAndQualifier fetchQualifier = new EOAndQualifier(qualifierArray);
		NSMutableArray orderings = new NSMutableArray();
		EOSortOrdering s1 = new EOSortOrdering("lastName", EOSortOrdering.CompareCaseInsensitiveAscending);
		orderings.addObject(s1);
		EOSortOrdering s2 = new EOSortOrdering("firstName", EOSortOrdering.CompareCaseInsensitiveAscending);
		orderings.addObject(s2);
		EOFetchSpecification fetchSpec = new EOFetchSpecification("Client", fetchQualifier, orderings);
		fetchSpec.setFetchLimit(_MAX_SEARCH_RESULTS);
		return ec().objectsWithFetchSpecification(fetchSpec);
	}

	public NSArray departmentSpecificClients() {

		// Start with same qualifierArray as in baseClientFetch
		qualifierArray = baseQualifierArray();

		// TODO Do we need to exclude deleted Departments?
		// Only Clients at Departments for which the current user is an
		// admin contact and for which the reportForOthers option is on.
		addOrQualifierUsingArrayAndAttributeExcludeNil(currentClient.adminContactDepartmentsWithReportForOthersEnabled(), "department");

		EOAndQualifier fetchQualifier = new EOAndQualifier(qualifierArray);
		NSMutableArray orderings = new NSMutableArray();
		EOSortOrdering s1 = new EOSortOrdering("lastName", EOSortOrdering.CompareCaseInsensitiveAscending);
		orderings.addObject(s1);
		EOSortOrdering s2 = new EOSortOrdering("firstName", EOSortOrdering.CompareCaseInsensitiveAscending);
		orderings.addObject(s2);
		EOFetchSpecification fetchSpec = new EOFetchSpecification("Client", fetchQualifier, orderings);
		fetchSpec.setFetchLimit(_MAX_SEARCH_RESULTS);
		return ec().objectsWithFetchSpecification(fetchSpec);
	}

	public WOComponent addClient() {
		// Closing the lookup first clears the name fields and query keys before the client is
		// pushed to the parent, and the next page is whatever object the parent bound to
		// addClientAction.
		cancelLookup();
		setValueForBinding(aClientToAdd, _SELECTED_CLIENT_KEY);
		return (WOComponent) valueForBinding(_ADD_CLIENT_ACTION_KEY);
	}
	
	public WOComponent cancelLookup() {
		clientLookup = false;
		// The name keys are removed from the display group's queryMatch as well as from the
		// fields, so no earlier criteria remain.
		clientDG.queryMatch().removeObjectForKey("lastName");
		clientDG.queryMatch().removeObjectForKey("firstName");
		lastName = null;
		firstName = null;
		return null;
	}

	private void _resetSubcomponentBindings() {
		// Unlike cancelLookup, this replaces the display group itself, dropping its fetched
		// objects and batch setting.
		clientDG = new WODisplayGroup();
		clientLookup = false;
		lastName = null;
		firstName = null;
	}
}
