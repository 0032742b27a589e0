/*
 * Holds the per-user state of one web session: who is logged in, the subscriber and preference
 * they work under, and lookup lists fetched on demand for that subscriber. Each request passes
 * through awake, which takes the session's editing-context lock once and asks RefreshFlagHandler
 * to check this subscriber's id, and through sleep, which gives the lock back. Editing contexts
 * are created on first use and registered with a single MultiECLockManager, so locking that
 * manager covers them together; terminate unlocks it and unregisters them. The lookup accessors
 * keep their fetch results in fields that refreshArrays, refreshColumnSets and
 * refreshStatusTypeArray set back to null, so the next call fetches again.
 */
package com.bravelin.whd;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MultiECLockManager;
import com.bravelin.util.TranslationDictionary;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WOSession;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimeZone;
import com.webobjects.foundation.NSTimestamp;
import com.webobjects.foundation.NSTimestampFormatter;
import com.webobjects.jspservlet.WOServletContext;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Implements the lock manager's session interface so its editing contexts are locked per request,
 * and RefreshFlagListener so RefreshFlagHandler can call performRefresh for this subscriber.
 */
public class Session extends WOSession implements MultiECLockManager.Session, RefreshFlagListener {

    private Logger _logger = LoggerUtils.getLogger(Session.class);

    /**
     * True between the lock taken in awake and the unlock in sleep or terminate; it stops the
     * manager being locked twice, or unlocked when this session never locked it.
     */
    private boolean _hasSessionLockedLockManager;

    public Integer viewTicketId = null;
    public JobTicket viewTicketObject = null;
    public Boolean resolveTicket = null;
    public boolean takeSurvey = false;
    public Integer subscriberIdFromDirectAction = null;

    public Boolean trueBoolean = new Boolean(true);
    public Boolean falseBoolean = new Boolean(false);
    public boolean quickTicket;

    public Number surveyResponseMaxDisplay;
    public int columnCount;
    public int ticketColumnCount;
    public boolean useDepartments;
    public boolean useRooms;

    public JobTicket aJobTicket;
    public WODisplayGroup listDG = new WODisplayGroup();
    public Preference aPreference;
    public Asset aAsset;
    public boolean demoMode;
    public int things;
    public boolean demoOver;
    public boolean clientDemo;
    /**
     * Taken from defaultEditingContext, so ec and the session's default context are the same
     * object, already registered with the lock manager.
     */
    public EOEditingContext ec = defaultEditingContext();
    public NSTimestamp reportStartDate;
    public String purchaseOrderNumber;
    /**
     * The server's default time zone at the moment the session is created.
     */
    public NSTimeZone tz = NSTimeZone.defaultTimeZone();
    /**
     * Formats dates as two-digit month, day and year separated by slashes.
     */
    public NSTimestampFormatter dateFormat = new NSTimestampFormatter("%m/%d/%y");
    public boolean validLicense;
    public String licenseError;
    public NSMutableDictionary bindings = new NSMutableDictionary();
    public Subscriber subscriber;
    public boolean isMyAccountSelected;
    public Number subscriberId;
    public boolean partsSelected;
    public Number messageViewerState = null;
    public boolean clientMessagesViewed;

    public NSMutableDictionary sortSelections = new NSMutableDictionary();
    /**
     * Created on the first call and kept for the session; setTranslationDictionary replaces it,
     * and the default is never loaded once a dictionary has been set.
     */
    public TranslationDictionary translationDictionary() {
    	if (_translationDictionary == null)
    		_translationDictionary = LocalizationUtils.translationDictionaryForRequest(null);  //  note that we're passing null to grab a default translation dict from the localizations
    	return _translationDictionary;
    }
    //  we can call this to manually associate a translation dictionary with this session.
    public void setTranslationDictionary(TranslationDictionary newDictionary) {
    	_translationDictionary = newDictionary;
    }
    private TranslationDictionary _translationDictionary;
    /**
     * Returns the substitution dictionary of whichever translation dictionary is current, loading
     * the default one first if none has been set.
     */
    public NSMutableDictionary translationDict() {
    	return translationDictionary().dictWithSubstitutions();
    }

    /**
     * Ensures awake registers this session with RefreshFlagHandler only once, however many
     * requests it serves.
     */
    private boolean _refreshFlagHandlerHasBeenSet = false;
    /**
     * Filled in awake the first time a subscriber is known and not changed after that, since awake
     * only sets it while it is null.
     */
    private Number _subscriberId;
    /**
     * Called back as a RefreshFlagListener; drops the cached lookup lists through refreshArrays so
     * later accessor calls fetch fresh rows.
     */
    public void performRefresh() {
    	_logger.debug("  Session.performRefresh(): Invalidating all objects in session ec...");
    	refreshArrays();
    }
    /**
     * Always reports the current page as not backtracked.
     */
    public boolean isBacktrackedPage() {
    		return false;
    }

    /** Whether the list is visible; always false. **/
    public boolean isListVisible() {
    	return false;
    }
    /** Does nothing. **/
    public void setIsListVisibleForContextId(boolean isVisible, String contextId) {
    }
    
    /**
     * Locks before super.awake so the editing contexts stay locked for the whole request; the flag
     * means a second awake without an intervening sleep does not lock again.
     */
    @Override
    public void awake() {
		if ( ! _hasSessionLockedLockManager) {
			ecLockManager().lock();
			_hasSessionLockedLockManager = true;
		}
    	super.awake();
    	// Until a preference or subscriber is set, subscriber() returns null and the refresh steps
    	// below are skipped; they begin on the first request after one is set.
    	if (_subscriberId == null && subscriber() != null)
    		_subscriberId = subscriber().id();
    	if (_subscriberId != null) {
    		if ( ! _refreshFlagHandlerHasBeenSet) {
    			// Registers this session as a listener for the subscriber id under the name
    			// Session; the guard above keeps it to one registration per session.
    			RefreshFlagHandler.addToRefreshFlagListeners("Session", this, _subscriberId);
    			_refreshFlagHandlerHasBeenSet = true;
    		}
    		try {
    			// Runs on each awake with a known subscriber id, always after registration, so
    			// this session's listener is already in place when the check runs.
    			RefreshFlagHandler.refreshForSubscriberId(_subscriberId);
    		} catch (ExceptionInInitializerError e) {
    			if (e.getCause() instanceof RuntimeException)
    				throw (RuntimeException)e.getCause();
    			else {
    				_logger.debug(e,e);
    				_logger.debug("Caused by: " + e.getCause(), e.getCause());
    				throw new RuntimeException(e.getCause().toString(), e);
    			}
    		}
    	}
    }
    
    //  unlock errors are logged rather than thrown so that super.sleep() still runs
    @Override
    public void sleep() {
        try {
            if(_hasSessionLockedLockManager){
                ecLockManager().unlock();
                _hasSessionLockedLockManager = false;
            }
        } catch (Throwable t) {
            _logger.error("ERROR in Session.sleep(): " + t, t);
        }
        super.sleep();
    }
    
    /**
     * Gives back a lock still held, then unregisters both editing contexts and nulls them; a later
     * call to either context accessor would create and register a fresh context.
     */
    @Override
    public void terminate() {
    	if (_hasSessionLockedLockManager) { 
    		ecLockManager().unlock();
            _hasSessionLockedLockManager = false;
    	}
    	if (_defaultEditingContext != null) {
    		ecLockManager().unregisterEditingContext(_defaultEditingContext);
    		_defaultEditingContext = null;
    	}
    	if (_tempDefaultEditingContext != null) {
    		ecLockManager().unregisterEditingContext(_tempDefaultEditingContext);
    		_tempDefaultEditingContext = null;
    	}
    	super.terminate();
    }

    private MultiECLockManager _multiECLockManager;
    /**
     * One manager per session, created on first use; both context accessors register what they
     * create with it, so lock and unlock act on those contexts as a group.
     */
    public MultiECLockManager ecLockManager() {
    	if (_multiECLockManager == null)
    		_multiECLockManager = new MultiECLockManager();
    	return _multiECLockManager;
    }    

    private EOEditingContext _defaultEditingContext;
    private EOEditingContext _tempDefaultEditingContext;

    @Override
    public EOEditingContext defaultEditingContext() {
    	if (_defaultEditingContext == null) {
    		_defaultEditingContext = new MDSConflictResolvingEditingContext("sessionDefaultEc");
    		ecLockManager().registerEditingContext(_defaultEditingContext);
    	}
    	return _defaultEditingContext;
	}

    /**
     * A second, separate context for the session, created and registered the same way under the
     * name tempSessionDefaultEc; terminate unregisters it too.
     */
    public EOEditingContext tempDefaultEditingContext() {
    	if (_tempDefaultEditingContext == null) {
    		_tempDefaultEditingContext = new MDSConflictResolvingEditingContext("tempSessionDefaultEc");
    		ecLockManager().registerEditingContext(_tempDefaultEditingContext);
    	}
    	return _tempDefaultEditingContext;
	}

    public Session() {
    	super();
   		_hasSessionLockedLockManager = false;
		// Removing the undo manager means changes in the session's default context keep no undo
		// history.
		defaultEditingContext().setUndoManager(null);
		// Demo mode comes from the application properties; demo-over and client-demo start false
		// and things starts at 10.
		setDemoMode(AppProperties.isDemo());
		setDemoOver(false);
		setClientDemo(false);
		Calendar myCalendar = new GregorianCalendar();
		myCalendar.setTime(new Date());
		int year = myCalendar.get(Calendar.YEAR), month = myCalendar.get(Calendar.MONTH);
		Calendar reportCalendar = new GregorianCalendar();
		reportCalendar.set(year, month, 1);
		setThings(10);
    }

    public JobTicket aJobTicket() {
    	return aJobTicket;
    }

    public void setAJobTicket(JobTicket newJobTicket) {
    	aJobTicket = newJobTicket;
    }

    public Asset aAsset() {
    	return aAsset;
    }

    public void setAAsset(Asset newAsset) {
    	aAsset = newAsset;
    }

    public Preference aPreference() {
    	return aPreference;
    }

    /**
     * Setting the preference resets the timeout at once, because the timeout values are read from
     * it.
     */
    public void setAPreference(Preference newPreference) {
    	aPreference = newPreference;
    	setSessionTimeout();
    }

    /**
     * The preference holds minutes and setTimeOut takes seconds, so a timeout of 30 becomes 1800.
     * The tech value applies when the current user is a Tech, the client value otherwise,
     * including when nobody is logged in. aPreference must be set before this runs.
     */
    public void setSessionTimeout() {
    	int timeout = 0;
    	if (currentTech() != null)
    		timeout = (int) aPreference.techSessionTimeout() * 60;
    	else
    		timeout = (int) aPreference.clientSessionTimeout() * 60;
    	_logger.debug("Setting session timeout to " + timeout);
    	setTimeOut(timeout);
    	// Inside a servlet container the HTTP session gets the same limit in seconds, so both
    	// sessions expire after the same idle time.
    	if (context() instanceof WOServletContext) {
    		WOServletContext servletContext = (WOServletContext)context();
    		HttpSession httpSession = servletContext.httpSession();
    		if (httpSession != null)
    			httpSession.setMaxInactiveInterval(timeout);
    	}
    }

    public void setDemoMode(boolean newDemoMode) {
    	demoMode = newDemoMode;
    }

    public boolean demoMode() {
    	return demoMode;
    }
    
    public void setClientDemo(boolean newClientDemo) {
    	clientDemo = newClientDemo;
    }
   
    public boolean clientDemo() {
    	return clientDemo;
    }
   
    public void setThings(int newThings) {
    	things = newThings;
    }

    public int things() {
    	return things;
    }
    
    private boolean limited;
    
    public void setLimited(boolean newLimited) {
    	limited = newLimited;
    }
    
    public boolean limited() {
    	return limited;
    }
    
    public void setDemoOver(boolean newDemoOver) {
    	demoOver = newDemoOver;
    }
    
    public boolean demoOver() {
    	return demoOver;
    }
    
    public void setReportStartDate(NSTimestamp newReportStartDate) {
    	reportStartDate = newReportStartDate;
    }

    public NSTimestamp reportStartDate() {
    	return reportStartDate;
    }

    public String purchaseOrderNumber() {
    	return purchaseOrderNumber;
    }

    public void setPurchaseOrderNumber(String newPurchaseOrderNumber) {
    	purchaseOrderNumber = newPurchaseOrderNumber;
    }

    public boolean useDepartments() {
    	// True only when the preference value equals Integer 1; null, 0 or any other value gives
    	// false, and putting the constant first keeps a null value from throwing.
    	return new Integer(1).equals(aPreference().useDepartments());
    }

    public void setUseDepartments(boolean newUseDepartments) {
    	useDepartments = newUseDepartments;
    }

    public boolean useRooms() {
    	// Same test for rooms: only a stored value of 1 counts as on.
    	return new Integer(1).equals(aPreference().useRooms());
    }

    public void setBindings(NSMutableDictionary newBindings) {
    	bindings = newBindings;
    }

    public NSMutableDictionary bindings() {
    	return bindings;
    }

    public void setSubscriber(Subscriber newSubscriber) {
    	subscriber = newSubscriber;
    }

    public Subscriber subscriber() {
    	// Falls back to the preference's subscriber and keeps it; once set, a later preference
    	// change does not replace it unless setSubscriber is called.
    	if (subscriber == null && aPreference() != null)
    		subscriber = aPreference().subscriber();
    	return subscriber;
    }

    /**
     * One slot holds whichever kind of user is logged in; setCurrentClient and setCurrentTech both
     * write it, so setting one clears the other.
     */
    private HelpdeskUser _currentUser;

    public HelpdeskUser currentUser() {
    	return _currentUser;
    }

    public void setCurrentUser(HelpdeskUser user) {
    	_currentUser = user;
    }

    public void setCurrentClient(Client newCurrentClient) {
    	setCurrentUser(newCurrentClient);
    }

    public Client currentClient() {
    	HelpdeskUser currentUser = currentUser();
    	// Returns null when the user is a Tech or nobody is logged in.
    	if (currentUser != null && currentUser instanceof Client)
    		return (Client)currentUser;
    	else
    		return null;
    }

    public void setCurrentTech(Tech newCurrentTech) {
    	setCurrentUser(newCurrentTech);
    }

    public Tech currentTech() {
    	HelpdeskUser currentUser = currentUser();
    	// Returns null for a Client or for no user; the list accessors below treat a null tech as
    	// unrestricted.
    	if (currentUser != null && currentUser instanceof Tech)
    		return (Tech)currentUser;
    	else
    		return null;
    }

    public NSMutableDictionary sortSelections() {
    	return sortSelections;
    }

    public void setListDG(WODisplayGroup newListDG) {
    	listDG = newListDG;
    }

    public WODisplayGroup listDG() {
    	return listDG;
    }

    public Number messageViewerState() {
    	return messageViewerState;
    }

    public void setMessageViewerState(Number newMessageViewerState) {
    	messageViewerState = newMessageViewerState;
    }

    /**
     * Built once per session with the subscriber id under the key subscriberId, and used as the
     * base bindings for the named fetch specifications; refreshArrays does not reset it.
     */
    NSDictionary _arrayBindings = null;

    /**
     * Needs a subscriber on the first call; with none, subscriber().id() throws a
     * NullPointerException.
     */
    private NSDictionary arrayBindings() {
    	if (_arrayBindings == null)
    		_arrayBindings = new NSDictionary(subscriber().id(), "subscriberId");
    	return _arrayBindings;
    }

    /**
     * Cached lookup lists; null means not fetched yet, and the accessors below fill them on their
     * next call.
     */
    private NSArray _techArray = null;
    public NSArray _locationArray = null;
    public NSArray _locationGroupArray = null;
    public NSArray _techGroupArray = null;
    public NSArray _modelArray = null;
    public NSArray _modelByManufacturerArray = null;
    public NSArray _problemTypeArrayForCurrentTech = null;
    public NSArray _allProblemTypeArray = null;
    public NSArray _allFAQCategoriesArray = null;
    public NSArray _departmentArray = null;
    public NSArray _assetTypeArray = null;
    public NSArray _assetStatusArray = null;
    public NSArray _manufacturerArray = null;
    public NSArray _vendorArray = null;
    public NSArray _warrantyTypeArray = null;
    public NSArray _leaseTypeArray = null;
    public NSArray _statusTypeArray = null;
    public NSArray _priorityTypeArray = null;
    public NSArray _billingRateArray = null;
    public NSArray _billingTermArray = null;
    public NSArray _taxRateArray = null;
    public NSArray _activeStatusTypeArray = null;
    public NSArray _ldapConnectionArray = null;
    public NSArray _reportGroupArray = null;
    public NSArray _listFilterStatusTypesArray = null;
    public NSArray _departmentGroupArray = null;
    public NSArray _businessZoneArray = null;

    /**
     * Nulls the caches named here, including bulk actions and column sets, so each accessor
     * fetches again on its next call and also picks up the current user's restrictions afresh.
     */
    public void refreshArrays() {
    	_locationArray = null;
    	_locationGroupArray = null;
    	_techGroupArray = null;
    	_modelArray = null;
    	_modelByManufacturerArray = null;
    	_problemTypeArrayForCurrentTech = null;
    	_allProblemTypeArray = null;
    	_allFAQCategoriesArray = null;
    	_departmentArray = null;
    	_assetTypeArray = null;
    	_assetStatusArray = null;
    	_manufacturerArray = null;
    	_vendorArray = null;
    	_warrantyTypeArray = null;
    	_leaseTypeArray = null;
    	_statusTypeArray = null;
    	_priorityTypeArray = null;
    	_billingRateArray = null;
    	_billingTermArray = null;
    	_taxRateArray = null;
    	_activeStatusTypeArray = null;
    	_ldapConnectionArray = null;
    	_ticketBulkActions = null;
    	_clientBulkActions = null;
    	_assetBulkActions = null;
    	_assetColumnSets = null;
    	_ticketColumnSets = null;
    	_clientColumnSets = null;
    	_reportGroupArray = null;
    	_businessZoneArray = null;
    }

    public void refreshActiveStatusTypes() {
    	// Copies the base bindings before adding keys, so _arrayBindings keeps only subscriberId.
    	// The closed, cancelled and resolved status ids from the preference are bound for the
    	// ActiveStatusTypes fetch specification, and the result replaces the cached list.
    	NSMutableDictionary statusBindings = new NSMutableDictionary(arrayBindings());
    	statusBindings.setObjectForKey(aPreference().statusTypeClosed().statusTypeId(), "closedTypeId");
    	statusBindings.setObjectForKey(aPreference().statusTypeCancelled().statusTypeId(), "cancelledTypeId");
    	statusBindings.setObjectForKey(aPreference().statusTypeResolved().statusTypeId(), "resolvedTypeId");
    	_activeStatusTypeArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(), "StatusType", "ActiveStatusTypes", statusBindings);
    }

    public void refreshListFilterStatusTypes() {
    	// Fetched through ListFilterTypes with a copy of the base bindings; listFilterStatusTypes
    	// calls this when its cache is empty.
    	NSMutableDictionary statusBindings = new NSMutableDictionary(arrayBindings());
    	_listFilterStatusTypesArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(), "StatusType", "ListFilterTypes", statusBindings);
    }

    public final NSArray techArray() {
    	// Fetches on every call and stores the result in _techArray; there is no null check here.
    	_techArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(), "Tech", "Technicians", arrayBindings());
    	return _techArray;
    }

    public final NSArray locationArray() {
    	if (_locationArray == null) {
    		// A non-admin tech whose limitTicketView is 1 sees only the locations assigned to
    		// them; admins, other techs and clients get the subscriber's locations from the
    		// Locations fetch specification.
    		if (currentTech() != null && ! currentTech().isAdmin() && new Integer(1).equals(currentTech().limitTicketView())) {
    			_locationArray = currentTech().locations();
    		} else
    			_locationArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(), "Location", "Locations", arrayBindings());
    	}
    	return _locationArray;
    }

    public final NSArray locationGroupArray() {
    	if (_locationGroupArray == null) {
    		// Location groups follow the same rule and the same limitTicketView flag as locations.
    		if (currentTech() != null && ! currentTech().isAdmin() && new Integer(1).equals(currentTech().limitTicketView())) {
    			_locationGroupArray = currentTech().locationGroups();
    		} else
    			_locationGroupArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(), "LocationGroup", "LocationGroups", arrayBindings());
    	}
    	return _locationGroupArray;
    }

    public final NSArray departmentGroupArray() {
    	if (_departmentGroupArray == null) {
    		// Department groups are restricted by limitByDeptGroup instead of limitTicketView.
    		if (currentTech() != null && ! currentTech().isAdmin() && new Integer(1).equals(currentTech().limitByDeptGroup())) {
    			_departmentGroupArray = currentTech().departmentGroups();
    		} else
    			_departmentGroupArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(), "DepartmentGroup", "DepartmentGroups", arrayBindings());
    	}
    	return _departmentGroupArray;
    }

    public final NSArray techGroupArray() {
    	if (_techGroupArray == null) {
    		// Tech groups use limitTicketByTechGroup as the restricting flag.
    		if (currentTech() != null && ! currentTech().isAdmin() && new Integer(1).equals(currentTech().limitTicketByTechGroup())) {
    			_techGroupArray = currentTech().techGroups();
    		} else
    			_techGroupArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(), "TechGroup", "TechGroups", arrayBindings());
    	}
    	return _techGroupArray;
    }

    public final NSArray techGroupLevelArray() {
    	// Flattens the visible levels of the groups from techGroupArray, so a restricted tech gets
    	// only their own groups' levels. Sorted by group name, then level: group B with levels 2
    	// and 1 and group A with level 3 give A/3, B/1, B/2. Built afresh on each call.
    	NSMutableArray techGroupLevelArray = new NSMutableArray();
		Enumeration techGroupEnum = techGroupArray().objectEnumerator();
		while (techGroupEnum.hasMoreElements()) {
			TechGroup aTechGroup = (TechGroup)techGroupEnum.nextElement();
			Enumeration levelEnum = aTechGroup.visibleSortedTechGroupLevels().objectEnumerator();
			while (levelEnum.hasMoreElements()) {
				TechGroupLevel aLevel = (TechGroupLevel)levelEnum.nextElement();
				techGroupLevelArray.addObject(aLevel);
			}
		}
		EOSortOrdering nameOrder = EOSortOrdering.sortOrderingWithKey("techGroup.name", EOSortOrdering.CompareAscending);
		EOSortOrdering levelOrder = EOSortOrdering.sortOrderingWithKey("level", EOSortOrdering.CompareAscending);
		NSMutableArray orderings = new NSMutableArray(nameOrder);
		orderings.addObject(levelOrder);
		return EOSortOrdering.sortedArrayUsingKeyOrderArray(techGroupLevelArray, orderings);
    }

    public final NSArray modelArray() {
    	if (_modelArray == null)
    		_modelArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(), "Model", "Models", arrayBindings());
    	return _modelArray;
    }

    public final NSArray modelByManufacturerArray() {
    	// Sorts the cached models by manufacturer name, then by paddedModelName, into a new array
    	// on every call; the cached model list keeps its fetch order.
    	EOSortOrdering manufacturerOrder = EOSortOrdering.sortOrderingWithKey("manufacturer.name", EOSortOrdering.CompareAscending);
    	EOSortOrdering modelOrder = EOSortOrdering.sortOrderingWithKey("paddedModelName", EOSortOrdering.CompareAscending);
    	NSMutableArray orderings = new NSMutableArray(manufacturerOrder);
    	orderings.addObject(modelOrder);
    	return EOSortOrdering.sortedArrayUsingKeyOrderArray(modelArray(), orderings);
    }

    public final NSArray problemTypeArrayForCurrentTech() {
    	if (_problemTypeArrayForCurrentTech == null) {
	    	// Passes currentTech(), which is null in a client session, so in that case this list
	    	// is built with the same arguments as allProblemTypeArray.
	    	_problemTypeArrayForCurrentTech = ProblemType.problemTypeArrayForSubscriberId(defaultEditingContext(), subscriber().id(), false, false, currentTech());
    	}
    	return _problemTypeArrayForCurrentTech;
    }

    public final NSArray allProblemTypeArray() {
    	if (_allProblemTypeArray == null) {
	    	_allProblemTypeArray = ProblemType.problemTypeArrayForSubscriberId(defaultEditingContext(), subscriber().id(), false, false, null);
    	}
    	return _allProblemTypeArray;
    }
    
    public final NSArray allFAQCategoriesArray() {
    	if (_allFAQCategoriesArray == null) {
	    	_allFAQCategoriesArray = ProblemType.faqCategoryArrayForSubscriberId(defaultEditingContext(), subscriber().id(), false, false, currentTech());
    	}
    	return _allFAQCategoriesArray;
    }

    public final NSArray departmentArray() {
    	if (_departmentArray == null) {
    		// Departments are restricted by limitByDeptGroup, the same flag as department groups.
    		if (currentTech() != null && ! currentTech().isAdmin() && new Integer(1).equals(currentTech().limitByDeptGroup())) {
    			_departmentArray = currentTech().departments();
    		} else
    			_departmentArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(), "Department", "Departments", arrayBindings());
    	}
    	return _departmentArray;
    }

    public final NSArray assetTypeArray() {
    	if (_assetTypeArray == null)
    		_assetTypeArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(), "AssetType", "AssetTypes", arrayBindings());
    	return _assetTypeArray;
    }

    public final NSArray manufacturerArray() {
    	if (_manufacturerArray == null)
    		_manufacturerArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(), "Manufacturer", "Manufacturers", arrayBindings());
    	return _manufacturerArray;
    }

    public final NSArray assetStatusArray() {
    	if (_assetStatusArray == null)
    		_assetStatusArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(), "AssetStatus", "AssetStatus", arrayBindings());
    	return _assetStatusArray;
    }

    public final NSArray vendorArray() {
    	if (_vendorArray == null)
    		_vendorArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(), "Vendor", "Vendors", arrayBindings());
    	return _vendorArray;
    }

    public final NSArray warrantyTypeArray() {
    	if (_warrantyTypeArray == null)
    		_warrantyTypeArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(), "WarrantyType", "WarrantyTypes", arrayBindings());
    	return _warrantyTypeArray;
    }

    public final NSArray leaseTypeArray() {
    	if (_leaseTypeArray == null)
    		_leaseTypeArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(), "LeaseType", "LeaseTypes", arrayBindings());
    	return _leaseTypeArray;
    }

    public final NSArray statusTypeArray() {
    	if (_statusTypeArray == null) {
    		_logger.debug("GETTING NEW STATUS TYPES");
    		_statusTypeArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(), "StatusType", "StatusTypes", arrayBindings());
    	}
    	return _statusTypeArray;
    }

    public final NSMutableArray ticketStatusTypeArray() {
    	// Works on a mutable copy, so removing entries never changes the cached statusTypeArray. A
    	// tech whose allowTechTicketClose is not 1, null included, loses the closed status types;
    	// clients and permitted techs get the full list.
    	NSMutableArray ticketStatusTypes = statusTypeArray().mutableClone();
    	if (currentTech() != null && ! new Integer(1).equals(currentTech().allowTechTicketClose())) {
    		Enumeration enumerator = statusTypeArray().objectEnumerator();
			while (enumerator.hasMoreElements()) {
				StatusType aStatusType = (StatusType)enumerator.nextElement();
				if (aStatusType != null && aStatusType.isClosedStatusType())
					ticketStatusTypes.removeObject(aStatusType);
			}
		}
    	return ticketStatusTypes;
    }

    /**
     * Clears only the main status list; ticketStatusTypeArray picks up the change because it
     * copies from that list on every call.
     */
    public void refreshStatusTypeArray() {
    	_statusTypeArray = null;
    }

    public final NSArray priorityTypeArray() {
    	if (_priorityTypeArray == null)
    		_priorityTypeArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(), "PriorityType", "PriorityTypes", arrayBindings());
    	return _priorityTypeArray;
    }

    public final NSArray billingRateArray() {
    	if (_billingRateArray == null)
    		_billingRateArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(), "BillingRate", "BillingRates", arrayBindings());
    	return _billingRateArray;
    }

    public final NSArray billingTermArray() {
    	if (_billingTermArray == null)
    		_billingTermArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(), "BillingTerm", "BillingTerms", arrayBindings());
    	return _billingTermArray;
    }

    public final NSArray taxRateArray() {
    	if (_taxRateArray == null)
    		_taxRateArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(), "TaxRate", "TaxRates", arrayBindings());
    	return _taxRateArray;
    }

    public final NSArray activeStatusTypes() {
    	// Filled on first use through refreshActiveStatusTypes, which needs aPreference for the
    	// closed, cancelled and resolved ids.
    	if (_activeStatusTypeArray == null)
    		refreshActiveStatusTypes();
    	return _activeStatusTypeArray;
    }

    public final NSArray listFilterStatusTypes() {
    	if (_listFilterStatusTypesArray == null)
    		refreshListFilterStatusTypes();
    	return _listFilterStatusTypesArray;
    }

    public final NSArray ldapConnectionArray() {
    	if (_ldapConnectionArray == null)
    		_ldapConnectionArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(), "LdapConnection", "Connections", arrayBindings());
    	return _ldapConnectionArray;
    }

    public final NSArray reportGroupArray() {
    	if (_reportGroupArray == null)
    		_reportGroupArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(), "ReportGroup", "ReportGroups", arrayBindings());
    	return _reportGroupArray;
    }

    public final NSArray businessZoneArray() {
    	if (_businessZoneArray == null)
    		_businessZoneArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(), "BusinessZone", "BusinessZones", arrayBindings());
    	return _businessZoneArray;
    }

    private NSArray _clientMessages = null;

    public NSArray clientMessages() {
    	// Read from the preference's subscriber rather than subscriber(), and kept once found; it
    	// stays null until a preference is set.
    	if (_clientMessages == null && aPreference() != null) {
    		_clientMessages = aPreference().subscriber().clientMessages();
    	}
    	return _clientMessages;
    }

    public NSArray _ticketBulkActions = null;

    public NSArray ticketBulkActions() {
    	// Adds the current tech under the key tech to a copy of the subscriber bindings; in a
    	// client session that value is null. The result is kept until refreshArrays clears it.
    	if (_ticketBulkActions == null) {
    		NSMutableDictionary bindings = new NSMutableDictionary();
    		bindings.addEntriesFromDictionary(arrayBindings());
    		bindings.setObjectForKey(currentTech(), "tech");
    		_ticketBulkActions = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(), "TicketBulkAction", "TicketBulkActions", bindings);
    	}
    	return _ticketBulkActions;
    }

    public NSArray _quickTicketActions = null;
    
    public NSArray quickTicketActions() {
    	// Same entity and bindings as ticketBulkActions, fetched through the QuickTicketActions
    	// fetch specification instead.
    	if (_quickTicketActions == null) {
    		NSMutableDictionary bindings = new NSMutableDictionary();
    		bindings.addEntriesFromDictionary(arrayBindings());
    		bindings.setObjectForKey(currentTech(), "tech");
    		_quickTicketActions = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(), "TicketBulkAction", "QuickTicketActions", bindings);
    	}
    	return _quickTicketActions;
    }

    public NSArray _clientBulkActions = null;

    public NSArray clientBulkActions() {
    	// Client bulk actions are bound to the current tech and subscriber in the same way as
    	// ticket bulk actions.
    	if (_clientBulkActions == null) {
    		NSMutableDictionary bindings = new NSMutableDictionary();
    		bindings.addEntriesFromDictionary(arrayBindings());
    		bindings.setObjectForKey(currentTech(), "tech");
    		_clientBulkActions = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(), "ClientBulkAction", "ClientBulkActions", bindings);
    	}
    	return _clientBulkActions;
    }

    public NSArray _assetBulkActions = null;

    public NSArray assetBulkActions() {
    	if (_assetBulkActions == null) {
    		NSMutableDictionary bindings = new NSMutableDictionary();
    		bindings.addEntriesFromDictionary(arrayBindings());
    		bindings.setObjectForKey(currentTech(), "tech");
    		_assetBulkActions = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(), "AssetBulkAction", "AssetBulkActions", bindings);
    	}
    	return _assetBulkActions;
    }

    private NSArray _assetColumnSets = null;

    public NSArray assetColumnSets() {
    	// Per-tech column sets, kept until refreshColumnSets or refreshArrays clears them; the
    	// ticket and client variants below follow the same pattern.
    	if (_assetColumnSets == null) {
    		NSMutableDictionary bindings = new NSMutableDictionary();
    		bindings.addEntriesFromDictionary(arrayBindings());
    		bindings.setObjectForKey(currentTech(), "tech");
    		_assetColumnSets = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(), "ColumnSet", "assetColumnSetsForTech", bindings);
    	}
    	return _assetColumnSets;
    }

    private NSArray _ticketColumnSets = null;

    public NSArray ticketColumnSets() {
    	if (_ticketColumnSets == null) {
    		NSMutableDictionary bindings = new NSMutableDictionary();
    		bindings.addEntriesFromDictionary(arrayBindings());
    		bindings.setObjectForKey(currentTech(), "tech");
    		_ticketColumnSets = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(), "ColumnSet", "ticketColumnSetsForTech", bindings);
    	}
    	return _ticketColumnSets;
    }

    private NSArray _clientColumnSets = null;

    public NSArray clientColumnSets() {
    	if (_clientColumnSets == null) {
    		NSMutableDictionary bindings = new NSMutableDictionary();
    		bindings.addEntriesFromDictionary(arrayBindings());
    		bindings.setObjectForKey(currentTech(), "tech");
    		_clientColumnSets = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(defaultEditingContext(), "ColumnSet", "clientColumnSetsForTech", bindings);
    	}
    	return _clientColumnSets;
    }

    public boolean clientMessagesViewed() {
    	return clientMessagesViewed;
    }

    public void setClientMessagesViewed(boolean newClientMessagesViewed) {
    	clientMessagesViewed = newClientMessagesViewed;
    }

    /**
     * Clears only the three column-set caches; the other lookup lists stay cached.
     */
    public void refreshColumnSets() {
    	_clientColumnSets = null;
    	_assetColumnSets = null;
    	_ticketColumnSets = null;
    }

    /**
     * Stays set across requests until setColumnSetAddedByLastHttpRequest changes it.
     */
    private boolean _columnSetAddedByLastHttpRequest = false;

    public boolean columnSetAddedByLastHttpRequest() {
    	return _columnSetAddedByLastHttpRequest;
    }

    public void setColumnSetAddedByLastHttpRequest(boolean value) {
    	_columnSetAddedByLastHttpRequest = value;
    }

    public boolean quickTicket() {
    	return quickTicket;
    }
    
    public void setQuickTicket(boolean newQuickTicket) {
    	quickTicket = newQuickTicket;
    }
    
}
