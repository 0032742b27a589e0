/*
 * Page reached from a direct action that must be given a Preference through init before it
 * renders. Rendering without one throws IllegalStateException.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;

import org.apache.log4j.Logger;

public class FaqDirectActionView extends WOComponent {
	protected static Logger _logger = LoggerUtils.getLogger(FaqDirectActionView.class);
	
	private Preference _preference;

    public FaqDirectActionView(WOContext context) {
        super(context);
    }
    
    /**
     * Replaces the session's subscriber and preference with those of the given preference, so
     * every later page in the same session sees them.
     */
    public void init (Preference preference) {
    	_preference = preference;
		
		((Session)session()).setSubscriber(_preference.subscriber());
		((Session)session()).setAPreference(_preference);
    }

	public boolean synchronizesVariablesWithBindings() {
		return false;
	}
	
	public void appendToResponse (WOResponse aResponse, WOContext aContext) {
	    // Guards against rendering before init, which would leave preference() returning null to
	    // the template.
	    if (_preference == null) {
	        throw new IllegalStateException("INTERNAL ERROR: Attempt to generate FaqDirectActionView component without initializing it first.");
	    }

		super.appendToResponse(aResponse, aContext);
	}
	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest, aContext);
	}
	    
    // Bindings
    
    public Preference preference() {
        // Read by the template's bindings. Returns null until init runs.
        return _preference;
    }
}
