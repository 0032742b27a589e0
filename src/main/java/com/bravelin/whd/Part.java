/*
 * Represents an inventory part together with its locations, stock records, additions and job
 * tickets. On insertion deleted is set to 0, and at validation a null number becomes "Undefined".
 * Cost, tax-free and deleted getters read null as zero. The add/remove helpers edit the fetched
 * relationship array in place after willChange(). partStatus() totals stock counts across
 * locations. preference() is fetched once and cached, and customerCostWithMarkup() uses it.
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

	// used to sort date
	protected EOSortOrdering dateOrdering;

	public Part() {
		// Each instance builds its own ordering on addDate with the newest first; sortedPartAdds()
		// uses it.
		dateOrdering = EOSortOrdering.sortOrderingWithKey("addDate", EOSortOrdering.CompareDescending);
	}

	private boolean _isNew = false;

	@Override
	public void awakeFromInsertion(EOEditingContext ec) {
		super.awakeFromInsertion(ec);
		setDeleted(new Integer(0));
		_isNew = true;
	}

	@Override
	public void validateForSave() {
		super.validateForSave();
		// The placeholder is applied after the superclass validation has run.
		if (number() == null) {
			setNumber("Undefined");
		}
		_isNew = false;
	}

	public boolean isNew() {
		return _isNew;
	}

	public void setIsNew(boolean newIsNew) {
		_isNew = newIsNew;
	}

	// convenient properties for component to pass info around
	public Number addPartCount = new Integer(0);
	public Location addPartLocation;

	public Number id() {
		return (Number) storedValueForKey("id");
	}

	public void setId(Number value) {
		takeStoredValueForKey(value, "id");
	}

	public String number() {
		return (String) storedValueForKey("number");
	}

	public void setNumber(String value) {
		takeStoredValueForKey(value, "number");
	}

	public String paddedPartNumber(){
		return MDSUtils.stringPrePaddedToWidthIfNumeric(number(), 50);
	}

	public String partDescription() {
		return (String) storedValueForKey("partDescription");
	}

	public void setPartDescription(String value) {
		takeStoredValueForKey(value, "partDescription");
	}

	public Number manufacturerId() {
		return (Number) storedValueForKey("manufacturerId");
	}

	public void setManufacturerId(Number value) {
		takeStoredValueForKey(value, "manufacturerId");
	}

	public BigDecimal ourCost() {
		// A null stored cost reads as 0, so arithmetic on the result never sees null.
		return (BigDecimal) storedValueForKey("ourCost") == null ? new BigDecimal(0) : (BigDecimal) storedValueForKey("ourCost");
	}

	public void setOurCost(BigDecimal value) {
		takeStoredValueForKey(value, "ourCost");
	}

	public BigDecimal customerCost() {
		return (BigDecimal) storedValueForKey("customerCost") == null ? new BigDecimal(0) : (BigDecimal) storedValueForKey("customerCost");
	}

	public void setCustomerCost(BigDecimal value) {
		takeStoredValueForKey(value, "customerCost");
	}

	public boolean isTaxFreeBoolean() {
		// Returns true only when isTaxFree() equals Integer 1; a null stored value reads as 0 and
		// gives false.
		return new Integer(1).equals(isTaxFree());
	}

	public Number isTaxFree() {
		return (Number) storedValueForKey("isTaxFree") == null ? new Integer(0) : (Number) storedValueForKey("isTaxFree");
	}

	public void setIsTaxFree(Number value) {
		takeStoredValueForKey(value, "isTaxFree");
	}

	public Manufacturer manufacturer() {
		return (Manufacturer) storedValueForKey("manufacturer");
	}

	public void setManufacturer(Manufacturer value) {
		takeStoredValueForKey(value, "manufacturer");
	}

	public NSArray partLocations() {
		return (NSArray) storedValueForKey("partLocations");
	}

	public void setPartLocations(NSArray value) {
		takeStoredValueForKey(value, "partLocations");
	}

	public void addToPartLocations(Location object) {
		// The current relationship array is cast to NSMutableArray and changed in place.
		// willChange() must come before the change so the editing context records the prior state.
		// Only this side of the relationship is updated here, and the same pattern is used by the
		// other add/remove helpers below.
		NSMutableArray array = (NSMutableArray) partLocations();
		willChange();
		array.addObject(object);
	}

	public void removeFromPartLocations(Location object) {
		NSMutableArray array = (NSMutableArray) partLocations();
		willChange();
		array.removeObject(object);
	}

	public NSArray partLocationParts() {
		return (NSArray) storedValueForKey("partLocationParts");
	}

	public void setPartLocationParts(NSArray value) {
		takeStoredValueForKey(value, "partLocationParts");
	}

	public void addToPartLocationParts(PartLocationPart object) {
		NSMutableArray array = (NSMutableArray) partLocationParts();
		willChange();
		array.addObject(object);
	}

	public void removeFromPartLocationParts(PartLocationPart object) {
		NSMutableArray array = (NSMutableArray) partLocationParts();
		willChange();
		array.removeObject(object);
	}

	public NSArray partadds() {
		return (NSArray) storedValueForKey("partadds");
	}

	public void setPartadds(NSArray value) {
		takeStoredValueForKey(value, "partadds");
	}

	public void addToPartadds(PartAdd object) {
		NSMutableArray array = (NSMutableArray) partadds();
		willChange();
		array.addObject(object);
	}

	public void removeFromPartadds(PartAdd object) {
		NSMutableArray array = (NSMutableArray) partadds();
		willChange();
		array.removeObject(object);
	}

	public NSArray jobTickets() {
		return (NSArray) storedValueForKey("jobTickets");
	}

	public void setJobTickets(NSArray value) {
		takeStoredValueForKey(value, "jobTickets");
	}

	public void addToJobTickets(JobTicket object) {
		NSMutableArray array = (NSMutableArray) jobTickets();
		willChange();
		array.addObject(object);
	}

	public void removeFromJobTickets(JobTicket object) {
		NSMutableArray array = (NSMutableArray) jobTickets();
		willChange();
		array.removeObject(object);
	}

	public String partStatus() {
		String status = "Available";
		// Example: counts 3 and -3 sum to 0, giving "Backorder", while counts 2 and 0 give
		// "Available". A null sum is also treated as backorder.
		Number partTotal = (Number) partLocationParts().valueForKeyPath("@sum.count");
		if (partTotal == null || partTotal.intValue() <= 0) {
			status = "Backorder";
		}
		return status;
	}

	public Subscriber subscriber() {
		return (Subscriber) storedValueForKey("subscriber");
	}

	public void setSubscriber(Subscriber value) {
		takeStoredValueForKey(value, "subscriber");
	}

	public Number deleted() {
		Number deleted = (Number) storedValueForKey("deleted");
		// A null stored value reads as 0, so callers always get a Number.
		return deleted == null ? new Integer(0) : deleted ;
	}

	public void setDeleted(Number value) {
		takeStoredValueForKey(value, "deleted");
	}

	public NSTimestamp lastUpdated() {
		return (NSTimestamp) storedValueForKey("lastUpdated");
	}

	public void setLastUpdated(NSTimestamp value) {
		takeStoredValueForKey(value, "lastUpdated");
	}

	public NSArray sortedPartAdds(){
		// Returns a new array with the newest additions first.
		return EOSortOrdering.sortedArrayUsingKeyOrderArray(partadds(), new NSArray(dateOrdering));
	}

	/**
	 * The preference is cached after its first lookup and is not refetched if subscriber() later
	 * changes.
	 */
	protected Preference aPreference = null;
	public Preference preference(){
		if(aPreference == null){
			// The Preference is matched on this part's subscriber in the part's own editing
			// context; the EOUtilities lookup throws if it finds none or more than one.
			aPreference = (Preference)EOUtilities.objectMatchingKeyAndValue(editingContext(), "Preference", "subscriber", subscriber());
		}
		return aPreference;
	}

	public BigDecimal customerCostWithMarkup(){
		// Moving the point two places left divides the rate by 100 exactly, with no rounding.
		// Example: cost 200 at rate 15.00 gives 200 + 200 × 0.15 =
		// 230.00.
		return customerCost().add(customerCost().multiply(preference().partMarkupRate().movePointLeft(2)));
	}

	public Model model() {
		return (Model) storedValueForKey("model");
	}

	public void setModel(Model value) {
		takeStoredValueForKey(value, "model");
	}

	public String notes() {
		return (String) storedValueForKey("notes");
	}

	public void setNotes(String value) {
		takeStoredValueForKey(value, "notes");
	}

}
