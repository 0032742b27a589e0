/*
 * Shows the current technician's account in a one-item display group, for the view and edit flow
 * of the detail component. It works in its own editing context, which is created lazily and
 * registered with the session's lock manager. Each render drops the cached technician and display
 * group so they are rebuilt from currentTech. Each render also passes this component up through
 * the currentResettableComponent binding, so the parent can later call resetComponent.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.MultiECLockManager;
import com.bravelin.util.ResettableComponent;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimestamp;

public class MyAccount extends DetailComponent implements ResettableComponent {

    public MyAccount( WOContext context ) {
        super( context );
    }


    public String host;
    public Number id;
    public Number calendarType;
    public Number subscriberId;
    public NSTimestamp currentDate;


    public void appendToResponse( WOResponse aResponse, WOContext aContext ) {

        // Clear the cached technician and display group each time so that
        // the latest data is used rather than stale cached values.
        _aTechnician = null;
        _detailItemDG = null;

        // The component is handed to the parent only when that binding exists, and the parent can
        // later use it to call resetComponent.
        if( hasBinding( "currentResettableComponent" ) ) {
            setValueForBinding( this, "currentResettableComponent" );
        }

        super.appendToResponse( aResponse, aContext );
    }


    public boolean synchronizesVariablesWithBindings() {
        return false;
    }


    private EOEditingContext _ecCache = null;
    private WODisplayGroup _detailItemDG;


    public EOEditingContext ec() {
        if( _ecCache == null ) {
            // The context is created once per component instance and registered with the session's
            // lock manager before first use.
            _ecCache = new MDSConflictResolvingEditingContext("myAccountEc");
            (( MultiECLockManager.Session ) session()).ecLockManager().registerEditingContext( _ecCache );
        }
        return(_ecCache);
    }


    public WODisplayGroup detailItemDG() {
        if( _detailItemDG == null ) {
            _detailItemDG = new WODisplayGroup();
            // The group holds a single item, the technician, already selected, so the detail view
            // shows that record.
            _detailItemDG.setObjectArray( new NSArray( aTechnician() ) );
            _detailItemDG.setSelectedObject( aTechnician() );
        }
        return _detailItemDG;
    }


    private Tech _aTechnician = null;


    public Tech aTechnician() {
        if( _aTechnician == null ) {
            // The technician is cached until the next render clears it.
            _aTechnician = currentTech();
        }
        return _aTechnician;
    }


    public WOComponent resetComponent() {
        // Get the display group out of edit mode.. we implicitly cancel any changes
        cancel();
        setEditMode( false );
        return null;
    }
    
    
}
