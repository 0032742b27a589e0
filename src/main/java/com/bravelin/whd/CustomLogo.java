package com.bravelin.whd;

import com.webobjects.foundation.NSData;

/**
 * The subscriber's own logo image for the web pages.
 */
public class CustomLogo extends MDSGenericRecord {

	public NSData imageData() {
		return (NSData) storedValueForKey("imageData");
	}

	public void setImageData(NSData value) {
		takeStoredValueForKey(value, "imageData");
	}
}
