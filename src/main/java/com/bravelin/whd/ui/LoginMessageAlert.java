/*
 * Builds a login notice about pending client messages. It reads the message list from the session
 * preference's subscriber, picks a singular or plural text from a translation dictionary, and
 * fills in the count. The three cached values are cleared at the start of each render, so every
 * page shows fresh data.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;

public class LoginMessageAlert extends WOComponent {
    private static final String _TRANSLATION_DICT_KEY = "translationDictionary";



    public LoginMessageAlert(WOContext context) {
        super(context);
    }


    
    /** Bindings are read manually through valueForBinding. */
    public boolean synchronizesVariablesWithBindings() { return false; }


    
    /** Since we do not cache, ensure that lookups are done for each new page rendered */
    public void appendToResponse(WOResponse aResponse,WOContext aContext) {
    	_clientMessages = null;
    	_translationDict = null;
    	_message = null;
        super.appendToResponse(aResponse,aContext);
	}

	
	
	private NSDictionary _translationDict = null;
	
	public NSDictionary translationDict() {
		if (_translationDict == null) {
			// A dictionary passed through the binding takes precedence, and the session's
			// dictionary is the fallback.
			_translationDict = (NSDictionary)valueForBinding(_TRANSLATION_DICT_KEY);
			if (_translationDict == null)
				_translationDict = ((Session)(session())).translationDict();
		}
		return _translationDict;
	}

	
	
	private NSArray _clientMessages = null;
	
	
	public NSArray clientMessages() {
		if (_clientMessages == null) {
			Preference preference = ((Session)(session())).aPreference();
			// Without a preference the list stays null, so message() returns null.
			if (preference != null) {
				_clientMessages = preference.subscriber().clientMessages();
			}
		}
		return _clientMessages;
	}
	
	
	
	public String _message = null;
	
	public String message() {
		if (_message == null) {
			NSArray clientMessages = clientMessages();
			
			if ( ! MDSUtils.isEmptyOrNullArray(clientMessages)) {
				// One message uses the singular text. For three messages the plural text is used
				// and its first variable is replaced with "3". An empty or null list leaves the
				// message null.
				if (clientMessages.count() == 1) {
					_message = (String) translationDict().objectForKey("login.msg.publicMessageSingular");
				} else {
					_message = (String) translationDict().objectForKey("login.msg.publicMessagePlural");
					_message = LocalizationUtils.replaceVar(_message, 1, clientMessages.count() + "");
				}
			}
		}
		return _message;
	}
}
