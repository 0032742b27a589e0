/*
 * File attached to a job ticket, with its bytes, name, upload date and MIME type held as stored
 * values, exposed through Attachment. sizeString turns the byte count into a readable size for
 * display.
 */
package com.bravelin.whd;

import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSTimestamp;

import er.extensions.ERXUnitAwareDecimalFormat;

import java.text.NumberFormat;

public class TicketAttachment extends MDSGenericRecord implements Attachment {

	public String sizeString()
	{
		String sizeStr = "";
		// With no data the result is an empty string; otherwise the length is formatted in the
		// byte unit with at most one fraction digit.
		if(this.fileData() != null){
			NumberFormat formatter  = new ERXUnitAwareDecimalFormat("byte");
			formatter.setMaximumFractionDigits(1);
		
			sizeStr = formatter.format(this.fileData().length());
		}
		
		return sizeStr;
	}
	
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

	public JobTicket jobticket() {
		return (JobTicket) storedValueForKey("jobticket");
	}

	public void setJobticket(JobTicket value) {
		takeStoredValueForKey(value, "jobticket");
	}

	public NSTimestamp uploadDate() {
		return (NSTimestamp) storedValueForKey("uploadDate");
	}

	public void setUploadDate(NSTimestamp value) {
		takeStoredValueForKey(value, "uploadDate");
	}

	/** The MIME type of the file, when it came by e-mail. */
	public String contentType() {
		return (String) storedValueForKey("contentType");
	}

	public void setContentType(String value) {
		takeStoredValueForKey(value, "contentType");
	}
}
