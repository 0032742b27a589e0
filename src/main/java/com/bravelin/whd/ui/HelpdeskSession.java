package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

/**
 * A subclass of Session.
 * <br>
 * Can be used to keep state in session-specific instance variables.
 * 
 */
public class HelpdeskSession extends Session {
    private Logger _logger =
            LoggerUtils.getLogger(Session.class);

	/* Changes the decoding of the request to match the value the user has set for charsets. */
	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        if (this.aPreference() != null && aPreference.charset() != null) {
            aRequest.setFormValueEncodingDetectionEnabled(false);
            aRequest.setDefaultFormValueEncoding(aPreference.charset());
        } else {
			aRequest.setFormValueEncodingDetectionEnabled(true);
		}
		super.takeValuesFromRequest( aRequest, aContext );
	}
    
		/* Changes the encoding of the response to match the value the user has set for charsets*/
	public void appendToResponse( WOResponse aResponse, WOContext aContext ) {
        if (this.aPreference() != null && aPreference.charset() != null) {
            // Responses use the same charset, so rendered pages and submitted forms agree.
            aResponse.setContentEncoding(aPreference.charset());
        }
        super.appendToResponse(aResponse, aContext);
    }
    
    // For logging purposes only
    
    public WOActionResults invokeAction(WORequest aRequest, WOContext aContext) {
        _logger.info("Session.invokeAction(): aContext.senderID = " + aContext.senderID());
        return super.invokeAction(aRequest, aContext);
    }
    
/**
 * Restores the page for the given context ID, recording whether the request
 * goes back to an earlier page than the highest context ID seen so far.
 */
    public WOComponent restorePageForContextID(String idStr){
        if (_logger.isDebugEnabled())
            _logger.debug("Session.restorePageForContextID( " + idStr + " )...");
        
        if (_intForString(idStr) > _highestContextIdSoFar) {
            _highestContextIdSoFar = _intForString(idStr);
            _isBacktracked = false;
        } else {
            _isListVisible = isListVisibleForContextId(idStr);
            _isBacktracked = true;
        }
        
        if (_logger.isDebugEnabled())
            _logger.debug("  isBacktracked = " + _isBacktracked + " (highestSoFar = " + _highestContextIdSoFar + ", contextId = "+idStr+")");
        return super.restorePageForContextID(idStr);
    }
    
    public String _contextIDMatchingIDs(WOContext context) {
        return null;
    }

    private int _highestContextIdSoFar = -1;
    private boolean _isBacktracked = false;


    /**
     * Returns -1 for text that is not an integer, after logging the error.
     */
    private int _intForString(String str) {
        int id = -1;
        try {
            id = Integer.parseInt(str);
        }
        catch (NumberFormatException e) {
            _logger.error(e, e);
       }
        return id;
    }


    public boolean isBacktrackedPage() {
        return _isBacktracked;
    }

    private boolean _isListVisible = true;


    public boolean isListVisible() {
        return _isListVisible;
    }

    private NSMutableDictionary _listVisibleDict = new NSMutableDictionary();


    /**
     * An unknown context ID reads as not visible.
     */
    public boolean isListVisibleForContextId(String contextId) {
        String msg = "Session.isListVisibleForContextId( " + contextId + " ): ";
        boolean isVisible = false;
        Boolean visibleBoolean = (Boolean)_listVisibleDict.objectForKey(contextId);
        if (visibleBoolean != null && visibleBoolean.booleanValue()) {
            isVisible = true;
        }
        if (_logger.isDebugEnabled())
            _logger.debug(msg + isVisible);
        return isVisible;
    }
    
    public void setIsListVisibleForContextId(boolean isVisible, String contextId) {
        _listVisibleDict.setObjectForKey(new Boolean(isVisible),  contextId);
        if (_logger.isDebugEnabled())
            _logger.debug("Session.setIsListVisibleForContextId( " + isVisible + ", " + contextId + " ): listVisibleDict = " + _listVisibleDict + "\n");
    }

}
