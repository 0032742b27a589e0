/*
 * A pop-up component that reads all of its bindings on demand. item and setItem go through the
 * parent's item binding when the parent supplies one, and through a private field otherwise. This
 * lets displayString be evaluated for any element after setItem. displayStringForSelection uses
 * this to produce the text for the current selection.
 */
package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;

/**
 * Pop-up button that switches to a large-list presentation when the
 * number of items is greater than <code>N</code>. By default N equals
 * MDSPopUpButton.DefaultLargeListThreshold. The threshold can be set
 * with the "useLargeListIfMoreThan" binding. A value of -1 turns the
 * large list off.
 */

public class MDSPopUpButton extends WOComponent {

	public static final String ItemKey = "item";
	public static final String DisplayStringKey = "displayString";
	public static final String UseLargeListIfMoreThanKey = "useLargeListIfMoreThan";
	public static final String NoSelectionStringKey = "noSelectionString";
	public static final String OnChangeKey = "onChange";
	public static final String EditModeKey = "editMode";
	public static final String SelectionKey = "selection";
	public static final String ListKey = "list";

	public static final Integer DefaultLargeListThreshold = new Integer(50);

	private Object _item;

    public MDSPopUpButton(WOContext context) {
        super(context);
    }

    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    public boolean editMode() {
    	// Editable unless the binding is exactly Boolean.FALSE, so an unbound or null editMode
    	// means the component is in edit mode.
    	return !Boolean.FALSE.equals(valueForBinding(EditModeKey));
    }


    public Object selection() {
    	return valueForBinding(SelectionKey);
    }


    public NSArray list() {
    	return (NSArray) valueForBinding(ListKey);
    }


    /**
     * Example: with the default of 50, a 51-element list uses the large list and a 50-element list
     * does not. A null list never does, and -1 returns before the list is read.
     */
    public boolean useLargeList() {
        boolean useLargeList = false;
    	Number useLargeListIfMoreThanValue = (Number) valueForBinding(UseLargeListIfMoreThanKey);
        if (useLargeListIfMoreThanValue == null) {
            useLargeListIfMoreThanValue = DefaultLargeListThreshold;
        }
        // Allow binding to turn large list off explicitly.
        if (useLargeListIfMoreThanValue.equals(new Integer(-1))) {
            return false;
        }
        int largeListThreshold = useLargeListIfMoreThanValue.intValue();
        NSArray list = (NSArray) valueForBinding(ListKey);
        if ((list != null) && list.count() > largeListThreshold) {
            useLargeList = true;
        }
        return useLargeList;
    }

    public Object item() {
    	Object itemBinding = _item;
    	// A bound item binding takes precedence over the private field.
    	if (hasBinding(ItemKey)) {
    		itemBinding = valueForBinding(ItemKey);
    	}
    	return itemBinding;
    }


    public void setItem(Object item) {
    	if (hasBinding(ItemKey)) {
    		setValueForBinding(item, ItemKey);
    	} else {
    		_item = item;
    	}
    }


    /**
     * With no selection, a bound noSelectionString is used even if its value is null. Otherwise
     * the first element's display string is used, and "" is used for an empty list. setItem writes
     * to the parent's item binding as a side effect.
     */
    public Object displayStringForSelection() {
		Object displayString = "";
	    Object selection = selection();
		if (selection == null) {
	    	if (hasBinding(NoSelectionStringKey)) {
	    		displayString = valueForBinding(NoSelectionStringKey);
	    	} else {
	    		NSArray list = list();
				if (list != null && list.count() > 0) {
					setItem(list().objectAtIndex(0));
			    	displayString = displayString();
				}
	    	}
		} else {
			setItem(selection());
			displayString = displayString();
		}
		return displayString;
    }


    public Object displayString() {
		// The displayString binding is evaluated against the current item; a null result falls
		// back to the item's toString, or "" when there is no item.
		Object displayString = valueForBinding(DisplayStringKey);
		if (displayString == null) {
			if (item() == null) {
				displayString = "";
			} else {
				// return the object's description
				displayString = item().toString();
			}
		}
    	return displayString;
    }


    /**
     * Checks onChange, then onchange, then OnChange, and returns the first one that is bound, or
     * null if none is.
     */
    public String onChange() {
		if (hasBinding(OnChangeKey)) {
			return (String) valueForBinding(OnChangeKey);
		}
		if (hasBinding(OnChangeKey.toLowerCase())) {
			return (String) valueForBinding(OnChangeKey.toLowerCase());
		}
		if (hasBinding("OnChange")) {
			return (String) valueForBinding("OnChange");
		}
		return null;
    }


   public boolean hasNoSelectionBinding() {
		return hasBinding(NoSelectionStringKey);
	}

}
