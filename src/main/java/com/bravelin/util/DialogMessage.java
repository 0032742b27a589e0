/*
 * Holds one user-facing message with a severity (1 info, 2 warning, 3 error), a flag for a dismiss
 * button, and a counter that lets automatic messages expire. The display methods replace the text
 * and severity, while the append methods add text and keep the highest severity. Both reset the
 * counter, and DialogMessageComponent calls clearIfStaleAndAutomatic before each render.
 */
package com.bravelin.util;

import org.apache.log4j.Logger;

public class DialogMessage implements MessageDisplayer
{
	private static Logger _logger = LoggerUtils.getLogger(DialogMessage.class);

	public String message;
	// 1 = info, 2 = warning, 3 = error
	public int messageType;
	public boolean showButton;
	public boolean showMessage;
	
	int displayCount;
	
	public DialogMessage()
	{
		clearMessage();
	}

	public String message()
	{	
		return message;
	}

	public boolean isShowingErrorMessage()
	{
		return showMessage && messageType == 3;
	}

	public void displayInfoMessage( String message )
	{
		displayMessage( message, 1, false );
	}

	public void displayWarningMessage( String message )
	{
		displayMessage( message, 2, false );
	}

	public void displayErrorMessage( String message )
	{
		displayMessage( message, 3, false );
	}

	public void displayErrorMessage( Throwable t )
	{
		displayErrorMessage( MDSUtils.beautifiedMessageForThrowable( t ) );
	}

	public void displayInfoMessageWithButtons( String message )
	{
		displayMessage( message, 1, true );
	}

	public void displayMessage( String message, int type, boolean showButton )
	{
		this.message = message;
		messageType = type;
		this.showButton = showButton;
		showMessage = true;
		displayCount = 0;
	}

	public void appendInfoMessage( String message )
	{
		appendMessage( message, 1, false );
	}

	public void appendWarningMessage( String message )
	{
		appendMessage( message, 2, false );
	}

	public void appendErrorMessage( String message )
	{
		appendMessage( message, 3, false );
	}

	public void appendInfoMessageWithButtons( String message )
	{
		appendMessage( message, 1, true );
	}

	public void appendMessage( String message, int type, boolean showButton )
	{
		if ( this.message == null )
		{
			this.message = "";
		}
		// Text is joined with a leading space, so appending to an empty message yields text that
		// begins with a space. A warning appended after info raises messageType from 1 to 2, while
		// info appended after an error keeps 3.
		this.message = this.message + " " + message; 
		messageType = Math.max( messageType, type );
		this.showButton = showButton;
		showMessage = true;
		displayCount = 0;
	}

	public void clearMessage()
	{
		message = "";
		showButton = false;
		messageType = 1;
		showMessage = false;
	}

	public void clearIfStaleAndAutomatic()
	{
		if ( showMessage && !showButton )
		{
			// The first render after a display moves the count to 1 and keeps the message; the
			// second moves it to 2 and clears it, so a message without a button survives exactly
			// one page. Button messages stay until cleared.
			if ( ++displayCount > 1 )
			{
				clearMessage();
			}
		}
	}
}
