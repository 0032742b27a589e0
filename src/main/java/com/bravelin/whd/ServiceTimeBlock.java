/*
 * Typed accessors over the record's stored attributes; a newly inserted block starts stamped with
 * the current time and marked not expired, so whoever creates one need not set those two values.
 */
package com.bravelin.whd;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSTimestamp;

/**
 * A block of prepaid service minutes bought for a location. When it expires the service daemon
 * sets expired to 1 and records in timeActual how many of its minutes were used.
 */
public class ServiceTimeBlock extends MDSGenericRecord {

	public void awakeFromInsertion(EOEditingContext ec) {
		super.awakeFromInsertion(ec);
		// Stamped when the record is inserted into its editing context, not when it is saved, so a
		// block saved later still shows its insertion time.
		setCreationDate(new NSTimestamp());
		// Expired is a 0/1 integer flag; starting at 0 keeps a new block from reading as expired
		// or having a null flag.
		setExpired(new Integer(0));
	}

	public Number timeOriginal() {
		return (Number) storedValueForKey("timeOriginal");
	}

	public void setTimeOriginal(Number value) {
		takeStoredValueForKey(value, "timeOriginal");
	}

	public Number timeActual() {
		return (Number) storedValueForKey("timeActual");
	}

	public void setTimeActual(Number value) {
		takeStoredValueForKey(value, "timeActual");
	}

	public Number expired() {
		return (Number) storedValueForKey("expired");
	}

	public void setExpired(Number value) {
		takeStoredValueForKey(value, "expired");
	}

	public NSTimestamp creationDate() {
		return (NSTimestamp) storedValueForKey("creationDate");
	}

	public void setCreationDate(NSTimestamp value) {
		takeStoredValueForKey(value, "creationDate");
	}

	public NSTimestamp expirationDate() {
		return (NSTimestamp) storedValueForKey("expirationDate");
	}

	public void setExpirationDate(NSTimestamp value) {
		takeStoredValueForKey(value, "expirationDate");
	}

	/**
	 * Only a getter is declared here.
	 */
	public Location location() {
		return (Location) storedValueForKey("location");
	}

	public Tech tech() {
		return (Tech) storedValueForKey("tech");
	}

	public void setTech(Tech value) {
		takeStoredValueForKey(value, "tech");
	}
}
