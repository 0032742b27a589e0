/*
 * Persistent billing rate record whose getters and setters read and write its attributes through
 * stored key-value access, and which builds display labels and an invoice item number from the
 * rate name, amount and travel flag. rateValue and isTravel fill in zero when nothing is stored,
 * so the label methods can call them without null checks.
 */
package com.bravelin.whd;

import java.math.BigDecimal;

public class BillingRate extends MDSGenericRecord {

	public Number id() {
		return (Number) storedValueForKey("id");
	}

	public void setId(Number value) {
		takeStoredValueForKey(value, "id");
	}

	public Number deleted() {
		return (Number) storedValueForKey("deleted");
	}

	public void setDeleted(Number value) {
		takeStoredValueForKey(value, "deleted");
	}

	public Number displayOrder() {
		return (Number) storedValueForKey("displayOrder");
	}

	public void setDisplayOrder(Number value) {
		takeStoredValueForKey(value, "displayOrder");
	}

	public BigDecimal rateValue() {
		// A missing stored rate reads as zero, so displayName can always call setScale on the
		// result.
		return (storedValueForKey("rateValue") == null) ? new BigDecimal(0d) : (BigDecimal) storedValueForKey("rateValue");
	}

	public void setRateValue(BigDecimal value) {
		takeStoredValueForKey(value, "rateValue");
	}

	public Number subscriberId() {
		return (Number) storedValueForKey("subscriberId");
	}

	public void setSubscriberId(Number value) {
		takeStoredValueForKey(value, "subscriberId");
	}

	public String rateName() {
		return (String) storedValueForKey("rateName");
	}

	public void setRateName(String value) {
		takeStoredValueForKey(value, "rateName");
	}
	
	public String displayName() {
		// For rateName "Onsite", rateValue 75.505 and isTravel 1 this gives "Onsite - 75.51 [
		// Travel ]", because setScale rounds half up to two places.
		return new StringBuffer().append(rateName()).append(" - ")
			.append(rateValue().setScale(2, BigDecimal.ROUND_HALF_UP))
			.append(((isTravel().intValue() == 1) ? " [ Travel ]" : "")).toString();
	}
	
	public String displayNameNoValue() {
		return new StringBuffer().append(rateName())
			.append(((isTravel().intValue() == 1) ? " [ Travel ]" : "")).toString();
	}

	public String invoiceItemNumber() {
		// Only a travel flag equal to exactly 1 yields "Travel"; 0, 2 or a missing flag all give
		// "Labor".
		return (isTravel().intValue() == 1) ? "Travel" : "Labor";
	}

	public Number isTravel() {
		// A missing flag reads as 0, so every label method treats an unset rate as non-travel.
		return (storedValueForKey("isTravel") == null) ? new Integer(0) : (Number) storedValueForKey("isTravel");
	}

	public void setIsTravel(Number value) {
		takeStoredValueForKey(value, "isTravel");
	}

	public Subscriber subscriber() {
		return (Subscriber) storedValueForKey("subscriber");
	}

	public void setSubscriber(Subscriber value) {
		takeStoredValueForKey(value, "subscriber");
	}
}
