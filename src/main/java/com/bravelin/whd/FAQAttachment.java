/*
 * Persists one file attached to a FAQ: its name, bytes, upload date, a numeric faqId and the faq
 * relationship, each read or written directly by key on the inherited record. It implements
 * Attachment like GenericAttachment, but contentType always yields null.
 */
package com.bravelin.whd;

import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSTimestamp;

public class FAQAttachment extends MDSGenericRecord implements Attachment {

	public FAQAttachment() {
		super();
	}

	public java.lang.String fileName() {
		return (java.lang.String) storedValueForKey("fileName");
	}

	public void setFileName(java.lang.String value) {
		takeStoredValueForKey(value, "fileName");
	}

	public NSData fileData() {
		return (NSData) storedValueForKey("fileData");
	}

	public void setFileData(NSData value) {
		takeStoredValueForKey(value, "fileData");
	}

	/**
	 * The numeric faqId and the faq relationship are separate stored keys; setting one here does
	 * not update the other.
	 */
	public Number faqId() {
		return (Number) storedValueForKey("faqId");
	}

	public void setFaqId(Number value) {
		takeStoredValueForKey(value, "faqId");
	}

	public NSTimestamp uploadDate() {
		return (NSTimestamp) storedValueForKey("uploadDate");
	}

	public void setUploadDate(NSTimestamp value) {
		takeStoredValueForKey(value, "uploadDate");
	}

	public FAQ faq() {
		return (FAQ) storedValueForKey("faq");
	}

	public void setFaq(FAQ value) {
		takeStoredValueForKey(value, "faq");
	}

	public String contentType() {
		// No content type is stored for FAQ attachments.
		return null;
	}
}
