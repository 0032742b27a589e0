/*
 * Renders one sortable column header for a list panel, marking whether the column is the current
 * selection and which way it sorts. A SortableColumn is built lazily from the "listPanel" and
 * "sortKey" bindings and cached, as are the column name, image source and dialog message. The
 * first render in which this column is the current selection applies its sort through
 * selectNoToggle, while a click calls select through sort. The header also keeps its own editing
 * context, registered with the session's lock manager, which the save and cancel actions commit or
 * revert.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.MultiECLockManager;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOObjectStore;

import org.apache.log4j.Logger;

public class SortingColumnHeader extends WOComponent {

    /** The logger for this class */
    protected static Logger _logger = LoggerUtils.getLogger(SortingColumnHeader.class);

    /** A flag to indicate if edits should be saved to the current ec only or 
     * to the end of the ec stack
     */
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

    public String cssColumnSelection;

    public String cssSortDirection;

    /**
     * Per instance; makes sure the first no-toggle sort runs at most once for this component.
     */
    private boolean _initialized;

    private static final String _EC_KEY = "ec";

    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";

    private static final String _COLUMN_IMAGE_SRC_KEY = "columnImageSrc";

    private static final String _COLUMN_NAME_KEY = "columnName";

    private static final String _SORT_KEY = "sortKey";

    private static final String _LIST_PANEL_KEY = "listPanel";

    public SortingColumnHeader(WOContext context) {
        super(context);
    }

    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        if (column().isCurrentSelection()) {
            cssColumnSelection = "columnDown";
            // Only the first render in which this column is selected calls sortNoToggle, so later
            // renders leave the sort state to user clicks.
            if (_initialized == false) {
                sortNoToggle();
                _initialized = true;
            }
        }
        else {
            cssColumnSelection = "columnUp";
        }

        if (column().isAscending()) {
            cssSortDirection = "sortAscending";
        }
        else {
            cssSortDirection = "sortDescending";
        }
        super.appendToResponse(aResponse, aContext);
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    private EOEditingContext _ecCache = null;

    public EOEditingContext ec() {
        if (_ecCache == null) {
            // Built once per component and registered with the session's lock manager; the cast
            // requires the session to implement MultiECLockManager.Session.
            _ecCache = new MDSConflictResolvingEditingContext("SortingColumnHeaderEc");
            ((MultiECLockManager.Session) session()).ecLockManager().registerEditingContext(_ecCache);
        }
        return _ecCache;
    }

    DialogMessage _dialogMessageObjectCache = null;

    public DialogMessage dialogMessageObject() {
        if (_dialogMessageObjectCache == null) {
            // Falls back to a new DialogMessage when nothing is bound, so callers never receive
            // null.
            _dialogMessageObjectCache = (DialogMessage) valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
            if (_dialogMessageObjectCache == null) {
                _dialogMessageObjectCache = new DialogMessage();
            }
        }
        return _dialogMessageObjectCache;
    }

    public WOComponent saveAction() {
        String msg = "";
        try {
            // The current context is saved first; when the flag is false, the loop then saves each
            // parent store that is itself an editing context and stops at the first one that is
            // not.
            ec().saveChanges();
            
            // If the boolean is set to false, then we need
            // to save all unsaved changes in all ec's on the
            // ec stack.
            if (_SAVE_CHANGES_TO_CURRENT_EC_ONLY == false) {
                EOEditingContext ec = ec();
                EOObjectStore parentObjectStore;
                while ((parentObjectStore = ec.parentObjectStore()) instanceof EOEditingContext) {
                    ec = (EOEditingContext) parentObjectStore;
                    ec.saveChanges();
                }
            }
            msg = "Changes have been saved.";
        }
        catch (Exception e) {
            // Any failure builds the message from the exception, logs it and reverts this context;
            // a failed revert is logged on its own so the first message still reaches the dialog.
            msg = "An error occurred while attempting to save changes: "
                    + MDSUtils.beautifiedMessageForThrowable(e);
            _logger.error("SortingColumnHeader: " + msg, e);
            try {
                ec().revert();
            }
            catch (Exception e2) {
                _logger
                        .error(
                                "SortingColumnHeader: An error occurred while attempting to revert editing context after save failure: "
                                        + MDSUtils.beautifiedMessageForThrowable(e2),
                                e2);
            }
        }

        // Both the success and the failure text are shown as an info message.
        dialogMessageObject().displayInfoMessage(msg);

        return null;
    }

    public WOComponent cancelAction() {
        ec().revert();
        return null;
    }

    /**
     * Each binding-backed field is read once and then cached; a null binding value is read again
     * on every call, since null also means not yet cached.
     */
    String _columnName = null;

    public String columnName() {
        if (_columnName == null) {
            _columnName = (String) valueForBinding(_COLUMN_NAME_KEY);
        }
        return _columnName;
    }

    String _columnImageSrc = null;

    public String columnImageSrc() {
        if (_columnImageSrc == null) {
            _columnImageSrc = (String) valueForBinding(_COLUMN_IMAGE_SRC_KEY);
        }
        return _columnImageSrc;
    }

    ListPanel _listPanel = null;

    public ListPanel listPanel() {
        if (_listPanel == null) {
            _listPanel = (ListPanel) valueForBinding(_LIST_PANEL_KEY);
        }
        return _listPanel;
    }

    String _sortKey = null;

    public String sortKey() {
        if (_sortKey == null) {
            _sortKey = (String) valueForBinding(_SORT_KEY);
        }
        return _sortKey;
    }

    private SortableColumn _column = null;

    public SortableColumn column() {
        if (_column == null) {
            // Built once from listPanel and sortKey, so later changes to those bindings do not
            // rebuild the column.
            _column = new SortableColumn(listPanel(), sortKey());
        }
        return _column;
    }

    public WOComponent sort() {
        // A click goes through select, while the first render goes through selectNoToggle.
        column().select();
        return null;
    }

    public WOComponent sortNoToggle() {
        column().selectNoToggle();
        return null;
    }

}
