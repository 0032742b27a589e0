/*
 * Defines a subscriber's kind of lease, with a name and a length in days, and links the purchase
 * orders that use it. A flag kept only in memory marks an object inserted in this session until it
 * first passes save validation.
 */
package com.bravelin.whd;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

public class LeaseType extends MDSGenericRecord
{
    private boolean _isNew = false;

    public void awakeFromInsertion( EOEditingContext ec ) {
        // Runs only for newly inserted objects, so lease types fetched from the database keep
        // their stored deleted value and isNew stays false.
        super.awakeFromInsertion(ec);

        // not deleted by default
        this.setDeleted( new Integer(0) );
        _isNew = true;
    }

    public void validateForSave() {
        super.validateForSave();
        // The flag is cleared after the superclass validation, so if that validation throws, the
        // object still reports itself as new.
        _isNew = false;
    }

    public boolean isNew() {
        return _isNew;
    }

    public void setIsNew( boolean newIsNew ) {
        _isNew = newIsNew;
    }

    public Number leaseTypeId() {
        return (Number)storedValueForKey("leaseTypeId");
    }

    public void setLeaseTypeId(Number value) {
        takeStoredValueForKey(value, "leaseTypeId");
    }

    public Number subscriberId() {
        return (Number)storedValueForKey("subscriberId");
    }

    public void setSubscriberId(Number value) {
        takeStoredValueForKey(value, "subscriberId");
    }

    public Number deleted() {
        return (Number)storedValueForKey("deleted");
    }

    public void setDeleted(Number value) {
        takeStoredValueForKey(value, "deleted");
    }

    public String leaseType() {
        return (String)storedValueForKey("leaseType");
    }

    public void setLeaseType(String value) {
        takeStoredValueForKey(value, "leaseType");
    }

    public Number lengthInDays() {
        return (Number)storedValueForKey("lengthInDays");
    }

    public void setLengthInDays(Number value) {
        takeStoredValueForKey(value, "lengthInDays");
    }

    /** The amount of the lease period the editor asks for; the period is kept in days. */
    public Number timePeriodAmount() {
        // Returns the same value as lengthInDays, with no conversion.
        return lengthInDays();
    }

    public Subscriber subscriber() {
        return (Subscriber)storedValueForKey("subscriber");
    }

    public void setSubscriber(Subscriber value) {
        takeStoredValueForKey(value, "subscriber");
    }

    public NSArray purchaseorders() {
        return (NSArray)storedValueForKey("purchaseorders");
    }

    public void setPurchaseorders(NSMutableArray value) {
        takeStoredValueForKey(value, "purchaseorders");
    }

    public void addToPurchaseorders(PurchaseOrder object) {
        NSMutableArray array = (NSMutableArray)purchaseorders();
        // willChange is called before the array changes so the editing context records the edit.
        // The relationship array must really be an NSMutableArray or the cast fails; the same
        // holds for removal.
        willChange();
        array.addObject(object);
    }

    public void removeFromPurchaseorders(PurchaseOrder object) {
        NSMutableArray array = (NSMutableArray)purchaseorders();
        willChange();
        array.removeObject(object);
    }
}
