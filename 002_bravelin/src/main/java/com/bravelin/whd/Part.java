/*
 * Holds an inventory part and derives values from its stored properties and relationships. Costs
 * and the deleted flag read as zero when unset. Stock status comes from summing the counts of its
 * PartLocationPart records. The Preference looked up through the subscriber is fetched once,
 * cached, and then used to apply a markup to the customer cost. Insertion sets deleted to 0 and
 * marks the part new; a successful save validation clears that mark.
 */
package com.bravelin.whd;

import com.bravelin.util.MDSUtils;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

import java.math.BigDecimal;

public class Part extends MDSGenericRecord {
	
	/**
	 * Sorts on addDate in descending order, newest first, and is used only by sortedPartAdds; each
	 * instance builds its own copy in the constructor.
	 */
	protected EOSortOrdering dateOrdering;
	
	public Part() {
		dateOrdering = EOSortOrdering.sortOrderingWithKey("addDate", EOSortOrdering.CompareDescending);
	}
	
	/** 
	 * Flag indicating whether this Part has just been inserted and not yet saved.
	 * This flag is set in awakeFromInsertion() and unset in validateForSave().
	 */
	private boolean _isNew = false;
	
	public void awakeFromInsertion(EOEditingContext ec) {
		// The superclass runs first so the record is fully set up before deleted and the new flag
		// are set.
		super.awakeFromInsertion(ec);
		setDeleted(new Integer(0));
		_isNew = true;
	}
	
	public void validateForSave() {
		super.validateForSave();
		// The flag is cleared only after the superclass validation returns, so if that validation
		// throws, isNew() stays true.
		_isNew = false;
	}
	
	/**
	 * Returns whether this Part has just been inserted and not yet saved.
	 * @return whether this Part has just been inserted and not yet saved.
	 */
	public boolean isNew() {
		return _isNew;
	}
	
	public void setIsNew(boolean newIsNew) {
		_isNew = newIsNew;
	}

    /**
     * These are plain fields held only in memory, not read or written through storedValueForKey;
     * addPartCount starts at 0.
     */
    public Number addPartCount = new Integer(0);

    public Location addPartLocation;

	public Number id() {
		return (Number)storedValueForKey("id");
	}

	public void setId(Number value) {

		takeStoredValueForKey(value, "id");

	}

	public String number() {

		return (String)storedValueForKey("number");

	}

	public void setNumber(String value) {

		takeStoredValueForKey(value, "number");

	}
	
	/*
	 * Returns the part number, prepended with zeroes so that if pure-numeric, sorting will be correct.
	 */
	public String paddedPartNumber() {
		return MDSUtils.stringPrePaddedToWidthIfNumeric(number(), 50);
	}

	public String partDescription() {

		return (String)storedValueForKey("partDescription");

	}

	public void setPartDescription(String value) {

		takeStoredValueForKey(value, "partDescription");

	}

	public Number manufacturerId() {

		return (Number)storedValueForKey("manufacturerId");

	}

	public void setManufacturerId(Number value) {

		takeStoredValueForKey(value, "manufacturerId");

	}
	
	public BigDecimal ourCost() {
		// A null cost reads as a zero BigDecimal with scale 0, so callers such as
		// customerCostWithMarkup never do arithmetic on null. The stored value is looked up twice.
		return (BigDecimal) storedValueForKey("ourCost") == null ? new BigDecimal(0d) : (BigDecimal) storedValueForKey("ourCost");
	}

	public void setOurCost(BigDecimal value) {
		takeStoredValueForKey(value, "ourCost");
	}

	public BigDecimal customerCost() {
		return (BigDecimal) storedValueForKey("customerCost") == null ? new BigDecimal(0d) : (BigDecimal) storedValueForKey("customerCost");
	}

	public void setCustomerCost(BigDecimal value) {
		takeStoredValueForKey(value, "customerCost");
	}

	public Manufacturer manufacturer() {

		return (Manufacturer)storedValueForKey("manufacturer");

	}

	public void setManufacturer(Manufacturer value) {

		takeStoredValueForKey(value, "manufacturer");

	}

	public NSArray partLocations() {

		return (NSArray)storedValueForKey("partLocations");

	}

	public void setPartLocations(NSArray value) {

		takeStoredValueForKey(value, "partLocations");

	}

	public void addToPartLocations(Location object) {

		// The stored array must be an NSMutableArray or the cast throws; willChange is called
		// before the in-place change so the editing context is told of it. Only this side of the
		// relationship is changed; the same pattern repeats in the add and remove methods below.
		NSMutableArray array = (NSMutableArray)partLocations();

		willChange();

		array.addObject(object);

	}

	public void removeFromPartLocations(Location object) {

		NSMutableArray array = (NSMutableArray)partLocations();

		willChange();

		array.removeObject(object);

	}

	public NSArray partLocationParts() {

		return (NSArray)storedValueForKey("partLocationParts");

	}

	public void setPartLocationParts(NSArray value) {

		takeStoredValueForKey(value, "partLocationParts");

	}

	public void addToPartLocationParts(PartLocationPart object) {

		NSMutableArray array = (NSMutableArray)partLocationParts();

		willChange();

		array.addObject(object);

	}

	public void removeFromPartLocationParts(PartLocationPart object) {

		NSMutableArray array = (NSMutableArray)partLocationParts();

		willChange();

		array.removeObject(object);

	}

	public NSArray partadds() {

		return (NSArray)storedValueForKey("partadds");

	}

	public void setPartadds(NSArray value) {

		takeStoredValueForKey(value, "partadds");

	}

	public void addToPartadds(PartAdd object) {

		NSMutableArray array = (NSMutableArray)partadds();

		willChange();

		array.addObject(object);

	}

	public void removeFromPartadds(PartAdd object) {

		NSMutableArray array = (NSMutableArray)partadds();

		willChange();

		array.removeObject(object);

	}

	public NSArray jobTickets() {

		return (NSArray)storedValueForKey("jobTickets");

	}

	public void setJobTickets(NSArray value) {

		takeStoredValueForKey(value, "jobTickets");

	}

	public void addToJobTickets(JobTicket object) {

		NSMutableArray array = (NSMutableArray)jobTickets();

		willChange();

		array.addObject(object);

	}

	public void removeFromJobTickets(JobTicket object) {

		NSMutableArray array = (NSMutableArray)jobTickets();

		willChange();

		array.removeObject(object);

	}

	public String partStatus() {
	
		String status = "Available";
		
		// The @sum.count operator adds the count of every PartLocationPart. For example, counts 2
		// and 0 give 2, which means Available, while 3 and -3 give 0, which means Backorder; a
		// null sum also gives Backorder.
		Number partTotal = (Number)partLocationParts().valueForKeyPath("@sum.count");
		
		if (partTotal == null || partTotal.intValue() <= 0) status = "Backorder";
		
		return status;
	
	}

	public Subscriber subscriber() {

		return (Subscriber)storedValueForKey("subscriber");

	}

	public void setSubscriber(Subscriber value) {

		takeStoredValueForKey(value, "subscriber");

	}

	public Number deleted() {
		Number deleted = (Number)storedValueForKey("deleted");
		// An unset flag reads as 0, the same value awakeFromInsertion stores.
		return deleted == null ? new Integer(0) : deleted;
	}

	public void setDeleted(Number value) {
		takeStoredValueForKey(value, "deleted");
	}

	public NSTimestamp lastUpdated() {
		return (NSTimestamp)storedValueForKey("lastUpdated");
	}

	public void setLastUpdated(NSTimestamp value) {
		takeStoredValueForKey(value, "lastUpdated");
	}
	
	public NSArray sortedPartAdds() {
		// Returns a new sorted array, newest addDate first, and leaves partadds() in its own
		// order.
		return EOSortOrdering.sortedArrayUsingKeyOrderArray(partadds(), new NSArray(dateOrdering));
	}

    protected Preference aPreference = null;
    public Preference preference() {
    	// Looks up the single Preference whose subscriber is this part's subscriber, then keeps it
    	// for later calls. It needs an editing context, and EOUtilities throws if no match or more
    	// than one match is found. The cache is not reset if the subscriber later changes.
    	if (aPreference == null) {
    		aPreference = (Preference)EOUtilities.objectMatchingKeyAndValue(
    				this.editingContext(), "Preference", "subscriber", this.subscriber()); 
    	}
    	return aPreference;
    }
	
	/**
	 * Goes through preference(), so it carries that method's fetch requirements.
	 */
	public BigDecimal customerCostWithMarkup() {
		// Moving the point two places left divides the rate by 100 exactly, with no rounding.
		// Example: rate 15.00 gives 0.1500, and cost 20.00 gives 20.00 + 3.000000 = 23.000000.
		return this.customerCost().add(customerCost().multiply(preference().partMarkupRate().movePointLeft(2)));
	}



}
