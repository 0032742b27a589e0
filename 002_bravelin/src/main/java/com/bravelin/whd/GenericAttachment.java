/*
 * Persists an attachment's file bytes, file name, upload date and its to-many assets relationship
 * through key-value storage on the inherited record. Each accessor reads or writes the stored
 * value under one fixed key.
 */
package com.bravelin.whd;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSTimestamp;

public class GenericAttachment extends MDSGenericRecord implements Attachment {

	public NSData fileData() {
		return (NSData) storedValueForKey("fileData");
	}

	public void setFileData(NSData value) {
		takeStoredValueForKey(value, "fileData");
	}

	public java.lang.String fileName() {
		return (java.lang.String) storedValueForKey("fileName");
	}

	public void setFileName(java.lang.String value) {
		takeStoredValueForKey(value, "fileName");
	}

	public NSTimestamp uploadDate() {
		return (NSTimestamp) storedValueForKey("uploadDate");
	}

	public void setUploadDate(NSTimestamp value) {
		takeStoredValueForKey(value, "uploadDate");
	}

	public NSArray assets() {
		return (NSArray) storedValueForKey("assets");
	}

	public void setAssets(NSArray value) {
		takeStoredValueForKey(value, "assets");
	}

	/**
	 * Goes through the record's inclusion helper for the assets key instead of mutating the array
	 * returned by assets(); removeFromAssets is its counterpart through the exclusion helper.
	 */
	public void addToAssets(Asset object) {
		includeObjectIntoPropertyWithKey(object, "assets");
	}

	public void removeFromAssets(Asset object) {
		excludeObjectFromPropertyWithKey(object, "assets");
	}

}
