package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.whd.Department;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Location;
import com.bravelin.whd.Room;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

/**
 * Show and edit the location, room and department of a ticket
 */

public class TicketLocationRoomDepartment extends DetailComponent {
  /** Used to log errors and information */
  protected static Logger _logger=LoggerUtils.getLogger(TicketLocationRoomDepartment.class);

  private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

  public Location aLocation;

  /** used by "selectedRoom" binding */
  public Room selectedRoom;


  public Department aDepartment;

  public Room aRoom;


  /** Key for bindings access */
  private static final String _EC_KEY = "ec";
  /** Key for bindings access */
  private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
  /** Key for bindings access */
  private static final String _JOB_TICKET_KEY = "aJobTicket";
  /** Key for bindings access */
  private static final String _ROOM_FIRST_VIEW_KEY = "roomFirstView";
  
  
  /**
   * Default constructor
   * @param context the context for the associated page
   */
  public TicketLocationRoomDepartment(WOContext context) { super(context); }

  /**
   * Returns false
   * @return false
   */
  public boolean synchronizesVariablesWithBindings(){
    return false;
  }
  
  
	public void appendToResponse(WOResponse aResponse, WOContext aContext){
		// The editing context is read from the binding again on each render.
		_ecCache = null;
		// On the first view, selectedRoom is refreshed from the ticket before being written back
		// below.
		checkFirstView();

		if(selectedRoom != null){
			// Writes the selected room's name onto the ticket on every render. A null selection
			// leaves the ticket's room text unchanged.
			aJobTicket().setRoom(selectedRoom.roomName());
		}
		super.appendToResponse(aResponse, aContext);
	}
	  
	  /**
	   * Before taking values from request, reset etc
	   */
	  public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
	    super.takeValuesFromRequest(aRequest, aContext);
	  }

	  public boolean assetWithLocationAssigned(){
		  return (aJobTicket().asset() != null && aJobTicket().asset().location() != null);
	  }
	  
	  public void checkFirstView () {
		    //Check if we're coming to the Detail view the first time
		    Boolean roomFirstView = (Boolean)valueForBinding(_ROOM_FIRST_VIEW_KEY);
		    // The roomFirstView binding must yield a non-null Boolean, because unboxing a null
		    // throws here.
		    if (roomFirstView) {
		    	updateRoomValue();
		      // Resetting the binding to false makes the lookup run only once per first view.
		      setValueForBinding(Boolean.FALSE, _ROOM_FIRST_VIEW_KEY);
		    }
		  }

	  public void updateRoomValue () {
		  // The room is looked up only when the ticket has a room name and the room popup
		  // preference is on. The location is added to the lookup bindings only when it is set.
		  if (aJobTicket().room() != null && ((Session)session()).aPreference().roomPopup()) {
			  NSMutableDictionary roomDict = new NSMutableDictionary();
			  roomDict.setObjectForKey(aJobTicket().room(), "roomName");
			  roomDict.setObjectForKey(subscriber(), "subscriber");
			  if (aJobTicket().location() != null) {
				  roomDict.setObjectForKey(aJobTicket().location(), "location");
			  }
			  try {
				  selectedRoom = (Room)MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(ec(), "Room", "RoomForName", roomDict);  
			  } catch (Exception ex) {
				  // Any exception from the lookup clears the selection and is logged; the ticket's
				  // room text is kept.
				  selectedRoom = null;
				  _logger.error("TicketLocationRoomDepartment: Room lookup failed for room '" + aJobTicket().room() + "'.", ex);
			  }

		  } else if (aJobTicket().room() == null) {	
			  // With the popup preference off and a room set, selectedRoom keeps its previous
			  // value.
			  selectedRoom = null;
		  }
	  }
	  
  
	  /**
	   * colspan for the department data cell
	   * @return colspan for department data cell
	   */
	  public int departmentDataColspan () {
		int colspan = 1;
	    if(((Session)session()).aPreference().useRoomsBoolean()){
	    	// With rooms in use, the department cell spans 3 columns instead of 1.
	    	colspan += 2;
	    }
	    return colspan;
	  }
	  
	  /**
	   * Location column width
	   * @return Location column width
	   */
	  public int locationColWidth() {
		  // With rooms in use the width is 250; otherwise it is 600.
		  return ((Session)session()).aPreference().useRoomsBoolean() ? 250 : 600;
	  }
	  
	  /**
	   * Get the job ticket from the binding
	   * @return the job ticket
	   */
	  public JobTicket aJobTicket() {
	   return (JobTicket)valueForBinding(_JOB_TICKET_KEY);
	  }
	  
	  /** Cache */
	  private Boolean _editMode = null;
	  /**
	   * Validates editMode binding
	   * @return true if edit mode is active
	   */
	  public boolean editMode() {
	    if (_editMode == null) {
	      _editMode = (Boolean)valueForBinding("editMode");
	    }
	    // The editMode binding must yield a non-null Boolean. It is read once and kept for the
	    // life of this instance.
	    return _editMode;
	  }
	  
	  /** Cache */
	  private EOEditingContext _ecCache = null;
	 
	  public EOEditingContext ec() {
	    if (_ecCache == null) {
	      _ecCache = (EOEditingContext)valueForBinding("ec");
	  	// Without an "ec" binding, the session's default editing context is used.
	  	if (_ecCache == null) {
	  	  _logger.debug("TicketLocationAndDepartment: No 'ec' binding provided; using session-default editing context.");
	  	  _ecCache = session().defaultEditingContext();
	  	}
	    }
	    return _ecCache;
	  }
	  
	  /** Cache */
	  DialogMessage _dialogMessageObjectCache = null;
	  /**
	   * Validates dialogMessage object binding
	   * @return the DialogMessage
	   */
	  public DialogMessage dialogMessageObject() {
	    if (_dialogMessageObjectCache == null) {
	      _dialogMessageObjectCache = (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
	      if (_dialogMessageObjectCache == null) {
	    	// Without a binding, messages go to a new DialogMessage that belongs to this component
	    	// alone.
	    	_dialogMessageObjectCache = new DialogMessage();
	      }
	    }
	    return _dialogMessageObjectCache;
	  }
	  
	  /** 
	   * If the service time management option is enabled and the current location has service time blocks, then
	   * show the "service time" field.
	   * @return if the "service time" field should be shown for the current ticket location
	   */
	  public boolean showServiceTimeForTicketLocation () {
	    return aJobTicket().location() != null && ((Session)session()).aPreference().serviceTimeEnabledBoolean() && 
	    aJobTicket().location().hasServiceTimeBlocks();
	  }
	  
	  /**
	   * We override this because the ticket may be assigned to a location that is 'deleted' (disabled)
	   */
	  public NSArray locationArray() {
	    
	    // A deleted value of 1 marks the ticket's location as disabled. It is appended to a copy
	    // of the list so it can still be shown, and the inherited array is left unchanged.
	    if (aJobTicket().location() != null && new Integer(1).equals(aJobTicket().location().deleted())) {
	      NSMutableArray locationArray = super.locationArray().mutableClone();
	      locationArray.addObject(aJobTicket().location());
	      return locationArray;
	    }
	    return super.locationArray();
	  }
	  
	  /**
	   * We override this because the ticket may be assigned to a department that is 'deleted' (disabled)
	   */
	  public NSArray departmentArray() {
	    
	    // A deleted value of 1 marks the ticket's department as disabled. It is appended to a copy
	    // of the list so it can still be shown, and the inherited array is left unchanged.
	    if (aJobTicket().department() != null && new Integer(1).equals(aJobTicket().department().deleted())) {
	    	NSMutableArray departmentArray = super.departmentArray().mutableClone();
	    	departmentArray.addObject(aJobTicket().department());
	    	return departmentArray;
	    }
	    return super.departmentArray();
	  }
}
