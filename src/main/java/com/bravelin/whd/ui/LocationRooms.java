package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.MultiECLockManager;
import com.bravelin.whd.Asset;
import com.bravelin.whd.Client;
import com.bravelin.whd.Location;
import com.bravelin.whd.Room;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

import org.apache.log4j.Logger;

/**
 * Allows you to manage the rooms at a location.
 */
public class LocationRooms extends DetailComponent {
	protected static Logger _logger = LoggerUtils.getLogger(LocationRooms.class);
	
    public NSArray roomArray;  //TODO: Is this used?
    public Room aRoom;  //Used in the list of rooms at this location.
    public Room aRoomToEdit;  //Used in the editor.
    public boolean showEditor;
    
	public LocationRooms(WOContext context) {
        super(context);
		//Set up batching for list.
		listDG.setNumberOfObjectsPerBatch(25);
    }

	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	
	/* The following setup allows us to have our own editing context, different from the 
	 parent editingContext.*/
	private EOEditingContext _ecCache = null;		
	@Override
	public EOEditingContext ec() {
	  if (_ecCache == null) {
		  _ecCache = new MDSConflictResolvingEditingContext("locationRoomsEc");
		  ((MultiECLockManager.Session)session()).ecLockManager().registerEditingContext(_ecCache);
	  }
	  return _ecCache;
	}


	/*This list panel will show the list of rooms and allow searching and sorting.*/
	ListPanel _listPanel = null;
	public ListPanel listPanel() {
		if (_listPanel == null) {
			_listPanel = new ListPanel("LocationRooms", currentTech(), listDG, (Session)session());
			
		}
		return _listPanel;
	}
	
	public Client aClient;
	public Asset aAsset;
	
	//We need to use a local instance of the location.
	private Location _selectedLocationLocalInstance = null;
	private Object _prevSelectedObject = null;
	public Location aLocation() {
		Object selectedObject = detailItemDG().selectedObject();
		if (selectedObject != _prevSelectedObject) {
			_selectedLocationLocalInstance = (Location)MDSUtils.localInstanceOfObject(ec(), (Location)selectedObject);
			_prevSelectedObject = selectedObject;
			}
		return _selectedLocationLocalInstance;
	}

	public WODisplayGroup listDG()  {
		listDG.setObjectArray(aLocation().sortedRooms());
		return listDG;
	}	
	
	
	/*When someone pushes the delete button.*/
	public WOComponent deleteRoom() {
		aRoom.setDeleted(new Integer(1));
	      try {
	        ec().saveChanges();
	      } catch (Exception ex) {
	        displayMessage("There was a problem deleting the Room: " + ex, 3, false);
	        return null;
	      }		
	      showEditor = false;
		return null;
	}
    
	/*Saves the room being edited.*/
	@Override
	public WOComponent save() {
		//check for room name
		if (aRoomToEdit.roomName() == null) {
			dialogMessageObject().displayErrorMessage("You must provide a Room Name.");
			return null;
		}
		aRoomToEdit.isNew();
	    try {
	        ec().saveChanges();
	      } catch (Exception ex) {
	    	_logger.error("Problem saving room " + ex);
	        dialogMessageObject().displayErrorMessage("Problem saving the room: " + ex);
	        return null;
	      }
	    showEditor = false;
		return null;
		
	}
	
	/*When someone pushes the 'save and new'*/
	public WOComponent saveAndNew() {
		save();
		if (!dialogMessageObject().isShowingErrorMessage()) {
			newRoom();
		}
		return null;
	}
	
	public WOComponent cancelEdit() {
		ec().revert();
		showEditor = false;
		return null;
	}
	
	public WOComponent newRoom() {
			aRoomToEdit = new Room();
			ec().insertObject(aRoomToEdit);
		    //This should take care of needing to set locationId.
		    aRoomToEdit.addObjectToBothSidesOfRelationshipWithKey(aLocation(), "location");
		    
		    aRoomToEdit.setSubscriber(subscriber());
		    showEditor = true;
		return null;
	}

	/*When someone pushes the edit button on the row for a room.*/
	public WOComponent editRoom() {
		aRoomToEdit = aRoom;
		showEditor = true;
		return null;
	}
	
}
