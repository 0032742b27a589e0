package com.bravelin.util;

import org.apache.log4j.Logger;

/*
 * Display a message and take care of clearing it. 
 * Messages without a button are cleared automatically once they have been displayed.  
 */

public class DialogMessage implements MessageDisplayer {
	private static Logger _logger = LoggerUtils.getLogger (DialogMessage.class);
	
	/*
	 * public attributes 
	 */
	public String message;
	public int messageType;
	public boolean showButton;
	public boolean showMessage;
	
	/*
	 * internal variables for message display management 
	 */
	int displayCount;
	
	public DialogMessage () {
		clearMessage();
	}  //  --------------------------------------- public DialogMessage --

	/**
	 * Types: 1 info, 2 warning, 3 error; none of these show a button.
	 */
	public void displayInfoMessage (String info) {
		displayMessage (info, 1, false);
	}   //  --------------------------------------- public void displayInfoMessage --

	public void displayWarningMessage (String info) {
		displayMessage (info, 2, false);
	}   //  --------------------------------------- public void displayWarningMessage --

	public void displayErrorMessage (String info) {
		displayMessage (info, 3, false);
	}   //  --------------------------------------- public void displayErrorMessage --

	
	public void displayMessage (String message, int type, boolean showButton) {
		this.message = message;
		this.messageType = type;
		this.showButton = showButton;
		this.showMessage = true;
		this.displayCount = 0;
	}  //  --------------------------------------- public void displayMessage --

	
	public void appendMessage (String message, int type, boolean showButton) {
		if (this.message == null) {
			this.message = "";
		}
		this.message += " " + message;
		// The combined message keeps the most severe type. Parts are joined with one space, which
		// also precedes the first part.
		this.messageType = Math.max (this.messageType, type);
		this.showButton = showButton;
		this.showMessage = true;
		this.displayCount = 0;
	}  //  --------------------------------------- public void appendMessage --

	
	
	/**
	 * displayCount is not reset here; displayMessage and appendMessage reset it.
	 */
	public void clearMessage() {
		message = "";
		showButton = false;
		messageType = 1;
		showMessage = false;
	}  //  --------------------------------------- public void clearMessage --

	
	/**
	 * Call once per rendering: the first call after a message is set keeps it, the second clears
	 * it. Messages with a button are never cleared here.
	 */
	public void clearIfStaleAndAutomatic() {
		if (showMessage &&    // are we showing a message
			!showButton &&    // is this an automatic message, not requiring acknowledgement
			++displayCount > 1) {    // have we displayed it once already? 
			clearMessage();
		}
	}  //  --- public void clearIfStaleAndAutomatic() ---------------

}
