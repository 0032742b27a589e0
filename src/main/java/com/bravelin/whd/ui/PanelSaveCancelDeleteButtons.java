/*
 * Renders a panel of save, cancel and delete buttons whose actions and state are read from parent
 * bindings on demand, because synchronizesVariablesWithBindings is false. The has...Action methods
 * report whether each action binding exists. Each action method returns whatever component the
 * parent's bound action produces.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;

import org.apache.log4j.Logger;

public class PanelSaveCancelDeleteButtons extends WOComponent {

	protected static Logger _logger = LoggerUtils.getLogger(PanelSaveCancelDeleteButtons.class);

    public static final String _SAVE_ACTION_KEY = "saveAction";
    public static final String _SHIFT_SAVE_ACTION_KEY = "shiftSaveAction";
    public static final String _ALT_SHIFT_SAVE_ACTION_KEY = "altShiftSaveAction";
    public static final String _ALT_SAVE_ACTION_KEY = "altSaveAction";
    public static final String _CANCEL_ACTION_KEY = "cancelAction";
    public static final String _DELETE_ACTION_KEY = "deleteAction";
    public static final String _EDIT_MODE_KEY = "editMode";
    public static final String _IS_NEW_ITEM_KEY = "isNewItem";

    public PanelSaveCancelDeleteButtons(WOContext context) {
        super(context);
    }

	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		super.appendToResponse(aResponse, aContext);
	}

	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest, aContext);
	}

	/**
	 * Defaults to true: only an explicit Boolean.FALSE turns edit mode off, so an unbound or null
	 * binding counts as editing.
	 */
	public boolean editMode() {
		return !(Boolean.FALSE.equals(valueForBinding(_EDIT_MODE_KEY)));
	}

	/**
	 * Returns true only when the binding is Boolean.TRUE. Unbound, null or false gives false.
	 */
	public boolean isNewItem() {
		return Boolean.TRUE.equals(valueForBinding(_IS_NEW_ITEM_KEY));
	}

    public boolean hasSaveAction() {
        return hasBinding(_SAVE_ACTION_KEY);
    }

    public boolean hasCancelAction() {
        return hasBinding(_CANCEL_ACTION_KEY);
    }

    public boolean hasDeleteAction() {
        return hasBinding(_DELETE_ACTION_KEY);
    }

    /**
     * Evaluating an action binding invokes the parent's method and returns its result as the next
     * page; the cancel and delete actions below work the same way.
     */
    public WOComponent saveAction() {
        return (WOComponent) valueForBinding(_SAVE_ACTION_KEY);
    }

    public WOComponent cancelAction() {
        return (WOComponent) valueForBinding(_CANCEL_ACTION_KEY);
    }

    public WOComponent deleteAction() {
        return (WOComponent) valueForBinding(_DELETE_ACTION_KEY);
    }
}
