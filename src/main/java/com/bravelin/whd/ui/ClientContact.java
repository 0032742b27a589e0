package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.ClientPermission;
import com.bravelin.whd.ClientValidator;
import com.bravelin.whd.Department;
import com.bravelin.whd.Location;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Room;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.bravelin.whd.util.EmailMessages;
import com.bravelin.whd.util.HelpdeskPasswordGenerator;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOMessage;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import org.apache.log4j.Logger;

/**
 * <p>Manages client contact settings -- address, phone no, etc.<p>
 * 
 * <p>The component has state -- entityObject, parentObject, dialogMessageObject, isNewItem and editMode.</p>
 * 
 * <p>This component can operate in isolation in which case <code>isNew</code> specifies a new or existing client.<br>
 * This component can also operate dependently in which case the parent should also provide a <code>dialogMessageObject</code> 
 * and the <code>parentObject</code> (optional). When operating dependently the <b>parent should react based on the dialogMessage contents</b>.</p>
 *
 */

public class ClientContact extends DetailComponent {

	protected static Logger _logger = LoggerUtils.getLogger(ClientContact.class);

	/** The ClientObject referenced when Fetching problems reference a KeyForward */
	public Client aClient;

	/** The LocationObject referenced when Fetching problems reference a KeyForward */
	public Location aLocation;

	/** The password for the client resetting to */
	public String passwordReset;

	/** The Room object instance */
	public Room aRoom;

	/** The department instance */
	public Department aDepartment;

	/** The Array of EmployementStatus instances */
	public NSMutableArray employmentStatusArray = new NSMutableArray();

	/** The Array of Rooms instances */
	public NSArray roomArray = new NSArray();

	/** Boolean toggling room editor display */
	public boolean showRoomEditor;

	/** Used for selecting a new Location to add another room to a client */
	public Location selectedLocation;

	/** Used for selecting a new Room to add to client */
	public Room selectedRoom;

	/** The array of rooms for the new department selected */
	public NSArray newRoomArray;

	/** Used in conjunction with toggles in the client page */
	public boolean locationVisible;

	/** Used in conjunction with toggles in the client page */
	public boolean addressVisible;

	/** Used to initialize the view, as a newly loaded record */
	public boolean firstView;

	/** This muse be use din conjunction with toggles in the page */
	public boolean hideToggle;
	
	/** Flag used for checking if we're currently editing a new ticket */
	public boolean editingFromNewItem = false;

	/** The local EditingContext */
	public EOEditingContext ec;

	/** Used when password is manually supplied */
	public String specifiedPassword;

	/** Receives the messages shown to the user */
	public DialogMessage dialogMessageObject;

	/**
	 * Managed in AWO, Preference reference set managed in AWOD
	 */
	public Preference aPreference = ((Session)session()).aPreference();
	
	/** Helpdesk preference for client requirements */
	private ClientPermission _clientPermission = null;
	public boolean searchResultsHandledExternally = false;

	//If this doesn't conflict with DetailComponent, why did I do it?
	public DialogMessage dialogMessageObject()
	{
		return this.dialogMessageObject;
	}

	/**
	 * @param context
	 */
	public ClientContact(WOContext context) {
		super(context);
	}

   	public void appendToResponse(WOResponse response, WOContext context) {
		
		setupAddressVisibility();
		
		// Toggles are hidden unless allowTechClientEdit is exactly 1, so 0 or any other value
		// hides them.
		if(this.currentUser.allowTechClientEdit().intValue() != 1) {
			this.hideToggle = true;	
		} else {
			this.hideToggle = false;
		}
		
		//Reset the password for display, if set
		specifiedPassword = "";
		
		super.appendToResponse(response, context);
		// The permission cache lasts for one response, so each new request reads it again from the
		// preference.
		_clientPermission = null;
	}
	
	/**
	 * Locations available to the client
	 */
	public NSArray locationArray () {
		// Non-admin techs with limitTicketView set to 1 see only their own locations. Admins
		// always get the full "Locations" fetch.
		if (!this.currentUser.isAdmin() && this.currentUser.limitTicketView().intValue() == 1) {
			// The tech is brought into this component's editing context so the locations it
			// returns can be related to aClient without crossing contexts.
			Tech localTech = (Tech)EOUtilities.localInstanceOfObject (ec(), this.currentUser);
			return localTech.locations();
		} else {
			return MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec(), "Location", "Locations", bindings());
		}
	}

	/**
	 * Departments available
	 * @return array of departments
	 */
	public NSArray localDepartmentArray () {
		return EOUtilities.localInstancesOfObjects(ec(), departmentArray());
	}
	
	/** The Client object instance */
	public Client aClient() {
		return aClient;
	}

	/**
	 * Sets the AClient attribute
	 * @param newAClient The Client to set.
	 */
	public void setAClient(Client newAClient) {
		// A null client is ignored, and the previous client stays in place.
		if (newAClient != null) {
			this.aClient = newAClient;
	
			// Rooms are rebuilt only when the client has a location. Otherwise roomArray keeps
			// whatever it last held.
			if (this.aClient.location() != null) {
				this.updateRoomList();
			}
		}
	}

	/**
	 * @return Returns the clientPermission.
	 */
	public ClientPermission clientPermission() {
		// Filled lazily from the preference and cleared after every render in appendToResponse.
		if(_clientPermission == null) {
			_clientPermission = aPreference.clientPermission();
		}
		return _clientPermission;
	}

	/**
	 * Used to set the visibility attributes acting as the first view (new load)
	 */
	public void setupAddressVisibility() {
		// Runs once for each time firstView is set. Location starts open, and the address starts
		// open only if the client already has one.
		if(firstView) {
			this.locationVisible = true;
			this.addressVisible = (aClient != null && aClient.address() != null ? true : false);
			
			this.firstView = false;
		}
	}

	/** The Location object instance */
	public Location aLocation() {
		return aLocation;
	}
	/**
	 * Sets the ALocation attribute
	 * @param newALocation The location to set.
	 */
	public void setALocation(Location newALocation) {
		this.aLocation = newALocation;
	}

	/**
	 * Used to update the rooms available to edit once a location has been set
	 * @return null for the same component
	 */
	public WOComponent updateRoomList() {
		// Empty arrays are used instead of null so the page always has a list to iterate.
		// newRoomArray feeds the secondary-room editor from selectedLocation.
		if (aClient.location() != null) {
			this.roomArray = aClient.location().sortedRooms();
		} else {
			this.roomArray = new NSArray();
		}
		if (this.selectedLocation != null) {
			this.newRoomArray = this.selectedLocation.sortedRooms();
		} else {
			this.newRoomArray = new NSArray();
		}
	
		return null;
	
	}
	
	/**
	 * Checks if a new password must be provided manually or is generated automatically
	 * @return true if the password is reset manually
	 */
	public boolean isPasswordResetManual() {
		return Preference.PASSWORD_RESET_MANUAL.equals(aPreference.passwordResetAttribute());
	}
	
    /**
     * Sets the given password and sends a reset notification to the user
     * @param newPassword
     * @return null, stays on DialogMessagePage
     */
    private WOComponent _resetPasswordTo(String newPassword) {
    	// Refused before validation, so nothing is changed while the client is being edited from a
    	// new ticket.
    	if(editingFromNewItem) {
    		dialogMessageObject().displayErrorMessage("Password cannot be reset when editing the client from a new ticket.");
			return null;
    	}
    	
		// A validation failure reverts every unsaved change in this editing context, not only the
		// password.
		if(ClientValidator.isErrorWhileHandlingUserValidation(aClient, this, ((Session)session()).translationDict())) {
			ec().revert();
			return null;
		}
        
        // The new password is only persisted by the saveChanges call below, after the
        // sender-address check passes.
        aClient.setPassword(newPassword);
        String msgUserName = (String) aClient.valueForKey(aPreference.loginAttributeString());
      
        String fromAddress =  aPreference.email(); 
        // With no help desk sender address, nothing is saved and no mail is sent.
        if(fromAddress == null) {
            fromAddress = "";
			_logger.error("Attempt to e-mail password to " + aClient.email() +
				" without first setting the Help Desk email address.");
			dialogMessageObject().displayErrorMessage(
				"New login information could not be mailed to " + aClient.email() +
				" because the Web Help Desk email address has not been specified. (See "+
				"Preferences > E-Mail.)");
            return null;
        }
         
        // Saved before mailing so a mail failure cannot undo the reset. The catch below only
        // reports the error.
        ec().saveChanges();
        
        dialogMessageObject().displayInfoMessage(
                "The client's password has been reset to \""+WOMessage.stringByEscapingHTMLString(aClient.password())+"\".<br>");
        try {
            EmailMessages.sendPasswordResetMessage(aPreference, aClient, aClient.translationDictionaryFromLastLogin());
            
            dialogMessageObject().appendMessage("New login information has been sent to " +
                    aClient.email() + ".", 1, false);
        } catch (Exception e) {
            dialogMessageObject().appendMessage("An error occurred while attempting to e-mail new password to " +
                    aClient.email() + ": " + e.toString(),
                    2, false);
        }
        return null;
    }
	
    /**
     * Attempts to reset password based on configuration and provided name
     * @return null, stays on the DialogMessagePage 
     */
	public WOComponent resetPassword() {
		String newPassword = "";
		
		if(isPasswordResetManual()) {
			if(MDSUtils.isEmptyOrNullString(specifiedPassword)) {
				dialogMessageObject().displayErrorMessage("Cannot reset password to an empty value.");
				return null;
			}
			
			newPassword = specifiedPassword;
		} else {
			// In automatic mode specifiedPassword is ignored and a generated password is used.
			newPassword = HelpdeskPasswordGenerator.passwordForUserAndPreference(aClient, aPreference);
		}
		
		return _resetPasswordTo(newPassword);
	}

	public WOComponent cancelNewRoom () {
		// Revert discards all unsaved changes in the context, including any other pending client
		// edits.
		ec().revert();
		this.showRoomEditor = false;
		return null;
	}

	/**
	 * Client can be assisgned more than one room
	 * @return null
	 */
	public WOComponent saveNewRoom () {
		// Identity comparison of objects in the same context. When the client has no primary room,
		// any selected room is accepted.
		if (aClient.room() != null && this.selectedRoom == aClient.room()) {
			dialogMessageObject().displayErrorMessage("A secondary room cannot duplicate the primary room.");
			return null;
		}

		// Both sides are updated so the inverse relationship matches before saving.
		aClient.addObjectToBothSidesOfRelationshipWithKey(this.selectedRoom, "secondaryRooms");
		
		ec().saveChanges();
		this.showRoomEditor = false;
		
		return null;
	}

	public WOComponent addNewRoom () {
		this.showRoomEditor = true;
		return null;
	}

	public WOComponent deleteAssignedRoom () {
		// aRoom is the row being iterated when the delete is triggered.
		aClient.removeObjectFromBothSidesOfRelationshipWithKey(this.aRoom,  "secondaryRooms");
		ec().saveChanges();
		
		return null;
	}

	public WOComponent toggleLocation () {
		this.locationVisible = !this.locationVisible;
		
		return null;
	}

	public WOComponent toggleAddress () {
		this.addressVisible = !this.addressVisible;
		
		return null;
	}
	

	public boolean userNameRequired() {
		// True only when loginAttribute equals Integer 2. Null or any other value gives false.
		return (new Integer(Preference.LOGIN_ATTRIBUTE_USER_NAME).equals(this.aPreference.loginAttribute()) ? true : false);
	}


}
