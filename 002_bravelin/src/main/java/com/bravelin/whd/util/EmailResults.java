package com.bravelin.whd.util;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import javax.mail.SendFailedException;
import javax.mail.internet.InternetAddress;

/** 
* A class that keeps track of HelpdeskEmailRecipients where e-mail is sent or not, and the
* corresponding exception (if any).
*/
public class EmailResults {

	/**
	 * Each recipient holder is created empty, so the getters and the add methods never see null
	 * unless a setter is passed null.
	 */
	private HelpdeskEmailRecipients		_toRecipients		= new HelpdeskEmailRecipients();
	private HelpdeskEmailRecipients		_ccRecipients		= new HelpdeskEmailRecipients();
	private HelpdeskEmailRecipients		_smsRecipients		= new HelpdeskEmailRecipients();
	/**
	 * Holds ExceptionData entries, as stored by addToExceptions, not bare Exception objects.
	 */
	private	NSMutableArray				_exceptions			= new NSMutableArray();
	
	/**
	* A simple class to correlate recipients and exceptions. Used internally.
	*/
	private class ExceptionData {
		public Exception	exception;
		public NSArray		affectedRecipients;
		public boolean		sms;							// true if this is for an SMS (Text message), false if for TO/CC

		ExceptionData(Exception exception, NSArray affectedRecipients, boolean sms) {
			this.exception = exception;
			this.affectedRecipients = affectedRecipients;
			this.sms = sms;
		}
	}
	
	
	/**
	* Sets the internet address recipients which will receive this message as the <b>TO</b> header.
	*/
	public void setToRecipients(HelpdeskEmailRecipients recipients) {
		// Replaces the holder object itself, so later addToToRecipients calls go to the object
		// passed here.
		_toRecipients = recipients;
	}


	/**
	* Adds a list of internet address recipients to the existing list of <b>TO</b> recipients which will receive this message.
	*/
	public void addToToRecipients(NSArray recipients) {
		_toRecipients.addRecipients(recipients);
	}


	/**
	* Sets the internet address recipients which will receive this message as the <b>CC</b> header.
	*/
	public void setCcRecipients(HelpdeskEmailRecipients recipients) {
		_ccRecipients = recipients;
	}


	/**
	* Adds a list of internet address recipients to the existing list of <b>CC</b> recipients which will receive this message.
	*/
	public void addToCcRecipients(NSArray recipients) {
		_ccRecipients.addRecipients(recipients);
	}


	/**
	* Sets the internet address recipients which will receive a text message (SMS) instead of the standard e-mail.
	*/
	public void setSmsRecipients(HelpdeskEmailRecipients recipients) {
		_smsRecipients = recipients;
	}


	/**
	* Adds a transmission failure.
	*/
	public void addToExceptions(Exception exception, NSArray affectedRecipients, boolean sms) {
		_exceptions.addObject(new ExceptionData(exception, affectedRecipients, sms));
	}


	/**
	* Returns the helpdesk email recipients which will receive this message as the <b>TO</b> header.
	*/
	public HelpdeskEmailRecipients toRecipients() { return _toRecipients; }


	/**
	* Returns the helpdesk email recipients which will receive this message as the <b>CC</b> header.
	*/
	public HelpdeskEmailRecipients ccRecipients() { return _ccRecipients; }


	/**
	* Returns the helpdesk email recipients which will receive a text message (SMS) instead of the standard e-mail.
	*/
	public HelpdeskEmailRecipients smsRecipients() { return _smsRecipients; }


	/**
	* Returns the Exceptions which occurred when attempting to transmit the message.
	*/
	public NSMutableArray exceptions() { return _exceptions; }


	/**
	* Clears the Exceptions which occurred when attempting to transmit the message.
	*/
	public void clearExceptions() {
		// Assigns a fresh array instead of emptying the old one, so an array already returned by
		// exceptions() keeps its entries.
		_exceptions = new NSMutableArray();
	}
	
	
	/** Returns a string representation of the Results. */
	public String toString() {
		String str = "An E-Mail was sent to ";
		
		// Only TO and CC recipients are listed; SMS recipients never appear in this text.
		str = _addRecipientNamesToString(toRecipients().allAddresses(), str);
		
		str += ".\n";
		str += "A carbon copy was sent to ";
		
		str = _addRecipientNamesToString(ccRecipients().allAddresses(), str);

		str += ".\n\n";	
		
		Enumeration exceptionsEnum = exceptions().objectEnumerator();
		ExceptionData data;
		
		while (exceptionsEnum.hasMoreElements()) {
			data = (ExceptionData)exceptionsEnum.nextElement();
			
			// Entries without affected recipients, and all SendFailedException entries, are left
			// out of the text.
			if ((data.affectedRecipients != null) && 
				!(data.exception instanceof SendFailedException))	{
				// Exception is not a SendFailedException
				
				str += "Could not send E-Mail to ";
				str = _addRecipientNamesToString(data.affectedRecipients, str);
				str += "\ndue to the following error:\n";
				str += data.exception.toString();
				str += "\n";
			}
		}
		
		return str;
	}

    
    /** Appends the personal names of the given addresses to <code>str</code> as a readable list and returns the result. */
    private String _addRecipientNamesToString(NSArray internetAddresses, String str) {
		// Zero addresses add nothing; one gives "A", two give "A and B", three give "A, B, and C".
		int count = internetAddresses.count();
		
		if (count > 0) {
			if (count == 1) {
				str += ((InternetAddress)internetAddresses.objectAtIndex(0)).getPersonal();
			} else if (count == 2) {
				str += ((InternetAddress)internetAddresses.objectAtIndex(0)).getPersonal();
				str += " and ";
				str += ((InternetAddress)internetAddresses.objectAtIndex(1)).getPersonal();
			} else {
				Enumeration enumeration = internetAddresses.objectEnumerator();
				// The first element is read before the loop so that the last one is always held
				// back to follow "and".
				InternetAddress anAddress = ((InternetAddress)enumeration.nextElement());
				
				while (enumeration.hasMoreElements()) {
					str += anAddress.getPersonal();
					str += ", ";
					anAddress = (InternetAddress)enumeration.nextElement();
				}
				
				str += "and ";
				str += anAddress.getPersonal();
			}
		}
		
		return str;
	}
}
