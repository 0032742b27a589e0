/*
 * Lists the subscriber's lease types and lets the user edit, create, save or mark one deleted at a
 * time, working in a private editing context that is created on first use. editLeaseType and
 * newLeaseType put an object into aLeaseTypeToEdit and set showEditor; cancel, save and delete act
 * on ec() and hide the editor when they succeed. After a successful save or delete, the session's
 * cached lease-type array is cleared and the subscriber's refresh flag is updated, so other views
 * reload the list.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.MultiECLockManager;
import com.bravelin.whd.LeaseType;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;

import org.apache.log4j.Logger;

public class LeaseTypesEditor extends DetailComponent {
	// STATIC MEMBERS
	
	protected static Logger _logger = LoggerUtils.getLogger(LeaseTypesEditor.class);

	// INSTANCE MEMBERS
	public LeaseType aLeaseType;
	public boolean showEditor;
	public LeaseType aLeaseTypeToEdit;

	// METHODS
	
	public LeaseTypesEditor(WOContext context) {
		super(context);
	}
	
	/**
	 * The list is rebuilt on every render, so it picks up saves and deletes from the last action;
	 * the list panel is created once per component instance and then reused.
	 */
	public void appendToResponse(WOResponse res, WOContext context) {
		refreshList();
		
		if (this.listPanel == null) {
			this.listPanel = new ListPanel("LeaseTypes", this.currentTech(), this.listDG, (Session) this.session());
		}
		
		super.appendToResponse(res, context);
	}
	
	private EOEditingContext _ec = null;
	
	/**
	 * This component always uses its own editing context named "leaseTypesEc" instead of a bound
	 * one, so edits stay apart from other contexts until saved; registering it hands its locking
	 * to the session's lock manager.
	 */
	@Override
	public EOEditingContext ec() {
		if (_ec == null) {
			_ec = new MDSConflictResolvingEditingContext("leaseTypesEc");
			((MultiECLockManager.Session)session()).ecLockManager().registerEditingContext(_ec);
		}
		return _ec;
	}
	
	public boolean synchronizesVariablesWithBindings() { return false; }
	
	// UI METHODS
	public void refreshList() {
		buildList("LeaseType", "LeaseTypes", 25);
	}
	
	/**
	 * aLeaseType is the row the action was triggered from; copying it into aLeaseTypeToEdit keeps
	 * that object in the editor on later requests.
	 */
	public WOComponent editLeaseType() {
		aLeaseTypeToEdit = aLeaseType;
		showEditor = true;
		return null;
	}
	
	public WOComponent cancel() {
		// revert drops every pending change in ec(), including a lease type that newLeaseType
		// inserted and never saved.
		ec().revert();
		showEditor = false;
		return null;
	}
	
	public WOComponent save() {
		// Both the name and the time-period amount are required; if either is null, nothing is
		// saved and the editor stays open with an error.
		if (aLeaseTypeToEdit.leaseType() != null && aLeaseTypeToEdit.timePeriodAmount() != null) {
			try {
				ec().saveChanges();
			} catch (Exception ex) {
				_logger.error("Problem saving Lease Type: " + ex);
				// A failed save is logged and an error is shown. The editor stays open and the
				// unsaved changes remain in ec().
				dialogMessageObject().displayErrorMessage("The Lease Type could not be saved.");
				return null;
			}
			dialogMessageObject().displayInfoMessage("The Lease Type was saved successfully.");
			((Session)session())._leaseTypeArray = null;
			RefreshFlagHandler.updateRefreshFlagForSubscriberId(subscriber().id(), false);
			refreshList();
			showEditor = false;
			return null;
		} else {
			dialogMessageObject().displayErrorMessage("You must provide both Lease Name and Expiration.");
			return null;
		}
	}
	
	public WOComponent saveAndNew() {
		// saveAndNew only learns the outcome of save() through the dialog's error state, so a
		// validation or save failure leaves the current item in the editor instead of starting a
		// new one.
		save();
		if (!dialogMessageObject().isShowingErrorMessage()) {
			newLeaseType();
			dialogMessageObject().appendInfoMessage("<br>Editing new Lease Type.");
		}
		return null;
	}
	
	public WOComponent delete() {
		// Deletion is a flag, not a removal: deleted is set to 1 and saved, and on failure revert
		// undoes the flag along with any other pending edits.
		aLeaseTypeToEdit.setDeleted(new Integer(1));
		try {
			ec().saveChanges();
		} catch (Exception ex) {
			_logger.error("Problem deleting Lease Type: " + ex);
			ec().revert();
			dialogMessageObject().displayErrorMessage("The Lease Type could not be deleted.");
			return null;
		}
		showEditor = false;
		((Session)session())._leaseTypeArray = null;
		RefreshFlagHandler.updateRefreshFlagForSubscriberId(subscriber().id(), false);
		return null;
	}
	
	public WOComponent newLeaseType() {
		aLeaseTypeToEdit = new LeaseType();
		// The new object is inserted before its subscriber is set, so the relationship is made
		// inside ec(); cancel removes it again through revert.
		ec().insertObject(aLeaseTypeToEdit);
		aLeaseTypeToEdit.setSubscriber(subscriber());
		showEditor = true;
		return null;
	}
}
