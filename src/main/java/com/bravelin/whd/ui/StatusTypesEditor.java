/*
 * Lets a subscriber edit their asset status types in a list panel, using an editing context that
 * this component creates and registers with the session's lock manager. Rendering builds the list
 * when it is empty and creates the ListPanel once. edit points the editor at the chosen row and
 * newStatusType inserts a new AssetStatus. save, delete and cancel commit or revert that context.
 * A successful save or delete clears the session's asset status cache, updates the subscriber
 * refresh flag and rebuilds the list.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.MultiECLockManager;
import com.bravelin.whd.AssetStatus;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;

import org.apache.log4j.Logger;

public class StatusTypesEditor extends DetailComponent {

    /** The logger */
    protected static Logger _logger = LoggerUtils.getLogger(StatusTypesEditor.class);

    public AssetStatus aAssetStatusTypeToEdit;

    public AssetStatus aAssetStatusType;

    public boolean showEditor;

    public StatusTypesEditor(WOContext context) {
        super(context);
    }

    public void appendToResponse(WOResponse res, WOContext context) {
        if (MDSUtils.isEmptyOrNullArray(listDG.allObjects())) {
            refreshList();
        }

        if (listPanel == null) {
            // Created on the first render and then reused for this component's lifetime.
            listPanel = new ListPanel("StatusTypes", currentTech(), listDG, (Session) session());
        }

        super.appendToResponse(res, context);
    }

    private EOEditingContext _ec = null;

    public EOEditingContext ec() {
        // Created once and registered with the session's lock manager; the cast requires the
        // session to implement MultiECLockManager.Session.
        if (_ec == null) {
            _ec = new MDSConflictResolvingEditingContext("statusTypesEditorEc");
            ((MultiECLockManager.Session) session()).ecLockManager().registerEditingContext(_ec);
        }
        return _ec;
    }

    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    public void refreshList() {

        buildList("AssetStatus", "AssetStatus", 25);
    }

    public WOComponent edit() {
        // The listed object is edited directly, with no copy brought into ec().
        aAssetStatusTypeToEdit = aAssetStatusType;
        showEditor = true;
        return null;
    }

    public WOComponent newStatusType() {
        aAssetStatusTypeToEdit = new AssetStatus();
        // The new object is inserted into ec() straight away, so cancel's revert discards it.
        ec().insertObject(aAssetStatusTypeToEdit);
        aAssetStatusTypeToEdit.setSubscriber(this.subscriber());
        showEditor = true;
        return null;
    }

    public WOComponent save() {
        // Make sure the name was given
        if (aAssetStatusTypeToEdit.name() == null) {
            dialogMessageObject().displayErrorMessage("You must give the Status Type a name.");
            return null;
        }
        try {
            ec().saveChanges();
        }
        catch (Exception ex) {
            dialogMessageObject().displayErrorMessage("Problem saving the Status Type: " + ex);
            _logger.error("Problem saving the Status Type: " + ex);
            return null;
        }
        ((Session) session())._assetStatusArray = null;
        RefreshFlagHandler.updateRefreshFlagForSubscriberId(subscriber().id(), false);
        dialogMessageObject().displayInfoMessage("The Status Type was saved successfully.");
        showEditor = false;
        refreshList();
        return null;
    }

    public WOComponent saveAndNew() {
        // save returns null in every case, so success is judged by the dialog's error state; a new
        // type is started only when no error is showing.
        save();
        if (!dialogMessageObject().isShowingErrorMessage()) {
            newStatusType();
            dialogMessageObject().appendInfoMessage("<br>Editing new Status Type.");
        }
        return null;
    }

    public WOComponent delete() {
        try {
            // A soft delete by flag; on failure the revert undoes the flag along with any other
            // pending edits.
            aAssetStatusTypeToEdit.setDeleted(new Integer(1));
            ec().saveChanges();
        }
        catch (Exception ex) {
            ec().revert();
            dialogMessageObject().displayErrorMessage("Problem deleting the Status Type: " + ex);
            return null;
        }
        showEditor = false;
        ((Session) session())._assetStatusArray = null;
        RefreshFlagHandler.updateRefreshFlagForSubscriberId(subscriber().id(), false);
        refreshList();
        return null;
    }

    public WOComponent cancel() {
        // Discards every pending change in ec(), including an unsaved new type.
        ec().revert();
        showEditor = false;
        return null;
    }
}
