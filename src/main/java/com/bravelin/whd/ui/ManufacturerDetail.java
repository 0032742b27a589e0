/*
 * Supplies the save, soft-delete and save-and-new actions for a manufacturer held in the editing
 * context. Each change clears the session's cached _manufacturerArray and calls RefreshFlagHandler
 * for the subscriber's id. Outcomes are reported through dialogMessageObject instead of return
 * values, and saveAndNew relies on that.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Manufacturer;
import com.bravelin.whd.Model;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

import java.util.Enumeration;

public class ManufacturerDetail extends ManufacturerContainer 
	{
	public ManufacturerDetail(WOContext context) { super(context); }

	
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Go directly into edit mode for new Manufacturer.
		if ( isNew() ) editMode = true;
		super.appendToResponse(aResponse, aContext);
	}
	
	public WOComponent save()
	{
		// Only a null fullName is rejected; nothing else is validated before saving.
		if ( aManufacturer().fullName() == null ) {
			dialogMessageObject().displayErrorMessage( "You must provide a Manufacturer name." );
			return null;
		}
		
		String msg = "";
		boolean saved = false;
		try {
			ec().saveChanges();
			saved = true;
			msg = "Changes have been saved.";
		}
		catch ( Exception e ) {
			msg = "An error occurred while attempting to save changes: "
			+ MDSUtils.beautifiedMessageForThrowable( e );
			_logger.error( "ManufacturerDetail: " + msg, e );
			// Reverting after a failed save drops the pending changes so the editing context does
			// not keep the changes that failed to save.
			try {
				ec().revert();
			}
			catch ( Exception e2 ) {
				_logger.error( "ManufacturerDetail: "
				+ "An error occurred while attempting to revert editing context after save failure: "
				+ MDSUtils.beautifiedMessageForThrowable( e2 ), e2 );
			}
		}
		((Session)session())._manufacturerArray = null;
		// The cache reset and refresh flag update run whether or not the save succeeded.
		RefreshFlagHandler.updateRefreshFlagForSubscriberId(subscriber().id(), false);
		if ( saved ) dialogMessageObject().displayInfoMessage( msg );
		else dialogMessageObject().displayErrorMessage( msg );
		
		return null;
	}
	
	public WOComponent deleteManufacturer() {
		// Mark the manufacturer and all of its models deleted.
		aManufacturer().setDeleted(new Integer(1));
		
		for(Enumeration enumerator = aManufacturer().models().objectEnumerator(); enumerator.hasMoreElements();){
			Model aModel = (Model)enumerator.nextElement();
			aModel.setDeleted(new Integer(1));
		}
		
		// Unlike save, this call is not wrapped in a try, so a save failure propagates out of the
		// action.
		ec().saveChanges();
		((Session)session())._manufacturerArray = null;
		
		RefreshFlagHandler.updateRefreshFlagForSubscriberId(subscriber().id(), false);
		cancel();
		return null;
	}
	
	public WOComponent saveAndNew() {
		save();
		// save reports a failure only through the dialog's error message, so that is
		// what is checked before starting a new record.
		if ( !dialogMessageObject().isShowingErrorMessage() ) {
			// The new record is inserted, tied to the subscriber and selected so the detail view
			// switches to editing it.
			Manufacturer aManufacturer = new Manufacturer();
			ec().insertObject(aManufacturer);
			aManufacturer.setSubscriber(subscriber());
			detailItemDG().setSelectedObject( aManufacturer );
			// Appending keeps the save confirmation visible above this note.
			dialogMessageObject().appendInfoMessage( "<br>Editing new Manufacturer." );
		}
		return null;
	}
	
}
