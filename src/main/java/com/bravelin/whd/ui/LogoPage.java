package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Preference;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSData;

import org.apache.log4j.Logger;

public class LogoPage extends WOComponent {

    protected static Logger _logger = LoggerUtils.getLogger(LogoPage.class);

	
    
        
	public LogoPage(WOContext context) {
        super(context);        
    }


    /** Bindings are read manually through valueForBinding. */
    public boolean synchronizesVariablesWithBindings() { return false; }


    /** Since we do not cache, ensure that lookups are done for each new page rendered */
    public void appendToResponse(WOResponse aResponse,WOContext aContext) {
    	// Clearing the cached preference before each render makes the binding be read afresh for
    	// the new page.
    	_preference = null;
        super.appendToResponse(aResponse,aContext);
    }


    /** public method called during the request-response loop to get component
     * values from the request.
     */
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    
    
    private static final String _PREFERENCE_KEY	= "preference";	

    private Preference _preference;
    
    
    public Preference preference() {
    	if (_preference == null)
    		_preference = (Preference)valueForBinding(_PREFERENCE_KEY);
    	
    	return _preference;
	}
	
	
	
	
	
	/**
	 * Null when no preference is bound; otherwise the preference's custom logo, which may itself
	 * be null.
	 */
	public NSData imageData() {
		NSData data = null;
		if (preference() != null) {
			data = preference().customLogoImage();
		}
		return data;
	}
	
	
	
	/**
	 * Return the URL to which to direct 
	 * the client web browser
	 * 
	 * @return String
	 */
	public String loginUrlString() {
	    // With a bound preference its app URL is used as is, even when null; without one the
	    // fallback is a direct-action URL with an empty action name.
	    String url = "";
	    if (preference() != null) {
	        url = preference().appUrl();
	    } else {
	        url = MDSUtils.directActionURLForActionNamed("", null, null, "", null);
	    }
	    return url;
	}
    
}
