/*
 * Lists asset types and edits, creates or soft-deletes them in an editing context that belongs
 * only to this component. A render builds the list if it is empty and creates the list panel once.
 * editAssetType and newAssetType open the editor. save and delete commit through ec(). On success
 * they clear the session's cached asset type array, update the subscriber's refresh flag, rebuild
 * the list and close the editor. cancel reverts the context and closes the editor.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.MultiECLockManager;
import com.bravelin.whd.AssetType;
import com.bravelin.whd.CustomField;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.CustomFieldUtils;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

import org.apache.log4j.Logger;

public class AssetTypes extends DetailComponent {
    /**
     * Logger for this class.
     */
    protected static Logger _logger = LoggerUtils.getLogger(AssetTypes.class);
        
    public AssetType aAssetType;
    public boolean showEditor;
    
    public AssetType aAssetTypeToEdit;
    public CustomFieldDefinition aCustomFieldDefinition;
    
    public AssetTypes(WOContext context) {
        super(context);
    }
    
    @Override
    public void appendToResponse(WOResponse res, WOContext context) {
        // The list is rebuilt here only when it is empty. After saves and deletes it is refreshed
        // by the explicit refreshList calls.
        if (MDSUtils.isEmptyOrNullArray(listDG.allObjects())) {
            refreshList();
        }
        // The panel is created only once and then reused on later renders.
        if (listPanel == null) {
            listPanel = new ListPanel("AssetTypes", currentTech(), listDG, (Session)session());
        }
        super.appendToResponse(res, context);
    }
    
    private EOEditingContext _ec = null;
    
    @Override
    public EOEditingContext ec () {
    	// A private context is created once and registered with the session's lock manager.
    	// Because of this, revert in cancel and in delete only discards changes made in this
    	// component.
    	if (_ec == null) {
	        _ec = new MDSConflictResolvingEditingContext("assetTypesEc");
	        ((MultiECLockManager.Session)session()).ecLockManager().registerEditingContext(_ec);
    	}
        return _ec;
    }
    
    public boolean synchronizesVariablesWithBindings () {
        return false;
    }
    
    public NSArray customFieldDefArray () {
        NSArray customFieldDefs = CustomFieldUtils
                .getCustomFieldDefsForPreferenceAndType(this.aPreference(), CustomField.ASSET_TYPE);
        // When there are no definitions this returns null, not an empty array.
        if (MDSUtils.isEmptyOrNullArray(customFieldDefs)) {
            return null;
        }
        // The definitions are copied into this component's context so they can be used with the
        // asset type being edited there.
        return EOUtilities.localInstancesOfObjects(this.ec(), customFieldDefs);
    }
    
    /**
     * An action method to handle switching to the editor and setting up the AssetType to be edited.
     * 
     * @return null.
     */
    public WOComponent editAssetType () {
        aAssetTypeToEdit = aAssetType;
        showEditor = true;
        return null;
    }

    @Override
    public WOComponent cancel () {
        ec().revert();
        showEditor = false;
        return null;
    }
    
    @Override
    public WOComponent save () {
        // The name is checked before saveChanges, so a type with no name is never committed and
        // the editor stays open.
        if (MDSUtils.isEmptyOrNullString(aAssetTypeToEdit.assetType())) {
            this.dialogMessageObject().displayErrorMessage("You must provide a name for the Asset Type.");
            return null;
        }
        try {
            ec().saveChanges();
        } catch (Exception ex) {
            this.dialogMessageObject().displayErrorMessage("Problem saving Asset Type: " + ex);
            _logger.error("Problem saving Asset Type: " + ex);
            return null;
        }
        // The success path then clears the session's asset type cache and updates the subscriber's
        // refresh flag.
        this.dialogMessageObject().displayInfoMessage("The Asset Type was saved successfully.");
        ((Session)session())._assetTypeArray = null;
        // update the subscriber's refresh flag
        RefreshFlagHandler.updateRefreshFlagForSubscriberId(subscriber().id(), false);
        refreshList();
        showEditor = false;
        return null;
    }
    
    public WOComponent saveAndNew () {
        save();
        // A new type is started only if the save showed no error. After a failure the editor stays
        // on the type that failed.
        if (!this.dialogMessageObject().isShowingErrorMessage()) {
            newAssetType();
            this.dialogMessageObject().appendInfoMessage("<br>Editing new Asset Type.");
        }
        return null;
    }
    
    public WOComponent delete () {
        // Deleting only sets deleted to 1. If the save fails, the changes are reverted, the error
        // is shown and the editor stays open.
        aAssetTypeToEdit.setDeleted(new Integer(1));
        try {
            ec().saveChanges();
        } catch (Exception ex) {
            ec().revert();
            this.dialogMessageObject().displayErrorMessage("Problem deleting Asset Type: " + ex);
            _logger.error("Problem deleting Asset Type: " + ex);
            return null;
        }
        // On success, delete follows the same steps as save: it closes the editor, clears the
        // cache, updates the flag and rebuilds the list.
        showEditor = false;
        ((Session)session())._assetTypeArray = null;
        // update the subscriber's refresh flag
        RefreshFlagHandler.updateRefreshFlagForSubscriberId(subscriber().id(), false);
        refreshList();
        return null;
    }
    
    public WOComponent newAssetType () {
        // The new type is only inserted into the context and is not yet saved. It is committed by
        // save, or thrown away by the revert in cancel.
        aAssetTypeToEdit = new AssetType();
        ec().insertObject(aAssetTypeToEdit);
        aAssetTypeToEdit.setSubscriber(subscriber());
        showEditor = true;
        return null;
    }
    
    @Override
    public boolean isNew () {
        return aAssetTypeToEdit.isNew();
    }
    
    public void refreshList () {
        // Called when the list is empty at render time and after each successful save or delete.
        buildList("AssetType", "AssetTypes", 25);
    }
}
