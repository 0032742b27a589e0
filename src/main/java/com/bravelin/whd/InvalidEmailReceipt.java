package com.bravelin.whd;

import com.webobjects.foundation.NSTimestamp;

/**
 * Remembers an address that was already answered with an error reply, so the e-mail daemon does
 * not answer the same sender again and again.
 */
public class InvalidEmailReceipt extends MDSGenericRecord {

	public String email() {
		return (String) storedValueForKey("email");
	}

	public void setEmail(String value) {
		takeStoredValueForKey(value, "email");
	}

	public String subject() {
		return (String) storedValueForKey("subject");
	}

	public void setSubject(String value) {
		takeStoredValueForKey(value, "subject");
	}

	public String content() {
		return (String) storedValueForKey("content");
	}

	public void setContent(String value) {
		takeStoredValueForKey(value, "content");
	}

	public NSTimestamp date() {
		return (NSTimestamp) storedValueForKey("date");
	}

	public void setDate(NSTimestamp value) {
		takeStoredValueForKey(value, "date");
	}
}
