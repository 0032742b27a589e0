package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;

import org.apache.log4j.Logger;

public class MDSCollapsibleComponentContent extends WOComponent {

    protected static Logger _logger = LoggerUtils.getLogger(MDSCollapsibleComponentContent.class);



	public MDSCollapsibleComponentContent(WOContext context) {
        super(context);        
    }


    /** Bindings are read manually through valueForBinding. */
    public boolean synchronizesVariablesWithBindings() { return false; }


    /** Since we do not cache, ensure that lookups are done for each new page rendered */
    public void appendToResponse(WOResponse aResponse,WOContext aContext) {
        // isFirstView is written back as false when the binding is settable, so later renders skip
        // _onFirstView; if it cannot be set, every render counts as the first.
        if (_isFirstView()) {
        	if (canSetValueForBinding(_IS_FIRST_VIEW_KEY)) {
        		setValueForBinding(Boolean.FALSE, _IS_FIRST_VIEW_KEY);
        	}
        	_onFirstView();
        }
        // Cached bindings are cleared before each render so the new page reads current values.
        _condition = null;
        _openedLabel = null;
        _closedLabel = null;
        super.appendToResponse(aResponse,aContext);
    }


    /** public method called during the request-response loop to get component
     * values from the request.
     */
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }



    private static final String _IS_FIRST_VIEW_KEY  = "isFirstView";
    private static final String _CONDITION_KEY		= "condition";
    private static final String _CLOSED_LABEL_KEY	= "closedLabel";
    private static final String _OPENED_LABEL_KEY	= "openedLabel";

    private Boolean _condition;
    private String _openedLabel;
    private String _closedLabel;
    


    

    /** The value of the condition to switch between layouts */ 
    public Boolean condition() {
    	if (_condition == null) {
    		_condition = (Boolean)valueForBinding(_CONDITION_KEY);
    	}
    	return _condition;
    }



    /** The label showing when content is open */ 
    public String openedLabel() {
    	if (_openedLabel == null) {
    		_openedLabel = (String) valueForBinding(_OPENED_LABEL_KEY);
    		// Defaults to "Hide", and "Show" below, when no label is bound.
    		if (_openedLabel == null)
    			_openedLabel = "Hide";
    	}
    	return _openedLabel;
    }
    
    /** The label showing when content is closed */ 
    public String closedLabel() {
    	if (_closedLabel == null) {
    		_closedLabel = (String) valueForBinding(_CLOSED_LABEL_KEY);
    		if (_closedLabel == null)
    			_closedLabel = "Show";
    	}
    	return _closedLabel;
    }

    
    
	/**
	 * Toggles the condition.
	 */
    public WOComponent actionToggle() {
    	// The condition binding must be non-null here; the flipped value goes back to the parent
    	// through the binding.
    	setValueForBinding(condition().booleanValue() ? Boolean.FALSE : Boolean.TRUE, _CONDITION_KEY);
    	return null;
    }
    
    
    
    private boolean _isFirstView() {
    	// An absent or null binding counts as a first view; only an explicit FALSE does not.
    	return ! Boolean.FALSE.equals(valueForBinding(_IS_FIRST_VIEW_KEY));
    }
    
    
    
	/**
	 * Called when the component is first shown to the user.
	 */
    private void _onFirstView() {
    }



}
