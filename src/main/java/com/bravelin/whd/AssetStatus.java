package com.bravelin.whd;

/**
 * A state an asset can be in (e.g. "Deployed"). Assets in an inactive state are hidden from
 * clients.
 */
public class AssetStatus extends MDSGenericRecord {

	public String name() {
		return (String) storedValueForKey("name");
	}

	public void setName(String value) {
		takeStoredValueForKey(value, "name");
	}

	public Number deleted() {
		return (Number) storedValueForKey("deleted");
	}

	public void setDeleted(Number value) {
		takeStoredValueForKey(value, "deleted");
	}

	public Number active() {
		return (Number) storedValueForKey("active");
	}

	public void setActive(Number value) {
		takeStoredValueForKey(value, "active");
	}

	/** Only an explicit 0 makes a status inactive, so a status with no flag set is active. */
	public boolean isActive() {
		return !Integer.valueOf(0).equals(active());
	}

	public Subscriber subscriber() {
		return (Subscriber) storedValueForKey("subscriber");
	}

	public void setSubscriber(Subscriber value) {
		takeStoredValueForKey(value, "subscriber");
	}
}
