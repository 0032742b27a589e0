/*
 * Shows an alert when the current tech has unread messages, with singular or plural wording, and
 * opens the message viewer on request. Visibility is cached for one render and recomputed on the
 * next.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

import org.apache.log4j.Logger;

public class MessageAlert extends WOComponent {
	
	protected static Logger _logger = LoggerUtils.getLogger(MessageAlert.class);
	
	public MessageAlert(WOContext context) {
		super(context);
	}
	
	// Boilerplate:
	public boolean synchronizesVariablesWithBindings() { return false; }
	
	public String messageDescriptor;
	
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Resetting the cache makes the unread state be checked again on every render.
		_isVisible = null;	
		
		// Singular or plural message descriptor (message v messages)
		int count = ((Session)session()).currentTech().unreadMessages().count();
		// A count of 0 also gets the plural form.
		if ( count == 1 ) messageDescriptor = "message";
		else messageDescriptor = "messages";
		super.appendToResponse(aResponse, aContext);
	}
	
	
	private Boolean _isVisible;
	public Boolean isVisible() {
		if ( _isVisible == null )
			_isVisible = new Boolean( ((Session)session()).currentTech().hasUnreadMessages() );
		return _isVisible;
	}
	
	
	public MessageViewer showMessageViewer() {
		MessageViewer nextPage =
		(MessageViewer) pageWithName( "MessageViewer" );
		nextPage.initNewAndAllMessagesArrays();
		// The override is set to true exactly when the tech has unread messages at the moment of
		// the click.
		if ( ((Session)session()).currentTech().hasUnreadMessages() )
			nextPage.setShowUnreadMessagesOverride( true );
		else
			nextPage.setShowUnreadMessagesOverride( false );
		return nextPage;
	}
	
}
