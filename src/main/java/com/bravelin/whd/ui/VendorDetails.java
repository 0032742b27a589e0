/*
 * Edit form for a single vendor, the object currently selected in detailItemDG, which
 * aVendorToEdit() returns. Deleting sets the deleted flag and saves, and saving first checks for a
 * vendor name. After saveChanges, both clear the session's cached vendor array and update the
 * subscriber's refresh flag. saveAndNew runs save and starts a new vendor only when no error
 * message is showing.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Session;
import com.bravelin.whd.Vendor;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

import org.apache.log4j.Logger;

public class VendorDetails extends DetailComponent {
	protected static Logger _logger = LoggerUtils.getLogger( VendorDetails.class );
	
	public VendorDetails(WOContext context) {
        super(context);
    }
	
	public boolean synchronizesVariablesWithBindings () { return false; }

	@Override
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// A vendor that has not been saved yet is always shown in edit mode, and editMode is set
		// before super renders the page.
		if (isNew())
			editMode = true;
		super.appendToResponse(aResponse, aContext);
	}
	@Override
	public boolean isNew() {
		return aVendorToEdit().isNew();
	}
	
	public WOComponent deleteVendor() {
		aVendorToEdit().setDeleted(new Integer(1));
		ec().saveChanges();
		((Session)session())._vendorArray = null;
		// The cached vendor array is dropped so it is not reused, then the refresh flag is updated
		// for this subscriber.
		RefreshFlagHandler.updateRefreshFlagForSubscriberId( subscriber().id(), false );
		cancel();
		return null;
	}
	
	@Override
	public WOComponent save() {
		if (aVendorToEdit().vendorName() == null) {
			dialogMessageObject().displayErrorMessage(
					"You must include a Vendor Name.");
		} else {
			try {
				ec().saveChanges();
			} catch (Exception ex) {
				_logger.error(ex);
				// A failed save is logged and returns without setting any dialog message.
				return null;
			}
			dialogMessageObject().displayInfoMessage("Changes were saved.");
			((Session)session())._vendorArray = null;
			RefreshFlagHandler.updateRefreshFlagForSubscriberId( subscriber().id(), false );
		}
		return null;
	}
	
	public Vendor aVendorToEdit() {
		return (Vendor) detailItemDG().selectedObject();
	}
	
	public WOComponent saveAndNew() {
		save();
		// save() reports a missing name only through the dialog, so this check decides whether to
		// go on.
		if ( ! dialogMessageObject().isShowingErrorMessage() ) {
			Vendor aVendor = new Vendor();
			ec().insertObject( aVendor );
			aVendor.setSubscriber(subscriber());
			// Selecting the new vendor makes aVendorToEdit() return it, so the form now edits it.
			detailItemDG().setSelectedObject( aVendor );
			dialogMessageObject().appendInfoMessage( "<br>Editing new Vendor." );
		}
		return null;
	}
	
}
