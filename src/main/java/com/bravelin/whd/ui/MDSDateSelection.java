/*
 * Renders a date field with a calendar popup. The field name and the script variable name come
 * from the element id, and the enclosing form is found by counting the forms already written. The
 * element id is taken in both takeValuesFromRequest and appendToResponse, so the names match
 * between rendering and reading the submitted value.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;

public class MDSDateSelection extends WOComponent {
	
    public MDSDateSelection(WOContext context) {
        super(context);
	}
	

	/** Bindings are read manually through valueForBinding. */
	public boolean synchronizesVariablesWithBindings() { return false; }
	
    /** public method called during the request-response loop to get component
     * values from the request.
     */
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
    	_elementId = aContext.elementID();
        super.takeValuesFromRequest(aRequest, aContext);
    }
    
    public String currentFormIndex() {
    	return String.valueOf(_formCount);
    }
    
    /** Zero-based index of the last form opened so far in the response content. */
	private int formCount(WOContext aContext) {
		// Counting forms in the text written so far gives the zero-based index of the last opened
		// form: two "<form" tags give 1, and none gives -1. Each match advances the text past its
		// five characters.
		String contentString = (aContext.response().contentString()).toLowerCase();
		int formCount = -1;
		int nextFormIdx;
		do {
			nextFormIdx = contentString.indexOf("<form");
			if (nextFormIdx != -1) {
				formCount++;
				contentString = contentString.substring((nextFormIdx+5));
			}
		} while (nextFormIdx != -1);
		return formCount;
	}

    /** public method called during the request-response loop to build
     * the response object.
     */
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    	// Only an editMode binding of TRUE recounts the forms; null or false keeps the previous
    	// index and element id.
    	if ((new Boolean(true)).equals((Boolean)valueForBinding("editMode"))) {
	    	_formCount = formCount(aContext);
	 		_elementId = aContext.elementID();
    	}
 		super.appendToResponse(aResponse, aContext);
     	
    }
    
    private String _inputFieldName;
    private String _calVarname;
    private int _formCount = -1;
    private String _elementId;
    
    public String inputFieldName() {
    	return "date_" + _elementId.replace('.','_');
    }
	
    public String calVarName() {
    	return "popup_" + _elementId.replace('.','_');
    }
    
	public boolean showJavaScriptImport() {
		// Returns true until the flag text appears in the response, so the shared script is
		// written once per page.
		return (context().response().contentString().indexOf(sharedJavaScriptHasBeenWrittenFlag) == -1);
	}
	
	public String popupActionURL() {
		return MDSUtils.directActionURLForActionNamed("", null, null, "MDSDateSelectionActions/calendarPopup", null);
	}
    
	public String sharedJavaScriptHasBeenWrittenFlag = "__MDSDateSelection_sharedJavaScript__";
}
