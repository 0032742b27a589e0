/*
 * Stores one file attached to a purchase order, with its bytes, name, upload date and owning
 * PurchaseOrder, all kept through MDSGenericRecord's stored-value accessors. contentType() is not
 * stored and always returns null, so callers using the Attachment interface get no content type
 * from this record.
 */
package com.bravelin.whd;

import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSTimestamp;

public class POAttachment extends MDSGenericRecord implements Attachment {

	public NSData fileData() {
		return (NSData) storedValueForKey("fileData");
	}

	public void setFileData(NSData value) {
		takeStoredValueForKey(value, "fileData");
	}

	public String fileName() {
		return (String) storedValueForKey("fileName");
	}

	public void setFileName(String value) {
		takeStoredValueForKey(value, "fileName");
	}

	public PurchaseOrder purchaseOrder() {
		return (PurchaseOrder) storedValueForKey("purchaseOrder");
	}

	public void setPurchaseOrder(PurchaseOrder value) {
		takeStoredValueForKey(value, "purchaseOrder");
	}

	public NSTimestamp uploadDate() {
		return (NSTimestamp) storedValueForKey("uploadDate");
	}

	public void setUploadDate(NSTimestamp value) {
		takeStoredValueForKey(value, "uploadDate");
	}

	/* non DB attributes */
	public String contentType() {
		return null;
	}
}
