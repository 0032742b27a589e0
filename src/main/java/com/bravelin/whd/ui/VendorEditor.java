/*
 * List-and-detail screen for vendors. The list shows while listVisible is true. Choosing or
 * creating a vendor selects it in listDG and hides the list. It keeps its own lazily created
 * editing context, registered with the session's lock manager. Rendering rebuilds the list only
 * when listDG holds no objects, and it creates the ListPanel once.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.MultiECLockManager;
import com.bravelin.whd.Session;
import com.bravelin.whd.Vendor;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;

public class VendorEditor extends ListComponent {

	public Vendor aVendor;
	public Vendor aVendorToEdit;

	public VendorEditor(WOContext context) {
        super(context);
    }

	private EOEditingContext _ec = null;

	@Override
	public EOEditingContext ec() {
		if ( _ec == null ) {
			// The context is created on first use and registered once with the session's
			// ecLockManager, so every later call returns the same context.
			_ec =  new MDSConflictResolvingEditingContext( "vendorEc" );
			( ( MultiECLockManager.Session ) session() ).ecLockManager().registerEditingContext( _ec );
		}
		return _ec;
	}
	
	@Override
	public void appendToResponse( WOResponse res, WOContext context ) {
		if ( listVisible() ) {
			// The list is rebuilt only when it is empty or null, so a filled list is kept between
			// requests until hideDetail or filterVendors rebuilds it.
			if ( MDSUtils.isEmptyOrNullArray( listDG.allObjects() ) ) {
				rebuildList();
			}
			if ( listPanel == null ) {
				listPanel = new ListPanel( "Vendors", currentTech(), listDG(), (Session)session() );
			}
		}
    	super.appendToResponse( res, context );
	}

	public WOComponent editVendor() {
		listDG.setSelectedObject( aVendor );
		setListVisible( false );
		return null;
	}
	
	@Override
	public WOComponent hideDetail() {
		setListVisible( true );
		rebuildList();
		return null;
	}
	
	public WOComponent newVendor() {
		aVendorToEdit = new Vendor();
		ec().insertObject( aVendorToEdit );
		// Uses the subscriber field directly rather than subscriber().
		aVendorToEdit.setSubscriber( subscriber );
		listDG().setSelectedObject( aVendorToEdit );
		setListVisible( false );
		return null;
	}
		
	public void rebuildList() {
		buildList( "Vendor", "Vendors", 25 );
	}

	public WOComponent filterVendors() {
		rebuildList();
		// The list is rebuilt first, then qualifyDisplayGroup applies the display group's
		// qualifier to it.
		listDG().qualifyDisplayGroup();
		return null;
	}

}
