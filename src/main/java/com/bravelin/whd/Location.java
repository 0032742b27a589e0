/*
 * Represents one location of a subscriber: its address and contact fields, settings flags stored
 * as 0/1 numbers, and relationships to rooms, assets, clients, job tickets, admin contacts and
 * service time blocks. Accessors read and write the record's stored values by key, and most flag
 * getters treat null as 0. A few values live only in memory: the new-object flag, a cached custom
 * field handler and the openTotal string. The service time methods add up the minutes bought from
 * the blocks and the minutes used from the tickets, then compare the two.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class Location extends MDSGenericRecord implements CustomFieldsContainer
{
    // ** Class variables
    //****************************************************************
    protected static Logger _logger = LoggerUtils.getLogger(Location.class);
    // ** Instance variables
    //****************************************************************
    protected int roomCount;
    /**
     * Kept only on this Java object and not stored under a key; it starts null, so it must be set
     * before openTotal() is read.
     */
    protected String openTotal;
    protected boolean defaultAction;
    /**
     * True from insertion until the first validateForSave; locations fetched from the database
     * start false.
     */
    private boolean _isNew = false;
    /**
     * Built on first use by customFieldHandler and then reused for the life of this object.
     */
    private CustomFieldHandler _customFieldHandler = null;

    //****************************************************************
    // ** MDSGenericRecord method overrides
    //****************************************************************
    public void awakeFromInsertion( EOEditingContext ec )
    {
        super.awakeFromInsertion( ec );

        // New locations start not deleted; fetched ones keep their stored value, because this runs
        // only on insertion.
        this.setDeleted( new Integer(0) );
        _isNew = true;
    }

    //****************************************************************
    // ** EOEvent methods
    //****************************************************************
    public void validateForSave() {
        super.validateForSave();
        _logger.debug( "In Location.validateForSave()" );
        // The flag is cleared after the superclass validation, so a failed validation leaves the
        // location still marked new.
        _isNew = false;
    }

    public boolean isNew() {
        return _isNew;
    }

    public void setIsNew( boolean newIsNew ) {
        _isNew = newIsNew;
    }

    public CustomFieldHandler customFieldHandler() {
        // The handler reads the subscriber's preference when it is built, so the subscriber must
        // be set before the first call, and a later change of subscriber does not rebuild it.
        if ( _customFieldHandler == null )
          _customFieldHandler =
            new CustomFieldHandler ( this, 
                                     CustomField.LOCATION_TYPE,
                                     subscriber().preference(),
           Preference.customFieldDefsAttributeForType( CustomField.LOCATION_TYPE)
                                     );
        return _customFieldHandler;
    }

    //****************************************************************
    // ** relationships 
    //****************************************************************
    public boolean showClientDeleteOption() {
        // The billing contact is the supervisor relationship, so this is true whenever a
        // supervisor is set.
        return this.billingContact() != null;
    }
    
    public Number locationId() {
        return (Number)storedValueForKey("locationId");
    }

    public void setLocationId(Number value) {
        takeStoredValueForKey(value, "locationId");
    }

    public Number hasParts() {
        // An unset value is returned as 0, never null.
        return (Number)storedValueForKey("hasParts") == null ? new Integer(0) : (Number)storedValueForKey("hasParts");
    }

    public void setHasParts(Number value) {
        takeStoredValueForKey(value, "hasParts");
    }

    public String hasPartsString(){
        // Only a stored 1 shows Yes; null reads as 0, and any other value shows No.
        return hasParts().intValue() == 1 ? "Yes" : "No";
    }
    public String locationName() {
        return (String)storedValueForKey("locationName");
    }

    public void setLocationName(String value) {
        takeStoredValueForKey(value, "locationName");
    }

    public String address() {
        return (String)storedValueForKey("address");
    }

    public void setAddress(String value) {
        takeStoredValueForKey(value, "address");
    }

    public String city() {
        return (String)storedValueForKey("city");
    }

    public void setCity(String value) {
        takeStoredValueForKey(value, "city");
    }

    public String state() {
        return (String)storedValueForKey("state");
    }

    public void setState(String value) {
        takeStoredValueForKey(value, "state");
    }

    public String postalCode() {
        return (String)storedValueForKey("postalCode");
    }

    public void setPostalCode(String value) {
        takeStoredValueForKey(value, "postalCode");
    }

    public String phone() {
        return (String)storedValueForKey("phone");
    }

    public void setPhone(String value) {
        takeStoredValueForKey(value, "phone");
    }

    public String fax() {
        return (String)storedValueForKey("fax");
    }

    public void setFax(String value) {
        takeStoredValueForKey(value, "fax");
    }

    public Number deleted() {
        return (Number)storedValueForKey("deleted");
    }

    public void setDeleted(Number value) {
        takeStoredValueForKey(value, "deleted");
    }

    public Number groupId() {
        return (Number)storedValueForKey("groupId");
    }

    public void setGroupId(Number value) {
        takeStoredValueForKey(value, "groupId");
    }

    
    public LocationGroup locationgroup() {
        return (LocationGroup)storedValueForKey("locationgroup");
    }

    public void setLocationgroup(LocationGroup value) {
        takeStoredValueForKey(value, "locationgroup");
    }

    public Number subscriberId() {
        return (Number)storedValueForKey("subscriberId");
    }

    public void setSubscriberId(Number value) {
        takeStoredValueForKey(value, "subscriberId");
    }

    public Subscriber subscriber() {
        return (Subscriber)storedValueForKey("subscriber");
    }

    public void setSubscriber(Subscriber value) {
        takeStoredValueForKey(value, "subscriber");
    }

    public NSArray rooms() {
        return (NSArray)storedValueForKey("rooms");
    }

    public void setRooms(NSMutableArray value) {
        takeStoredValueForKey(value, "rooms");
    }

    public void addToRooms(Room object) {
        // willChange comes before the change so the editing context notes the edit; the same order
        // holds for every add and remove method below.
        NSMutableArray array = (NSMutableArray)rooms();
        willChange();
        array.addObject(object);
    }

    public void removeFromRooms(Room object) {
        NSMutableArray array = (NSMutableArray)rooms();
        willChange();
        array.removeObject(object);
    }

    public NSArray assets() {
        return (NSArray)storedValueForKey("assets");
    }

    public void setAssets(NSMutableArray value) {
        takeStoredValueForKey(value, "assets");
    }

    public void addToAssets(Asset object) {
        NSMutableArray array = (NSMutableArray)assets();
        willChange();
        array.addObject(object);
    }

    public void removeFromAssets(Asset object) {
        NSMutableArray array = (NSMutableArray)assets();
        willChange();
        array.removeObject(object);
    }

    public NSArray clients() {
        return (NSArray)storedValueForKey("clients");
    }

    public void setClients(NSMutableArray value) {
        takeStoredValueForKey(value, "clients");
    }

    public void addToClients(Client object) {
        NSMutableArray array = (NSMutableArray)clients();
        willChange();
        array.addObject(object);
    }

    public void removeFromClients(Client object) {
        NSMutableArray array = (NSMutableArray)clients();
        willChange();
        array.removeObject(object);
    }

    public NSArray jobtickets() {
        return (NSArray)storedValueForKey("jobtickets");
    }

    public void setJobtickets(NSMutableArray value) {
        takeStoredValueForKey(value, "jobtickets");
    }

    public void addToJobtickets(JobTicket object) {
        NSMutableArray array = (NSMutableArray)jobtickets();
        willChange();
        array.addObject(object);
    }

    public void removeFromJobtickets(JobTicket object) {
        NSMutableArray array = (NSMutableArray)jobtickets();
        willChange();
        array.removeObject(object);
    }

    //****************************************************************
    // ** transient methods
    //****************************************************************
    public int roomCount() {
        // Counts a fresh fetch of the rooms on each call rather than reading the roomCount field,
        // so setRoomCount has no effect on what this returns.
        return sortedRooms().count();
    }

    public void setRoomCount( int newRoomCount ) {
        roomCount=newRoomCount;
    }

    public void setOpenTotal( String newOpenTotal ) {
        openTotal = newOpenTotal;
    }

    public String openTotal() {
        return openTotal;
    }

    public NSArray sortedRooms() {
        NSArray rooms = null;
        // Rooms come from the named fetch specification with this location bound to its location
        // key, not from the rooms relationship array.
        rooms = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
                               this.editingContext(), "Room", "Rooms", new NSDictionary(this, "location"));
        EOSortOrdering roomOrder = EOSortOrdering.sortOrderingWithKey("paddedRoomName",
                                                      EOSortOrdering.CompareAscending);
        NSArray orderings = new NSArray(roomOrder);
        // Sorting happens in memory after the fetch, ascending by paddedRoomName.
        rooms = EOSortOrdering.sortedArrayUsingKeyOrderArray(rooms, orderings);
        return rooms;
    }
    public Client billingContact () {
        // The billing contact and the supervisor are one stored relationship, so setting either
        // one changes both.
        return this.supervisor();
    }

    public void setBillingContact (Client bc) {
        this.setSupervisor(bc);
    }

    public Client supervisor() {
        return (Client)storedValueForKey("supervisor");
    }

    public void setSupervisor(Client value) {
        takeStoredValueForKey(value, "supervisor");
    }

    public boolean sendSupervisorTktUpdatesBoolean(){
        // True only when the stored value equals Integer 1; null, 0 or any other value reads as
        // false.
        return new Integer(1).equals(this.sendSupervisorTktUpdates());
    }

    public void setSendSupervisorTktUpdates(boolean value){
        // Maps true to 1 and false to 0, the values the Number getter and
        // sendSupervisorTktUpdatesBoolean expect.
        this.setSendSupervisorTktUpdates(new Integer (value ? 1 : 0));
    }

    public Number sendSupervisorTktUpdates(){
        // An unset value is returned as 0, never null.
        return (Number)storedValueForKey("sendSupervisorTktUpdates") == null ? new Integer(0) : (Number)storedValueForKey("sendSupervisorTktUpdates");
    }

    public void setSendSupervisorTktUpdates(Number value) {
        takeStoredValueForKey(value, "sendSupervisorTktUpdates");
    }

    public String sendSupervisorTktUpdatesString(){
        return sendSupervisorTktUpdatesBoolean() ? "Yes" : "No";
    }

   
    
    public BillingRate billingRate() {
        return (BillingRate)storedValueForKey("billingRate");
    }
    public void setBillingRate(BillingRate value) {
        takeStoredValueForKey(value, "billingRate");
    }

    
    public NSArray faqs()  {
    	return  (NSArray) storedValueForKey ("faqs");
    }
    
    public String domainName() {
        return (String)storedValueForKey("domainName");
    }

    public void setDomainName(String value) {
        takeStoredValueForKey(value, "domainName");
    }

    public Number adminTicketEdit() {
        return (Number)storedValueForKey("adminTicketEdit") == null ? new Integer(0) : (Number)storedValueForKey("adminTicketEdit");
    }

    public void setAdminTicketEdit(Number value) {
        takeStoredValueForKey(value, "adminTicketEdit");
    }

    public String adminTicketEditString(){
        // Null reads as 0, so an unset location shows View; only 1 shows Edit.
        return new Integer(1).equals(this.adminTicketEdit())? "Edit" : "View";  
    }

    public String country() {
        return (String)storedValueForKey("country");
    }

    /** 0 turns client logins off for this location; null or 1 leaves them on. */
    public Number clientLoginEnabled() {
        return (Number)storedValueForKey("clientLoginEnabled");
    }

    public Number costVisible() {
        // An unset value defaults to 1, as for departments.
        return (Number)storedValueForKey("costVisible") == null ? new Integer(1) : (Number)storedValueForKey("costVisible");
    }

    public Number noteTimeVisible() {
        // Unlike costVisible, an unset value comes back as null here, so callers must handle it.
        return (Number)storedValueForKey("noteTimeVisible");
    }

    /** The priority given to new tickets at this location; null leaves the problem type's. */
    public PriorityType priorityType() {
        return (PriorityType)storedValueForKey("priorityType");
    }

    /** The tax rates that apply to tickets at this location. */
    public NSArray taxRates() {
        return (NSArray)storedValueForKey("taxRates");
    }

    public boolean hasLocationGroup() {
        // True once the location group relationship is set; the separate groupId key is not
        // checked here.
        return locationgroup() != null;
    }

    public NSArray adminContacts() {
        return (NSArray)storedValueForKey("adminContacts");
    }

    /** First admin contact by last name, or null when there are none. */
    public Client adminContact() {
        NSArray contacts = EOSortOrdering.sortedArrayUsingKeyOrderArray(adminContacts(),
                new NSArray(EOSortOrdering.sortOrderingWithKey("lastName", EOSortOrdering.CompareAscending)));
        // Sorting works on a new array, so the adminContacts relationship itself keeps its order.
        return contacts.count() > 0 ? (Client)contacts.objectAtIndex(0) : null;
    }

    /** The map button shows once the location has an address to look up. */
    public boolean showMapButton() {
        // Any one of the three being non-null is enough; an empty string still counts as set.
        return address() != null || city() != null || postalCode() != null;
    }

    //****************************************************************
    // ** service time: prepaid blocks of minutes used up by tickets
    //****************************************************************
    public NSArray serviceTimeBlocks() {
        return (NSArray)storedValueForKey("serviceTimeBlocks");
    }

    public boolean hasServiceTimeBlocks() {
        // A null relationship counts as having no blocks rather than failing.
        return serviceTimeBlocks() != null && serviceTimeBlocks().count() > 0;
    }

    public boolean hasTimeBlocksAndServiceTimeEnabled() {
        // Because of short-circuit order, the subscriber's preference is read only when blocks
        // exist.
        return hasServiceTimeBlocks() && subscriber().preference().serviceTimeEnabledBoolean();
    }

    /**
     * The minutes bought: the full size of each running block, and of each expired block only the
     * minutes it recorded as used.
     */
    public Number totalServiceMinutes() {
        int minutes = 0;
        // Every block in the relationship is counted, with no filter by date or state other than
        // expired.
        Enumeration blockEnum = serviceTimeBlocks().objectEnumerator();
        while (blockEnum.hasMoreElements()) {
            ServiceTimeBlock aBlock = (ServiceTimeBlock)blockEnum.nextElement();
            // Expired is tested against Integer 1, so a null flag counts as running. For example,
            // a running block of 600 minutes plus an expired block of 600 that recorded 420 used
            // gives 1020.
            Number blockMinutes = new Integer(1).equals(aBlock.expired()) ? aBlock.timeActual() : aBlock.timeOriginal();
            // A block with no minutes set adds nothing instead of failing.
            minutes += (blockMinutes == null) ? 0 : blockMinutes.intValue();
        }
        return new Integer(minutes);
    }

    /** The time billed, at rates that subtract time, on this location's service time tickets. */
    public Number usedServiceMinutes() {
        int minutes = 0;
        Enumeration ticketEnum = jobtickets().objectEnumerator();
        while (ticketEnum.hasMoreElements()) {
            JobTicket aTicket = (JobTicket)ticketEnum.nextElement();
            // A ticket counts only when service time is enabled and deleted is not Integer 1, so a
            // null deleted flag still counts.
            if (aTicket.serviceTimeEnabledBoolean() && !new Integer(1).equals(aTicket.deleted())) {
                Number ticketMinutes = aTicket.jobTimeFromTechNotesWithSubtractTimeEnabled();
                // A ticket with no such time returns null and adds zero.
                minutes += (ticketMinutes == null) ? 0 : ticketMinutes.intValue();
            }
        }
        return new Integer(minutes);
    }

    public boolean serviceTimeOverdrawn() {
        // The test is strictly greater, so using exactly the bought minutes is not overdrawn: 1020
        // used of 1020 gives false and 1021 gives true. Both totals are worked out again by
        // walking the relationships on each call.
        return usedServiceMinutes().intValue() > totalServiceMinutes().intValue();
    }
}
