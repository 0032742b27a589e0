/*
 * Renders one message from aMessage, taking its preference from the "preference" binding or else
 * from the session, and marks the session's client messages as viewed after each render.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Message;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

public class PublicMessageViewer extends WOComponent
{
	public PublicMessageViewer(WOContext context) {
		super(context);
	}
	
	public boolean synchronizesVariablesWithBindings()
	{
		return false;
	}

	public Message aMessage;
	
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// The cached preference is dropped before each render so that preference() reads the
		// binding again.
		_preference = null;
		super.appendToResponse(aResponse, aContext);
		if (hasSession())
			((Session)session()).setClientMessagesViewed(true);
	}
	
	public boolean isSnippet() {
		return Boolean.TRUE.equals(valueForBinding("isSnippet"));
	}
	
	private Preference _preference;
	public Preference preference() {
		if (_preference == null) {
			_preference = (Preference)valueForBinding("preference");
			// Falls back to the session's preference only when the binding yields null; if both
			// are null, the component throws.
			if ((_preference == null) && hasSession())
				_preference = ((Session)session()).aPreference();
			if (_preference == null)
				throw new RuntimeException("INTERNAL ERROR: Could not get preference object in PublicMessageViewer.");
		}
		return _preference;
	}
}
