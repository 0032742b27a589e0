/*
 * Renders a date field with a calendar popup inside a form. In edit mode each render records the
 * current element ID and the zero-based index of the enclosing form, and the field and script
 * variable names are built from that ID. showJavaScriptImport reports whether the shared script
 * marker is already in the response, so the shared script can be written once per page.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;

public class MDSDateSelection extends WOComponent {
    
    private String _inputFieldName;
    private String _calVarname;
    private String _elementId;
    /**
     * Stays -1 until an edit-mode render sets it; currentFormIndex returns it as text.
     */
    private int _formCount = -1;
    public String sharedJavaScriptHasBeenWrittenFlag = 
                    "__MDSDateSelection_sharedJavaScript__";

    public MDSDateSelection(WOContext context) {
        super(context);
    }

    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        // Recorded before super so the names derived from it during the request phase match the
        // ones built from the same element ID at render time.
        _elementId = aContext.elementID();
        super.takeValuesFromRequest(aRequest, aContext);
    }

    public String currentFormIndex() {
        return String.valueOf(_formCount);
    }
    
    private int formCount(WOContext aContext) {
        if(!aContext.isInForm()) {
            throw new RuntimeException("MDSDateSelection component must be inside a form.");
        }
        // Counts each "<form" opening in the lowercased output written so far, starting at -1, so
        // two openings give 1, the index of the form being rendered.
        String contentString = aContext.response().contentString().toLowerCase();
        int nextFormIdx;
        int formCount=-1;
        do {
            nextFormIdx = contentString.indexOf("<form");
            if(nextFormIdx!=-1) {
                formCount++;
                contentString =  contentString.substring(nextFormIdx+5);
            }
        } while(nextFormIdx!=-1);
        return formCount;
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Only a Boolean true editMode binding refreshes the form index and element ID; any other
        // value leaves the previous ones in place.
        if(new Boolean(true).equals((Boolean)valueForBinding("editMode"))) {
            _formCount = formCount(aContext);
            _elementId = aContext.elementID();
        }
        super.appendToResponse(aResponse, aContext);
    }

    public String inputFieldName() {
        // Element ID 0.3.1 gives date_0_3_1, and calVarName gives popup_0_3_1 for the same ID.
        return "date_" + _elementId.replace('.','_');
    }

    public String calVarName() {
        return "popup_" + _elementId.replace('.','_');
    }

    public boolean showJavaScriptImport() {
        return context().response().contentString().indexOf(sharedJavaScriptHasBeenWrittenFlag) == -1;
    }

    public String popupActionURL(){
        return MDSUtils.directActionURLForActionNamed("",null,null,"MDSDateSelectionActions/calendarPopup",null);
    }
    
}
