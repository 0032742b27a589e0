/*
 * Holds an invoice logo as raw image bytes, read and written through the record's stored-value
 * key.
 */
package com.bravelin.whd;

import com.webobjects.foundation.NSData;

/**
 * The logo image printed on invoices.
 */
public class BillingLogo extends MDSGenericRecord {

	public NSData imageData() {
		return (NSData) storedValueForKey("imageData");
	}

	public void setImageData(NSData value) {
		takeStoredValueForKey(value, "imageData");
	}
}
