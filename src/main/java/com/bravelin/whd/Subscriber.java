/*
 * Subscriber entity record: scalar accessors read and write stored values by key, and the to-many
 * relationships each have a getter, a setter and add/remove helpers. The _isNew flag ties the
 * lifecycle methods to preference(): insertion sets it, save validation clears it, and while it is
 * true preference() never queries the database. Derived reads such as activeSurveys,
 * clientMessages and mostRecentClientMessageDate build or fetch a new result on each call and
 * cache nothing. StatusType reads its open, resolved, closed and cancelled types through
 * subscriber().preference(), so each of those checks can trigger the fallback fetch below.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Subscriber record that owns the per-subscriber relationships. Most to-many edits below mutate
 * the stored array in place after willChange, while surveys and email accounts use the
 * include/exclude helpers instead.
 */
public class Subscriber extends MDSGenericRecord
{

	/**
	 * Static, so every Subscriber instance shares one logger.
	 */
	protected static Logger _logger = LoggerUtils.getLogger(Subscriber.class);
	/**
	 * Stays false for fetched subscribers. Only awakeFromInsertion sets it, and validateForSave
	 * clears it.
	 */
	private boolean _isNew;

	public Subscriber()
	{
		super();
		
	}
	
	/**
	 * The superclass runs its insertion setup first. This is the only place that sets the flag to
	 * true, so a subscriber fetched from the database starts out not new.
	 */
	public void awakeFromInsertion(EOEditingContext ec)
	{
		super.awakeFromInsertion(ec);				
		_isNew = true;
	}

	public boolean isNew()
	{
		return _isNew;
	}
	
	/**
	 * Lets callers override the lifecycle flag. Setting it to false on a record that has not been
	 * saved makes preference() attempt the database lookup by id(). Setting it to true suppresses
	 * that lookup.
	 */
	public void setIsNew(boolean newIsNew)
	{
		_isNew = newIsNew;
	}	
	
	public void validateForSave()
	{
		// If super validation throws, the line below never runs and the subscriber still counts as
		// new.
		super.validateForSave();		
		// Cleared only once super validation passes. preference() depends on this flag to decide
		// whether a database lookup is attempted.
		_isNew = false;
	}
	
	public NSArray activeLdapConnections(){
		// Delegates the filtering to LdapConnection, passing this record's own editing context.
		return LdapConnection.activeLdapConnectionsForSubscriber(editingContext(),this);
	}

	/**
	 * Returns the raw stored Number, or null when unset. No default is applied here, unlike the
	 * defaults in StatusType.
	 */
	public Number ignoreEmailTimeout(){
        return (Number)storedValueForKey("ignoreEmailTimeout");
    }
    public void setIgnoreEmailTimeout(Number value){
        takeStoredValueForKey(value,"ignoreEmailTimeout");
    }
	public Number customerId()
	{
		return (Number) storedValueForKey("customerId");
	}
	public void setCustomerId(Number value) 
	{
		takeStoredValueForKey(value, "customerId");
	}	

	/**
	 * Returns the raw stored Number, or null. The value is not converted to a boolean here, so
	 * callers must interpret it themselves.
	 */
	public Number active()
	{
		return (Number) storedValueForKey("active");
	}
	public void setActive(Number value) 
	{
		takeStoredValueForKey(value, "active");
	}	

	/**
	 * Holds every linked connection. activeLdapConnections narrows it through LdapConnection.
	 */
	public NSArray ldapConnections()
	{
		return (NSArray) storedValueForKey("ldapConnections");
	}
	public void setLdapConnections(NSMutableArray value) 
	{
		takeStoredValueForKey(value, "ldapConnections");
	}
	public void addToLdapConnections(LdapConnection object) {
		NSMutableArray array = (NSMutableArray) ldapConnections();
		// willChange must precede the in-place edit so the editing context snapshots the old
		// array. The cast requires the stored relationship to be mutable, and every add/remove
		// pair below keeps the same order.
		willChange();
		array.addObject(object);
	}

	public void removeFromLdapConnections(LdapConnection object) {
		NSMutableArray array = (NSMutableArray) ldapConnections();
		willChange();
		array.removeObject(object);
	}	

	public RefreshFlag refreshFlag()
	{
		return (RefreshFlag) storedValueForKey("refreshFlag");
	}
	/**
	 * Replaces the to-one relationship through the stored-value path, so no custom setter logic
	 * runs.
	 */
	public void setRefreshFlag(RefreshFlag value) 
	{
		takeStoredValueForKey(value, "refreshFlag");
	}

	/**
	 * When the relationship is empty, falls back to a lookup by subscriberId. A new subscriber
	 * skips the lookup and gets null instead.
	 */
	public com.bravelin.whd.Preference preference(){
		// Reads the relationship directly. A value set through setPreference is returned as it is,
		// and no lookup follows.
		com.bravelin.whd.Preference preference = (com.bravelin.whd.Preference)this.storedValueForKey("preference");
		// Example: a fetched subscriber whose preference relationship is empty runs the fallback
		// query. A newly inserted one returns null. Callers such as StatusType.isSpecialType call
		// preference() up to ten times in one check, and each of those calls can repeat the fetch.
		if (preference == null && !isNew()) {
			// objectMatchingKeyAndValue throws when no Preference matches id(), or when more than
			// one does. The result is not stored back, so every call made while the relationship
			// is empty fetches again.
			preference = (Preference)EOUtilities.objectMatchingKeyAndValue(this.editingContext(),"Preference","subscriberId",id());			
		}
		// May be null, but only for a new subscriber or when the relationship itself yields null.
		// Callers must check for null before use.
		return preference;
	}	
	public void setPreference(com.bravelin.whd.Preference value){
		takeStoredValueForKey(value,"preference");
	}
	/**
	 * This is the value matched against Preference.subscriberId in the fallback lookup inside
	 * preference().
	 */
	public Number id()
	{
		return (Number) storedValueForKey("id");
	}
	public void setId(Number value) 
	{
		takeStoredValueForKey(value, "id");
	}

	/**
	 * Returns the stored relationship array itself, not a copy. The add/remove helpers below edit
	 * this same array.
	 */
	public NSArray jobtickets()
	{
		return (NSArray) storedValueForKey("jobtickets");
	}
	public void setJobtickets(NSMutableArray value) 
	{
		takeStoredValueForKey(value, "jobtickets");
	}
	
	/**
	 * Only this side of the relationship changes. The JobTicket's own subscriber reference is not
	 * set here.
	 */
	public void addToJobtickets(JobTicket object) {
		NSMutableArray array = (NSMutableArray) jobtickets();
		willChange();
		array.addObject(object);
	}

	public void removeFromJobtickets(JobTicket object) {
		NSMutableArray array = (NSMutableArray) jobtickets();
		willChange();
		array.removeObject(object);
	}	


	/**
	 * Raw relationship. No filtering by any deleted or active flag is applied.
	 */
	public NSArray clients()
	{
		return (NSArray) storedValueForKey("clients");
	}
	public void setClients(NSMutableArray value) 
	{
		takeStoredValueForKey(value, "clients");
	}
	
	/**
	 * The same willChange-then-edit pattern as the LDAP helpers. The added client's back-reference
	 * to this subscriber is not touched.
	 */
	public void addToClients(Client object) {
		NSMutableArray array = (NSMutableArray) clients();
		willChange();
		array.addObject(object);
	}

	public void removeFromClients(Client object) {
		NSMutableArray array = (NSMutableArray) clients();
		willChange();
		array.removeObject(object);
	}	


	public NSArray locations()
	{
		return (NSArray) storedValueForKey("locations");
	}
	public void setLocations(NSMutableArray value) 
	{
		takeStoredValueForKey(value, "locations");
	}

	public void addToLocations(Location object) {
		NSMutableArray array = (NSMutableArray) locations();
		willChange();
		array.addObject(object);
	}

	public void removeFromLocations(Location object) {
		NSMutableArray array = (NSMutableArray) locations();
		willChange();
		array.removeObject(object);
	}	


	/**
	 * Includes assets marked deleted. Room.assetArray, by contrast, filters those out and sorts by
	 * paddedAssetNumber.
	 */
	public NSArray assets()
	{
		return (NSArray) storedValueForKey("assets");
	}
	public void setAssets(NSMutableArray value) 
	{
		takeStoredValueForKey(value, "assets");
	}

	public void addToAssets(Asset object) {
		NSMutableArray array = (NSMutableArray) assets();
		willChange();
		array.addObject(object);
	}

	public void removeFromAssets(Asset object) {
		NSMutableArray array = (NSMutableArray) assets();
		willChange();
		array.removeObject(object);
	}	


	public NSArray problemtypes()
	{
		return (NSArray) storedValueForKey("problemtypes");
	}
	public void setProblemtypes(NSMutableArray value) 
	{
		takeStoredValueForKey(value, "problemtypes");
	}

	/**
	 * Appends without any duplicate check, so adding the same object twice stores it twice.
	 */
	public void addToProblemtypes(ProblemType object) {
		NSMutableArray array = (NSMutableArray) problemtypes();
		willChange();
		array.addObject(object);
	}

	public void removeFromProblemtypes(ProblemType object) {
		NSMutableArray array = (NSMutableArray) problemtypes();
		willChange();
		array.removeObject(object);
	}	


	public NSArray departments()
	{
		return (NSArray) storedValueForKey("departments");
	}
	public void setDepartments(NSMutableArray value) 
	{
		takeStoredValueForKey(value, "departments");
	}

	public void addToDepartments(Department object) {
		NSMutableArray array = (NSMutableArray) departments();
		willChange();
		array.addObject(object);
	}

	public void removeFromDepartments(Department object) {
		NSMutableArray array = (NSMutableArray) departments();
		willChange();
		array.removeObject(object);
	}	


	public NSArray faqs()
	{
		return (NSArray) storedValueForKey("faqs");
	}
	public void setFaqs(NSMutableArray value) 
	{
		takeStoredValueForKey(value, "faqs");
	}

	public void addToFaqs(FAQ object) {
		NSMutableArray array = (NSMutableArray) faqs();
		willChange();
		array.addObject(object);
	}

	public void removeFromFaqs(FAQ object) {
		NSMutableArray array = (NSMutableArray) faqs();
		willChange();
		array.removeObject(object);
	}	


	public NSArray models()
	{
		return (NSArray) storedValueForKey("models");
	}
	public void setModels(NSMutableArray value) 
	{
		takeStoredValueForKey(value, "models");
	}

	public void addToModels(Model object) {
		NSMutableArray array = (NSMutableArray) models();
		willChange();
		array.addObject(object);
	}

	public void removeFromModels(Model object) {
		NSMutableArray array = (NSMutableArray) models();
		willChange();
		array.removeObject(object);
	}	


	public NSArray warrantytypes()
	{
		return (NSArray) storedValueForKey("warrantytypes");
	}
	public void setWarrantytypes(NSMutableArray value) 
	{
		takeStoredValueForKey(value, "warrantytypes");
	}

	public void addToWarrantytypes(WarrantyType object) {
		NSMutableArray array = (NSMutableArray) warrantytypes();
		willChange();
		array.addObject(object);
	}

	public void removeFromWarrantytypes(WarrantyType object) {
		NSMutableArray array = (NSMutableArray) warrantytypes();
		willChange();
		array.removeObject(object);
	}	


	/**
	 * Every relationship getter from here down returns the stored NSArray, which may be null when
	 * nothing is loaded. No null check is made before the add/remove helpers cast it.
	 */
	public NSArray purchaseorders()
	{
		return (NSArray) storedValueForKey("purchaseorders");
	}
	public void setPurchaseorders(NSMutableArray value) 
	{
		takeStoredValueForKey(value, "purchaseorders");
	}

	public void addToPurchaseorders(PurchaseOrder object) {
		NSMutableArray array = (NSMutableArray) purchaseorders();
		willChange();
		array.addObject(object);
	}

	public void removeFromPurchaseorders(PurchaseOrder object) {
		NSMutableArray array = (NSMutableArray) purchaseorders();
		willChange();
		array.removeObject(object);
	}	


	public NSArray leasetypes()
	{
		return (NSArray) storedValueForKey("leasetypes");
	}
	public void setLeasetypes(NSMutableArray value) 
	{
		takeStoredValueForKey(value, "leasetypes");
	}

	public void addToLeasetypes(LeaseType object) {
		NSMutableArray array = (NSMutableArray) leasetypes();
		willChange();
		array.addObject(object);
	}

	public void removeFromLeasetypes(LeaseType object) {
		NSMutableArray array = (NSMutableArray) leasetypes();
		willChange();
		array.removeObject(object);
	}	


	public NSArray assetstatus()
	{
		return (NSArray) storedValueForKey("assetstatus");
	}
	public void setAssetstatus(NSMutableArray value) 
	{
		takeStoredValueForKey(value, "assetstatus");
	}

	public void addToAssetstatus(AssetStatus object) {
		NSMutableArray array = (NSMutableArray) assetstatus();
		willChange();
		array.addObject(object);
	}

	public void removeFromAssetstatus(AssetStatus object) {
		NSMutableArray array = (NSMutableArray) assetstatus();
		willChange();
		array.removeObject(object);
	}	


	public NSArray manufacturers()
	{
		return (NSArray) storedValueForKey("manufacturers");
	}
	public void setManufacturers(NSMutableArray value) 
	{
		takeStoredValueForKey(value, "manufacturers");
	}

	public void addToManufacturers(Manufacturer object) {
		NSMutableArray array = (NSMutableArray) manufacturers();
		willChange();
		array.addObject(object);
	}

	public void removeFromManufacturers(Manufacturer object) {
		NSMutableArray array = (NSMutableArray) manufacturers();
		willChange();
		array.removeObject(object);
	}	


	public NSArray techgroups()
	{
		return (NSArray) storedValueForKey("techgroups");
	}
	public void setTechgroups(NSMutableArray value) 
	{
		takeStoredValueForKey(value, "techgroups");
	}

	public void addToTechgroups(TechGroup object) {
		NSMutableArray array = (NSMutableArray) techgroups();
		willChange();
		array.addObject(object);
	}

	public void removeFromTechgroups(TechGroup object) {
		NSMutableArray array = (NSMutableArray) techgroups();
		willChange();
		array.removeObject(object);
	}	


	public NSArray vendors()
	{
		return (NSArray) storedValueForKey("vendors");
	}
	public void setVendors(NSMutableArray value) 
	{
		takeStoredValueForKey(value, "vendors");
	}

	public void addToVendors(Vendor object) {
		NSMutableArray array = (NSMutableArray) vendors();
		willChange();
		array.addObject(object);
	}

	public void removeFromVendors(Vendor object) {
		NSMutableArray array = (NSMutableArray) vendors();
		willChange();
		array.removeObject(object);
	}	


	public NSArray assettypes()
	{
		return (NSArray) storedValueForKey("assettypes");
	}
	public void setAssettypes(NSMutableArray value) 
	{
		takeStoredValueForKey(value, "assettypes");
	}

	public void addToAssettypes(AssetType object) {
		NSMutableArray array = (NSMutableArray) assettypes();
		willChange();
		array.addObject(object);
	}

	public void removeFromAssettypes(AssetType object) {
		NSMutableArray array = (NSMutableArray) assettypes();
		willChange();
		array.removeObject(object);
	}	


	public NSArray locationgroups()
	{
		return (NSArray) storedValueForKey("locationgroups");
	}
	public void setLocationgroups(NSMutableArray value) 
	{
		takeStoredValueForKey(value, "locationgroups");
	}

	public void addToLocationgroups(LocationGroup object) {
		NSMutableArray array = (NSMutableArray) locationgroups();
		willChange();
		array.addObject(object);
	}

	public void removeFromLocationgroups(LocationGroup object) {
		NSMutableArray array = (NSMutableArray) locationgroups();
		willChange();
		array.removeObject(object);
	}	


	/**
	 * Rooms are returned whatever their deleted flag. Room.awakeFromInsertion starts a new room's
	 * flag at 0.
	 */
	public NSArray rooms()
	{
		return (NSArray) storedValueForKey("rooms");
	}
	public void setRooms(NSMutableArray value) 
	{
		takeStoredValueForKey(value, "rooms");
	}

	public void addToRooms(Room object) {
		NSMutableArray array = (NSMutableArray) rooms();
		willChange();
		array.addObject(object);
	}

	public void removeFromRooms(Room object) {
		NSMutableArray array = (NSMutableArray) rooms();
		willChange();
		array.removeObject(object);
	}	


	public NSArray poitems()
	{
		return (NSArray) storedValueForKey("poitems");
	}
	public void setPoitems(NSMutableArray value) 
	{
		takeStoredValueForKey(value, "poitems");
	}

	public void addToPoitems(POItem object) {
		NSMutableArray array = (NSMutableArray) poitems();
		willChange();
		array.addObject(object);
	}

	public void removeFromPoitems(POItem object) {
		NSMutableArray array = (NSMutableArray) poitems();
		willChange();
		array.removeObject(object);
	}	


    /**
     * Returns a new array of surveys not marked deleted, in relationship order. It is empty when
     * surveys() is null.
     */
    public NSMutableArray activeSurveys() {
        NSMutableArray activeSurveys = new NSMutableArray();
        NSArray allSurveys = surveys();
        // The null guard means a subscriber with no loaded surveys yields an empty array rather
        // than an exception.
        if (allSurveys != null) {
            Enumeration surveysEnum = allSurveys.objectEnumerator();
            while (surveysEnum.hasMoreElements()) {
                Survey aSurvey = (Survey) surveysEnum.nextElement();
                // Survey.isDeleted decides inclusion. The relative order of the surveys that are
                // kept matches surveys().
                if (!aSurvey.isDeleted()) {
                    activeSurveys.addObject(aSurvey);
                }
            }
        }
        // A fresh array on each call, so callers can add to it or remove from it without changing
        // the relationship.
        return activeSurveys;
    }


    /**
     * Unlike activeSurveys, this includes deleted surveys and may return null.
     */
    public NSArray surveys() {
        return (NSArray) storedValueForKey("surveys");
    }


    /**
     * Accepts an immutable NSArray, because the survey helpers never cast the stored value to
     * NSMutableArray.
     */
    public void setSurveys(NSArray value) {
        takeStoredValueForKey(value, "surveys");
    }

    public void addToSurveys(Survey object) {
        // includeObjectIntoPropertyWithKey sends the change notification itself, so no willChange
        // call is needed here.
        includeObjectIntoPropertyWithKey(object, "surveys");
    }

    /**
     * Java picks between this overload and the Survey one at compile time, by the argument's
     * declared type. Both run the same exclusion on the surveys key.
     */
    public void removeFromSurveys(SurveyResponse object) {
        excludeObjectFromPropertyWithKey(object, "surveys");
    }	

    public void removeFromSurveys(Survey object) {
        excludeObjectFromPropertyWithKey(object, "surveys");
    }



    /**
     * The stored relationship, including every account. No filtering is applied here.
     */
    public NSArray emailAccounts() {
        return (NSArray) storedValueForKey("emailAccounts");
    }


    public void setEmailAccounts(NSArray value) {
        takeStoredValueForKey(value, "emailAccounts");
    }

    public void addToEmailAccounts(EmailAccount object) {
        // Like the survey helpers, this goes through the include/exclude helpers instead of
        // editing the array in place.
        includeObjectIntoPropertyWithKey(object, "emailAccounts");
    }

    /**
     * Goes through the generic exclude helper, so it works whether or not the stored array is
     * mutable.
     */
    public void removeFromEmailAccounts(EmailAccount object) {
        excludeObjectFromPropertyWithKey(object, "emailAccounts");
    }	

    public NSArray clientMessages() {
        // Fetches afresh on every call using the ClientMessages fetch specification of entity
        // Message, with subscriber bound to this record. Nothing is cached.
        return MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(editingContext(), "Message", "ClientMessages", new NSDictionary(this, "subscriber"));
    }

    /** The date of the newest client message; null when there is none. */
    public NSTimestamp mostRecentClientMessageDate() {
        // The @max operator compares the date of every message returned by a fresh
        // clientMessages() fetch and keeps the largest. Example: with two messages, the later of
        // the two dates is returned. With no messages the result is null.
        return (NSTimestamp)clientMessages().valueForKeyPath("@max.date");
    }

}
