/*
 * Screen listing warranty types, with an editor shown while showEditor is true;
 * aWarrantyTypeToEdit holds the type being edited or created. Every render rebuilds the list
 * through refreshList and creates the ListPanel once. Saving requires a name and a time period
 * amount. When saveChanges succeeds, save and delete clear the session's cached warranty type
 * array and update the subscriber's refresh flag. Edits live in a lazily created editing context
 * registered with the session's lock manager, and cancel reverts it.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.MultiECLockManager;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Session;
import com.bravelin.whd.WarrantyType;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;

import org.apache.log4j.Logger;

public class WarrantyTypes extends DetailComponent {
	
	protected static Logger _logger = LoggerUtils.getLogger(WarrantyTypes.class);
	
	public WarrantyType aWarrantyType, aWarrantyTypeToEdit;
	public boolean showEditor;
	
    public WarrantyTypes( WOContext context ) {
        super( context );
    }
    
    @Override
    public void appendToResponse( WOResponse res, WOContext context ) {
    	// The list is rebuilt on every render, not only when it is empty.
    	refreshList();
		if ( listPanel == null ) {
			listPanel = new ListPanel( "WarrantyTypes", currentTech(), listDG, ( Session ) session() );
		}
    	super.appendToResponse( res, context );
    }

	private EOEditingContext _ec = null;

	@Override
	public EOEditingContext ec() {
		if ( _ec == null ) {
			// The context is created on first use and registered once with the session's
			// ecLockManager.
			_ec =  new MDSConflictResolvingEditingContext( "warrantyTypesEc" );
			( ( MultiECLockManager.Session ) session() ).ecLockManager().registerEditingContext( _ec );
		}
		return _ec;
	}
    
	public boolean synchronizesVariablesWithBindings () { return false; }
	
	public void refreshList() {
		buildList( "WarrantyType", "WarrantyTypes", 25 );
	}

    public WOComponent editWarrantyType() {
		// Only the reference is assigned, so edits change the listed object itself in ec() until
		// they are saved or reverted.
		aWarrantyTypeToEdit = aWarrantyType;
		showEditor = true;
		return null;
    }
    
    @Override
    public WOComponent cancel() {
    	// revert discards every uncommitted change in this context, including a type that
    	// newWarrantyType inserted.
    	ec().revert();
    	showEditor = false;
		return null;
    }
    
    @Override
    public WOComponent save() {
    	// timePeriodAmount is the value the message calls Expiration.
    	if (aWarrantyTypeToEdit.warrantyName() == null || aWarrantyTypeToEdit.timePeriodAmount() == null) {
    		dialogMessageObject().displayErrorMessage("You must provide both Warranty Name and Expiration.");
    	} else {
    		try {
    			ec().saveChanges();
    		} catch (Exception ex) {
    			_logger.error("Problem saving Warranty Type: " + ex);
    			dialogMessageObject().displayErrorMessage("The Warranty Type could not be saved.");
    			return null;
    		}
			dialogMessageObject().displayInfoMessage("The Warranty Type was saved successfully.");
			((Session)session())._warrantyTypeArray = null;
			RefreshFlagHandler.updateRefreshFlagForSubscriberId(subscriber().id(), false);
			// The list is rebuilt before the editor closes so it reflects the saved type.
			refreshList();
			showEditor = false;
		}
		return null;
    }
    
    public WOComponent saveAndNew() {
    	save();
    	// save reports both validation and save failures through the dialog's error message, so
    	// this check decides whether to open a fresh type.
    	if( !dialogMessageObject().isShowingErrorMessage() ) {
        	newWarrantyType();
        	dialogMessageObject().appendInfoMessage( "<br>Editing new Warranty Type." );
    	}
    	return null;
    }
    
    public WOComponent delete() {
		// The type is not removed: its deleted flag is set to 1 and saved.
		aWarrantyTypeToEdit.setDeleted(new Integer(1));
		try {
			ec().saveChanges();
		} catch (Exception ex) {
			_logger.error("Problem deleting Warranty Type: " + ex);
			// On failure, revert drops the flag change so the object is not left marked deleted in
			// ec().
			ec().revert();
			dialogMessageObject().displayErrorMessage("The Warranty Type could not be deleted.");
			return null;
		}
		showEditor = false;
		((Session)session())._warrantyTypeArray = null;
		RefreshFlagHandler.updateRefreshFlagForSubscriberId(subscriber().id(), false);
		return null;
    }
    
    public WOComponent newWarrantyType() {
		aWarrantyTypeToEdit = new WarrantyType();
		ec().insertObject(aWarrantyTypeToEdit);
		// The new type is inserted into ec() before its subscriber is set, and the editor opens on
		// it.
		aWarrantyTypeToEdit.setSubscriber(subscriber());
		showEditor = true;
		return null;
    }
}
