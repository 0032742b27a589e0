/*
 * Base WebObjects component for list pages that fill a display group, sort it, filter it and
 * switch between the list and a detail view. buildList fetches into listDG through ec(). The sort
 * methods reorder listDG, and the qualifier helpers add filters to qualifierArray, which callers
 * set up and read. State shared with the Session includes the editing context fallback, the
 * per-context list visibility used on backtracked pages, the current tech and the lookup arrays.
 * Bound values such as ec, detailItemDG and the parent action names are read lazily and cached.
 * The ec cache is dropped after each response unless a subclass uses a nested editing context.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.DialogMessageObjectHolder;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSEODisplayGroup;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.MessageDisplayer;
import com.bravelin.util.MultiECLockManager;
import com.bravelin.util.RowColorGenerator;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOOrQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSPropertyListSerialization;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class ListComponent extends MDSDynamicBindingsComponent implements MessageDisplayer, DialogMessageObjectHolder {

	protected static final String _EC_KEY = "ec";
	protected static Logger _logger =
		LoggerUtils.getLogger(ListComponent.class);
	
	public boolean isNew;
	public String showList;
	public String cancelAction;
	private Boolean _listVisible = null;
	public boolean defaultAction;
	public boolean popupView;
	public WODisplayGroup listDG = new MDSEODisplayGroup();
	public boolean globalAdmin;
	public boolean sortDescending;
	public boolean editMode;
	public NSMutableDictionary listBindings = new NSMutableDictionary();
	public NSMutableDictionary bindings = new NSMutableDictionary();
	/**
	 * Starts out holding only the session subscriber's id under "subscriberId", the same pair that
	 * bindings() builds for fetches.
	 */
	public NSMutableDictionary popupBindings = new NSMutableDictionary(((Session)session()).subscriber().id(), "subscriberId");
	public Tech currentTech = ((Session)session()).currentTech();
	public Preference aPreference = ((Session)session()).aPreference();
	/**
	 * Parsed once when the component is built from the current tech's stored sub-option prefs;
	 * with no tech it parses "{}". updatePrefsDict writes back through it.
	 */
	public NSMutableDictionary prefsDict = (NSMutableDictionary)NSPropertyListSerialization.propertyListFromString(((Session)session()).currentTech() != null ? ((Session)session()).currentTech().subOptionPrefs() : "{}");
	public Subscriber subscriber = ((Session)session()).subscriber();
	public ListPanel listPanel;
	/**
	 * Column header flags for the template; resetColumnHeaders clears all 31 of them at once.
	 */
	public boolean col1, col2, col3, col4, col5, col6, col7, col8, col9, col10;
	public boolean col11, col12, col13, col14, col15, col16, col17, col18, col19, col20;
	public boolean col21, col22, col23, col24, col25, col26, col27, col28, col29, col30, col31;
	public String message;
	public boolean showButton;
	public boolean showMessage;
	public int messageType;
	public NSMutableArray qualifierArray;
	/**
	 * These values are kept in Tech.sortOrder. sort() reads 0 as "sort descending now" and stores
	 * the opposite value for the next call.
	 */
	public static final int SORT_ASCENDING = 1;
	public static final int SORT_DESCENDING = 0;
	// row striping
	public RowColorGenerator rowColorGenerator = new RowColorGenerator();
	// tab panel-related
    public String selectedTabName;
    public int selectedTabIndex;

	/** @TypeInfo String */ protected static final String _DETAIL_ITEM_DG_KEY = "detailItemDG";
	/** @TypeInfo String */ protected static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
	/** @TypeInfo String */ protected static final String _SAVE_ACTION_KEY = "saveAction";
	/** @TypeInfo String */ protected static final String _DELETE_ACTION_KEY = "deleteAction";

     public ListComponent(WOContext context) {
        super(context);
    }

	//====================
	// DialogMessageObjectHolder interface
	//====================
	DialogMessage _dialogMessageObjectCache = null;
	/**
	 * Reads the dialogMessageObject binding the first time only. If the binding is unset, a fresh
	 * DialogMessage is made and cached, so later calls in this component return that same object.
	 */
	public DialogMessage dialogMessageObject() {
		if (_dialogMessageObjectCache == null) {
			_logger.debug("ListComponent (" + this.getClass().getName() +
				"): attempting to pull dialogMessageObject from binding...");
			_dialogMessageObjectCache = (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
			if (_dialogMessageObjectCache == null) {
				_logger.debug("ListComponent (" + this.getClass().getName() +
					"): dialogMessageObject is null.  Creating new...");
				_dialogMessageObjectCache = new DialogMessage();
			}
		}
		return _dialogMessageObjectCache;
	}
	//====================
	// Methods
	//====================

	//====================
	// We take care of determining whether to display the list if the
	// page was backtracked to.
	//====================
	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		// When the session flags the request as a backtracked page, the list is forced visible
		// before super pushes form values. This step only ever sets visibility to true and never
		// hides the list.
		if (((Session)session()).isBacktrackedPage()) {
			_logger.debug("Backtracked page; checking whether list is visible...");
			if (((Session)session()).isListVisible()) {
				setListVisible(true);
				_logger.debug("  List is visible.");
			}
		}
		super.takeValuesFromRequest(aRequest, aContext);
	}

	//====================
	// We take care of storing relevant info in the session when appending to
	// the response.
	//====================
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Restart row striping so each render begins with the same first row color.
		rowColorGenerator.reset();
		// Unless we're nested, discard our editing context.  Otherwise,
		// do NOT discard it!
		if(!usingNestedEditingContext()) {
			// Dropping the cache makes the next ec() call read the binding again. A nested ec is
			// kept so its unsaved edits survive into the next request.
			_ecCache = null;
		}
		((Session)session()).setIsListVisibleForContextId(listVisible(), aContext.contextID());
		super.appendToResponse(aResponse, aContext);
	}

	//====================
	// _ecCache is our cache of the editing context.  We want to
	// try to use the requestor's ec if possible; otherwise, we
	// fall back on using the session's default ec.
	//====================
	private EOEditingContext _ecCache = null;

	/**
	 * Determines whether or not to use a nested editing context.
	 * Defaults to returning 'false'; subclasses should override to
	 * return 'true' if they need a nested ec fetched in 'ec()'
	 * instead of using the ec passed in by the binding.
	 */
	protected boolean usingNestedEditingContext() { return false; }

	/**
	 * Resolution order: the "ec" binding, then the session's default editing context. If
	 * usingNestedEditingContext() is true, the result is wrapped in a child
	 * MDSConflictResolvingEditingContext. The result is cached until appendToResponse clears it.
	 */
	public EOEditingContext ec() {
		if(_ecCache == null) {
			_ecCache = (EOEditingContext)valueForBinding(_EC_KEY);
			if(_ecCache == null) {
				_logger.debug("ListComponent (" +
					this.getClass().getName() + "): No '" + _EC_KEY +
					"' binding provided; using" +
					" session-default editing context.");
				_ecCache = session().defaultEditingContext();
			}

			// If we're supposed to be using a nested editing context, create
			// one!
			if(usingNestedEditingContext()) {
				_ecCache = new MDSConflictResolvingEditingContext(_ecCache,
					"nested from [" + _ecCache.toString() + "]");
				// register the nested ec with the session's lock manager
				((MultiECLockManager.Session)session()).ecLockManager().registerEditingContext(_ecCache);
			}
		}

		return _ecCache;
	}

	/**
	 * Deliberately ignores the value, so a two-way "ec" binding never pushes this component's ec
	 * back into the parent.
	 */
	public void setEc(EOEditingContext dummy) {
		// Do nothing; this prevents setting of object in surrounding context
		// in applications which have this binding in an enclosing context.
	}

	public Tech currentTech() {
		// The session's tech is brought into ec() so that changes such as setSortOrder are saved
		// by ec().saveChanges(). The public currentTech field is filled once at construction and
		// is not this local copy.
		return (Tech)MDSUtils.localInstanceOfObject(ec(), ((Session)session()).currentTech());
	}

	//====================
	// UI Helper Methods
	//====================
	public void clearMessage() {
		showMessage = false;
	};

	/**
	 * The template reads showMessage, message, messageType and showButton; clearMessage only turns
	 * showMessage off and leaves the other values in place.
	 */
	public void displayMessage(String message, int type, boolean showButton) {
		showMessage = true;
		this.message = message;
		this.messageType = type;
		this.showButton = showButton;
	};

	//====================
	// Access Methods
	//====================

	public boolean isAdmin() {
		// Throws if the session has no current tech.
		return ((Session)session()).currentTech().isAdmin();
	};

	public void resetColumnHeaders() {
		col1 = col2 = col3 = col4 = col5 = col6 = col7 = col8 = col9 = col10 = false;
		col11 = col12 = col13 = col14 = col15 = col16 = col17 = col18 = col19 = col20 = false;
		col21 = col22 = col23 = col24 = col25 = col26 = col27 = col28 = col29 = col30 = col31 = false;
	}
	//====================
	// Action Methods
	//====================
	Boolean _defaultAction = null;
	public boolean defaultAction() {
		return defaultAction;
	}

	public void setDefaultAction(boolean newDefaultAction) {
		defaultAction = newDefaultAction;
		if (defaultAction) {
			this.setDefaultAction(false);
		}
	}

	public String showList() {
		return showList;
	}

	public void setShowList(String newShowList) {
		this.showList = newShowList;
	}

	public WOComponent hideDetail() {
		setListVisible(true);
		return null;
	}

	public WOComponent hideDeletedDetail() {
		// The selected object is deleted in the display group's data source, and
		// updateDisplayedObjects drops it from the shown rows. Nothing here calls saveChanges.
		listDG.deleteSelection();
		listDG.updateDisplayedObjects();  // to delete item from list
		setListVisible(true);
		return null;
	}

	public boolean listVisible() {
		// An unset value counts as visible, so a fresh component shows the list.
		if (_listVisible == null) {
			_listVisible = Boolean.TRUE;
		}
		return _listVisible.booleanValue();
	}

	public void setListVisible(boolean newListVisible) {
		this._listVisible = new Boolean(newListVisible);
	}

	public boolean isNew() {
		return isNew;
	}

	public void setIsNew(boolean newIsNew) {
		isNew = newIsNew;
	}

	public WODisplayGroup listDG() {
		return listDG;
	}

	public void setListDG(WODisplayGroup newListDG) {
		listDG = newListDG;
	}

	public boolean globalAdmin() {
		return globalAdmin;
	}

	public void setGlobalAdmin(boolean newGlobalAdmin) {
		globalAdmin = newGlobalAdmin;
	}

	// Sorts by the given keys, toggling direction via the tech's stored sort order
	public void sort(WODisplayGroup aDisplayGroup, String key1, String key2, String key3) {
		// Only key1 follows the chosen direction; key2 and key3 are always ascending tie-breakers,
		// and null keys are skipped.
		NSMutableArray orderings = new NSMutableArray();
		Tech currentTech = currentTech();
		// With a tech, the stored sortOrder decides the direction and is flipped for the next
		// call, so repeated clicks alternate: stored 0 sorts descending and stores 1, then stored
		// 1 sorts ascending and stores 0. With no tech, the direction follows sortDescending as
		// earlier calls such as clientSort left it.
		if ((currentTech == null && sortDescending) || (currentTech != null && currentTech.sortOrder().intValue() == SORT_DESCENDING)) {
			sortDescending = true;
			if (key1 != null) {
				EOSortOrdering s1 = new EOSortOrdering(key1, EOSortOrdering.CompareCaseInsensitiveDescending);
				orderings.addObject(s1);
			}
			if (key2 != null) {
				EOSortOrdering s2 = new EOSortOrdering(key2, EOSortOrdering.CompareCaseInsensitiveAscending);
				orderings.addObject(s2);
			}
			if (key3 != null) {
				EOSortOrdering s3 = new EOSortOrdering(key3, EOSortOrdering.CompareCaseInsensitiveAscending);
				orderings.addObject(s3);
			}
			if (currentTech != null) {
				currentTech.setSortOrder(new Integer(SORT_ASCENDING));
			}
		} else {
			sortDescending = false;
			if (key1 != null) {
				EOSortOrdering s1 = new EOSortOrdering(key1, EOSortOrdering.CompareCaseInsensitiveAscending);
				orderings.addObject(s1);
			}
			if (key2 != null) {
				EOSortOrdering s2 = new EOSortOrdering(key2, EOSortOrdering.CompareCaseInsensitiveAscending);
				orderings.addObject(s2);
			}
			if (key3 != null) {
				EOSortOrdering s3 = new EOSortOrdering(key3, EOSortOrdering.CompareCaseInsensitiveAscending);
				orderings.addObject(s3);
			}
			if (currentTech != null) {
				currentTech.setSortOrder(new Integer(SORT_DESCENDING));
			}
		}
		aDisplayGroup.setSortOrderings(new NSArray(orderings));
		// A batch size of 0 shows every object on one page, so the whole sorted list is visible.
		aDisplayGroup.setNumberOfObjectsPerBatch(0);
		aDisplayGroup.updateDisplayedObjects();
		// Replacing the object array with the sorted displayed objects makes the sorted order the
		// base order for later batching and filtering.
		aDisplayGroup.setObjectArray(aDisplayGroup.displayedObjects());
		// Persists the flipped sortOrder on the tech through the same ec it was localized into.
		this.ec().saveChanges();
	}

	public void clientSort(WODisplayGroup aDisplayGroup, String key1, String key2, String key3) {
		NSMutableArray orderings = new NSMutableArray();
		// Same ordering rules as sort(), but the direction toggles only on this component's
		// sortDescending field and nothing is saved. It starts ascending on the field's default
		// false, so the first call sorts key1 descending.
		if (!sortDescending) {
			if (key1 != null) {
				EOSortOrdering s1 = new EOSortOrdering(key1, EOSortOrdering.CompareCaseInsensitiveDescending);
				orderings.addObject(s1);
			}
			if (key2 != null) {
				EOSortOrdering s2 = new EOSortOrdering(key2, EOSortOrdering.CompareCaseInsensitiveAscending);
				orderings.addObject(s2);
			}
			if (key3 != null) {
				EOSortOrdering s3 = new EOSortOrdering(key3, EOSortOrdering.CompareCaseInsensitiveAscending);
				orderings.addObject(s3);
			}
			this.sortDescending = true;
		} else {
			sortDescending = false;
			if (key1 != null) {
				EOSortOrdering s1 = new EOSortOrdering(key1, EOSortOrdering.CompareCaseInsensitiveAscending);
				orderings.addObject(s1);
			}
			if (key2 != null) {
				EOSortOrdering s2 = new EOSortOrdering(key2, EOSortOrdering.CompareCaseInsensitiveAscending);
				orderings.addObject(s2);
			}
			if (key3 != null) {
				EOSortOrdering s3 = new EOSortOrdering(key3, EOSortOrdering.CompareCaseInsensitiveAscending);
				orderings.addObject(s3);
			}
		}
		aDisplayGroup.setSortOrderings(new NSArray(orderings));
		aDisplayGroup.setNumberOfObjectsPerBatch(0);
		aDisplayGroup.updateDisplayedObjects();
		aDisplayGroup.setObjectArray(aDisplayGroup.displayedObjects());
	}

	public NSDictionary bindings() {
		// A new dictionary is built on each call from the session subscriber, so fetches always
		// see the current subscriber id.
		return new NSDictionary(((Session)session()).subscriber().id(), "subscriberId");
	}

	public void buildList(String entity, String fetchspec, int batchSize) {
		// The named fetch specification on the entity is run in ec() with the subscriberId
		// binding. Its results replace listDG's objects, and batchSize then sets how many rows
		// show per page.
		listDG.setObjectArray(MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(this.ec(), entity, fetchspec, this.bindings()));
		listDG.setNumberOfObjectsPerBatch(batchSize);
	}

	public boolean editMode() {
		return editMode;
	}

	public void setEditMode(boolean newEditMode) {
		editMode = newEditMode;
	}

	public WOComponent toggleMode() {
		if (editMode) {
			setEditMode(false);
		} else {
			setEditMode(true);
		}
		return null;
	}

	public String cancelAction() {
		return cancelAction;
	}

	public void setCancelAction(String newCancelAction) {
		cancelAction = newCancelAction;
	}

	public WOComponent parentCancel() {
		// Unsaved edits in ec() are reverted before the parent's cancel action runs, so the parent
		// never sees them.
		this.ec().revert();
		performParentAction(this.cancelAction());
		return null;
	}

	// Helper methods
	public WOComponent parentNext() {
		performParentAction("nextItem");
		return null;
	}

	public WOComponent parentPrevious() {
		performParentAction("previousItem");
		return null;
	}

	/**
	 * qualifierArray is never created here; callers must set it to a mutable array before using
	 * any add*Qualifier* helper. Both the field and the value are passed as format arguments, in
	 * that order.
	 */
	public void addEqualsQualifierToArray(String searchField, Object value) {
		NSMutableArray args = new NSMutableArray();
		args.addObject(searchField);
		args.addObject(value);
		EOQualifier qual = EOQualifier.qualifierWithQualifierFormat("%@ = %@", args);
		qualifierArray.addObject(qual);
	}

	public void addAsteriskedEqualsOrLikeQualifierToArray(String searchField, String value) {
		// The value is passed through MDSUtils.wrapWithAsterisks before the equals-or-like
		// qualifier is built; the next helper uses MDSUtils.appendAsterisk instead.
		qualifierArray.addObject(MDSUtils.equalsOrLikeQualifier(searchField, MDSUtils.wrapWithAsterisks(value)));
	}

	public void addEqualsOrLikeQualifierToArray(String searchField, String value) {
		qualifierArray.addObject(MDSUtils.equalsOrLikeQualifier(searchField, MDSUtils.appendAsterisk(value)));
	}

	/**
	 * One equality qualifier is made for each array element, plus an "attribute = nil" test, and
	 * all are ORed together. For example, [a, b] gives attribute = a OR attribute = b OR attribute
	 * = nil. An empty array leaves only the nil test.
	 */
	public void addOrQualifierUsingArrayAndAttribute(NSArray array, String attribute) {
		NSMutableArray qualArray = new NSMutableArray();
		for (Enumeration enumerator = array.objectEnumerator();enumerator.hasMoreElements();) {
			Object attributeObject = enumerator.nextElement();
			NSArray args = new NSArray(attributeObject);
			EOQualifier qual = EOQualifier.qualifierWithQualifierFormat(attribute + " = %@", args);
			qualArray.addObject(qual);
		}
		EOQualifier nilQual = EOQualifier.qualifierWithQualifierFormat(attribute + "= nil", new NSArray());
		qualArray.addObject(nilQual);
		EOOrQualifier orQual = new EOOrQualifier(qualArray);
		qualifierArray.addObject(orQual);
	}

	/**
	 * Same as above without the nil test, so rows with no value are not matched; an empty array
	 * yields an OR with no members.
	 */
	public void addOrQualifierUsingArrayAndAttributeWithNoNil(NSArray array, String attribute) {
		NSMutableArray qualArray = new NSMutableArray();
		for (Enumeration enumerator = array.objectEnumerator();enumerator.hasMoreElements();) {
			Object attributeObject = enumerator.nextElement();
			NSArray args = new NSArray(attributeObject);
			EOQualifier qual = EOQualifier.qualifierWithQualifierFormat(attribute + " = %@", args);
			qualArray.addObject(qual);
		}
		EOOrQualifier orQual = new EOOrQualifier(qualArray);
		qualifierArray.addObject(orQual);
	}

	public void updatePrefsDict(String value, String key) {
		// The value is written only when the key is missing or holds a different string, so
		// repeated calls with the same value cause no save. With no current tech the dictionary
		// changes in memory but nothing is stored.
		if (prefsDict.objectForKey(key) == null || ((String)prefsDict.objectForKey(key)).equals(value) == false) {
			prefsDict.setObjectForKey(value, key);
			Tech tech = currentTech();
			if (tech != null) {
				tech.updateSubOptionPrefs(prefsDict);
				this.ec().saveChanges();
			}
		}
	}

	public Tech currentUser() {
		return currentTech();
	}

	public WOComponent logout() {
		LogoutPage nextPage = (LogoutPage)pageWithName("LogoutPage");
		nextPage.preference = ((Session)session()).aPreference();
		return nextPage;
	}

	public String logoutText() {
		// Uses the tech captured when the component was built, not the ec-local copy from
		// currentTech().
		return "Logout " + currentTech.firstInitialAndLastName();
	}

	public NSArray ldapConnectionArray() {
		return ((Session)session()).ldapConnectionArray();
	}

	public NSArray techArray() {
		return ((Session)session()).techArray();
	}

	public NSArray locationArray() {
		return ((Session)session()).locationArray();
	}

	public NSArray locationGroupArray() {
		return ((Session)session()).locationGroupArray();
	}

	public NSArray techGroupArray() {
		return ((Session)session()).techGroupArray();
	}

	public NSArray modelArray() {
		return ((Session)session()).modelByManufacturerArray();
	}

	public NSArray manufacturerArray() {
		return ((Session)session()).manufacturerArray();
	}

	public NSArray departmentArray() {
		return ((Session)session()).departmentArray();
	}

	public NSArray departmentGroupArray() {
		return ((Session)session()).departmentGroupArray();
	}

	public NSArray assetTypeArray() {
		return ((Session)session()).assetTypeArray();
	}

	public NSArray warrantyTypeArray() {
		return ((Session)session()).warrantyTypeArray();
	}

	public NSArray assetStatusArray() {
		return ((Session)session()).assetStatusArray();
	}

	public NSArray leaseTypeArray() {
		return ((Session)session()).leaseTypeArray();
	}

	public NSArray vendorArray() {
		return ((Session)session()).vendorArray();
	}

	public NSArray statusTypesArray() {
		return ((Session)session()).statusTypeArray();
	}

	public NSArray priorityTypesArray() {
		return ((Session)session()).priorityTypeArray();
	}

	public NSArray problemTypeArray() {
		return ((Session)session()).problemTypeArrayForCurrentTech();
	}

	public NSArray allProblemTypesArray() {
		return ((Session)session()).allProblemTypeArray();
	}

	public NSArray billingRateArray() {
		return ((Session)session()).billingRateArray();
	}

	public NSArray billingTermArray() {
		return ((Session)session()).billingTermArray();
	}

	public NSArray activeStatusTypes() {
		return ((Session)session()).activeStatusTypes();
	}

	public NSArray listFilterStatusTypes() {
		return ((Session)session()).listFilterStatusTypes();
	}

	private WODisplayGroup _detailItemDG = null;
	public WODisplayGroup detailItemDG() {
		// Cached only once it is non-null; an unbound detailItemDG is looked up again on every
		// call. saveAction and deleteAction below follow the same rule.
		if (_detailItemDG == null) {
			_detailItemDG = (WODisplayGroup)valueForBinding(_DETAIL_ITEM_DG_KEY);
		}
		return _detailItemDG;
	}

	private String _saveAction = null;
	public String saveAction() {
		if (_saveAction == null) {
			_saveAction = (String)valueForBinding(_SAVE_ACTION_KEY);
		}
		return _saveAction;
	}

	private String _deleteAction = null;
	public String deleteAction() {
		if (_deleteAction == null) {
			_deleteAction = (String)valueForBinding(_DELETE_ACTION_KEY);
		}
		return _deleteAction;
	}

	public WOComponent parentDelete() {
		// Asks the parent to run the action named by the deleteAction binding; this component
		// deletes and saves nothing itself.
		performParentAction(this.deleteAction());
		return null;
	}
}
