package com.bravelin.whd;

import com.bravelin.util.ClientModificationHandler;
import com.bravelin.util.DialogMessage;
import com.bravelin.util.DictionaryDataAttributeUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.util.HelpdeskPasswordGenerator;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Stored template of changes for a batch of clients. A null attribute means leave that field
 * unchanged, and only non-null attributes are listed or applied.
 */
public class ClientBulkAction extends MDSGenericRecord implements BulkAction {

    /** logging support */
    private static final Logger _logger = LoggerUtils.getLogger(ClientBulkAction.class);

	public void validateForSave() {
		super.validateForSave();
		// Writes the customFieldsDict contents back into the customFields data before saving, so
		// edits made through the dictionary are persisted.
		DictionaryDataAttributeUtils.updateDictionaryData(this, "customFields", "customFieldsDict", _dataSnapshots);
	}

	public void updateFromSnapshot(NSDictionary snapshot) {
		super.updateFromSnapshot(snapshot);
		// Drops the cached dictionary so the next customFieldsDict() call rebuilds it from the
		// refreshed customFields data.
		_customFieldsDict = null;
	}

	/**
	 * Values of passwordResetAttribute. They are compared with equals, so the stored value must be
	 * an Integer: a Long 1 would not match AUTOMATIC_PASSWORD_RESET.
	 */
	public static final Number NO_PASSWORD_RESET = new Integer(0);
	public static final Number AUTOMATIC_PASSWORD_RESET = new Integer(1);
	public static final Number MANUAL_PASSWORD_RESET = new Integer(2);
	
	public Number allTechs() {
		return (Number)storedValueForKey("allTechs");
	}
	
	public void setAllTechs(Number value) {
		takeStoredValueForKey(value, "allTechs");
	}

	public Number isForOneTimeUse() {
		return (Number) storedValueForKey("isForOneTimeUse");
 	}

	public void setIsForOneTimeUse(Number value) {
		takeStoredValueForKey(value, "isForOneTimeUse");
	}

	/**
	 * True only when allTechs is an Integer equal to 1. A null or any other value means the action
	 * is not shared.
	 */
	public boolean isShared() {
		return Integer.valueOf(1).equals(allTechs());
	}
	
	public String name() {
		return (String)storedValueForKey("name");
	}

	/**
	 * Name to display for this bulk action in a dropdown.
	 * 
	 * @return String of the bulk action's name, with a suffix of '*' if the bulk action is shared, 
	 * i.e. available for all techs to use.
	 */
	public String nameForDropdown() {
		
		// Show a '*' suffix on bulk actions available for all techs
		if (isShared()) {
			return name() + '*';
		}
		return name();
	}

	public void setName(String value) {
		takeStoredValueForKey(value, "name");		
	}
	
	public Tech bulkActionCreator() {
		return (Tech)storedValueForKey("bulkActionCreator");
	}

	public void setBulkActionCreator(Tech value) {
		takeStoredValueForKey(value, "bulkActionCreator");		
	}
	
	public Subscriber subscriber() {
		return (Subscriber) storedValueForKey("subscriber");
	}

	public void setSubscriber(Subscriber value) {
		takeStoredValueForKey(value, "subscriber");
	}

	public Number deleteClient() {
		return (Number)storedValueForKey("deleteClient");
	}
	
	public void setDeleteClient(Number value) {
		takeStoredValueForKey(value, "deleteClient");		
	}
	
	public String address() {
		return (String)storedValueForKey("address");
	}
	
	public void setAddress(String value) {
		takeStoredValueForKey(value, "address");		
	}

	public String city() {
		return (String)storedValueForKey("city");
	}
	
	public void setCity(String value) {
		takeStoredValueForKey(value, "city");		
	}

	public String state() {
		return (String)storedValueForKey("state");
	}
	
	public void setState(String value) {
		takeStoredValueForKey(value, "state");		
	}
	
	public String zip() {
		return (String)storedValueForKey("zip");
	}
	
	public void setZip(String value) {
		takeStoredValueForKey(value, "zip");		
	}
	
	public String phone() {
		return (String)storedValueForKey("phone");
	}
	
	public void setPhone(String value) {
		takeStoredValueForKey(value, "phone");		
	}	

	public String phone2() {
		return (String)storedValueForKey("phone2");
	}
	
	public void setPhone2(String value) {
		takeStoredValueForKey(value, "phone2");		
	}	
	
	public Number passwordResetAttribute() {
		return (Number)storedValueForKey("passwordResetAttribute");
	}

	public void setPasswordResetAttribute(Number value) {
		takeStoredValueForKey(value, "passwordResetAttribute");		
	}	
	
	public String password() {
		return (String)storedValueForKey("password");
	}
	
	public void setPassword(String value) {
		takeStoredValueForKey(value, "password");		
	}		

	public Location location() {
		return (Location) storedValueForKey("location");
	}
	
	public void setLocation(Location value) {
		takeStoredValueForKey(value, "location");		
	}

	public Room room() {
		return (Room) storedValueForKey("room");
	}
	
	public void setRoom(Room value) {
		takeStoredValueForKey(value, "room");		
	}
	
	public Department department() {
		return (Department)storedValueForKey("department");
	}
	
	public void setDepartment(Department value) {
		takeStoredValueForKey(value, "department");		
	}
	
	public NSArray secondaryRooms() {
		return (NSArray)storedValueForKey("secondaryRooms");
	}
	
	public void setSecondaryRooms (NSArray value) {
		takeStoredValueForKey(value, "secondaryRooms");		
	}
	
	public void addToSecondaryRooms (Room object) {
		includeObjectIntoPropertyWithKey(object,"secondaryRooms");			
	}
	
	public void removeFromSecondaryRooms (Room object) {
		excludeObjectFromPropertyWithKey(object,"secondaryRooms");					
	}	
	
	
	// Handle the data stored in the customFields dict
	// ------------------------------------------------------------------
	private transient NSMutableDictionary _customFieldsDict = null;
	/**
	 * Snapshot state handed to DictionaryDataAttributeUtils to keep customFields and
	 * customFieldsDict in step.
	 */
	private transient NSMutableDictionary _dataSnapshots = new NSMutableDictionary();

	public void setCustomFieldsDict (NSMutableDictionary dict) {
		_customFieldsDict = dict;
	}
	
	public NSMutableDictionary customFieldsDict() {
		// Refreshed on every call rather than returned from the cache, so changes to customFields
		// since the last call are picked up.
		_customFieldsDict = DictionaryDataAttributeUtils.updatedDataDictionary(this,"customFields", _customFieldsDict, _dataSnapshots);
		return _customFieldsDict;
	}

	public NSData customFields() {
		return (NSData)storedValueForKey("customFields");
	}

	public void setCustomFields(NSData value) {
		takeStoredValueForKey(value, "customFields");		
	}
	
	
	// isNew flag
	// ------------------------------------------------------------------
	
	/** Flag for whether this bulk action is new or not */
	private boolean _isNew = false;
	
	/** Returns whether or not this bulk action is new. */	
	public boolean isNew() {
		return _isNew;
	}
		
	/** Sets the flag that states whether or not this bulk action is new. */
	public void setIsNew(boolean value) {
		_isNew = value;
	}
	
	
	// Flag to indicate if this is the new dummy place holder for a new bulk action
	// ----------------------------------------------------------------------------------------
	
	/** Flag for whether this object is a dummy place holder for a new
	 * yet-to-be-created bulk action. Note that this flag is unrelated to the isNew flag. */
	private boolean _isPlaceHolderForNewBulkAction = false;
	
	/** Returns whether or not this bulk action is a dummy temporary place holder
	 * for a new yet-to-be-created bulk action 
	 *   */
	public boolean isPlaceHolderForNewBulkAction() {
		return _isPlaceHolderForNewBulkAction;
	}
		
	/** Sets the flag that states whether or not this bulk action is a dummy place holder
	 * for a new yet-to-be-created bulk action 
	 *   */
	public void setIsPlaceHolderForNewBulkAction(boolean value) {
		_isPlaceHolderForNewBulkAction = value;
	}
	
	/** 
	 * Returns a string representation of the changes that this bulk action would
	 * make to the Clients it's applied to.
	 * 
	 * @param preference the preference to use to evaluate all the Custom Field data 
	 */
	public String descriptionOfChanges (Preference preference, Tech currentTech, NSDictionary translationDict) {
		// Each entry starts with the two characters backslash and n, not a real newline. Only
		// non-null attributes produce an entry.
		String changesStr = "";
		
		try {
			// Deletion overrides everything else, so no field changes are listed.
			if (Integer.valueOf(1).equals(deleteClient())) {
				changesStr += "\\n\\n  CLIENTS WILL BE DELETED";
			} else {
				Number passwordResetAttr = passwordResetAttribute();
				if (AUTOMATIC_PASSWORD_RESET.equals(passwordResetAttr)) {
					changesStr += "\\n  - Password: [reset to "+preference.passwordResetAttributeLabel()+']';
				} else if (MANUAL_PASSWORD_RESET.equals(passwordResetAttr) && password() != null) {
					changesStr += "\\n  - Password: "+ password();
				}

				if (inactive() != null) {
					changesStr += "\\n - Account Status: ";
					changesStr += (Integer.valueOf(1).equals(inactive()) ? "Inactive" : "Active");
				}
				if (phone() != null) {
					changesStr += "\\n  - Phone: "+ phone();				
				}
				if (phone2() != null) {
					changesStr += "\\n  - Phone 2: "+ phone2();				
				}
				
				// Custom Field changes
				changesStr += _customFieldChangesToStr(preference, currentTech);
				
				// Entity labels come from translationDict. A missing key prints "null" as the
				// label.
				if (location() != null) {
					changesStr += "\\n  - "+ translationDict.objectForKey("lbl.location") +": "+ location().locationName();
				}
				if (room() != null) {
					changesStr += "\\n  - "+ translationDict.objectForKey("lbl.room") +": "+ room().roomName();
				}
				if (department() != null) {
					changesStr += "\\n  - "+ translationDict.objectForKey("lbl.department") +": "+ department().name();
				}
				
				changesStr += _secondaryRoomsChangesToString();	
				
				if (address() != null) {
					changesStr += "\\n  - Address: "+ address();
				}
				if (city() != null) {
					changesStr += "\\n  - City: "+ city();				
				}
				if ( state() != null) {
					changesStr += "\\n  - State: "+ state();
				}
				if (zip() != null) {
					changesStr += "\\n  - Zip Code: "+ zip();				
				}
			}
		} catch (Exception e) {
			// Catch any programming errors and display something ok
			_logger.warn("Unable to build description of bulk action due to the following error:", e);
			// The placeholder is built with the same backslash-n prefix as the change entries.
			changesStr = "\\n\\n  [Unable to obtain description of bulk action - see log for details]";
		}
		return changesStr;
	}	
	
	
	/**
	 * Helper for descriptionOfChanges()
	 * 
	 * Returns string describing the custom field related changes that this
	 * bulk action makes.
	 */
	public String _customFieldChangesToStr (Preference preference, Tech currentTech) {	
		String changesStr = "";
		
		NSDictionary customFieldsDict = customFieldsDict();
		// Get the CustomFieldDefs to use to check the edit permissions
		NSArray customFieldsArray = CustomFieldUtils.sortedCustomFieldDefsForPreferenceAndType(preference, CustomField.CLIENT_TYPE);
		Enumeration cfEnum = customFieldsArray.objectEnumerator();
		while (cfEnum.hasMoreElements()) {			
			CustomFieldDefinition aDef = (CustomFieldDefinition)cfEnum.nextElement();
			Object customFieldValue = customFieldsDict.objectForKey(aDef.id());
			if (customFieldValue != null) {				
				if (aDef.isEditableForUser(currentTech)) {
					changesStr += "\\n  - " + aDef.label() + ": " + customFieldValue;					
				} else {
					changesStr += "\\n  - " + aDef.label() + ": [not editable by techs]";					
				}
			}
		}
		return changesStr;
	}
	
	/**
	 * Returns an empty string when there are no secondary rooms.
	 */
	private String _secondaryRoomsChangesToString () {
		String changesStr = "";
		
		NSArray secondaryRooms = secondaryRooms();
		if (!MDSUtils.isEmptyOrNullArray(secondaryRooms)) {
			changesStr += "\\n  - The following secondary rooms will be added:";
			Enumeration roomEnum = secondaryRooms.objectEnumerator();
			while (roomEnum.hasMoreElements()) {
				Room aRoom = (Room)roomEnum.nextElement();
				// Each room must have a location. A null location throws here, and
				// descriptionOfChanges catches it.
				changesStr += "\\n         " + aRoom.roomName() + " (" + aRoom.location().locationName() + ')';
			}
		}
		return changesStr;
	}
		
	
	
	/**
	 * Attribute keys in the order they are applied to each client. Password and deleteClient are
	 * never listed here because they are handled separately. customFields is listed whenever its
	 * data is non-null, even if it holds no values.
	 */
	public NSArray modifiedAttributes() {
		NSMutableArray modifiedAttributes = new NSMutableArray();
		if (inactive() != null) {
			modifiedAttributes.addObject("inactive");
		}
		if (address() != null) {
			modifiedAttributes.addObject("address");
		}
		if (city() != null) {
			modifiedAttributes.addObject("city");
		}
		if (state() != null) {
			modifiedAttributes.addObject("state");
		}
		if (zip() != null) {
			modifiedAttributes.addObject("zip");
		}
		if (phone() != null) {
			modifiedAttributes.addObject("phone");
		}
		if (phone2() != null) {
			modifiedAttributes.addObject("phone2");
		}
				
		if (customFields() != null) {
			modifiedAttributes.addObject("customFields");
		}
		
		if (location() != null) {
			modifiedAttributes.addObject("location");
		}
		if (room() != null) {
			modifiedAttributes.addObject("room");
		}
		if (department() != null) {
			modifiedAttributes.addObject("department");
		}
		
		// An empty secondaryRooms array counts as no change.
		if (!MDSUtils.isEmptyOrNullArray(secondaryRooms())) {
			modifiedAttributes.addObject("secondaryRooms");			
		}
		return modifiedAttributes;
	}	

	/** 
	 * Applies this bulk action to clientsForBulkAction.
	 * 
	 * This method calls the appropriate private method to either delete the
	 * clients in clientsForBulkAction or to apply the changes defined by this
	 * bulk action to the clients in clientsForBulkAction.
	 * 
	 * Requires the following parameters:
	 * @param ec the editing context to use
	 * @param progressStatus the MDSProgressStatus object used to track progress,
	 * which is also what the user sees as this method is working
	 * @param clientsForBulkAction the clients that this bulk action is
	 * to be applied to
	 * @param localCurrentTech the currentTech object in ec
	 * @param localPreference the current preference in ec
	 * @param translationDict the entity name and field name translation dictionary
	 * @throws BulkActionAbortedException 
	 */
	public void applyChangesToObjects(
			EOEditingContext ec,
			DialogMessage dialogMessageObject,
			MDSProgressStatus progressStatus,
		    NSArray clientsForBulkAction,
			Tech localCurrentTech,		    
			Preference localPreference,
			NSDictionary translationDict,
			NSDictionary flags) throws BulkActionAbortedException {

		// The result message is only appended to afterwards, so leftovers from an earlier run must
		// be cleared first.
		dialogMessageObject.clearMessage();
		
		progressStatus.currentCount = 0;
		// currentCount is incremented before each client is attempted. For 10 clients, stopCount
		// is 10 and currentCount reaches 10 even if some clients fail.
		progressStatus.stopCount = clientsForBulkAction.count();
		
		if (Integer.valueOf(1).equals(deleteClient())) {
			_deleteClients(
					ec,
					dialogMessageObject,
					progressStatus,
					clientsForBulkAction,
					localCurrentTech,		    
					flags);
		} else {
			_applyChangesToClients(
					ec,
					dialogMessageObject,
					progressStatus,
					clientsForBulkAction,
					localCurrentTech,
					localPreference,
					translationDict,
					flags);
			
		}
		
	} // applyChangesToObjects()

	/**
	 * Helper for applyChangesToObjects().  This deletes the clients in
	 * clientsForBulkAction.
	 * 
	 * Requires the following parameters:
	 * @param progressStatus the MDSProgressStatus object used to track progress,
	 * which is also what the user sees as this method is working
	 * @param clientsForBulkAction the clients that this bulk action is
	 * to be applied to
	 * @param localCurrentTech the currentTech object in ec
	 * @throws BulkActionAbortedException 
	 */
	private void _deleteClients(			
			EOEditingContext ec,
			DialogMessage dialogMessageObject,
			MDSProgressStatus progressStatus,
		    NSArray clientsForBulkAction,
			Tech localCurrentTech,
			NSDictionary flags) throws BulkActionAbortedException {

		NSMutableArray successfulDeletions = new NSMutableArray();
		NSMutableArray errorStrings = new NSMutableArray();

		int clientsCount = clientsForBulkAction.count();
		// Demo mode is on unless the flag is exactly Boolean.FALSE, so a missing flag means demo
		// mode.
		boolean demoMode = !Boolean.FALSE.equals(flags.objectForKey("demoModeFlag"));
		
		try {
			Enumeration clientsEnum = clientsForBulkAction.objectEnumerator();				
			while (clientsEnum.hasMoreElements()) {
				Client aClient = (Client)clientsEnum.nextElement();

				// The stop flag is checked before each client. Clients already deleted stay
				// deleted, and the finally block still reports them.
				if (Boolean.TRUE.equals(flags.objectForKey("stopFlag"))) {
					String msg = "Bulk deletion of clients terminated after "+progressStatus.currentCount+" clients."
				 + " Termination occurred before attempting to delete "+aClient.fullName()+"."; 
					throw new BulkActionAbortedException(msg);
				}
				progressStatus.currentCount++;
				progressStatus.setStatusString("Deleting "+ progressStatus.currentCount +" of "+clientsCount+" clients...");
				
				ClientModificationHandler clientModificationHandler = 
					new ClientModificationHandler(ec, aClient, localCurrentTech, demoMode);

				// A failure is recorded per client and the loop moves on to the next client.
				try {
					clientModificationHandler.deleteClient();
					successfulDeletions.addObject(aClient.fullName());
				} catch (ClientModificationHandler.ErrorWhileDeletingClientException e) {
					errorStrings.addObject(aClient.fullName() + ":<br>" + e.getMessage());
				} catch (Exception ex) {
					errorStrings.addObject(aClient.fullName() + ":<br>" + MDSUtils.beautifiedMessageForThrowable(ex));
				}
			}
		} finally {
			// Construct a status message to display to user
			String msg = "Clients deleted successfully:<br>" + MDSUtils.arrayToPrettyCommaSeparatedList(successfulDeletions);
			// The success line is always appended with type 1, even when no client was deleted.
			dialogMessageObject.appendMessage(msg, 1, false); 

			if (!MDSUtils.isEmptyOrNullArray(errorStrings)) {
				dialogMessageObject.appendMessage("<br><br>Errors:<br>" + errorStrings.componentsJoinedByString("<br><br>"), 2, false); 
			}
		}				
	}

	/**
	 * Sorts one client's outcome by messageType: 1 success, 2 warning, 3 error. Any other type
	 * leaves the client out of every list.
	 */
	private void _updateInfoStrings(
			DialogMessage tempDialogMessage,
			NSMutableArray clientsSavedSuccessfully, 
			NSMutableArray warningStrings, 
			NSMutableArray errorStrings,
			Client aClient) {
		
		switch (tempDialogMessage.messageType) {			
			case 1:
				clientsSavedSuccessfully.addObject(aClient.fullName());
				break;
			case 2:
				warningStrings.addObject(aClient.fullName() + ":<br>" + tempDialogMessage.message);
				break;
			case 3:
				errorStrings.addObject(aClient.fullName() + ":<br>" + tempDialogMessage.message);
				break;
		} 		
	}

	/**
	 * Helper for applyChangesToObjects().  This applies the changes defined
	 * by this bulk action to the clients in clientsForBulkAction.
	 * 
	 * Requires the following parameters:
	 * @param progressStatus the MDSProgressStatus object used to track progress,
	 * which is also what the user sees as this method is working
	 * @param clientsForBulkAction the clients that this bulk action is
	 * to be applied to
	 * @param localCurrentTech the currentTech object in ec
	 * @param localPreference the current preference in ec
	 * @throws BulkActionAbortedException 
	 */
	private void _applyChangesToClients(
			EOEditingContext ec,
			DialogMessage dialogMessageObject,
			MDSProgressStatus progressStatus,
		    NSArray clientsForBulkAction,
			Tech localCurrentTech,		    
			Preference localPreference,
			NSDictionary translationDict,
			NSDictionary flags) throws BulkActionAbortedException {

		// Initialize array that we'll use to compile information strings for
		// display to the user later
		NSMutableArray clientsSavedSuccessfully = new NSMutableArray();
		NSMutableArray warningStrings = new NSMutableArray();
		NSMutableArray errorStrings = new NSMutableArray();
		
		// Computed once, because every client receives the same changes.
		NSArray modifiedAttributes = this.modifiedAttributes();
		
		int clientCount = clientsForBulkAction.count();
		// Same rule as in _deleteClients: a missing flag means demo mode.
		boolean demoMode = !Boolean.FALSE.equals(flags.objectForKey("demoModeFlag"));	

		try {
			Enumeration clientsEnum = clientsForBulkAction.objectEnumerator();				
			while (clientsEnum.hasMoreElements()) {
				Client aClient = (Client)clientsEnum.nextElement();
				
				// Checked before each client. Clients changed earlier stay saved, and the finally
				// block still reports them.
				if (Boolean.TRUE.equals(flags.objectForKey("stopFlag"))) {
					String msg = "Performing of bulk action '"+name()+"' terminated after "
						+ progressStatus.currentCount +" client"
						+ (progressStatus.currentCount == 1 ? "" : "s")+"."
					+ " Termination occurred before attempting to change "+aClient.fullName()+".";
					throw new BulkActionAbortedException(msg);
				}
				progressStatus.currentCount++;
				
				String status = "Applying changes to "+ progressStatus.currentCount +" of "
				+clientCount+" clients...";
				progressStatus.setStatusString(status);
				
				// Save the changes for the current client
				ClientModificationHandler clientModificationHandler = 
					new ClientModificationHandler(ec, aClient, localCurrentTech, demoMode);
											
				// A fresh message per client, so one client's outcome never leaks into the next.
				DialogMessage tempDialogMessage = new DialogMessage();
				boolean changesAppliedSuccessfully = false;				
				try {
					this._applyChangesFromBulkActionToClient(
							ec,
							modifiedAttributes, 
							aClient,
							tempDialogMessage,
							localCurrentTech);
							
					// Order matters. Changes are applied first, then required values and
					// validation are checked against the modified client, and only then is it
					// saved.
					clientModificationHandler.checkForRequiredValues(translationDict);
						
					if (clientModificationHandler.isErrorWhileValidatingClient(
							tempDialogMessage, 
							translationDict)) {
						throw new ClientModificationHandler.ClientModificationException(tempDialogMessage.message);
					}
					
					clientModificationHandler.saveChanges();
					changesAppliedSuccessfully = true;														
					
				} catch (ClientModificationHandler.ClientModificationException e) {
					String msg = "Error while attempting to save "+ aClient.fullName() + ": ";
					_logger.error(msg, e);
					errorStrings.addObject(aClient.fullName() + ":<br>" + e.getMessage());
					// Discards this client's pending edits so they are not carried into the next
					// client's save.
					ec.revert();
					// Make sure we don't try to access the tempDialogMessage later in 
					// this loop, because that would double handle the error
					tempDialogMessage = null;
				}

				// Reset the password if necessary
				// If the client was saved successfully and the passwordResetAttribute
				// is set to something other than 'No Action' then reset the password
				if (changesAppliedSuccessfully && passwordResetAttribute() != null 
						&& !NO_PASSWORD_RESET.equals(passwordResetAttribute())) {
					// Replaces the message from the save step, so the client's summary entry
					// reflects the password reset outcome.
					tempDialogMessage = new DialogMessage();
					this._resetClientPassword(
							aClient, 
							localPreference, 
							clientModificationHandler,
							tempDialogMessage);
				}
				
				// The dialogMessage object might have been nulled by this point
				if (tempDialogMessage != null) {
					this._updateInfoStrings(
						tempDialogMessage,
						clientsSavedSuccessfully, 
						warningStrings, 
						errorStrings,
						aClient);				
				}
			} // while (clientsEnum.hasMoreElements())				
		} finally {
			// Runs even when the loop is aborted or throws, so the user sees results for clients
			// processed so far.
			this._addAllMessagesToDialogMessage(
					clientsSavedSuccessfully, 
					warningStrings, 
					errorStrings,
					dialogMessageObject);
		}
	} // _applyChangesToClients()
	

	/**
	 * Helper that adds clientsSavedSuccessfully, warningStrings, and
	 * errorStrings to dialogMessageObject as the message information
	 * appended to whatever is already present.
	 * 
	 * Requires the following parameters:
	 * @param clientsSavedSuccessfully the String names of the clients changed
	 * successfully
	 * @param warningStrings the warning message strings
	 * @param errorStrings the error message strings
	 * @param dialogMessageObject the object to add the information to
	 */
	private void _addAllMessagesToDialogMessage(NSArray clientsSavedSuccessfully, NSArray warningStrings, NSArray errorStrings, DialogMessage dialogMessageObject) {
		// Summary wording depends on the count. One name gives a single sentence, 2 to 20 names
		// give a list, and more than 20 gives only the number, e.g. "25 clients saved
		// successfully.".
		NSMutableArray allMessages = new NSMutableArray();

		// We need the messageType to be a distinct type, 
		// i.e. not success if there are errors or warnings.		
		int messageType = 1;
		
		if (!MDSUtils.isEmptyOrNullArray(clientsSavedSuccessfully)) {
			if (clientsSavedSuccessfully.count() == 1) {
				allMessages.addObject("Client "+ clientsSavedSuccessfully.objectAtIndex(0) +" saved successfully.");
			} else if (clientsSavedSuccessfully.count() > 20) {
				allMessages.addObject("" + clientsSavedSuccessfully.count() + " clients saved successfully.");
			} else {
				allMessages.addObject("Clients saved successfully:<br>" + MDSUtils.arrayToPrettyCommaSeparatedList(clientsSavedSuccessfully)); 
			}
		}

		if (!MDSUtils.isEmptyOrNullArray(errorStrings)) {
			// Any error or warning lowers the overall type from success to 2. Errors are listed
			// before warnings.
			messageType = 2;
			allMessages.addObject("Errors:<br>" + errorStrings.componentsJoinedByString("<br><br>")); 
		}

		if (!MDSUtils.isEmptyOrNullArray(warningStrings)) {			
			messageType = 2;
			allMessages.addObject("Warnings:<br>" + warningStrings.componentsJoinedByString("<br><br>")); 
		}
		
		// We're clearing the message before we start, so just append
		// to get all the messages into one spot
		dialogMessageObject.appendMessage(allMessages.componentsJoinedByString("<br><br>"), messageType, false);				
	}
	
	/**
	 * Helper for _applyChangesToClients().  This applies the changes defined
	 * by this bulk action to the passed in client.
	 * 
	 * Requires the following parameters:
	 * @param modifiedAttributes the attributes that this bulk action modifies
	 * of a client
	 * @param aClient the client to make the changes to according to this
	 * bulk action
	 * @param tempDialogMessage the DialogMessage object to use to record 
	 * messages
	 */
	private void _applyChangesFromBulkActionToClient(
			EOEditingContext ec,
			NSArray modifiedAttributes,
			Client aClient,
			DialogMessage tempDialogMessage,
			Tech currentTech) {
			
		// Follows the order of modifiedAttributes. Location is set before room, and room before
		// secondary rooms, so the duplicate check in _addSecondaryRoomsToClient sees the new
		// primary room.
		Enumeration changesEnum = modifiedAttributes.objectEnumerator();
		while (changesEnum.hasMoreElements()) {
			String aModifiedAttribute = (String)changesEnum.nextElement();
				
			if ("secondaryRooms".equals(aModifiedAttribute)) {
				this._addSecondaryRoomsToClient(ec, aClient, tempDialogMessage);
			} else if ("customFields".equals(aModifiedAttribute)) {
				this._applyCustomFieldChangesToClient(aClient, currentTech);				
			} else {
				// Related objects held by the bulk action must be brought into ec before being set
				// on a client in ec.
				Object value = this.valueForKey(aModifiedAttribute);
				if (value instanceof EOEnterpriseObject) {
					value = MDSUtils.localInstanceOfObject(ec, (EOEnterpriseObject)value);
				}
				aClient.takeValueForKey(value, aModifiedAttribute);				
			}
		}
	}

	
	private void _applyCustomFieldChangesToClient(Client aClient, Tech currentTech) {
		
		NSDictionary customFieldsDict = this.customFieldsDict();
		// Get the custom fields to apply, if they're editable by the current tech
		NSArray clientCustomFields = aClient.customFieldHandler().customFieldsPaddedHeavy();
		Enumeration cfEnum = clientCustomFields.objectEnumerator();
		while (cfEnum.hasMoreElements()) {
			CustomField aClientCustomField = (CustomField)cfEnum.nextElement();
						
			Object bulkActionCF = customFieldsDict.objectForKey(aClientCustomField.definition().id());
			// Fields the current tech may not edit are skipped silently, with no message recorded.
			if (bulkActionCF != null && aClientCustomField.definition().isEditableForUser(currentTech)) {
				aClientCustomField.setValue(bulkActionCF);
			}
		}	
	}
	
	private void _addSecondaryRoomsToClient (EOEditingContext ec, Client aClient, DialogMessage tempDialogMessage) {
		Enumeration roomEnum = secondaryRooms().objectEnumerator();
		while (roomEnum.hasMoreElements()) {
			Room aRoom = (Room)roomEnum.nextElement();
			
			// A room equal to the client's primary room is skipped with an error, and the
			// remaining rooms are still added.
			if (aClient.room() != null && MDSUtils.eoEqualsEo(aClient.room(),aRoom)) {
				tempDialogMessage.appendErrorMessage("A secondary room cannot duplicate the primary room.");
				continue;
			}
			

			// The room is brought into ec, and both sides of the relationship are set.
			aClient.addObjectToBothSidesOfRelationshipWithKey(
					(Room)MDSUtils.localInstanceOfObject(ec, aRoom), "secondaryRooms");
			
		}		
	}
	
	/**
	 * Helper for _applyChangesToClients().  This resets the password for the
	 * passed in client.
	 * 
	 * Requires the following parameters:
	 * @param aClient the client whose password to reset as defined by this
	 * bulk action	 	
	 * @param clientModificationHandler the client modification handler to use
	 * @param localPreference the current preference in ec
	 * @param tempDialogMessage the DialogMessage object to use to record 
	 * messages
	 */
	private void _resetClientPassword(
			Client aClient,
			Preference localPreference,
			ClientModificationHandler clientModificationHandler,
			DialogMessage tempDialogMessage) {
		// A manual reset uses the stored password, and an empty or null one records an error with
		// no reset. Any other non-zero setting generates a password.
		String newPassword = this.password();

		Number resetAttr = passwordResetAttribute();
		if (MANUAL_PASSWORD_RESET.equals(resetAttr)) {
			if (MDSUtils.isEmptyOrNullString(newPassword)) {
				tempDialogMessage.appendErrorMessage("Cannot reset password to an empty value.");
				return;
			}				
		} else {
			newPassword = HelpdeskPasswordGenerator.passwordForUserAndPreference(aClient, localPreference);
		}
		
		clientModificationHandler.resetPasswordTo(newPassword, localPreference, tempDialogMessage);
	}
	/**
	 * The description shows 1 as Inactive and any other non-null value as Active.
	 */
	public Number inactive() {
		return (Number)storedValueForKey("inactive");
	}
	
	public void setInactive(Number value) {
		takeStoredValueForKey(value, "inactive");		
	}	
	
}
