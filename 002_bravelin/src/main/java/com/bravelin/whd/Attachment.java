package com.bravelin.whd;

import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSTimestamp;

/**
 * Read-only view of an uploaded file, giving its name, bytes and upload time.
 */
public interface Attachment {
	/**
	 * Accessor method for the file name
	 * @return The file name
	 */
	public String fileName();

	/**
	 * Accessor method for the file data
	 * @return The file data
	 */
	public NSData fileData();

	/**
	 * Accessor method for the file upload date
	 * @return The date the file was uploaded
	 */
	public NSTimestamp uploadDate();
}
