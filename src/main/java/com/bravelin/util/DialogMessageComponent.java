/*
 * Renders the DialogMessage from the dialogMessageObject binding, picking an icon from its
 * severity and offering back and close actions. Synchronization is off, so bindings are read
 * explicitly with valueForBinding and hasBinding. Before each response the message is aged, so an
 * automatic message shows on one page and is gone on the next.
 */
package com.bravelin.util;

import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;

import org.apache.log4j.Logger;

public class DialogMessageComponent extends WOComponent
{
	private static Logger _logger = LoggerUtils.getLogger(DialogMessageComponent.class);

	public WordBreakerFormatter wordBreakerFormatter;

	private static final String _DIALOG_MESSAGE_KEY = "dialogMessageObject";

	private static final String _BACK_ACTION_KEY = "backAction";
	private static final String _BACK_BUTTON_TOOLTIP = "backButtonToolTip";

	public String dummy;
	
	public DialogMessageComponent(WOContext context)
	{
		super(context);
		wordBreakerFormatter = new WordBreakerFormatter(50);
	}

	public boolean synchronizesVariablesWithBindings()
	{
		return false;
	}

	public void takeValuesFromRequest( WORequest aRequest, WOContext aContext )
	{
		super.takeValuesFromRequest( aRequest, aContext );
	}

	public WOActionResults invokeAction( WORequest aRequest, WOContext aContext )
	{
		return super.invokeAction( aRequest, aContext );
	}
	
	DialogMessage _dialogMessage = null;

	public DialogMessage dialogMessage()
	{
		if ( _dialogMessage == null )
		{
			// The bound DialogMessage is fetched on first use and reused from this field
			// afterward.
			_dialogMessage = ( DialogMessage ) valueForBinding( _DIALOG_MESSAGE_KEY );
		}
		return _dialogMessage;
	}

	public void appendToResponse( WOResponse aResponse, WOContext aContext )
	{
		// Aging must run before super renders, so an expired message is already cleared from the
		// output; a missing message skips the step.
		if ( dialogMessage() != null )
		{
			dialogMessage().clearIfStaleAndAutomatic();
		}
		super.appendToResponse( aResponse, aContext );
	}

	public String icon()
	{
		// Values outside 1–3 fall back to the info icon.
		switch ( dialogMessage().messageType )
		{
			case 1:
				return "info_icon_small.gif";
			case 2:
				return "warning_icon_small.gif";
			case 3:
				return "stop_icon_small.gif";
			default: 
				return "info_icon_small.gif";
		}
	}

	public WOComponent backAction()
	{
		_logger.debug( "In DialogMessageComponent.backAction()..." );
		// The page to go back to is whatever the parent's backAction binding yields when the
		// button is clicked.
		return ( WOComponent ) valueForBinding( _BACK_ACTION_KEY );
	}
	
	public WOComponent closeDialog()
	{
		dialogMessage().clearMessage();
		// Returning null redisplays the current page, now with the message cleared.
		return null;
	}

	public boolean showBackButton()
	{
		// The back button appears only for info messages and only when the parent supplied a
		// backAction binding.
		return dialogMessage().messageType == 1 && 
				hasBinding( _BACK_ACTION_KEY );
	}

	public boolean showCloseButton()
	{
		return dialogMessage().showButton;
	}
	
	public String backButtonTooltip()
	{
		String tooltip = ( String ) valueForBinding( _BACK_BUTTON_TOOLTIP );
		if ( tooltip == null )
		{
			tooltip = "Return to list view";
		}
		return tooltip;
	}
}
