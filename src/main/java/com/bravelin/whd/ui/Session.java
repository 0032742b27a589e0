/*
 * Holds one user's WebObjects session state: the active preference, the signed-in client or tech,
 * which top tab is selected, date formatters, and cached lookup lists for the subscriber. On each
 * request cycle awake() locks the session's MultiECLockManager, which tracks the default editing
 * context registered in defaultEditingContext(), then asks RefreshFlagHandler to refresh for the
 * subscriber; sleep() and terminate() release that lock. setAPreference fans one preference out
 * into the form and response charset, room and department flags, formatter patterns, time zone and
 * session timeout. Lookup arrays are fetched lazily with a subscriberId binding and kept until
 * refreshArrays() or performRefresh() drops them.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MultiECLockManager;
import com.bravelin.util.TranslationDictionary;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.Asset;
import com.bravelin.whd.Client;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.RefreshFlag;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.RefreshFlagListener;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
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
import java.util.GregorianCalendar;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class Session extends WOSession
										 implements MultiECLockManager.Session, RefreshFlagListener {

	 /**
	  * Per-class log4j logger; only debug and error output is written from here.
	  */
	 private Logger _logger = LoggerUtils.getLogger(Session.class);
	 private TranslationDictionary _translationDictionary;
   /**
    * Guards awake() so this session is added to the refresh-flag listeners only once, not on every
    * request.
    */
   private boolean _refreshFlagHandlerHasBeenSet = false;

	 // Middletier-related methods {{{

  /**
  * Retrieve this session's translation dictionary, which this object retains.
  *
  * @return The translation dictionary.
  */
	public TranslationDictionary translationDictionary() {
    // Built lazily on first use from LocalizationUtils with a null request, then kept for the
    // session's life unless setTranslationDictionary replaces it.
    if (_translationDictionary == null) {
      _translationDictionary = LocalizationUtils.translationDictionaryForRequest(null);
    }
		return _translationDictionary;
	}

  /**
  * Sets this session's translation dictionary, which this object retains.
  *
  * @param newDictionary The translation dictionary.
  */
	public void setTranslationDictionary(TranslationDictionary newDictionary) {
		_translationDictionary = newDictionary;
	}

  /**
  * Returns the translation dictionary for this session's language.
  * 
  * @return the translation dictionary.
  */
	public NSMutableDictionary translationDict() {
    // Built from the same lazily created dictionary, so the first call may also create it.
    return translationDictionary().dictWithSubstitutions();
	}

  public void performRefresh () {
      // Invalidating drops the snapshots of every object in the session context so that later
      // access refetches from the database; refreshArrays() then drops the cached lookup lists,
      // which would otherwise keep pointing at the invalidated objects.
      _logger.debug("  Session.performRefresh(): Invalidating all objects in session ec...");
    defaultEditingContext().invalidateAllObjects();
    refreshArrays();
  }

  // }}}
  // WOSession-related methods {{{

  // Override this to set the form value encoding
  public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
    // Form values are decoded with the preference's charset when one is set; with no preference or
    // no charset the request keeps its default.
    if ((aPreference() != null) && (aPreference.charset() != null)) {
      aRequest.setDefaultFormValueEncoding(aPreference.charset());
    }
		// Turning detection off makes the default encoding set above the one used, instead of a
		// charset guessed from the request.
		aRequest.setFormValueEncodingDetectionEnabled(false);
    super.takeValuesFromRequest(aRequest, aContext);
  }

  // Override this to set content encoding for the response
  public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    // Pages go out in the same charset that takeValuesFromRequest decodes with, so forms on them
    // are submitted back in that charset.
    if ((aPreference() != null) && (aPreference.charset() != null)) {
      aResponse.setContentEncoding(aPreference.charset());
    }
    super.appendToResponse(aResponse, aContext);
  }

  // Overrides method in WOSession.
  // Used to determine if a page being returned is a
  // 'backtracked' page or not
  private boolean _isBacktracked = false;

  /**
   * Context ids are compared as integers against the highest one seen. Example: with the highest
   * at 5, id "7" raises it to 7 and the page is new; a later "6" is not higher, so the page counts
   * as backtracked and the list visibility saved for "6" is restored. A non-numeric id parses to
   * -1, which is never higher than the starting value of -1, so it is always treated as
   * backtracked.
   */
  public WOComponent restorePageForContextID(String idStr) {
    _logger.debug(
      "Session.restorePageForContextID( " + idStr + " )..."
    );
    if (_intForString(idStr) > _highestContextIdSoFar) {
      _highestContextIdSoFar = _intForString(idStr);
      _isBacktracked = false;
    } else {
      _isListVisible = isListVisibleForContextId(idStr);
      _isBacktracked = true;
    }
    return super.restorePageForContextID(idStr);
  }

  // Overrides a private method in WOSession which finds the highest
  // context id ever seen, so that it is effectively reset.
  public String _contextIDMatchingIDs( WOContext someContext) {
    return null;
  }

  /**
   * Starts at -1 so the first numeric context id of 0 or more is counted as a new page.
   */
  private int _highestContextIdSoFar = -1;
  
  /**
   * Returns -1 for any string that is not a decimal int, after logging the parse error; callers
   * see that as a low id.
   */
  private int _intForString(String textInt) {
    int integer = -1;
    try {
      integer = Integer.parseInt(textInt);
    } catch (NumberFormatException nfe) {
      _logger.error(nfe, nfe);
    }
    return integer;
  }

  /**
   * Reflects only the most recent restorePageForContextID call; it is false until such a call
   * marks a page as backtracked.
   */
  public boolean isBacktrackedPage() {
    return _isBacktracked;
  }

  // }}}
  // Top-bar sidebar hiding related methods {{{

  private boolean _isListVisible = true;
  /**
   * Maps context id strings to Boolean visibility so a backtracked page can show the list as it
   * was when that page was generated; entries are added per context and never removed here.
   */
  private NSMutableDictionary _listVisibleDict =
    new NSMutableDictionary();

  public boolean isListVisible() {
    return _isListVisible;
  }

  /**
   * Ids with no stored entry, or with a stored false, give false, so an unknown page shows the
   * list hidden.
   */
  public boolean isListVisibleForContextId(String contextId) {
    Boolean visibleBoolean = null;
    visibleBoolean = (Boolean)_listVisibleDict.objectForKey(contextId);
    // If we haven't seen it before, we'll just treat it as hidden.
    boolean isVisible = false;
    if (visibleBoolean != null && visibleBoolean.booleanValue() == true) {
      isVisible = true;
    }
    return isVisible;
  }

  public void setIsListVisibleForContextId(boolean isVisible, String contextId) {
    // Records the state for one context id; restorePageForContextID reads it back when that id is
    // backtracked to.
    _listVisibleDict.setObjectForKey(new Boolean(isVisible), contextId);
  }

  // }}}
  // Multiple-ec locking {{{

	public void awake() {
		// The flag keeps the lock count balanced: the manager is locked at most once per
		// awake/sleep cycle, and sleep() or terminate() unlock only when this flag says the lock
		// is held.
		if (!_hasSessionLockedLockManager) {
			ecLockManager().lock();
			_hasSessionLockedLockManager = true;
		}
		super.awake();
    // The subscriber id is cached the first time a subscriber can be found, directly or through
    // the preference, and is not re-read afterwards.
    if ( _subscriberId == null ) {
      if ( subscriber()!=null ) {
        _subscriberId = subscriber().id();
      }
    }
    if ( _subscriberId != null ) {
      if ( !_refreshFlagHandlerHasBeenSet ) {
          RefreshFlagHandler.addToRefreshFlagListeners( "Session", this, _subscriberId );
          _refreshFlagHandlerHasBeenSet = true;
      }
      try {
        // Runs on every awake once a subscriber id is known; it is given only the id, so any
        // refresh for this session goes through the listener registered above.
        RefreshFlagHandler.refreshForSubscriberId( _subscriberId );
			} catch (ExceptionInInitializerError eiie) {
				// An ExceptionInInitializerError wraps a failure from a static initializer; a
				// RuntimeException cause is rethrown as is, and any other cause is logged and
				// rethrown as a RuntimeException carrying the cause's text.
				if (eiie.getCause() instanceof RuntimeException) {
					throw (RuntimeException)eiie.getCause();
				}
				_logger.debug(eiie, eiie);
				_logger.debug("Caused by: " + eiie.getCause(), eiie.getCause());
				throw new RuntimeException(eiie.getCause().toString());
      }
    }
	}

	public void sleep() {
		// Any failure while unlocking is logged and swallowed so that super.sleep() always runs.
		try {
			if (_hasSessionLockedLockManager) {
				ecLockManager().unlock();
				_hasSessionLockedLockManager = false;
			}
		} catch (Throwable t) {
			_logger.error("ERROR in Session.sleep(): " + t, t);
		}
		super.sleep();
	}

  public void terminate() {
		// A session can end while its lock is still held, so it is released before the context is
		// unregistered.
		if (_hasSessionLockedLockManager) {
		  ecLockManager().unlock();
			_hasSessionLockedLockManager = false;
		}
    if (_defaultEditingContext != null) {
      // Unregistering stops the lock manager from tracking the session context; the field is
      // cleared so a later defaultEditingContext() call would build and register a fresh one.
      ecLockManager().unregisterEditingContext(_defaultEditingContext);
      _defaultEditingContext = null;
    }
    super.terminate();
  }

	public MultiECLockManager ecLockManager() {
		// Created lazily; it is first reached during field setup, when the ec field calls
		// defaultEditingContext().
		if (_multiECLockManager == null) {
			_multiECLockManager = new MultiECLockManager();
		}
		return _multiECLockManager;
	}

	private Number _subscriberId;
	private MultiECLockManager _multiECLockManager;
	/**
	 * True only between the lock in awake() and the unlock in sleep() or terminate().
	 */
	private boolean _hasSessionLockedLockManager;
  private EOEditingContext _defaultEditingContext;

	/**
	 * Replaces WOSession's default context with a conflict-resolving one named "sessionDefaultEc"
	 * and registers it with this session's lock manager, so awake() and sleep() lock and unlock it
	 * with any other contexts registered there.
	 */
	public EOEditingContext defaultEditingContext() {
    if (_defaultEditingContext == null) {
			_defaultEditingContext = new MDSConflictResolvingEditingContext("sessionDefaultEc");
      ecLockManager().registerEditingContext(_defaultEditingContext);
    }
    return _defaultEditingContext;
  }



  // }}}
  // Session instance variables {{{

  public Integer viewTicketId = null;
  public JobTicket viewTicketObject = null;
  public Boolean resolveTicket = null;
  public boolean takeSurvey = false;

  public Integer subscriberIdFromDirectAction = null;

  public Boolean trueBoolean = new Boolean(true);
  public Boolean falseBoolean = new Boolean(false);

  public boolean locationsSelected;
  public boolean jobTicketsSelected;
  public boolean clientsSelected;
  public boolean assetsSelected;
  public boolean faqSelected;
  public boolean limited;
  public boolean preferencesSelected;
  public boolean whdSelected;
  public boolean reportsSelected;
  public boolean techniciansSelected;
  public boolean departmentsSelected;

  public Number ticketMaxDisplay;
  public Number assetMaxDisplay;
  public Number surveyResponseMaxDisplay;

  public int columnCount;
  public int ticketColumnCount;

  public boolean useDepartments;
  public boolean useRooms;

  public Client currentUser;
  public Tech currentTech;
  public JobTicket aJobTicket;
  public WODisplayGroup listDG = new WODisplayGroup();
  public Preference aPreference;
  public Asset aAsset;
  public boolean demoMode;
  public int things;
  public boolean demoOver;
  public boolean clientDemo;
  /**
   * Field initialisers run before the constructor body, so this is the first call that creates and
   * registers the default context; ec and defaultEditingContext() then refer to the same object
   * unless terminate() clears it.
   */
  public EOEditingContext ec = defaultEditingContext();
  public NSTimestamp reportStartDate;
	public String purchaseOrderNumber;
  /**
   * Starts with month/day/year patterns; setAPreference replaces them with the preference's format
   * when it has one.
   */
  public NSTimestampFormatter dateFormat = new NSTimestampFormatter("%m/%d/%y");
  public NSTimestampFormatter dateTime = new NSTimestampFormatter("%m/%d/%y %X");
  /**
   * The server's local zone until a preference with its own time zone is applied.
   */
  public NSTimeZone tz = NSTimeZone.localTimeZone();
  public boolean validLicense;
  public String licenseError;

  /**
   * Per-session bindings dictionary exposed through bindings() and setBindings(); the lookup
   * fetches below use arrayBindings() instead.
   */
  public NSMutableDictionary bindings = new NSMutableDictionary();

  public Subscriber subscriber;

  public Number subscriberId;

  public boolean partsSelected;

  public Number messageViewerState = null;

  /**
   * Returned by reference from sortSelections(), so callers change this map in place.
   */
  public NSMutableDictionary sortSelections = new NSMutableDictionary();
  // }}}
  // Top-level tab-selection setter methods {{{

  private void clearSelections() {
    // Resets every tab flag, including parts; limited, which is not a tab, is left as it is.
    locationsSelected = false;
    jobTicketsSelected = false;
    clientsSelected = false;
    assetsSelected = false;
    faqSelected = false;
    preferencesSelected = false;
    whdSelected = false;
    reportsSelected = false;
    techniciansSelected = false;
    departmentsSelected = false;
    partsSelected = false;

  }

  /**
   * Each tab setter here clears all tab flags first, so setting one tab to true leaves it the only
   * selected tab, and setting it to false leaves none selected.
   */
  public void setLocationsSelected(boolean newLocationsSelected) {
    clearSelections();
    locationsSelected = newLocationsSelected;
  }
  public boolean locationsSelected() {
    return locationsSelected;
  }

  public void setJobTicketsSelected(boolean newJobTicketsSelected) {
    clearSelections();
    jobTicketsSelected = newJobTicketsSelected;
  }
  public boolean jobTicketsSelected() {
    return jobTicketsSelected;
  }

  public void setClientsSelected(boolean newClientsSelected) {
    clearSelections();
    clientsSelected = newClientsSelected;
  }
  public boolean clientsSelected() {
    return clientsSelected;
  }

  public void setAssetsSelected(boolean newAssetsSelected) {
    clearSelections();
    assetsSelected = newAssetsSelected;
  }
  public boolean assetsSelected() {
    return assetsSelected;
  }

  public void setFaqSelected(boolean newFaqSelected) {
    clearSelections();
    faqSelected = newFaqSelected;
  }
  public boolean faqSelected() {
    return faqSelected;
  }

  public void setPreferencesSelected(boolean newPreferencesSelected) {
    // Unlike the other tab setters this one does not clear the rest, so preferencesSelected can be
    // true alongside another tab.
    preferencesSelected = newPreferencesSelected;
  }
  public boolean preferencesSelected() {
    return preferencesSelected;
  }

  public void setWhdSelected(boolean newWhdSelected) {
    clearSelections();
    whdSelected = newWhdSelected;
  }
  public boolean whdSelected() {
    return whdSelected;
  }

  public void setReportsSelected(boolean newReportsSelected) {
    clearSelections();
    reportsSelected = newReportsSelected;
  }
  public boolean reportsSelected() {
    return reportsSelected;
  }

  public void setTechniciansSelected(boolean newTechniciansSelected) {
    clearSelections();
    techniciansSelected = newTechniciansSelected;
  }
  public boolean techniciansSelected() {
    return techniciansSelected;
  }

  public void setDepartmentsSelected(boolean newDepartmentsSelected) {
    clearSelections();
    departmentsSelected = newDepartmentsSelected;
  }
  public boolean departmentsSelected() {
    return departmentsSelected;
  }
  // }}}
  // JobTicket aJobTicket methods {{{
  public JobTicket aJobTicket() {
    return aJobTicket;
  }
  public void setAJobTicket(JobTicket newJobTicket) {
    aJobTicket = newJobTicket;
  }
  // }}}
  // Asset aAsset methods {{{
  public Asset aAsset() {
    return aAsset;
  }
  public void setAAsset(Asset newAsset) {
    aAsset = newAsset;
  }
  // }}}
  // Preference aPreference methods {{{
  public Preference aPreference() {
    return aPreference;
  }
  public void setAPreference(Preference newPreference) {
    // The preference must be non-null: every step below reads from it.
    aPreference = newPreference;
    // A null useRooms setting counts as on; only an explicit 0 turns rooms off. Example: null
    // gives true, 0 gives false, 2 gives true.
    useRooms = ((aPreference.useRooms() == null) ||
        (aPreference.useRooms().intValue() != 0));
    departmentsCheck();
    if (aPreference.dateformat() != null) {
      // The date-time pattern is the date pattern plus " %X" for the time, the same shape as the
      // default "%m/%d/%y %X".
      dateFormat.setPattern(aPreference.dateformat().formatString());
      dateTime.setPattern(aPreference.dateformat().formatString() + " %X");
    }
    if (aPreference.timeZone() != null) {
      // The zone is looked up by the preference's name; both formatters are switched to it so
      // dates and date-times render in one zone.
      tz = NSTimeZone.timeZoneWithName(aPreference.timeZone(), true);
      dateFormat.setDefaultFormatTimeZone(tz);
      dateTime.setDefaultFormatTimeZone(tz);
    }
    // Runs last so the timeout reflects the preference just set; the tech or client timeout is
    // chosen by currentTech(), so a tech should be set before the preference.
    setSessionTimeout();
  }
  public void setSessionTimeout() {
    int timeout = 0;
    // Timeouts are stored in minutes and converted to seconds. Example: a tech timeout of 30 gives
    // 1800 seconds; with no current tech the client timeout is used.
    if (currentTech() != null)
      timeout = ((int)aPreference.techSessionTimeout()) * 60;
    else
      timeout = ((int)aPreference.clientSessionTimeout()) * 60;
    _logger.debug("Setting session timeout to " + timeout);
    setTimeOut(timeout);
    // When deployed as a servlet the container's HttpSession has its own idle limit, so it gets
    // the same value to keep both sessions expiring together.
    if (context() instanceof WOServletContext) {
      WOServletContext servletContext = (WOServletContext)context();
      HttpSession httpSession = servletContext.httpSession();
      if (httpSession != null) {
        httpSession.setMaxInactiveInterval(timeout);
      }
    }
  }
  // }}}
  // Methods involving things like demoMode, demoOver, limited, reportStartDate, purchaseOrderNumber etc. {{{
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
  // }}}
  // Methods involving user options, e.g. ticketMaxDisplay, assetMaxDisplay, {{{
  // dateFormat, dateTime, useDepartments, useRooms etc.
  public void setTicketMaxDisplay (Number newTicketMaxDisplay) {
    ticketMaxDisplay = newTicketMaxDisplay;
  }
  public Number ticketMaxDisplay() {
    return ticketMaxDisplay;
  }
  public void setAssetMaxDisplay (Number newAssetMaxDisplay) {
    assetMaxDisplay = newAssetMaxDisplay;
  }
  public Number assetMaxDisplay() {
    return assetMaxDisplay;
  }
  public NSTimestampFormatter dateFormat() {
    return dateFormat;
  }
  public NSTimestampFormatter dateTime() {
    return dateTime;
  }
  public boolean useDepartments() {
    return useDepartments;
  }
  public void setUseDepartments(boolean newUseDepartments) {
    useDepartments = newUseDepartments;
  }
  public boolean useRooms() {
    return useRooms;
  }
  public void setUseRooms(boolean newUseRooms) {
    useRooms = newUseRooms;
  }
  public void departmentsCheck() {
    // Only a value of exactly 1 turns departments on; 0, 2 or any other value turns them off, and
    // the preference's useDepartments must not be null.
    if (aPreference.useDepartments().intValue() == 1)
      setUseDepartments(true);
    else
      setUseDepartments(false);
  }
  // }}}
  // Subscriber-related methods {{{
  public void setBindings (NSMutableDictionary newBindings) {
    bindings = newBindings;
  }
  public NSMutableDictionary bindings() {
    return bindings;
  }
  public void setSubscriber(Subscriber newSubscriber) {
    subscriber = newSubscriber;
  }

  public Subscriber subscriber() {
    // Falls back to the preference's subscriber and keeps it, so later calls return the cached
    // value even if the preference changes.
    if ((subscriber == null) && (aPreference() != null))
      subscriber = aPreference().subscriber();
    return subscriber;
  }
  // }}}
  // Tech-related and other person-related methods {{{
  public void setCurrentUser(Client newCurrentUser) {
    currentUser = newCurrentUser;
  }
  public Client currentUser() {
    return currentUser;
  }

  public void setCurrentTech(Tech newCurrentTech) {
    // Must be given a non-null tech: the tech's row preferences become the ticket and asset list
    // sizes for this session.
    currentTech = newCurrentTech;
    setTicketMaxDisplay(currentTech.ticketRowPref());
    setAssetMaxDisplay(currentTech.assetRowPref());
  }
  public Tech currentTech() {
    return currentTech;
  }
  // }}}
  // Parts tab {{{
  public boolean partsSelected() {
    return partsSelected;
  }
  public void setPartsSelected(boolean newPartsSelected) {
    clearSelections();
    partsSelected = newPartsSelected;
  }

  public boolean partsTabVisible() {
    // Requires a non-null preference and tech. Parts show only when billing is enabled (exactly 1)
    // and the tech is an admin or has part editing set to 1; the Integer(1).equals form gives
    // false when the setting is null.
    return (
      aPreference().billingEnabled().intValue() == 1 &&
        (currentTech.isAdmin() ||
          new Integer(1).equals(currentTech().allowTechPartEdit()))
    );
  }
  // }}}
  // Locations and Departments tab {{{
  public boolean locationsTabVisible() {
    // Admins always see the tab; other techs only when the location edit setting equals Integer 1.
    return (currentTech.isAdmin() ||
      (new Integer(1)).equals(currentTech().allowTechLocationEdit()));
  }

  public boolean departmentsTabVisible() {
    return (currentTech.isAdmin() ||
      (new Integer(1)).equals(currentTech().allowTechDeptEdit()));
  }
  // }}}
  // Reports tab {{{
  public boolean reportsTabVisible() {
    // Same rule as the locations tab, keyed on the reports permission.
    return (currentTech.isAdmin() ||
      (new Integer(1)).equals(currentTech().allowTechReports()));
  }
  // }}}
  // Top-tab menu handling {{{

  public int navTableWidth() {
    // Width grows with each visible tab. Example: an admin with billing on sees parts, locations
    // and reports, giving 450 + 75 + 85 + 75 + 100 = 785; a non-admin with no permissions and
    // billing off gets 450. The departments tab adds nothing here.
    int baseWidth = 450;

    if (partsTabVisible())
      baseWidth += 75;
    if (locationsTabVisible())
      baseWidth += 85;
    if (reportsTabVisible())
      baseWidth += 75;
    if (currentTech.isAdmin())
      baseWidth += 100;

    return baseWidth;
  }
  // }}}
  // Details, List Interface, etc {{{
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
  // }}}
  // Array fetching and refresh methods {{{

  private NSArray _techArray;
	/**
	 * Cached {subscriberId: id} binding shared by the lookup fetches; refreshArrays() does not
	 * clear it, so it keeps the first subscriber id resolved.
	 */
	NSDictionary _arrayBindings;
  private NSArray _locationArray;
  private NSArray _locationGroupArray;
  private NSArray _techGroupArray;
  private NSArray _modelArray;
  private NSArray _modelByManufacturerArray;
  private NSArray _problemTypeArrayForCurrentTech;
  private NSArray _allProblemTypeArray;
  private NSArray _departmentArray;
  private NSArray _assetTypeArray;
  private NSArray _assetStatusArray;
  private NSArray _manufacturerArray;
  private NSArray _vendorArray;
  private NSArray _warrantyTypeArray;
  private NSArray _leaseTypeArray;
  private NSArray _statusTypeArray;
  private NSArray _priorityTypeArray;
  private NSArray _billingRateArray;
  private NSArray _billingTermArray;
  private NSArray _ldapConnectionArray;

  private NSArray _activeStatusTypeArray;

  public Session() {
		_arrayBindings = null;
    _techArray = null;
    _locationArray = null;
    _locationGroupArray = null;
    _techGroupArray = null;
    _modelArray = null;
    _modelByManufacturerArray = null;
    _problemTypeArrayForCurrentTech = null;
    _allProblemTypeArray = null;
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
    _activeStatusTypeArray = null;
    _ldapConnectionArray = null;
    _hasSessionLockedLockManager = false;

    // With no undo manager the session context does not record changes for undo.
    defaultEditingContext().setUndoManager(null);

    // Demo state comes from application properties; demoOver and clientDemo always start false.
    setDemoMode(AppProperties.isDemo());
    setDemoOver(false);
    setClientDemo(false);

    Calendar myCalendar = new GregorianCalendar();
    myCalendar.setTime(new Date());
    int year = myCalendar.get( Calendar.YEAR );
    int month = myCalendar.get( Calendar.MONTH );
    Calendar reportCalendar = new GregorianCalendar();
    reportCalendar.set(year, month, 1);

    // things starts at 10 and is changed only through setThings.
    setThings(10);

    // Formatters start in the local zone until setAPreference supplies one.
    dateFormat.setDefaultFormatTimeZone(tz);
    dateTime.setDefaultFormatTimeZone(tz);
  }

  /**
   * Drops the cached lookup lists so the next accessor call refetches each. techArray and
   * ldapConnectionArray refetch on every call, so their fields need no reset to stay current.
   */
  public void refreshArrays() {
    _locationArray = null;
    _locationGroupArray = null;
    _techGroupArray = null;
    _modelArray = null;
    _modelByManufacturerArray = null;
    _problemTypeArrayForCurrentTech = null;
    _allProblemTypeArray = null;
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
    _activeStatusTypeArray = null;
    _ldapConnectionArray = null;
  }

  public void refreshActiveStatusTypes() {
    // Copies the shared subscriber binding and adds the ids of the closed, cancelled and resolved
    // status types from the preference, which must be non-null and have all three set, for the
    // "ActiveStatusTypes" fetch. Calling this directly forces a refetch; activeStatusTypes() calls
    // it only when nothing is cached.
    NSMutableDictionary statusBindings = new NSMutableDictionary(arrayBindings());
    statusBindings.setObjectForKey(aPreference().statusTypeClosed().statusTypeId(), "closedTypeId");
    statusBindings.setObjectForKey(aPreference().statusTypeCancelled().statusTypeId(), "cancelledTypeId");
    statusBindings.setObjectForKey(aPreference().statusTypeResolved().statusTypeId(), "resolvedTypeId");
    _activeStatusTypeArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
      defaultEditingContext(), "StatusType", "ActiveStatusTypes", statusBindings
    );
  }

  private NSDictionary arrayBindings() {
    if (_arrayBindings == null) {
      // Needs a resolvable subscriber, directly or through the preference, the first time any
      // lookup fetch runs.
      _arrayBindings = new NSDictionary(subscriber().id(), "subscriberId");
    }
    return _arrayBindings;
  }

  public final NSArray techArray() {
    // Refetched on every call; the field only holds the latest result.
    _techArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
      defaultEditingContext(), "Tech", "Technicians", arrayBindings()
    );
    return _techArray;
  }

  public final NSArray locationArray() {
    if (_locationArray == null) {
      // With no tech, an admin tech, or a tech whose limitTicketView is not 1, all locations for
      // the subscriber are fetched; a limited tech gets only the locations linked to that tech.
      if (currentTech() == null ||
        currentTech().isAdmin() ||
        !new Integer(1).equals(currentTech().limitTicketView()))
      {
        _locationArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
          defaultEditingContext(), "Location", "Locations", arrayBindings()
        );
      } else {
        _locationArray = currentTech.locations();
      }
    }
    return _locationArray;
  }

  public final NSArray locationGroupArray() {
    if (_locationGroupArray == null) {
      // Same rule as locationArray, applied to location groups.
      if (currentTech() == null ||
        currentTech().isAdmin() ||
        !new Integer(1).equals(currentTech().limitTicketView()))
      {
        _locationGroupArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
          defaultEditingContext(), "LocationGroup", "LocationGroups", arrayBindings()
        );
      } else {
        _locationGroupArray = currentTech.locationGroups();
      }
    }
    return _locationGroupArray;
  }

  public final NSArray techGroupArray() {
    if (_techGroupArray == null) {
      _techGroupArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
        defaultEditingContext(), "TechGroup", "TechGroups", arrayBindings()
      );
    }
    return _techGroupArray;
  }

  public final NSArray modelArray() {
    if (_modelArray == null) {
      _modelArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
        defaultEditingContext(), "Model", "Models", arrayBindings()
      );
    }
    return _modelArray;
  }

  public final NSArray modelByManufacturerArray() {
    // Sort by the "padded" model name, AFTER sorting by manufacturer.
    EOSortOrdering manufacturerOrder = EOSortOrdering.sortOrderingWithKey(
      "manufacturer.name", EOSortOrdering.CompareAscending
    );
    EOSortOrdering modelOrder = EOSortOrdering.sortOrderingWithKey(
      "paddedModelName", EOSortOrdering.CompareAscending
    );
    NSMutableArray orderings = new NSMutableArray(manufacturerOrder);
    orderings.addObject(modelOrder);
    // Sorting happens in memory over the cached modelArray, and a new sorted array is built on
    // each call rather than cached.
    return EOSortOrdering.sortedArrayUsingKeyOrderArray(
      modelArray(),
      orderings
    );
  }

  public final NSArray problemTypeArrayForCurrentTech() {
    if (_problemTypeArrayForCurrentTech == null) {
      // Passes the current tech, while allProblemTypeArray passes null; the two lists are cached
      // separately and both are cleared by refreshArrays().
      _problemTypeArrayForCurrentTech = ProblemType.problemTypeArrayForSubscriberId(
        defaultEditingContext(), subscriber().id(), false, false, currentTech()
      );
    }
    return _problemTypeArrayForCurrentTech;
  }

  public final NSArray allProblemTypeArray() {
    if (_allProblemTypeArray == null) {
      _allProblemTypeArray = ProblemType.problemTypeArrayForSubscriberId(
        defaultEditingContext(), subscriber().id(), false, false, null
      );
    }
    return _allProblemTypeArray;
  }

  public final NSArray departmentArray() {
    if (_departmentArray == null) {
      _departmentArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
        defaultEditingContext(), "Department", "Departments", arrayBindings()
      );
    }
    return _departmentArray;
  }

  public final NSArray assetTypeArray() {
    if (_assetTypeArray == null) {
      _assetTypeArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
        defaultEditingContext(), "AssetType", "AssetTypes", arrayBindings()
      );
    }
    return _assetTypeArray;
  }

  public final NSArray manufacturerArray() {
    if (_manufacturerArray == null) {
      _manufacturerArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
        defaultEditingContext(), "Manufacturer", "Manufacturers", arrayBindings()
      );
    }
    return _manufacturerArray;
  }

  public final NSArray assetStatusArray() {
    if (_assetStatusArray == null) {
      _assetStatusArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
        defaultEditingContext(), "AssetStatus", "AssetStatus", arrayBindings()
      );
    }
    return _assetStatusArray;
  }

  public final NSArray vendorArray() {
    if (_vendorArray == null) {
      _vendorArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
        defaultEditingContext(), "Vendor", "Vendors", arrayBindings()
      );
    }
    return _vendorArray;
  }

  public final NSArray warrantyTypeArray() {
    if (_warrantyTypeArray == null) {
      _warrantyTypeArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
        defaultEditingContext(), "WarrantyType", "WarrantyTypes", arrayBindings()
      );
    }
    return _warrantyTypeArray;
  }

  public final NSArray leaseTypeArray() {
    if (_leaseTypeArray == null) {
      _leaseTypeArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
        defaultEditingContext(), "LeaseType", "LeaseTypes", arrayBindings()
      );
    }
    return _leaseTypeArray;
  }

  public final NSArray statusTypeArray() {
    if (_statusTypeArray == null) {
      // Logged only on a cache miss, so each real fetch shows up once in debug output.
      _logger.debug("GETTING NEW STATUS TYPES");
      _statusTypeArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
        defaultEditingContext(), "StatusType", "StatusTypes", arrayBindings()
      );
    }
    return _statusTypeArray;
  }

  public final NSArray priorityTypeArray() {
    if (_priorityTypeArray == null) {
      _priorityTypeArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
        defaultEditingContext(), "PriorityType", "PriorityTypes", arrayBindings()
      );
    }
    return _priorityTypeArray;
  }

  public final NSArray billingRateArray() {
    if (_billingRateArray == null) {
      _billingRateArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
        defaultEditingContext(), "BillingRate", "BillingRates", arrayBindings()
      );
    }
    return _billingRateArray;
  }

  public final NSArray billingTermArray() {
    if (_billingTermArray == null) {
      _billingTermArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
        defaultEditingContext(), "BillingTerm", "BillingTerms", arrayBindings()
      );
    }
    return _billingTermArray;
  }

  public final NSArray activeStatusTypes() {
    if (_activeStatusTypeArray == null) {
      refreshActiveStatusTypes();
    }
    return _activeStatusTypeArray;
  }

  public final NSArray ldapConnectionArray() {
    // Refetched on every call, like techArray.
    _ldapConnectionArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
      defaultEditingContext(), "LdapConnection", "Connections", arrayBindings()
    );
    return _ldapConnectionArray;
  }

  // }}}

}
