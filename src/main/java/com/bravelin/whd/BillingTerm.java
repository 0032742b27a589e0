/*
 * Holds one named payment term of a subscriber as stored key values, with a numeric order for
 * listing and a deleted flag.
 */
package com.bravelin.whd;

/**
 * Payment terms that can be put on a ticket's invoice, listed in displayOrder.
 */
public class BillingTerm extends MDSGenericRecord {

	public String name() {
		return (String) storedValueForKey("name");
	}

	public void setName(String value) {
		takeStoredValueForKey(value, "name");
	}

	public Number displayOrder() {
		return (Number) storedValueForKey("displayOrder");
	}

	public void setDisplayOrder(Number value) {
		takeStoredValueForKey(value, "displayOrder");
	}

	/**
	 * Returned as a raw Number that may be null, and nothing in this class turns it into a true or
	 * false flag.
	 */
	public Number deleted() {
		return (Number) storedValueForKey("deleted");
	}

	public void setDeleted(Number value) {
		takeStoredValueForKey(value, "deleted");
	}

	public Subscriber subscriber() {
		return (Subscriber) storedValueForKey("subscriber");
	}

	public void setSubscriber(Subscriber value) {
		takeStoredValueForKey(value, "subscriber");
	}
}
