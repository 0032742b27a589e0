/*
 * Shows a list of string choices supplied through bindings and writes the chosen value back
 * through the selectedValue binding; search fields get the list with empty entries removed.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

public class CustomFieldSelection extends WOComponent {
    public String selectedValue = null;
    public Boolean editMode = null;
    public Boolean isSearchField = null;
    private NSMutableArray _selectionsArray;
        
    public CustomFieldSelection(WOContext context) {
        super(context);
    }

    public boolean synchronizesVariablesWithBindings() {
        return false;
    }
    
    /**
     * Because variable synchronization is off, the submitted value has to be pushed to the binding
     * by hand once the form values have been taken.
     */
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
        setValueForBinding(selectedValue, "selectedValue");
    }
    
    /**
     * A missing editMode defaults to true and a missing isSearchField to false.
     */
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        selectedValue = (String)valueForBinding("selectedValue");
        editMode = (Boolean) valueForBinding("editMode");
        if (editMode == null) {editMode = new Boolean(true);}
        isSearchField = (Boolean) valueForBinding("isSearchField");
        if (isSearchField == null) {isSearchField = new Boolean(false);}
        super.appendToResponse(aResponse, aContext);
    }
    
    public NSMutableArray selectionsArray() {
        // Clones the bound array on every call, so removing entries never changes the caller's
        // array.
        _selectionsArray = (valueForBinding("selectionsArray") == null) ? null : ((NSArray)valueForBinding("selectionsArray")).mutableClone();
        // search fields drop empty selections
        if (_selectionsArray != null && isSearchField) {
            for (int i = 0; i < _selectionsArray.count(); i++) {
                if (MDSUtils.isEmptyOrNullString((String)_selectionsArray.objectAtIndex(i))) {
                    _selectionsArray.removeObjectAtIndex(i);
                    // Stepping i back rechecks the slot that the next entry shifted into; for ["",
                    // "", "A"] both blanks are removed and "A" stays.
                    i--;
                }
            }
        }
        return _selectionsArray;
    }
}
