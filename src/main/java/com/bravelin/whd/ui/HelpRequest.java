/*
 * Lets a logged-in client fill in and submit a new help-desk job ticket. Calling
 * setDefaultAction(true) reverts the editing context and inserts a fresh JobTicket with default
 * values. The filter, asset-lookup and report-for-others actions then adjust that ticket in place.
 * save() runs a chain of checks that stop at the first failure, stamps the ticket, commits ec(),
 * sends creation notifications and hands the new ticket id to the parent. Per-request caches for
 * preference, permission and translations are cleared after every render, so each response
 * re-reads them from the Session.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.TicketModificationHandler;
import com.bravelin.whd.Asset;
import com.bravelin.whd.AssetType;
import com.bravelin.whd.Client;
import com.bravelin.whd.Department;
import com.bravelin.whd.EmailNotificationManager;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Location;
import com.bravelin.whd.Model;
import com.bravelin.whd.Permission;
import com.bravelin.whd.Preference;
import com.bravelin.whd.PriorityType;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Room;
import com.bravelin.whd.Session;
import com.bravelin.whd.TicketAttachment;
import com.bravelin.whd.TicketPermission;
import com.bravelin.whd.util.EmailResults;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOObjectNotAvailableException;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * currentClient, ec(), dialogMessageObject(), subscriber() and setIsNew() are inherited from
 * DetailComponent or its ancestors; this class only drives the ticket they operate on.
 */
public class HelpRequest extends DetailComponent  {
    protected static Logger _logger = LoggerUtils.getLogger(HelpRequest.class);

    /**
     * The ticket under construction; it is replaced by a newly inserted object each time
     * setDefaultAction(true) runs, including from cancel().
     */
    public JobTicket aJobTicket;
    public boolean clientHasAssets;

    public boolean defaultAction;
    public Client aClient;
    public NSArray assetArray;  // Array of Assets associated with the client
    public WODisplayGroup assetDG = new WODisplayGroup(); 
    public Asset selectedAsset;
    /**
     * Set back to true after a reset, after applyFilters() and after a successful asset lookup; it
     * is only written here and is read by the bound template.
     */
    public boolean firstView = true;
    public String callBackAction;
    public Model aModel;

    public Location aLocation;
    public Department aDepartment;
    public Room aRoom;
    public NSArray roomArray = new NSArray();
    public NSMutableArray childList;
    public Room selectedRoom;
    /**
     * Captured once, when the component is built, from the session; unlike preference(), it is not
     * refreshed after each response.
     */
    public Preference aPreference = ((Session)session()).aPreference();
    public WODisplayGroup priorityTypeDG;
    public PriorityType aPriorityType;
    /**
     * Derived in setDefaultAction from useMyAssets() equal to 1; when true, save() rejects a
     * ticket with no asset if its problem type requires a model.
     */
    public boolean clientAssetRequired;
    public AssetType aAssetType;
    public AssetType selectedAssetType;
    public String infoMessage;
    
    //Used to lookup asset by assetNumber
    public boolean assetLookupError;
    public String assetNumber;

    public NSArray filteredModelArray = new NSArray();

    public TicketAttachment aTicketAttachment;

    /**
     * Raised by save() when the chosen problem type is not a leaf for the reporter, and cleared as
     * soon as a leaf is chosen.
     */
    public boolean highlightProblemSubtype = false;

    /**
     * Compared in filterProblems so that a problem type's default text is merged into the question
     * only when the type actually changes, not on every filter pass.
     */
    public ProblemType currentProblemType;    //Problem type at the last time client performed an action (allows us to know if it has changed)
    public boolean showReportForOthersRow = false;
    /**
     * 1 means the ticket is for the logged-in client and 0 means for someone else, as
     * otherClientAssigned() reads it; setDefaultAction starts it at 1.
     */
    public Integer createTicketFor;
    public Client otherClient;
    private static final boolean _USE_CLIENT_SECONDARY_EMAIL = true;

    public HelpRequest(WOContext context) {
        super(context);
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Nulls the three lazy caches after the page is written, so the next request re-reads them
        // from the Session.
        super.appendToResponse(aResponse, aContext);

        //Clear the cached values so they are fetched again on the next use
        _preference = null;
        _ticketPermission = null;
        _translationDict = null;

        //Reset the assetLookupError flag to false so when the page is loaded it won't show the 'invalid asset number' message
        assetLookupError = false;

        // While "myself" is selected, the reporter is forced back to currentClient after each
        // render, undoing any earlier other-client choice once the radio returns to 1.
        if (new Integer(1).equals(createTicketFor)) {
            aJobTicket.setClientReporter(currentClient);
        }
    }

    private Preference _preference = null;
    /**
     * Lazily read from the session once per request cycle; appendToResponse nulls it again.
     */
    public Preference preference() {
        if (_preference == null) {
            _preference = ((Session)session()).aPreference();
        }
        return _preference;
    }

    private TicketPermission _ticketPermission;
    public TicketPermission ticketPermission() {
        if (_ticketPermission == null) {
            _ticketPermission = preference().ticketPermission();
        }
        return _ticketPermission;
    }

    private NSDictionary _translationDict;
    public NSDictionary translationDict() {
        if (_translationDict == null) {
            _translationDict = ((Session)session()).translationDict();
        }
        return _translationDict;
    }

    public boolean locationLocked() {
        return aPreference.lockTicketLocationBoolean();
    }

    /**
     * True when the reporter owns any asset, or when showRoomAssets() is 1 and the selected room
     * has assets for the client; for example, a reporter with no assets in a room holding two
     * assets gives true only if that preference is 1.
     */
    public boolean showMyAssets() {
        if (aJobTicket.clientReporter().assetArray().count() > 0){
            return true;
        } else if (new Integer(1).equals(aPreference.showRoomAssets()) && selectedRoom != null && selectedRoom.assetArrayForClient().count() > 0) {
            return true;
        } else {
			return false;
        }
    }

    public boolean showInfoMessage() {
        return infoMessage() != null;
    }

    /**
     * Rebuilt from scratch on every call, overwriting the public field. Example: no lookup error,
     * a problem type with modelRequired 1, a reporter with assets, clientAssetRequired false and
     * clientAssetNumber 1 gives "searchByAssetNumber", because that assignment comes last. The
     * lock state does not change the message.
     */
    public String infoMessage() {
        infoMessage = null;
        if (!assetLookupError) {
            //If the problemType does not require a model, don't show the infoMessage
            if (aJobTicket.problemtype() != null && new Integer(1).equals(aJobTicket.problemtype().modelRequired())) {

                //The client has assets to show, so ask for an asset (or a model if assets are not required)
                if (aJobTicket.clientReporter() != null && showMyAssets()) {
                    if (!clientAssetRequired) {
                        if (!locationLocked()) {
                            infoMessage = (String)translationDict().objectForKey("request.msg.selectAssetOrModel");
                        }
                        if (locationLocked()) {
                            infoMessage = (String)translationDict().objectForKey("request.msg.selectAssetOrModel");
                        }
                        if (new Integer(1).equals(aPreference.clientAssetNumber())) {
                            infoMessage = (String)translationDict().objectForKey("request.msg.searchByAssetNumber");
                        }
                    } else {
                        infoMessage = (String)translationDict().objectForKey("request.msg.selectAsset");
                    }
                } else { //Client has no assets so we need a model (message would read something like, "please choose your model to report this problemType")
                    if (!clientAssetRequired) {
                        if (!locationLocked()) {
                            infoMessage = (String)translationDict().objectForKey("request.msg.selectModel");
                        }
                        if (locationLocked()) {
                            infoMessage = (String)translationDict().objectForKey("request.msg.selectModel");
                        }
                        if (new Integer(1).equals(aPreference.clientAssetNumber())) {
                            infoMessage = (String)translationDict().objectForKey("request.msg.searchByAssetNumber");
                        }
                    } else {
                        infoMessage = (String)translationDict().objectForKey("request.msg.cannotReportProblemType");
                    }
                }
            }
        } else { //assetLookupError is true so tell client
            infoMessage = (String)translationDict().objectForKey("request.msg.noAssetFound");
            infoMessage = LocalizationUtils.replaceVar(infoMessage, 1, assetNumber);
        }
        return infoMessage;
    }

    // Whenever this JobTicket is newly visited, we will initialize it.
    public void setDefaultAction(boolean newDefaultAction) {
        // Runs only when the bound value is true. It discards pending edits, then builds a new
        // ticket whose reporter is aClient, so aClient must be set before this is bound.
        defaultAction = newDefaultAction;
        if (defaultAction) {
            //Discard any pending changes in the editing context
            ec().revert();

            aJobTicket = new JobTicket();
            ec().insertObject(aJobTicket);
            //Set the client as reporter
            aJobTicket.setClientReporter(aClient);
            //Set default values
            aJobTicket.setStatustype(aPreference.statusTypeOpen());
            aJobTicket.setReportDate(new NSTimestamp());
            
            // Newly created tickets default to notifying both the client and the location
            // supervisor.
            aJobTicket.setMailPref(new Integer(JobTicket.CLIENT_AND_LOCATION_SUPERVISOR));
            aJobTicket.setSubscriber(subscriber());
            aJobTicket.setDeleted(new Integer(0));
            aJobTicket.setUpdatedFlag(new Integer(1));
            aJobTicket.setChildType(null);
            aJobTicket.setUseDueDateOverride(false);
            if (new Integer(1).equals(aPreference.clientCCEnabled())) {
                aJobTicket.setCcAddressesForClient(aClient.ticketCC());
            }

            //If only one option, set the location
            if (aJobTicket.clientReporter().locations().count() == 1) {
                aJobTicket.setLocation((Location) aJobTicket.clientReporter().locations().objectAtIndex(0));
                if (aJobTicket.clientReporter().room() != null) {
                    selectedRoom = aJobTicket.clientReporter().room();
                    aJobTicket.setRoom(aJobTicket.clientReporter().room().roomName());
                }
            }
            if (aJobTicket.clientReporter().departments().count() == 1) {
                aJobTicket.setDepartment((Department) aJobTicket.clientReporter().departments().objectAtIndex(0));
            }

            aJobTicket.updateWithDefaultPriorityType();

            setIsNew(true);
            firstView = true;
        
            selectedAsset = null;
            // Puts the flag back to false so later renders keep the ticket; the nested call only
            // assigns, because the block is guarded by the flag.
            setDefaultAction(false);
            selectedAssetType = null;
            // Reset here because aPreference may differ between visits only through a new
            // component, but the flags must match the fresh ticket.
            clientAssetRequired = new Integer(1).equals(aPreference.useMyAssets());

			// The "report for others" row is shown if the client may report for others at either
			// the location or the department level.
			showReportForOthersRow = aClient.reportForOthersEnabledAtLocation() || aClient.reportForOthersEnabledAtDepartment();
			
			//Default create for is first radio button (myself)
			createTicketFor = new Integer(1);
        }
    }

    public void setAClient(Client newAClient) {
        aClient = newAClient;
    }

    public String callBackAction() {
        return callBackAction;
    }

    public void setCallBackAction(String newCallBackAction) {
        callBackAction = newCallBackAction;
    }

    /**
     * Builds a fresh array on every call rather than using the field. No location gives an empty
     * array. With the location unlocked, all of the location's rooms are sorted. When it is
     * locked, only the client's own rooms at that location are listed, so a client with rooms A
     * and B, where only A is at the ticket's location, gets [A].
     */
    public NSArray roomArray() {
        NSArray roomArray = new NSArray();
        if (aJobTicket.location() != null && !locationLocked()) {
            roomArray = aJobTicket.location().sortedRooms();
        } else if (aJobTicket.location() != null && locationLocked()) {
            //get list of just this client's rooms
            NSMutableArray clientRooms = new NSMutableArray();
            // A locked client with no rooms of its own falls back to every room at the location
            // instead of an empty list.
            if (aClient.rooms().count() != 0) {
                Room aRoom;
                for (Enumeration roomEnum = aClient.rooms().objectEnumerator(); roomEnum.hasMoreElements(); ) {
                    aRoom = (Room)roomEnum.nextElement();
                    if (aRoom.location().equals(aJobTicket.location())) {
                        clientRooms.addObject(aRoom);
                    }
                }
                roomArray = clientRooms.immutableClone();
            } else {
                roomArray = aJobTicket.location().sortedRooms();
            }
        }
        return roomArray;
    }

    /**
     * With no asset type chosen, the full modelArray() is offered; otherwise only that type's
     * sorted models.
     */
    public WOComponent filterModels() {
        if (selectedAssetType != null) {
            filteredModelArray = selectedAssetType.sortedModels();
        } else {
            filteredModelArray = modelArray();
        }
        return null;
    }

    /**
     * Throws away the in-progress ticket by rebuilding it through the same reset path used on a
     * first visit.
     */
    public WOComponent cancel() {
        setDefaultAction(true);
        return null;
    }
    
    /**
     * Problems are filtered before models, and firstView is raised so the refreshed choices are
     * treated as a new view.
     */
    public WOComponent applyFilters() {
        filterProblems();
        filterModels();
        firstView = true;
        return null;
    }

    /**
     * When a new leaf problem type with default text is chosen, that text is placed before the
     * existing question. For example, "Restart first" plus "Screen blank" becomes "Restart
     * first\n\nScreen blank". Re-selecting the same type leaves the text alone because
     * currentProblemType already matches.
     */
    public WOComponent filterProblems() {
        if (aJobTicket.problemtype() != null && aJobTicket.problemtype().isLeafForClient(aClient, aJobTicket.location(), aJobTicket.department(), true) &&
                (currentProblemType == null || !(aJobTicket.problemtype().equals(currentProblemType))) &&
                aJobTicket.problemtype().defaultText() != null) {
            if (aJobTicket.questionText() != null) {
                String combinedQuestionText = aJobTicket.problemtype().defaultText() + "\n\n" + aJobTicket.questionText();
                aJobTicket.setQuestionText(combinedQuestionText);
            } else {
                aJobTicket.setQuestionText(aJobTicket.problemtype().defaultText());
            }
        }
        currentProblemType = aJobTicket.problemtype();
        return null;
    }
    //Saves changes and returns to the callBack action
    public WOComponent save() {
        //Make sure required fields are filled before saving

        if (aJobTicket.problemtype() == null) {
            // First of save()'s checks; each failure shows a message and returns null, so the page
            // stays open and nothing is committed.
            String msg = (String)translationDict().objectForKey("request.msg.selectProblemType");
            dialogMessageObject().displayMessage(msg, 3, false);
            return null;
        }
        // The leaf test here uses the ticket's reporter, whereas filterProblems uses aClient; the
        // two differ after another client has been assigned.
        if (aJobTicket.problemtype() != null && !aJobTicket.problemtype().isLeafForClient(aJobTicket.clientReporter(), aJobTicket.location(), aJobTicket.department(), true)) {
            String msg = (String)translationDict().objectForKey("request.msg.selectProblemSubType");
            dialogMessageObject().displayMessage(msg, 3, false);
            highlightProblemSubtype = true;
            return null;
        } else {
            highlightProblemSubtype = false;
        }
        // descriptionRequired() is compared with equals, so it must be non-null; whitespace-only
        // question text counts as empty.
        if (aJobTicket.problemtype().descriptionRequired().equals(new Integer(1)) && (aJobTicket.questionText() == null || aJobTicket.questionText().trim().equals(""))) {
            String msg = (String)translationDict().objectForKey("request.msg.provideSubjectAndDetail");
            dialogMessageObject().displayMessage(msg, 3, false);
            return null;
        }
        try { //try to validate ticketDescription (questionText)
            // Runs the key-value validation for questionText through the component key path; any
            // exception it throws is displayed and aborts the save.
            validateTakeValueForKeyPath(aJobTicket.questionText(), "aJobTicket.questionText");
        } catch (Exception e) {
            dialogMessageObject().displayErrorMessage(e);
            return null;
        }

        // Reads the permission straight from aPreference rather than the cached
        // ticketPermission(); missing required attributes come back as an exception with a ready
        // message.
        TicketPermission ticketPermission = aPreference.ticketPermission();
        try {
            ticketPermission.validateRequiredFields(((Session)session()).currentUser(), aJobTicket, translationDict());
        } catch (Permission.RequiredAttributeNotProvidedException e) {
            dialogMessageObject().displayMessage(e.getMessage(), 3, false);
            return null;
        }
        // An asset is demanded only when the client-asset preference is on and the problem type
        // requires a model.
        if (clientAssetRequired && aJobTicket.assets().count() == 0 && new Integer(1).equals(aJobTicket.problemtype().modelRequired())) {
            String msg = (String)translationDict().objectForKey("request.msg.selectAsset");
            dialogMessageObject().displayMessage(msg, 3, false);
            return null;
        }
        // A location is required only if some locations exist and the location is not locked.
        if (aJobTicket.location() == null && locationArray().count() > 0  && !locationLocked()) {
            String msg = (String)translationDict().objectForKey("request.msg.selectLocation");
            dialogMessageObject().displayMessage(msg, 3, false);
            return null;
        }
        // The selected Room object is stored on the ticket as its name string.
        if (selectedRoom != null) {
            aJobTicket.setRoom(selectedRoom.roomName());
        }
        //If require room option is active and any of the conditions are met, the ticket cannot be saved
        if (((Session)session()).useRooms() && new Integer(1).equals(aPreference.requireRoom()) && aJobTicket.assets().count() == 0 && 
            ((aPreference.roomPopup() && selectedRoom == null && (aJobTicket.location() != null && aJobTicket.location().rooms().count() != 0)) //room was not selected and the location has rooms (must enter one)
                || !(aPreference.roomPopup()) && aJobTicket.room() == null)) {
            // The room is required only when rooms are in use, requireRoom is 1 and the ticket has
            // no assets. With the popup, a missing selection fails only if the location has rooms;
            // without the popup, a null room name fails. For example, popup mode, a location with
            // 3 rooms and no selection is refused.
            String msg = (String)translationDict().objectForKey("request.msg.selectRoom");
            dialogMessageObject().displayMessage(msg, 3, false);
            return null;
        }
        
        //Set the priorityType
        if (!prioritySelectVisible()) {
            // When the client cannot choose a priority, any submitted value is replaced by the
            // default priority type.
            aJobTicket.updateWithDefaultPriorityType();
        }

        //Update ipAddress
        aJobTicket.setIpAddress(MDSUtils.ipAddressFromRequest(context().request()));

        //Update service time enabled
        if (aJobTicket.location() != null && aJobTicket.location().hasTimeBlocksAndServiceTimeEnabled()) {
            // Service time is switched on only when the ticket's location has time blocks and
            // service time enabled.
            aJobTicket.setServiceTimeEnabled(new Integer(1));
        } else {
            
            aJobTicket.setServiceTimeEnabled(new Integer(0));
        }
        aJobTicket.setLastReminderDate(new NSTimestamp());

        //Update client's CC address
        currentClient.setTicketCC(aJobTicket.ccAddressesForClient());

        //Record the lastActivity time
        currentClient.setLastActivity(new NSTimestamp());

        // Perform actions that happen before saving a ticket
        TicketModificationHandler ticketModificationHandler = new TicketModificationHandler(ec(), aJobTicket, null);
        try {
            // Pre-save updates run after all checks and before the commit; an illegal change
            // aborts without saving.
            ticketModificationHandler.performPreSaveTicketUpdating(null, dialogMessageObject(), true);
        } catch (TicketModificationHandler.IllegalTicketChangeException e) {
            dialogMessageObject().displayErrorMessage(e.getMessage());
            return null;
        }

        try { //Record all changes in the client's editing context
            // Commits the ticket, the client's CC list and the last-activity time together; on
            // failure the exception text is put into the localized message.
            ec().saveChanges();
        } catch (Exception ex) {
            _logger.error("ERROR while saving ticket: " + ex, ex);
            String msg = (String)translationDict().objectForKey("request.msg.problemSavingTicket");
            msg = LocalizationUtils.replaceVar(msg, 1, ex.toString());
            dialogMessageObject().displayMessage(msg, 3, false);
            return null;
        }
        
		//Send email notifications.
		try {
			// Fills a missing subscriber from the client before notifications are built from the
			// ticket.
			if (aJobTicket.subscriber() == null) {
				_logger.error("subscriber was null for: " + aJobTicket.jobTicketId() + " trying to use client subscriber");
				aJobTicket.setSubscriber(currentClient.subscriber());
			}

			// Notification failures never stop the save; only the first recorded exception is
			// logged, and thrown exceptions are logged too.
			EmailResults emailResults = EmailNotificationManager.sendCreationNotificationsForTicket(aJobTicket, currentClient);

			if (!MDSUtils.isEmptyOrNullArray(emailResults.exceptions())) {
				Exception e = ((EmailResults.ExceptionData)emailResults.exceptions().objectAtIndex(0)).exception;
				_logger.error("Email could not be sent: ", e);
			}
		} catch (Exception ex) {
			_logger.error("Email could not be sent: ", ex);
		}

		//Pass the new ticket id to the parent, then return to the callback action
		parent().takeValueForKey(aJobTicket.jobTicketId(), "newTicketId");
		// newTicketId is pushed to the parent before the callback runs, so the callback can read
		// it.
		performParentAction(callBackAction);
		return null;
    }


    /**
		Returns the page that lets the client upload attachments for this ticket.
	*/
    public WOComponent showAttchmentWindow() {
        // Opens the attachment page with upload state cleared and its own reset triggered for this
        // ticket.
        TicketAttachmentComponent nextPage = (TicketAttachmentComponent)pageWithName("TicketAttachmentComponent");
        nextPage.setAJobTicket(aJobTicket);
        nextPage.setUploadComplete(false);
        nextPage.setDefaultAction(true);
        return nextPage;
    }


    public WOComponent deleteAttachment() {
        // The attachment is unlinked and deleted only in ec(); it stays stored until ec() is
        // saved.
        aJobTicket.removeObjectFromBothSidesOfRelationshipWithKey(aTicketAttachment, "ticketAttachments");
        ec().deleteObject(aTicketAttachment);

        return null;
    }


    /* Looks up an asset by assetNumber and adds it to the ticket */
    public WOComponent lookupAsset() {
        // The flag is cleared first, so a successful lookup hides an earlier error. On a miss, the
        // flag stays true until appendToResponse resets it, so "noAssetFound" appears in exactly
        // one render.
        assetLookupError = false;
        if (assetNumber != null) {
            NSMutableDictionary bindings = new NSMutableDictionary(bindings());
            bindings.setObjectForKey(assetNumber, "assetNumber");
            try {
                // Fetches one Asset through the "Assets" fetch specification, using the component
                // bindings plus the typed assetNumber. A fetch that finds nothing lands in the
                // catch.
                selectedAsset = (Asset) MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(ec(), "Asset", "Assets", bindings);
                aJobTicket.addObjectToBothSidesOfRelationshipWithKey(selectedAsset, "assets");
                // Refreshes the ticket in the editing context right after the asset is linked.
                ec().refreshObject(aJobTicket);
                firstView = true;
            } catch (EOObjectNotAvailableException ex) {
                selectedAsset = null;
                assetLookupError = true;
            }
        }
        return null;
    }      


    // Whether the client may choose the ticket priority
    public boolean prioritySelectVisible() {
        // clientPrioritySelect values: 0 hides the priority menu, 1 shows it, 2 shows it only to
        // location or department admin contacts, and anything else hides it.
        switch (aPreference().clientPrioritySelect().intValue()) {
            case 0:
                return false; //Disabled, hide the priority menu
            case 1:
                return true; //Enabled, show all priority options
            // A non-admin client falls through to default and gets false.
            case 2:
                //If client is either a department or location admin contact (or both) then show priority options
                if (currentClient.isLocationAdminContact() || currentClient.isDepartmentAdminContact()) {
                    return true;
                }
            default:
                return false;
        }
    }
    
    
    /**
     * Returns whether the ticket is currently set up to be created on behalf of some client other than the logged in client.
     * If the assigned client is the same as 'currentClient', this returns false but if assigned to some other client,
     * this returns true.
     */
    public boolean otherClientAssigned() {
    	// Both conditions are needed: "other" must be selected and the reporter must really
    	// differ. Choosing "other" before assigning anyone still gives false.
    	return new Integer(0).equals(createTicketFor) && !aJobTicket.clientReporter().equals(currentClient);
    }
    
    public WOComponent assignOtherClient() {
    	// Picking oneself as the "other" client switches the radio back to "myself" and leaves
    	// location, room and department unchanged.
    	if (otherClient.equals(currentClient)) {
    		createTicketFor = new Integer(1);
    		aJobTicket.setClientReporter(currentClient);
    		return null;
    	}
    	
        aJobTicket.setClientReporter(otherClient);
        //If only one option, set the location
        if (aJobTicket.clientReporter().locations().count() == 1) {
        	aJobTicket.setLocation((Location) aJobTicket.clientReporter().locations().objectAtIndex(0));
        }
        if (aJobTicket.clientReporter().room() != null) {
        	selectedRoom = aJobTicket.clientReporter().room();
            aJobTicket.setRoom(aJobTicket.clientReporter().room().roomName());
        }
        if (aJobTicket.clientReporter().departments().count() == 1) {
            aJobTicket.setDepartment((Department) aJobTicket.clientReporter().departments().objectAtIndex(0));
        }

        aJobTicket.updateWithDefaultPriorityType();
        
        return null;
    }
    
    public WOComponent removeClient() {
    	// Restores the logged-in client as reporter but leaves createTicketFor and the prefilled
    	// location fields as they were.
    	aJobTicket.setClientReporter(currentClient);
        return null;
    }
}
