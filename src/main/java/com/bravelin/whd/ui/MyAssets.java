/*
 * Lists the assets that could be added to a job ticket and adds a clicked asset to it. The ticket,
 * the selected room and a refresh flag are all bindings shared with the parent. Before each
 * render, checkForAssetListRefresh rebuilds the list unless the flag is FALSE. assignAsset sets
 * the flag to TRUE, so the next render recomputes the list without the asset just added.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Asset;
import com.bravelin.whd.Client;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Room;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

public class MyAssets extends ListComponent {

    public Asset aAsset;

    private static final String _JOB_TICKET_KEY = "aJobTicket";
    private static final String _REFRESH_ASSETS_KEY = "refreshAssignedAssetsList";
    private static final String _SELECTED_ROOM_KEY = "selectedRoom";


    public MyAssets( WOContext context ) {
        super( context );
    }


    public void appendToResponse( WOResponse aResponse, WOContext aContext ) {
        checkForAssetListRefresh();
        super.appendToResponse( aResponse, aContext );
    }


    public boolean synchronizesVariablesWithBindings() {
        return false;
    }


    public JobTicket aJobTicket() {
        return( JobTicket ) valueForBinding( _JOB_TICKET_KEY );
    }


    public WOComponent assignAsset() {
        aJobTicket().addObjectToBothSidesOfRelationshipWithKey( aAsset, "assets" );

        // Only when this asset has made the count exactly 1, meaning it is the first asset on the
        // ticket, does the ticket take over its location and room.
        if( aJobTicket().assets().count() == 1 ) {
            // First asset on the ticket: take over its location and room

            if( aAsset.location() != null ) {
                aJobTicket().setLocation( aAsset.location() );
            }

            if( aAsset.room() != null ) {
                setSelectedRoom( aAsset.room() );
            }
        }

		ec().refreshObject( aJobTicket() );

        // Setting the flag to TRUE makes the next render rebuild the list, so the assigned asset
        // drops out of it.
        setValueForBinding( Boolean.TRUE, _REFRESH_ASSETS_KEY );
        return null;
    }


    public Room selectedRoom() {
        return( Room ) valueForBinding( _SELECTED_ROOM_KEY );
    }


    public void setSelectedRoom( Room newRoom ) {
        setValueForBinding( newRoom, _SELECTED_ROOM_KEY );
    }


    public NSMutableArray clientAssetList() {
        Client aClient = aJobTicket().clientReporter();

        NSArray clientAssets = aClient.assetArray();
        // Room assets are added only when a room is selected and the preference showRoomAssets
        // equals 1; the distinct join lists an asset found in both sets once.
        if( selectedRoom() != null && new Integer( 1 ).equals( aJobTicket().preference().showRoomAssets() ) ) {
            clientAssets = MDSUtils.arrayByJoiningDistinctObjectsFromArrays( clientAssets, selectedRoom().assetArrayForClient() );
        }

        // A mutable copy is taken so the removals below do not change the array returned by the
        // client.
        NSMutableArray assetArray = clientAssets.mutableClone();

        // Leave out assets already assigned to this ticket
        if( aJobTicket().assets() != null && aJobTicket().assets().count() > 0 ) {
            Enumeration ticketAssetsEnum = aJobTicket().assets().objectEnumerator();
            while( ticketAssetsEnum.hasMoreElements() ) {
                Asset aAsset = ( Asset ) ticketAssetsEnum.nextElement();

                // For example, if the client has assets A, B and C and the ticket already holds B,
                // the list becomes A and C.
                if( assetArray.containsObject( aAsset ) ) {
                    assetArray.removeObject( aAsset );
                }
            }
        }

        return assetArray;
    }


    public void checkForAssetListRefresh() {

        // A missing value (null) also counts as "refresh", so the first render always builds the
        // list.
        if( !Boolean.FALSE.equals( ( Boolean ) valueForBinding( _REFRESH_ASSETS_KEY ) ) ) {
            listDG.setObjectArray( clientAssetList() );
            listDG.setNumberOfObjectsPerBatch( 30 );

            // Resetting the flag makes later renders reuse the list until assignAsset sets the
            // flag again.
            setValueForBinding( Boolean.FALSE, _REFRESH_ASSETS_KEY );
        }
    }
}
