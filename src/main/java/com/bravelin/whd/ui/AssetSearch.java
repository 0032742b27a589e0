/*
 * Backs the asset search page: it turns the search form fields into an EOF qualifier, fetches
 * matching Asset rows through the editing context, filters them further in memory, and loads the
 * result into assetDisplayGroup, whose batch size follows the current tech's assetRowPref. Saved
 * searches are held in queryDG; saveQuery archives the fetch specification last built by
 * assetSearch, and executeQuery replays a stored one. A single form submit is routed by
 * formSubmitActionMethodName, either to local actions or by key-value coding to
 * bulkActionSelectorInstance. Before each render, appendToResponse lazily builds the query and
 * bulk-action display groups, applies batch-size changes and drops rows flagged deleted after a
 * bulk action.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSDictionaryConverter;
import com.bravelin.util.MDSEODisplayGroup;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.importer.ExporterException;
import com.bravelin.util.importer.TsvExporter;
import com.bravelin.whd.Asset;
import com.bravelin.whd.AssetStatus;
import com.bravelin.whd.AssetType;
import com.bravelin.whd.Client;
import com.bravelin.whd.ColumnSet;
import com.bravelin.whd.CustomField;
import com.bravelin.whd.Department;
import com.bravelin.whd.Location;
import com.bravelin.whd.Manufacturer;
import com.bravelin.whd.Model;
import com.bravelin.whd.Query;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.bravelin.whd.importer.AssetImporter;
import com.bravelin.whd.util.ColumnSelectionsHandler;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOEntity;
import com.webobjects.eoaccess.EOModelGroup;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOKeyValueArchiver;
import com.webobjects.eocontrol.EOKeyValueQualifier;
import com.webobjects.eocontrol.EOOrQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSPropertyListSerialization;
import com.webobjects.foundation.NSRange;
import com.webobjects.foundation.NSSelector;
import com.webobjects.foundation.NSTimestamp;

import java.util.Enumeration;

/**
Search page for Assets.
 */

public class AssetSearch extends ListComponent {

    // Instance Variables
    public WODisplayGroup assetDisplayGroup = new MDSEODisplayGroup();
    /**
     * editAsset makes this asset the selection of assetDisplayGroup, so whatever sets it before
     * that action decides which asset is opened.
     */
    public Asset aAsset;
    public Model aModel;
    public Location aLocation;
    public Manufacturer aManufacturer;
    public Asset aAssetToEdit;
    public AssetType aAssetType;
    public String callBack;
    public boolean showMessage;
    public boolean searchDetail;
    public boolean searchPrefs;
    public boolean showPrefs;
    /**
     * Filled in the constructor with the rows-per-page choices 10, 25, 50 and 100.
     */
    public NSMutableArray maxDisplay = new NSMutableArray();
    public AssetStatus aAssetStatus;
    public String alertMessage;
    public boolean firstView;
    public String  purchaseDateOperator;
    public String  auditDateOperator;
    public String  lastUpdatedOperator;
    /**
     * A null value maps to equality in _assetNumOperatorForString. ">=" and "<=" move the asset
     * number test out of the database query and into post-fetch filtering.
     */
    public String  assetNumberOperator = null;
    public Department aDepartment;
    public String tableHeight;
    public NSArray assets;
    public Asset aParent;
    public Asset aChild;
    public Client aClient;
    public boolean tab1;
    public boolean tab2;
    public String componentName = "";
    /**
     * Read from the session when the component is created. Batching, export, delete rights and
     * column handling read this field, while initQueryDG and saveQuery read the session's tech
     * again.
     */
    public Tech currentTech = ((Session)session()).currentTech(); 
    public MDSUtils.BrowserInfo browserInfo;
    public Query aQuery;
    public Query selectedQuery;
    public String queryName;
    /**
     * Copied onto each saved Query and reset to null afterwards. deleteQuery refuses to remove a
     * query whose value is 1 unless the current tech is an admin.
     */
    public Number allTechs;
    /**
     * Stays null until the first appendToResponse, which fills it once through initQueryDG.
     */
    public WODisplayGroup queryDG = null;
    public WODisplayGroup queryResultsDG = new WODisplayGroup();
    public boolean showAsset;
    public boolean showJobInfo;
    public boolean showTicket;
    public boolean firstTicketView;
    /**
     * The fetch specification from the most recent assetSearch call; saveQuery archives this
     * object, so it must be rebuilt before saving.
     */
    public EOFetchSpecification assetFetchSpec;
    public boolean newAssetDefaultAction;
    /**
     * When set, assetSearch casts this to EOOrQualifier. More than one sub-qualifier forces
     * post-fetch custom field filtering and disables the database fetch limit.
     */
    public EOQualifier customFieldsQualifier;
    public NSArray customSearchFields;
    /**
     * Three states: null before the first reset, FALSE after that first reset, and TRUE once a tab
     * switch has been signalled.
     */
    public Boolean clearSearchFields = null;
    /**
     * Set by assetSearch when the result was cut to the fetch limit or exactly filled it.
     */
    public boolean fetchLimitReached = false;
    /**
     * Raised after a bulk action. The next appendToResponse prunes rows flagged deleted and then
     * clears it.
     */
    public boolean bulkActionWasRun = false;
  /**
   * These three names are handled by formSubmitAction itself; any other name is sent as a key to
   * bulkActionSelectorInstance.
   */
  private static final String _EXECUTE_QUERY = "executeQuery";
  private static final String _UPDATE_ASSET_DISPLAY = "updateAssetDisplay";
  private static final String _UPDATE_COLUMN_SET = "updateColumnSet";
    /**
     * Defaults to running the selected saved query, so a plain submit with no other name set
     * executes the query.
     */
    public String formSubmitActionMethodName = _EXECUTE_QUERY;
    /**
     * Passed to ColumnSelectionsHandler to select the asset column preferences.
     */
    public final int ASSET_COLUMN_TYPE = 2;

    // Search Form fields
    public Manufacturer selectedManufacturer;
    public Model selectedModel;
    public Department selectedDepartment;
    public Location selectedLocation;
    public NSArray selectedAssetTypes;
    public NSArray selectedLocations;
    public NSArray selectedStatusTypes;
    /**
     * Null means no filter. For isParent, serviceContract and multiInstall the value itself is
     * compared; for unassigned any non-null value adds hasClients = 0.
     */
    public Integer isParent;
    public Integer serviceContract;
    public Integer unassigned;
    public Integer multiInstall;
    public String assetNumber;
    public String poNumber;
    public String lastName;
    public String networkAddress;
    public String room;
    public String version;
    public String networkName;
    public String serialNumber;
    public String macAddress;
    public String notes;
    /**
     * Purchase date bounds, tested in memory after the fetch; toDate is stretched to 23:59:59 so
     * the whole last day is included.
     */
    public NSTimestamp fromDate;
    public NSTimestamp toDate;
    /**
     * Used only when the matching operator field is also set; see the date steps in assetSearch.
     */
    public NSTimestamp auditDate;
    public NSTimestamp lastUpdated;

    /**
     * Created on the first render from the session's asset bulk actions.
     */
    public WODisplayGroup bulkActionDG = null;
    public boolean showBulkActionComponent = false;

    /**
     * Cache for columnSelectionsHandler(); formSubmitAction clears it after a column set update so
     * the next call rebuilds it.
     */
    private ColumnSelectionsHandler _columnSelectionsHandler;

    /**
     * Builds the handler once for the current tech with the "assetColumnPrefs" key, then keeps
     * returning the cached instance until the cache is cleared.
     */
    public ColumnSelectionsHandler columnSelectionsHandler(){
        if (_columnSelectionsHandler==null){
            _logger.debug("creating new asset ColumnSelectionsHandler");
            _columnSelectionsHandler = new ColumnSelectionsHandler(CustomField.ASSET_TYPE, currentTech, "assetColumnPrefs", ASSET_COLUMN_TYPE);
        }
        return _columnSelectionsHandler;
    }
    
    // Methods
    public AssetSearch(WOContext context) {
        // The superclass must be set up before session() and currentTech() are used below.
        super(context);
        // Set the default rows displayed number
        maxDisplay.addObjects(new Integer[]{new Integer(10), new Integer(25), new Integer(50), new Integer(100)});

        // The list panel wraps assetDisplayGroup, so any array or batch change on that group is
        // what the panel shows.
        listPanel = new ListPanel("AssetSearch", currentTech(), assetDisplayGroup, (Session)session());
    }


    /**
     * Runs the setup steps in order before rendering, because the page reads queryDG, bulkActionDG
     * and the batched rows of assetDisplayGroup.
     */
    public void appendToResponse(WOResponse aResponse, WOContext aContext){
        if (queryDG==null){
            initQueryDG();
            // one time only
        }

        if (bulkActionDG==null){
            _initBulkActionDG(); // one time only
        }

        // For example, if the tech's preference is 50 but the group still batches 25,
        // updateBatching switches to 50 and saves the preference.
        if (currentTech.assetRowPref().intValue()!=assetDisplayGroup.numberOfObjectsPerBatch()){    // if the batch preference was changed previously via the Preferences panel
            updateBatching();    // then update the batching behavior to reflect the preference
        }
        // Pruning happens before super renders so rows deleted by the bulk action are not shown;
        // the flag is cleared only after rendering.
        if (bulkActionWasRun){
            _removeDeletedItems();
        }
        super.appendToResponse(aResponse,aContext);
        bulkActionWasRun = false;
    }

    /**
     * Copies the component's bindings(), adds the session's tech under "tech", and fetches Query
     * objects through the "AssetQueries" fetch specification.
     */
    public void initQueryDG(){
        queryDG = new WODisplayGroup();
        NSMutableDictionary queryBindings = new NSMutableDictionary();
        queryBindings.addEntriesFromDictionary(bindings());
        
        queryBindings.setObjectForKey(((Session)session()).currentTech(),"tech");
        queryDG.setObjectArray(MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec(), "Query", "AssetQueries", queryBindings));
    }

    
    /**
     * Only records that a tab switch happened; returning null keeps the same page.
     */
    public WOComponent switchedTabsAction(){
        clearSearchFields = Boolean.TRUE;
        return null;
    }
    /**
     * The first call sets clearSearchFields to FALSE and later calls set it to TRUE. All form
     * filter fields are then nulled, but the operator fields and customFieldsQualifier keep their
     * values.
     */
    public void resetSearchParameters(){
        if (clearSearchFields==null){
            // initialize
            clearSearchFields = Boolean.FALSE;
        }
        else {
            // we're switching tabs
            clearSearchFields = Boolean.TRUE;
        }

        selectedManufacturer = null;
        selectedModel = null;
        selectedDepartment = null;
        selectedLocation = null;
        multiInstall = null;
        selectedStatusTypes = null;
        selectedLocations = null;
        selectedAssetTypes = null;
        unassigned = null;
        serviceContract = null;
        isParent = null;
        notes = null;
        macAddress = null;
        serialNumber = null;
        networkName = null;
        version = null;
        room = null;
        networkAddress = null;
        lastName = null;
        poNumber = null;
        assetNumber = null;
        lastUpdated = null;
        auditDate = null;
        toDate = null;
        fromDate = null;
    }

    /**
     * purchaseDateOperator is read straight from the form before the normal binding pass, and
     * browserInfo is refreshed on every request.
     */
    public void takeValuesFromRequest(WORequest req, WOContext c) {
        setPurchaseDateOperator(req.stringFormValueForKey("purchaseDateOperator"));
        browserInfo = MDSUtils.browserInfo(req);
        super.takeValuesFromRequest(req, c);
    }


  /**
   * Target of formSubmitAction's key-value dispatch; its selected entities also become the report
   * and export source in _reportDG.
   */
  public BulkActionSelector bulkActionSelectorInstance = null;
  public NSMutableArray assetsForBulkAction = new NSMutableArray();

  /**
   * Swaps the list out for the bulk action component; firstView marks the component's first
   * display.
   */
  public void showBulkActionEditorAction(){
      _logger.debug("AssetSearch.showBulkActionEditorAction()");
      setListVisible(false);
      showBulkActionComponent = true;
      firstView=true;
  }
  
  /**
   * Marks a bulk action as run so the next render drops any assets it flagged deleted.
   */
  public WOComponent cancelBulkAction(){ // return here from BulkActionEditor
      setListVisible(true);
      showBulkActionComponent = false;
      bulkActionWasRun = true;
      return null;
  }

  /**
   * Dispatches on formSubmitActionMethodName. The three known names call local code; any other
   * name, such as "X", calls valueForKey("X") on bulkActionSelectorInstance, which invokes its
   * method of that name. If there is no selector, the call is only logged and null is returned.
   */
  public WOComponent formSubmitAction(){ 	// see search.wod, bulk_action_selector.wod
      if (_EXECUTE_QUERY.equals(formSubmitActionMethodName)){
          // called by search.wod from standard form submit action, the executeQuery button
          return executeQuery();
      } else  if (_UPDATE_ASSET_DISPLAY.equals(formSubmitActionMethodName)){
          return updateAssetDisplay();
      } else if (_UPDATE_COLUMN_SET.equals(formSubmitActionMethodName)){
          // Saving stores the edited column set before the handler is rebuilt from it.
          ec().saveChanges();
          _columnSelectionsHandler=null; // recalculate next time columnSelectionsHandler() is called, when the updated columns are rendered.
          return null;
      } else if (bulkActionSelectorInstance!=null){
          // submit action is coming from bulk_action_selector.wod, inside this component, or from the page inside which we've been included
          try{
              // Key-value coding runs the named selector method and returns its page; the flag is
              // set only if that call did not throw.
              WOComponent nextPage = (WOComponent) bulkActionSelectorInstance.valueForKey(formSubmitActionMethodName);
              bulkActionWasRun=true;
              return nextPage;
          }
          catch(NSKeyValueCoding.UnknownKeyException e){
              // Turns a missing method into a runtime error that names the method and the selector
              // class.
              throw new RuntimeException("Attempt to call non-existent method: " +
                                         formSubmitActionMethodName +
                                         "() in BulkActionSelector.java.");
          }
      } else {
          // we don't know how to handle it
          _logger.warn("AssetSearch.formSubmitAction(): Could not determine which method to call.");
          // Null keeps the current page.
          return null;
      }
  }

  public void setFormSubmitActionMethodName(String value){
      _logger.debug("AssetSearch.setFormSubmitActionMethodName(): Setting submit action to "+value);
      formSubmitActionMethodName = value;
  }
    
    public Asset aAsset(){
        return aAsset;
    }

    public void setAAsset(Asset newAAsset){
        aAsset = newAAsset;
    }

    public Model aModel(){
        return aModel;
    }

    public void setAModel(Model newAModel){
        aModel = newAModel;
    }

    /**
     * Calls assetSearch first so assetFetchSpec reflects the current form, which also refreshes
     * the listed results. With a null queryName nothing is saved, but the search has still run.
     */
    public WOComponent saveQuery(){
        assetSearch();
        if (queryName==null) return null;
                
        // The fetch specification is archived under "queryFetchSpec", turned into a string, and
        // stored as bytes using the platform default charset.
        EOKeyValueArchiver archiver = new EOKeyValueArchiver();
        archiver.encodeObject(assetFetchSpec, "queryFetchSpec");
        aQuery = new Query();
        ec().insertObject(aQuery);
        aQuery.setName(queryName);
        aQuery.setQueryObject(new NSData(MDSDictionaryConverter.stringFromEOObjectDictionary(archiver.dictionary()).getBytes()));
        aQuery.setType(new Integer(2));
        aQuery.setTech(((Session)session()).currentTech());
        // The saved query is tied to both the current tech and the session's subscriber.
        aQuery.setSubscriberId(((Session)session()).subscriber().id());
        aQuery.setAllTechs(allTechs);
        ec().saveChanges();

        queryName = "";
        allTechs = null;
        // Inserting at index 0 shows the new query first without fetching the list again.
        queryDG.insertObjectAtIndex(aQuery, 0);
        queryDG.updateDisplayedObjects();

        return null;
    }
    /**
     * Passed to the MDSUtils asset number range helpers as their alphanumeric flag.
     */
    private static final boolean _IS_ALPHA_NUMERIC = true;
    /**
     * Refreshes alertMessage with the current column count so the report prompt matches the chosen
     * columns.
     */
    public void checkColumnsAndBuildAlert(){
        buildColumnAlert(columnSelectionsHandler().columnCount().intValue());
    }


    /**
     * Works in three stages: database qualifiers ANDed into qualifierArray, post-fetch qualifiers
     * for the tests done in memory, and fetch limit handling that depends on whether post-fetch
     * filtering is needed. The result replaces assetDisplayGroup's objects, and null keeps the
     * page.
     */
    public WOComponent assetSearch(){
        fetchLimitReached = false;
        EOQualifier qualifier;
        EOEntity myEntity;
        NSMutableArray arguments;
        EOSortOrdering assetOrder;
        NSMutableArray postFetchQualifierArray;
        // The operator is resolved first because it decides whether the asset number is tested in
        // the database or after the fetch.
        NSSelector assetNumOperator = _assetNumOperatorForString(assetNumberOperator);
        checkColumnsAndBuildAlert();
        // Create a qualifier array
        qualifierArray = new NSMutableArray();

        // Subscriber Qualifier
        addEqualsQualifierToArray("subscriberId", ((Session)session()).subscriber().id());
        // Always fetch undeleted assets
        qualifier = EOQualifier.qualifierWithQualifierFormat("(deleted=0) or (deleted=nil)", null);
        // Assets whose deleted column is 0 or NULL are always the only ones fetched.
        qualifierArray.addObject(qualifier);

        // Manufacturer Qualifier
        if(selectedManufacturer != null){
            addEqualsQualifierToArray("model.manufacturer", selectedManufacturer);
        }

        // Department Qualifier
        if (selectedDepartment != null){
            addEqualsQualifierToArray("department", selectedDepartment);
        }

        // Model Qualifier
        if(selectedModel != null){
            addEqualsQualifierToArray("model", selectedModel);
        }

        // Location Qualifier
        if(selectedLocation != null){
            addEqualsQualifierToArray("location", selectedLocation);
        }
        // Limit View to those the current tech can see
        else if (selectedLocation==null && currentTech.limitTicketView().intValue() == 1){
            // Applied only when no single location is chosen and the tech's limitTicketView is 1;
            // the tech's locations are ORed on "location".
            addOrQualifierUsingArrayAndAttribute(currentTech.locations(), "location");
        }

        // un-assigned Qualifier
        if (unassigned!=null){
            // Any non-null unassigned value gives hasClients = 0; the Integer's value is not read.
            addEqualsQualifierToArray("hasClients", new Integer(0));
        }
        if (isParent!=null){
            addEqualsQualifierToArray("isParent", isParent);
        }
        if (serviceContract!=null){
            addEqualsQualifierToArray("serviceContract", serviceContract);
        }
        if (multiInstall!=null){
            addEqualsQualifierToArray("isMultiInstall", multiInstall);
        }

        // Only a plain equality match goes to the database. For example, "1001" is queried here,
        // "1001-1050" contains '-' and is tested after the fetch, and ">=" with "1001" is compared
        // after the fetch too.
        if (assetNumber!=null && assetNumOperator==EOQualifier.QualifierOperatorEqual && !_containsARangeOfNumbers(assetNumber)){
          // If the number contains a range of numbers, don't produce any EOQualifiers now
          // All assetNumber queries, except equality to a plain (non-range-specified) number,
          // are performed post-fetch.  See further below.
            qualifierArray.addObject(MDSUtils.orQualifierFromDelimitedNumberRangeStr(assetNumber, "assetNumber", _IS_ALPHA_NUMERIC));
        }
        if (poNumber!=null){
            addEqualsQualifierToArray("poItem.purchaseorder.purchaseOrderNumber",poNumber);
        }
        // A client last name cannot match an asset that has no clients, so this filter is skipped
        // when unassigned is set.
        if (lastName!=null && unassigned==null){            // Don't bother if "un-assigned" is also checked!
            addEqualsOrLikeQualifierToArray("clients.lastName",lastName);
        }
        if (networkAddress!=null){
            addEqualsOrLikeQualifierToArray("networkAddress",networkAddress);
        }
        if (room!=null){
            addEqualsOrLikeQualifierToArray("room.roomName",room);
        }
        if (version!=null){
            addEqualsOrLikeQualifierToArray("version",version);
        }
        if (networkName!=null){
            addEqualsOrLikeQualifierToArray("networkName",networkName);
        }
        if (serialNumber!=null){
            addEqualsOrLikeQualifierToArray("serialNumber",serialNumber);
        }
        if (macAddress!=null){
            addEqualsOrLikeQualifierToArray("macAddress", macAddress);
        }
        if (notes!=null){
            // Notes use the asterisked variant of the equals-or-like helper, unlike the other text
            // fields.
            addAsteriskedEqualsOrLikeQualifierToArray("notes", notes);
        }

        // With "<=", a midnight audit date becomes 23:59:59 of the same day so the whole day
        // matches; other operators use the date unchanged. An unknown operator string gives a null
        // selector, and no qualifier is added.
        if (auditDate != null && auditDateOperator != null){
            NSTimestamp auditDateLimit = auditDate;
            if (auditDateOperator.equals("<=")){
                auditDateLimit = auditDate.timestampByAddingGregorianUnits(0,0,0,23,59,59); // set date range to begin with a full 24 hours so we capture all events on the last date
            }
            NSSelector auditDateSelector = EOQualifier.operatorSelectorForString(auditDateOperator);
            if (auditDateSelector != null){
                qualifier = new EOKeyValueQualifier("auditDate", auditDateSelector, auditDateLimit);
                qualifierArray.addObject(qualifier);
            }
        }

        // Same day-stretching rule as the audit date, applied to lastUpdated.
        if (lastUpdated != null && lastUpdatedOperator != null){
            NSTimestamp lastUpdatedLimit = lastUpdated;
            if (lastUpdatedOperator.equals("<=")){
                lastUpdatedLimit = lastUpdated.timestampByAddingGregorianUnits(0,0,0,23,59,59); // set date range to begin with a full 24 hours so we capture all events on the last date
            }
            NSSelector lastUpdatedSelector = EOQualifier.operatorSelectorForString(lastUpdatedOperator);
            if (lastUpdatedSelector != null){
                qualifier = new EOKeyValueQualifier("lastUpdated", lastUpdatedSelector, lastUpdatedLimit);
                System.out.println("lastUpdated qualifier: "+qualifier);
                qualifierArray.addObject(qualifier);
            }
        }

        // Asset Type Qualifier
        if (selectedAssetTypes!=null && (selectedAssetTypes.count()!=0)){
            NSMutableArray qualArray = new NSMutableArray();
            for (Enumeration enumerator = selectedAssetTypes.objectEnumerator();
                 enumerator.hasMoreElements();){
                AssetType aAssetType = (AssetType)enumerator.nextElement();
                NSArray args = new NSArray(aAssetType);
                qualifier = EOQualifier.qualifierWithQualifierFormat("model.assettype = %@",args);
                qualArray.addObject(qualifier);
            }
            qualifier = new EOOrQualifier(qualArray);
            qualifierArray.addObject(qualifier);
        }

        // Location Qualifier
        if (selectedLocations!=null && (selectedLocations.count()!=0)){
            NSMutableArray qualArray = new NSMutableArray();
            for (Enumeration enumerator = selectedLocations.objectEnumerator();
                 enumerator.hasMoreElements();){
                Location aLocation = (Location)enumerator.nextElement();
                NSArray args = new NSArray(aLocation);
                qualifier = EOQualifier.qualifierWithQualifierFormat("location = %@",args);
                qualArray.addObject(qualifier);
            }
            qualifier = new EOOrQualifier(qualArray);
            qualifierArray.addObject(qualifier);
        }

        // Status Qualifier
        if (selectedStatusTypes!=null && (selectedStatusTypes.count()!=0)){
            NSMutableArray qualArray = new NSMutableArray();
            for (Enumeration enumerator = selectedStatusTypes.objectEnumerator();
                 enumerator.hasMoreElements();){
                AssetStatus aAssetStatus = (AssetStatus)enumerator.nextElement();
                NSArray args = new NSArray(aAssetStatus);
                qualifier = EOQualifier.qualifierWithQualifierFormat("assetstatus = %@",args);
                qualArray.addObject(qualifier);
            }
            qualifier = new EOOrQualifier(qualArray);
            qualifierArray.addObject(qualifier);
        }

        // Custom Fields Qualifier
        if (customFieldsQualifier!=null){
            qualifierArray.addObject(customFieldsQualifier);
        }

        
        // Create a qualifier from the qualifierArray
        qualifier = new EOAndQualifier(qualifierArray);
        // Create a fetch specification for Assets
        myEntity = EOModelGroup.defaultGroup().entityNamed("Asset");
        // Rewrites the object-level qualifier into a schema-based one on the Asset entity so it
        // can be used in the fetch specification.
        EOQualifier fetchQualifier = myEntity.schemaBasedQualifier(qualifier);
        _logger.debug("AssetSearch.assetSearch(): qualifier = "+qualifier);
        _logger.debug("AssetSearch.assetSearch(): fetchQualifier = "+fetchQualifier);
        // Distinct rows, no sub-entities, and no sort yet; the sort is set just below.
        assetFetchSpec = new EOFetchSpecification("Asset", fetchQualifier, null, true, false, null);
        // Assets already in the editing context take the newly fetched database values instead of
        // keeping stale snapshots.
        assetFetchSpec.setRefreshesRefetchedObjects(true);
        // Clients are prefetched because list rows and the lastName filter go through the clients
        // relationship.
        assetFetchSpec.setPrefetchingRelationshipKeyPaths(new NSArray("clients"));

        // Results are ordered by assetNumber descending; the in-memory filters keep this order.
        assetOrder = EOSortOrdering.sortOrderingWithKey("assetNumber", EOSortOrdering.CompareDescending);
        NSArray orderings = new NSArray(assetOrder);
        assetFetchSpec.setSortOrderings(orderings);

        
        // perform some queries after the fetch
        postFetchQualifierArray = new NSMutableArray();
        // Purchase date limits are applied in memory; the first %@ argument, "purchaseDate", is
        // used as the key.
        if (fromDate!=null){
            arguments = new NSMutableArray();
            arguments.addObject("purchaseDate");
            arguments.addObject(fromDate);
            EOQualifier qual = EOQualifier.qualifierWithQualifierFormat("%@ >= %@", arguments);
            postFetchQualifierArray.addObject(qual);
        }
        if (toDate!=null){
            // Adding 23:59:59 makes toDate include the whole day.
            NSTimestamp endDate = toDate.timestampByAddingGregorianUnits(0,0,0,23,59,59);
            arguments = new NSMutableArray();
            arguments.addObject("purchaseDate");
            arguments.addObject(endDate);
            EOQualifier qual = EOQualifier.qualifierWithQualifierFormat("%@ <= %@", arguments);
            postFetchQualifierArray.addObject(qual);
        }
        if (assetNumber!=null){
            if (assetNumOperator==EOQualifier.QualifierOperatorEqual && _containsARangeOfNumbers(assetNumber)){
                // Ranges are tested on paddedAssetNumber with width 50 so they use the same
                // padding as postFetchQualifierForAssetNumberComparison.
                EOQualifier qual = MDSUtils.orQualifierFromDelimitedNumberRangeStr(assetNumber, "paddedAssetNumber", _IS_ALPHA_NUMERIC, 50);
                postFetchQualifierArray.addObject(qual);
            } else if (assetNumOperator!=EOQualifier.QualifierOperatorEqual){ // ">=" or "<=" specified
                EOQualifier qual = postFetchQualifierForAssetNumberComparison(assetNumOperator, assetNumber);
                if (qual!=null){
                    postFetchQualifierArray.addObject(qual);
                }
            }
        }
        // This cast requires customFieldsQualifier to be an EOOrQualifier whenever it is set.
        boolean needsPostFetchCustomFieldsFiltering = (customFieldsQualifier!=null && ((EOOrQualifier)customFieldsQualifier).qualifiers().count()>1);
        boolean needsPostFetchFiltering = ((postFetchQualifierArray.count()>0) || needsPostFetchCustomFieldsFiltering);
        
        Number fetchLimit = aPreference.maxFetchResults();
        // The database limit is used only without post-fetch filtering; otherwise every match is
        // fetched so the limit counts filtered rows.
        if (fetchLimit!=null && !needsPostFetchFiltering){
            assetFetchSpec.setFetchLimit(fetchLimit.intValue());
        }
        NSArray matchingAssets = ec().objectsWithFetchSpecification(assetFetchSpec);
        _logger.debug("Number of assets fetched: "+matchingAssets.count());

        // now apply post-fetch qualifiers
        matchingAssets = EOQualifier.filteredArrayWithQualifier(matchingAssets, new EOAndQualifier(postFetchQualifierArray));
        if (needsPostFetchCustomFieldsFiltering){
            // The full database qualifier is passed so the custom field helper can test the
            // multiple custom field terms in memory.
            matchingAssets = InlineCustomFieldsSearch.objectsFilteredForMultipleCustomSearchFields(matchingAssets, qualifier);
        }
        
        _logger.debug("Number of assets after post-fetch qualifiers: "+matchingAssets.count());

        // For example, with a limit of 100 and filtering, 500 fetched rows left at 150 are cut to
        // the first 100 and the flag is set. Without filtering, exactly 100 rows also sets the
        // flag, since more may exist.
        if (fetchLimit!=null){
            if (needsPostFetchFiltering){
                if (matchingAssets.count()>fetchLimit.intValue()){
                    matchingAssets = matchingAssets.subarrayWithRange(new NSRange(0,fetchLimit.intValue()));
                    fetchLimitReached = true;
                }
            } else if (matchingAssets.count()==fetchLimit.intValue())
                fetchLimitReached = true;
        } 
        _logger.debug("Number of assets after applying fetch limit: "+matchingAssets.count());
        // Replaces the listed assets; updateBatching then restores the batch size and index for
        // the new array.
        assetDisplayGroup.setObjectArray(matchingAssets);

        // update display group batching size
        updateBatching();
        
        return null;
    }

    /**
     * Any hyphen counts as a range, so "1001-1050" and "A-7" both go to post-fetch range matching.
     */
    private boolean _containsARangeOfNumbers(String assetNumber){
        return (assetNumber!=null && assetNumber.indexOf('-')>=0);
    }


    /**
     * Maps null and any string other than ">=" or "<=" to equality.
     */
    private NSSelector _assetNumOperatorForString(String assetNumberOperatorString){
        NSSelector assetNumOperator;
        if (assetNumberOperatorString==null) assetNumOperator = EOQualifier.QualifierOperatorEqual;
        else if (assetNumberOperatorString.equals(">=")) assetNumOperator = EOQualifier.QualifierOperatorGreaterThanOrEqualTo;
        else if (assetNumberOperatorString.equals("<=")) assetNumOperator = EOQualifier.QualifierOperatorLessThanOrEqualTo;
        else assetNumOperator = EOQualifier.QualifierOperatorEqual;
        return assetNumOperator;
    }
    

    /**
     * Returns null for an empty value or the equality operator. Otherwise it pads a numeric value
     * to width 50 and compares it against paddedAssetNumber with the given operator.
     */
    private EOQualifier postFetchQualifierForAssetNumberComparison(NSSelector assetNumOperator, String value){
        EOQualifier qualifier = null;
        if (!MDSUtils.isEmptyOrNullString(value) && assetNumOperator!=null && assetNumOperator!=EOQualifier.QualifierOperatorEqual){
            String paddedValue = MDSUtils.stringPrePaddedToWidthIfNumeric(value,50);
            qualifier = new EOKeyValueQualifier("paddedAssetNumber",assetNumOperator,paddedValue);
        }
        return qualifier;
    }

   
    /**
     * Does nothing when no saved query is selected; otherwise the query's results replace the
     * listed assets and batching is reapplied.
     */
    public WOComponent executeQuery(){
        if (selectedQuery==null) return null;

        assetDisplayGroup.setObjectArray(selectedQuery.performQuery());
        updateBatching();
        return null;
    }

    public Location aLocation(){
        return aLocation;
    }

    public void setALocation(Location newALocation){
        aLocation = newALocation;
    }

    public WOComponent newTicket(){
        // Opens the menubar page on its tickets tab.
        Menubar nextPage = (Menubar) pageWithName("Menubar");
        nextPage.selectedTabIndex = Menubar.TICKETS_INDEX;
        return nextPage;
    }

    public Manufacturer aManufacturer(){
        return aManufacturer;
    }

    public void setAManufacturer(Manufacturer newAManufacturer){
        aManufacturer = newAManufacturer;
    }

    /**
     * Selects the clicked asset and switches from the list to the asset view in non-edit mode.
     */
    public WOComponent editAsset(){
        assetDisplayGroup.setSelectedObject(aAsset);

        setListVisible(false);
        setFirstView(true);
        showAsset = true;
        showTicket = false;
        editMode = false;
        return null;
    }

    public Asset aAssetToEdit(){
        return aAssetToEdit;
    }

    public void setAAssetToEdit(Asset newAAssetToEdit){
        aAssetToEdit = newAAssetToEdit;
    }

    public AssetType aAssetType(){
        return aAssetType;
    }

    public void setAAssetType(AssetType newAAssetType){
        aAssetType = newAAssetType;
    }

    public String callBack(){
        return callBack;
    }

    public void setCallBack(String newCallBack){
        callBack = newCallBack;
    }

    /**
     * Last row preference seen, captured when the component is created; updateBatching compares
     * against it to decide whether to save.
     */
    private Number _oldAssetRowPref = currentTech.assetRowPref();
    public Number selectedTabIndex;
    private String _selectedTabName; // see setSelectedTabName()

    /**
     * Keeps the current batch index across a size change. For example, going from 25 to 50 rows
     * keeps the same index, shows the new batch and, because 50 differs from the stored 25, saves
     * and records 50.
     */
    public void updateBatching() {
        int currentBatchIndex = assetDisplayGroup.currentBatchIndex();
        Number newAssetRowPref = currentTech.assetRowPref();
        assetDisplayGroup.setNumberOfObjectsPerBatch(newAssetRowPref.intValue());
        assetDisplayGroup.setCurrentBatchIndex(currentBatchIndex);
        assetDisplayGroup.updateDisplayedObjects();
        if (!newAssetRowPref.equals(_oldAssetRowPref)){
          ec().saveChanges(); // save changed prefs if prefs are different from old prefs, also see appendToResponse
          _oldAssetRowPref = newAssetRowPref;
        }
    }


    /**
     * Shows the list again and refetches through the display group so a deleted asset drops out.
     */
    public WOComponent hideDeletedAsset() {
        setListVisible(true);
        assetDisplayGroup.fetch();
        return null;
    }

    public boolean showMessage(){
        return showMessage;
    }

    public void setShowMessage(boolean newShowMessage){
        showMessage = newShowMessage;
    }

    public boolean searchDetail(){
        return searchDetail;
    }

    public void setSearchDetail(boolean newSearchDetail){
        searchDetail = newSearchDetail;
    }

    public boolean searchPrefs(){
        return searchPrefs;
    }
 
    public void setSearchPrefs(boolean newSearchPrefs){
        searchPrefs = newSearchPrefs;
    }

    /**
     * Flips showPrefs; returning null redraws the same page.
     */
    public WOComponent togglePrefs(){
        if (showPrefs){
            setShowPrefs(false);
        }
        else {
            setShowPrefs(true);
        }
        return null;
    }

    public boolean showPrefs(){
        return showPrefs;
    }

    public void setShowPrefs(boolean newShowPrefs){
        showPrefs = newShowPrefs;
    }

    
    /**
     * If the bulk action selector has a non-empty selection, a new display group over those
     * entities is returned; otherwise the main assetDisplayGroup is returned. With a selection,
     * each call builds a fresh group.
     */
    private WODisplayGroup _reportDG(){
        WODisplayGroup dg = null;
        if (bulkActionSelectorInstance!=null){
            NSArray selectedItems = bulkActionSelectorInstance.entitiesSelectedForBulkAction(); // reference the array that is created by binding the bulk action selector component's array
            if (selectedItems.count()>0){
                dg = new MDSEODisplayGroup();
                dg.setObjectArray(selectedItems);
            }
        }
        if (dg==null)
            dg = assetDisplayGroup;
        return dg;
    }
    /**
     * The report gets the current tech, the same row source as the spreadsheet and the shared
     * column handler; batching is then reapplied to this page's list.
     */
    public WOComponent makeReport(){
        AssetReport nextPage = (AssetReport)pageWithName("AssetReport");
        nextPage.setCurrentTech(currentTech);
        nextPage.setAssetDG(_reportDG());
        nextPage.setColumnSelectionsHandler(columnSelectionsHandler());
        updateBatching();
        return nextPage;
    }

    public String alertMessage(){
        return alertMessage;
    }

    public void setAlertMessage(String newAlertMessage){
        alertMessage = newAlertMessage;
    }

    /**
     * More than 9 columns adds a fit warning. For example, 12 columns gives the warning text and 9
     * gives the plain prompt.
     */
    public void buildColumnAlert(int columnCount) {
        if (columnCount>9){ // arbitrary (comfortable) number that will fit on the report layout without overlapping columns
            setAlertMessage("The report contains "+columnCount+" columns.  They may not all fit on the report layout.  Proceed?");
        }
        else {
            setAlertMessage("The report contains "+columnCount+" columns.  Proceed?");
        }
    }

    public boolean firstView(){
        return firstView;
    }

    public void setFirstView(boolean newFirstView){
        firstView = newFirstView;
    }
    public String purchaseDateOperator() {
        return purchaseDateOperator;
    }

    public void setPurchaseDateOperator(String newPurchaseDateOperator) {
        purchaseDateOperator = newPurchaseDateOperator;
    }

    public String auditDateOperator() {
        return auditDateOperator;
    }

    public void setAuditDateOperator(String newAuditDateOperator) {
        auditDateOperator = newAuditDateOperator;
    }

    /**
     * Sets the batch size to 0 so displayedObjects holds every row, exports them as TSV in the
     * preference's charset, then restores the tech's row preference. An ExporterException is
     * logged, shown to the user, and yields a null page.
     */
    public WOComponent makeSpreadsheet(){
        WOComponent nextPage = null;
        TsvExporter exporter = new AssetImporter(aPreference,((Session)session()).currentTech()).exporter();
        _reportDG().setNumberOfObjectsPerBatch(0);
        _reportDG().updateDisplayedObjects();
        try {
            nextPage = exporter.performExport(_reportDG().displayedObjects(), context(), aPreference.exporterCharset());
        } catch (ExporterException e) {
            _logger.error("Error while exporting asset data as TSV: "+e);
            nextPage = null;
            dialogMessageObject().displayErrorMessage("Error while exporting asset data as TSV: " + e.getMessage());
        }
        _reportDG().setNumberOfObjectsPerBatch(currentTech.assetRowPref().intValue());
        _reportDG().updateDisplayedObjects();
        return nextPage;
    }

    /**
     * When the tab name changes and the tech has an asset column set, the basic search flag stored
     * there is updated; the new name is then cached.
     */
    public void setSelectedTabName(String name){
    /*
      When the tab changes, the basic asset search preference stored in the
      tech's asset column set is updated. The default text for the Basic tab
      is used here to indicate whether the selection was the basic tab or the
      advanced tab. If the basic tab label text changes, this behavior will be
      broken.
     */
        if (name != _selectedTabName){
            if (currentTech().assetColumnSet() != null){
                _updateBasicAssetSearchPref(name.equals("Basic Search"));
            }
            _selectedTabName = name;
        }
    }
    
    /**
     * Uses the cached name if there is one. Otherwise it defaults to "Basic Search" when no column
     * set exists, or reads the "basicAssetSearch" flag from the column set's property list.
     */
    public String selectedTabName(){
    /*
      We get the selected tab name from the column selections stored in the user preferences, defaulting to the basic tab if there are none.
     */
        ColumnSet assetColumnSet = currentTech().assetColumnSet();
        if (assetColumnSet==null && _selectedTabName==null){
            _selectedTabName = "Basic Search";
        }
        if (_selectedTabName==null){
            NSDictionary columnSetDict = (NSDictionary)NSPropertyListSerialization.propertyListFromString(assetColumnSet.selections());
            boolean value = NSPropertyListSerialization.booleanForString((String)columnSetDict.objectForKey("basicAssetSearch"));
            _selectedTabName = value ? "Basic Search" : "Advanced Search";
        }
        return _selectedTabName;
    }
    /**
     * Parses the column set's property list and rewrites and saves it only when "basicAssetSearch"
     * differs from the new value, so repeated calls with the same value do not write.
     */
    private void _updateBasicAssetSearchPref(boolean value){
        ColumnSet assetColumnSet = currentTech().assetColumnSet();
        NSMutableDictionary columnSetDict = ((NSDictionary)NSPropertyListSerialization.propertyListFromString(assetColumnSet.selections())).mutableClone();
        boolean currentValue = NSPropertyListSerialization.booleanForString((String)columnSetDict.objectForKey("basicAssetSearch"));
        if (currentValue != value){
            columnSetDict.setObjectForKey(new Boolean(value),"basicAssetSearch");
            String columnPrefsStr = NSPropertyListSerialization.stringFromPropertyList(columnSetDict);
            assetColumnSet.setSelections(columnPrefsStr);
            ec().saveChanges();
        }
    }

    /**
     * Queries shared with all techs (allTechs 1) can be deleted only by admins. Otherwise the
     * query is removed from queryDG and the editing context, changes are saved, and the selection
     * is cleared.
     */
    public WOComponent deleteQuery(){
        if (selectedQuery != null){
            if (selectedQuery.allTechs().intValue() == 1 && currentTech.isAdmin() == false) return null;
            
            queryDG.setSelectedObject(selectedQuery);
            queryDG.deleteSelection();
            ec().deleteObject(selectedQuery);
            ec().saveChanges();
            queryDG.setSelectedObject(null);
            queryDG.updateDisplayedObjects();
            selectedQuery = null;
        }
        return null;
    }
    
    // Load the EditAsset component with a New Asset
    public WOComponent newAsset(){
        // A null selection together with newAssetDefaultAction tells the asset view to work on a
        // new asset rather than an existing one.
        assetDisplayGroup.setSelectedObject(null);    // Set the selected object to null
        showAsset = true;
        showTicket = false;
        setListVisible(false);
        newAssetDefaultAction = true;
        firstView = true;
        return null;
    }

    /**
     * Loads the session's asset bulk actions with nothing selected.
     */
    private void _initBulkActionDG(){
        bulkActionDG = new WODisplayGroup();
        bulkActionDG.setObjectArray(((Session)session()).assetBulkActions());
        bulkActionDG.setSelectedObject(null);
    }

    /**
     * Enumerates the original array while removing from a clone, so removals do not disturb the
     * loop. Only assets whose deleted value equals 1 are removed.
     */
    private void _removeDeletedItems(){
        NSMutableArray allObjects = assetDisplayGroup.allObjects().mutableClone();
        for(Enumeration e = assetDisplayGroup.allObjects().objectEnumerator(); e.hasMoreElements();){
            Asset anAsset = (Asset)e.nextElement();
            if (new Integer(1).equals(anAsset.deleted()))
                allObjects.removeObject(anAsset);
        }
        assetDisplayGroup.setObjectArray(allObjects); // trigger refresh of displayed objects, which we don't appear to always do without a DB fetch or an array change
    }

    /**
     * Dropping deleted rows and resetting the array makes the display group recompute the current
     * batch after inline edits.
     */
    public WOComponent updateAssetDisplay(){
        // Called e.g. from the inline edit component, to update rows being displayed.  The batch is recalculated to take updates into account.
        _removeDeletedItems();      // necessary to recalculate the batch that is currently being displayed, on the inline edit component
        return null;
    }

    /**
     * Returns to the list and reapplies the display group's own qualifier to its objects.
     */
    public WOComponent hideDetail() {
        setListVisible(true);;
        assetDisplayGroup.qualifyDisplayGroup();
        return null;
    }  
}
