/*
 * Holds one hourly billing rate as an enterprise object: name, rate value, travel flag, display
 * order, deleted flag, subtractTime value and owning subscriber, all read and written through
 * stored key-value access. Insertion sets deleted to 0 and marks the record new; validateForSave
 * fills in a missing name and clears that mark, so isNew stays true from insertion until the first
 * validation unless setIsNew changes it. The rateValue, isTravel and subtractTime getters return
 * defaults when nothing is stored. The display methods build labels from the name, the travel flag
 * and, for displayName, the rate formatted by the subscriber's currency formatter.
 */
package com.bravelin.whd;

import com.webobjects.eocontrol.EOEditingContext;

import java.math.BigDecimal;

public class BillingRate extends MDSGenericRecord
{
    /**
     * Kept in memory only and not under any stored key.
     */
    private boolean _isNew = false;

    public void awakeFromInsertion(EOEditingContext ec) {
        super.awakeFromInsertion(ec);
        // New rates start with deleted set to 0.
        this.setDeleted(new Integer(0));
        _isNew = true;
    }

    public void validateForSave() {
        super.validateForSave();
        // Only null is replaced, so an empty name is kept as it is.
        if(this.rateName() == null)
            this.setRateName("Undefined");
        // If super.validateForSave throws, this line is not reached and the record stays marked as
        // new.
        _isNew = false;
    }

    public boolean isNew() {
        return _isNew;
    }

    public void setIsNew(boolean newIsNew) {
        _isNew = newIsNew;
    }

    // id
    public java.lang.Number id() {
        return (java.lang.Number)storedValueForKey("id");
    }
    public void setId(java.lang.Number value) {
        takeStoredValueForKey(value, "id");
    }
    // deleted
    public java.lang.Number deleted() {
        return (java.lang.Number)storedValueForKey("deleted");
    }
    public void setDeleted(java.lang.Number value) {
        takeStoredValueForKey(value, "deleted");
    }
    // displayOrder
    public java.lang.Number displayOrder() {
        return (java.lang.Number)storedValueForKey("displayOrder");
    }
    public void setDisplayOrder(java.lang.Number value) {
        takeStoredValueForKey(value, "displayOrder");
    }
    // rateValue
    public BigDecimal rateValue() {
        // A missing value reads as zero, so callers such as displayName always get a number to
        // format.
        return (storedValueForKey("rateValue") == null) ? new BigDecimal(0) :
            (BigDecimal)storedValueForKey("rateValue");
    }
    public void setRateValue(BigDecimal value) {
        takeStoredValueForKey(value, "rateValue");
    }
    // subscriberId
    public java.lang.Number subscriberId() {
        return (java.lang.Number)storedValueForKey("subscriberId");
    }
    public void setSubscriberId(java.lang.Number value) {
        takeStoredValueForKey(value, "subscriberId");
    }
    // rateName
    public java.lang.String rateName() {
        return (java.lang.String)storedValueForKey("rateName");
    }
    public void setRateName(java.lang.String value) {
        takeStoredValueForKey(value, "rateName");
    }
    public java.lang.String displayName() {
        // Needs subscriber() and its preference to be non-null, since the chain has no null
        // checks.
        String rate = subscriber().preference().presentationCurrencyFormatter().format(rateValue());
        // For example, name "Onsite", a value the formatter renders as "75.00" and isTravel 1 give
        // "Onsite - 75.00/hr [Travel]".
        return rateName() + " - " + rate + "/hr" + ((isTravel().intValue() == 1)? " [Travel]" : "");
    }
    public java.lang.String displayNameNoValue() {
        return rateName() + ((isTravel().intValue() == 1)? " [Travel]" : "");
    }
    public java.lang.String invoiceItemNumber() {
        // Any isTravel value other than 1, including a missing one, gives "Labor".
        return ((isTravel().intValue() == 1)? "Travel" : "Labor");
    }
    // isTravel
    public java.lang.Number isTravel() {
        // A missing flag reads as 0, so the intValue() checks in the display methods get a number.
        return (storedValueForKey("isTravel") == null) ? new Integer(0) :
            (java.lang.Number)storedValueForKey("isTravel");
    }
    public void setIsTravel(java.lang.Number value) {
        takeStoredValueForKey(value, "isTravel");
    }
    public boolean isTravelBoolean() {
        // Integer.equals is true only for an Integer of value 1, so a stored 1 of another Number
        // type gives false here.
        return new Integer(1).equals(isTravel());
    }
    // subscriber
    public com.bravelin.whd.Subscriber subscriber() {
        return (com.bravelin.whd.Subscriber)storedValueForKey("subscriber");
    }
    public void setSubscriber(com.bravelin.whd.Subscriber value) {
        takeStoredValueForKey(value, "subscriber");
    }
    public java.lang.Number subtractTime() 
    {
        // A missing subtractTime reads as 1, while the other flags in this class default to 0.
        return (storedValueForKey("subtractTime") == null)? new Integer(1) :
            (java.lang.Number)storedValueForKey("subtractTime");
    }
    public void setSubtractTime(java.lang.Number value) 
    { 
        takeStoredValueForKey(value, "subtractTime"); 
    }
}
