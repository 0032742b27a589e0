package com.bravelin.util;

import com.bravelin.whd.CustomFieldUtils;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Permission;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroup;
import com.bravelin.whd.TechGroupLevel;
import com.bravelin.whd.TechNote;
import com.bravelin.whd.TicketPermission;
import com.bravelin.whd.util.DeleteToTechOnlyEmailMessageDescriptor;
import com.bravelin.whd.util.EmailMessageController;
import com.bravelin.whd.util.EmailRecipientSettings;
import com.bravelin.whd.util.EmailResults;
import com.bravelin.whd.util.EmailUtils;
import com.bravelin.whd.util.EscalationEmailMessageDescriptor;
import com.bravelin.whd.util.ReassignedEmailMessageDescriptor;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Applies the pre-save rules, saves, sends notifications and deletes for one job ticket on behalf
 * of the logged-in tech. updatePrevValuesDict() must run before performPreSaveTicketUpdating(),
 * saveChanges() with isInitialCreationOfTicket false, or deleteTicket(), because they all read the
 * snapshot it fills.
 */
public class TicketModificationHandler {
	
	/** standard logger */
	protected static Logger _logger = LoggerUtils.getLogger(TicketModificationHandler.class);
	
	/////////////// Instance Variables ////////////////
	/** The current apps editing context. */
	private EOEditingContext _ec;
	
	/** The Job Ticket. */
	private JobTicket _aJobTicket;
	/** The currently logged in Tech. */
	private Tech _currentTech;
	

	/////////////// Exception subclasses used to display appropriate error messages ///////////////
	public static class TicketModificationException extends Exception {
		/**
		 * The message is shown to the user in the dialog, so it is written as user-facing text.
		 */
		public TicketModificationException(String msgForDialogMessageObj) { super(msgForDialogMessageObj); }
	}
	
	
	////////////// Constructor:
	public TicketModificationHandler(EOEditingContext ec, JobTicket jobTicket, Tech currentTech) {
		_ec = ec;
		_aJobTicket = jobTicket;
		_currentTech = currentTech;
	}
	
	/**
	 * Takes a snapshot of the fields whose changes are checked, recorded in history or mailed
	 * about. NSMutableDictionary rejects null values, so optional relationships are stored only
	 * when present, and a missing key reads back as null. Status, priority type, due date,
	 * scheduled work time and responsible party must be non-null here.
	 */
	public void updatePrevValuesDict() {
	  _prevValuesDict = new NSMutableDictionary();
	  _prevValuesDict.setObjectForKey(_aJobTicket.statustype(), STATUS_KEY);
	  _prevValuesDict.setObjectForKey(_aJobTicket.prioritytype().priorityTypeName(), PRIORITY_KEY);
	  _prevValuesDict.setObjectForKey(_aJobTicket.dueDate(), DUE_DATE_KEY);
	  _prevValuesDict.setObjectForKey(_aJobTicket.scheduledWorkTimeStr(), SCHEDULED_WORK_TIME_KEY);

	  if (_aJobTicket.problemtype() != null) { _prevValuesDict.setObjectForKey(_aJobTicket.problemtype(), PROBLEM_TYPE_KEY); }
	  if (_aJobTicket.clientTech() != null) { _prevValuesDict.setObjectForKey(_aJobTicket.clientTech(), TECH_KEY); }
	  if ((_aJobTicket.problemtype() != null) && (_aJobTicket.problemtype().techgroup() != null)) {
	    _prevValuesDict.setObjectForKey(_aJobTicket.problemtype().techgroup(), TECH_GROUP_KEY);
	  }
	  if (_aJobTicket.techGroupLevel() != null) { _prevValuesDict.setObjectForKey(_aJobTicket.techGroupLevel(), TECH_GROUP_LEVEL_KEY); }
	  _prevValuesDict.setObjectForKey(_aJobTicket.responsibleParty(), RESPONSIBLE_PARTY_KEY);

	  // Record initial values for each "custom" field:
	  _prevValuesDict.setObjectForKey(CustomFieldUtils.customFieldValueStringDictKeyedByDefId(_aJobTicket.customFieldHandler()), CUSTOM_FIELDS_KEY);
	}

	public static class IllegalTicketChangeException extends TicketModificationException {
		public IllegalTicketChangeException(String msgForDialogMessageObj) { super(msgForDialogMessageObj); }
	}
	
	/*
	 * Post-condition: Tech Notes (initial as well as for closing tech notes/etc.) and Ticket History (entries) will be entered as needed.<br>
	 * Throws an IllegalTicketChangeException if an illegal status change or reassignment was attempted.
	 * @return the NSArray (of JobTickets) of Closed child tickets which were closed along with the parent.
	 */
	public NSArray performPreSaveTicketUpdating(TechNote initialTechNote, DialogMessage dialogMessageObject, boolean isInitialCreationOfTicket) throws IllegalTicketChangeException {
	  _logger.debug("TicketModificationHandler.performPreSaveTicketUpdating( initialTechNote = " + (initialTechNote == null ? "null" : "\"" + initialTechNote.noteText() + "\"") + ", isInitialCreationOfTicket = " + isInitialCreationOfTicket);
      // Stays null for new tickets; saveChanges() accepts a null or empty array.
      NSArray closedChildTickets = null;
      
	  // Built before any changes below, so history entries compare against the snapshot rather
	  // than against values set during this pass.
	  TicketHistoryCreator historyCreator = new TicketHistoryCreator(_ec, _prevValuesDict, _aJobTicket, _aJobTicket.techBusinessZone().dateTimeFormatter(), _currentTech);
	  
	  ////////////////////////////////////////////////////////////////////////////////
	  // First, apply actions that need to be performed ONLY during
	  // initial creation of this ticket (First Tech Note, Initial Department, etc.):
	  if (_aJobTicket.isNew()) { this._performNewTicketUpdating(initialTechNote); }
	  
	  ////////////////////////////////////////////////////////////////////////////////
	  // Check for illegal/unallowed status/tech changes (if not a new ticket):
	  if (!_aJobTicket.isNew()) {
		  // The legality checks run before history entries are made, so a rejected change is never
		  // logged.
		  if (this._techPerformedIllegalStatusChange()) { throw new IllegalTicketChangeException("You can only change the status of tickets that belong to you."); }
		  if (this._techPerformedIllegalTicketReassignment()) {
			  // Puts the previous tech back before throwing, so the editing context does not keep
			  // the rejected assignment. If no tech was recorded, this sets it to null.
			  _aJobTicket.setClientTech((Tech) _prevValuesDict.objectForKey(TECH_KEY));
			  throw new IllegalTicketChangeException("You may only re-assign tickets to yourself.");
		  }
		  
		  ///////////////////////////////////////////////////////////////////////////////////////////
		  // Make all history entries (status, tech change, priority, etc.):
		  historyCreator.createHistoryEntries();
		  
		  //////////////////////////////////////////////////////////
		  // Handle the closing of any child tickets as necessary:
		  closedChildTickets = _aJobTicket.closeChildTicketsAndAddHistoryEntries(_currentTech);
	  }

	  ////////////////////////////////////////////////////////////////////////////////
	  // Set the ticket's closeDate attribute (value depends on status) & survey eligibility:
	  this._setCloseDateValue();
	  
	  /////////////// Update total job time value: ///////////////
	  _aJobTicket.updateJobTimeValue();
	  
	  /////////////// Update last updated date: ///////////////
	  _aJobTicket.setLastUpdated(new NSTimestamp());
	  
	  /////////////// Update cost value: ///////////////
	  _aJobTicket.updateJobCost();
	  
	  /////////////// If no tech group was assigned, assign job to the lead tech: ///////////////
	  this._assignTicketToLeadTechIfNecessary(dialogMessageObject);

	  ////////////////////////////////////////////////////////////////////////////////
	  // Create tech assignment change history entry (not on initial creation of the ticket):  
	  if (!isInitialCreationOfTicket) { historyCreator.makeAssignmentHistoryEntry(); }
      
      ////////////////////////////////////////////////////////////////////////////////
      // If due date was changed and is later than reminder dates, reset status notification date:
      this._resetStatusNotificationDatesIfDueDateChanged();

	  ////////////////////////////////////////////////////////////////////////////////
	  // Reset "updated" flag unless ticket was reassigned:
	  if (!_aJobTicket.isReassigned) { _aJobTicket.resetUpdatedFlag(); }
	  // Cleared on every pass so the next save starts without a pending reassignment.
	  _aJobTicket.isReassigned = false;
	  
	  //////////////////////////////////////////////////////////////////////////////
	  // New ticket which was created by someone else:
	  // If the ticket was created by someone other than the current tech, set the updated flag:
	  if (isInitialCreationOfTicket && ((_currentTech == null) || ((_currentTech != null) && !MDSUtils.eoEqualsEo(_currentTech, _aJobTicket.clientTech())))) {
		  _logger.debug("This is a new ticket for someone other than the current tech (" + (_currentTech == null ? "null" : _currentTech.fullName()) + ").  Setting the updated flag...");
	  	  _aJobTicket.setUpdatedFlag(new Integer(1));
	  }
	  
	  return closedChildTickets;
	} // end public NSArray performPreSaveTicketUpdating()

	public void saveChanges(DialogMessage dialogMessageObject, boolean sendEmail, boolean isInitialCreationOfTicket, NSArray closedChildTickets) {
		this.saveChanges(dialogMessageObject, sendEmail, isInitialCreationOfTicket, closedChildTickets, false, null);	
	}
	
	public void saveChanges(DialogMessage dialogMessageObject, boolean sendEmail, boolean isInitialCreationOfTicket, NSArray closedChildTickets, boolean overrideRecipients, EmailRecipientSettings emailRecipientsOverride) {
	  try {
	    // Save changes to database:
	    _logger.debug("TicketModificationHandler.saveChanges(): Saving changes to ec: " + _ec + "...");
	    // Everything set above is written in this single save.
	    MDSDatabaseUtils.saveChangesToDatabase(_ec);
	    // Invalidated so later reads fetch the stored state rather than cached values.
	    MDSDatabaseUtils.invalidateObject(_aJobTicket);
	    dialogMessageObject.appendMessage("Ticket " + _aJobTicket.jobTicketId() + " was saved successfully.", 1, false);
	    
	    // If the ticket was setup so it should be e-mailed, perform actual e-mailing:
	    if (sendEmail) {
		    EmailResults emailResults = _aJobTicket.sendEmail(_currentTech, overrideRecipients, emailRecipientsOverride);
		    emailResults.addResultsToDialogMessage(dialogMessageObject);
	    }
	    
	    if (!isInitialCreationOfTicket) {
	    	// Requires the snapshot; without it this line throws, and the catch below reports the
	    	// error after the ticket has already been saved.
	    	JobTicket.ResponsibleParty oldResponsibleParty = (JobTicket.ResponsibleParty) _prevValuesDict.objectForKey(RESPONSIBLE_PARTY_KEY);
			JobTicket.ResponsibleParty newResponsibleParty = _aJobTicket.responsibleParty();
			
	    	// A change of responsible party sends either a reassignment mail or an escalation
	    	// mail, never both. Escalated tickets get only the escalation mail.
	    	if (!oldResponsibleParty.equals(newResponsibleParty) && !_aJobTicket.isEscalated()) {
	    		// Responsible Party changed: send Re-Assigned E-Mail:
				ReassignedEmailMessageDescriptor descriptor = new ReassignedEmailMessageDescriptor(_aJobTicket, _currentTech, oldResponsibleParty, newResponsibleParty);
				EmailResults reassignmentEmailResults = EmailMessageController.sendMessagesForDescriptor(descriptor, _aJobTicket.preference());
				
				NSArray recipients = reassignmentEmailResults.toRecipients();
		        if (!MDSUtils.isEmptyOrNullArray(recipients)) {
		        	dialogMessageObject.appendMessage("<br><br>An E-Mail was sent to " + EmailUtils.recipientNamesToHtmlString(recipients, _PERSONAL_NAME_ONLY) + " to notify of ticket reassignment.",
		        									  1, false);
		        }
	    	} else if (!oldResponsibleParty.equals(newResponsibleParty) && _aJobTicket.isEscalated()) {
	    		// Responsible Party was escalated: send Escalation E-Mail:
	    		EscalationEmailMessageDescriptor descriptor = new EscalationEmailMessageDescriptor(_aJobTicket, oldResponsibleParty, newResponsibleParty);
	    		EmailResults escalationEmailResults = EmailMessageController.sendMessagesForDescriptor(descriptor, _aJobTicket.preference());
	    		
	    		NSArray recipients = escalationEmailResults.toRecipients();
	    		if (!MDSUtils.isEmptyOrNullArray(recipients)) {
	    			dialogMessageObject.appendMessage("<br><br>An E-Mail was sent to " + EmailUtils.recipientNamesToHtmlString(recipients, _PERSONAL_NAME_ONLY) + " to notify of ticket escalation.",
	    											  1, false);
	    		}
	    	}
	    }
	    
	    // If there were child tickets which got closed, make note of that:
	    if (!MDSUtils.isEmptyOrNullArray(closedChildTickets)) {
	    	// Child tickets closed along with the parent each get their own mail after the parent
	    	// is saved.
	    	for (Enumeration ticketsEnum = closedChildTickets.objectEnumerator(); ticketsEnum.hasMoreElements();) {
	    		JobTicket aChildTicket = (JobTicket) ticketsEnum.nextElement();
	    		
	    		dialogMessageObject.appendMessage("<br><br>Closed child ticket " + aChildTicket.jobTicketId() + ":", 1, false);
	    		EmailResults emailResults = aChildTicket.sendEmail(_currentTech);
	    		emailResults.addResultsToDialogMessage(dialogMessageObject);
	    	}
	    }
      
		// Cleared after the mails are sent, so the next save is not treated as an escalation.
		_aJobTicket.setIsEscalated(false);
	    // Refreshes the snapshot so the next edit in this handler is compared against what was
	    // just saved.
	    updatePrevValuesDict();
	  } catch (Exception ex) {
		  _logger.error("ERROR while saving ticket: " + ex, ex);
	      dialogMessageObject.displayErrorMessage("There was a problem saving ticket " + (_aJobTicket == null ? "null" : "" + _aJobTicket.jobTicketId()) + ": " + MDSUtils.escapeHTML(ex.toString()));
	  }
	} // end public void saveChanges()
	
	public static class NoTechTicketDeleteException extends TicketModificationException {
		public NoTechTicketDeleteException(String msgForDialogMessageObj) { super(msgForDialogMessageObj); }
	}
	
	public void deleteTicket(DialogMessage dialogMessageObject) throws NoTechTicketDeleteException {
		try {
			// Only an explicit 1 allows deletion, so a null setting means no permission.
			// _currentTech must be non-null. The exception is thrown inside the try, so the catch
			// below reports it in the dialog at level 3.
			if (!new Integer(1).equals(_currentTech.allowTechTicketDelete())) {
				throw new NoTechTicketDeleteException("Sorry, you do not have permission to delete tickets.");
			}
			
			// The ticket is only flagged as deleted; the row stays.
			_aJobTicket.setDeleted(new Integer(1));

			// Un-reference any child ticket (if any) and delete any
			// associated survey response object:
			if (_aJobTicket.childTickets() != null) {
				// Each child is detached on both sides, so no child keeps pointing at the deleted
				// parent.
				for (Enumeration enumerator = new NSArray(_aJobTicket.childTickets()).objectEnumerator(); enumerator.hasMoreElements();) {
					JobTicket aChildTicket = (JobTicket) enumerator.nextElement();
					_aJobTicket.removeObjectFromPropertyWithKey(aChildTicket, "childTickets");
					aChildTicket.setParent(null);
				}
			}
			if (_aJobTicket.surveyResponse() != null) { _aJobTicket.surveyResponse().setDeleted(new Integer(1)); }

			// Add change history entry to reflect ticket deletion:
	    	TicketHistoryCreator historyCreator = new TicketHistoryCreator(_ec, _prevValuesDict, _aJobTicket, _aJobTicket.techBusinessZone().dateTimeFormatter(), _currentTech);
	    	// Uses the snapshot, so updatePrevValuesDict() must have run first.
	    	historyCreator.makeDeleteTicketHistoryEntry();
	    	
			// Save changes to database:
	    	MDSDatabaseUtils.saveChangesToDatabase(_ec);
	    	MDSDatabaseUtils.invalidateObject(_aJobTicket);
	    	dialogMessageObject.appendMessage("The ticket was deleted successfully.", 1, false);
	    	
	    	// Send separate deletion confirmation E-Mail if necessary:
	    	if (new Integer(1).equals(_aJobTicket.preference().emailDeleteConfirmation())) {
	    		EmailResults emailResults = EmailMessageController.sendMessagesForDescriptor(new DeleteToTechOnlyEmailMessageDescriptor(_aJobTicket, _currentTech), _aJobTicket.preference());
	    		emailResults.addResultsToDialogMessage(dialogMessageObject);
	    	} 
		} catch (Exception ex) {
			_logger.error("Problem deleting ticket " + ex);
			dialogMessageObject.appendMessage("There was a problem deleting the ticket: " + MDSUtils.beautifiedMessageForThrowable(ex), 3, false);
		}
	} // end public void deleteTicket()
	
	
	public static class TicketDetailNotProvidedException extends TicketModificationException {
		public TicketDetailNotProvidedException(String msgForDialogMessageObj) { super(msgForDialogMessageObj); }
	}
	public static class AssetInfoNotProvidedException extends TicketModificationException {
		public AssetInfoNotProvidedException(String msgForDialogMessageObj) { super(msgForDialogMessageObj); }
	}
	public static class ClientInfoNotProvidedException extends TicketModificationException {
		public ClientInfoNotProvidedException(String msgForDialogMessageObj) { super(msgForDialogMessageObj); }
	}
	
	/**
	 * Checks run in order and stop at the first missing value. ticketClientRequired must be
	 * non-null because equals is called on it.
	 */
	public void checkForRequiredValues(TicketPermission ticketPermission, NSDictionary translationDict) throws TicketDetailNotProvidedException, AssetInfoNotProvidedException, ClientInfoNotProvidedException {
	  if (_aJobTicket.problemtype() == null) { throw new TicketDetailNotProvidedException("You must assign a Problem Type."); }
	  if ((_aJobTicket.problemtype() != null) && !_aJobTicket.problemtype().isLeafForClient(_aJobTicket.clientReporter(), _aJobTicket.location(), _aJobTicket.department(), false)) { throw new TicketDetailNotProvidedException("You must choose a sub-problem type."); }
	  if (_needsRoom()) { throw new TicketDetailNotProvidedException("You must supply a Room."); }
	  if (new Integer(1).equals(_aJobTicket.problemtype().descriptionRequired()) && (_aJobTicket.questionText() == null)) { throw new TicketDetailNotProvidedException("You must include a Problem Report."); }
	  if (_aJobTicket.clientReporter() == null && _aJobTicket.preference().ticketClientRequired().equals(new Integer(1))) { throw new ClientInfoNotProvidedException("You must assign a Client."); }
	  try {
	    // Permission-level required-field errors are rethrown as TicketDetailNotProvidedException,
	    // which keeps their message.
	    ticketPermission.validateRequiredFields(_currentTech, _aJobTicket, translationDict);
	  } catch (Permission.RequiredAttributeNotProvidedException e) {
	    throw new TicketDetailNotProvidedException(e.getMessage());
	  }
	}
	
	/**
	 * Determines whether the current client tech has permissions to edit the ticket passed in.
	 * This decision is based upon the permission setting (1 means allow tech to edit others')
	 * and the currently logged in tech compared to this ticket's client tech.
	 * @param currentTech The current tech who is logged in.
	 * @param aJobTicket The Ticket being edited.
	 * @return different than the value of tech.editothersTickets() under certain circumstances as
	 * outlined above.
	 */
	public static boolean techHasEditPermissions(Tech currentTech, JobTicket aJobTicket) {
		// True for an admin, for any tech on an unassigned ticket, for a tech allowed to edit
		// others' tickets, or for the ticket's own tech. editOthersTickets must be non-null unless
		// an earlier condition is already true.
		return currentTech.isAdmin() || (!aJobTicket.isAssigned() || (currentTech.editOthersTickets().intValue() == 1)) || (MDSUtils.eoEqualsEo(aJobTicket.clientTech(),currentTech));
	}
	
	private boolean _needsRoom() {
		Preference preference = _aJobTicket.preference();
		// Only an explicit 0 turns rooms off, so a null setting counts as rooms enabled. A room is
		// demanded only when requireRoom is exactly 1.
		boolean useRooms = !new Integer(0).equals(preference.useRooms());
		
		return useRooms && new Integer(1).equals(preference.requireRoom()) && (_aJobTicket.room() == null);
	}
	
	private boolean _techPerformedIllegalStatusChange() {
		// Illegal only when all three hold: the tech is not an admin, the status differs from the
		// snapshot, and the tech may not edit this ticket.
		return (!_currentTech.isAdmin() &&   											  // current tech is not admin?
				!_aJobTicket.statustype().equals(_prevValuesDict.objectForKey(STATUS_KEY)) && // status is being changed?
				!techHasEditPermissions(_currentTech, _aJobTicket));					  // tech lacks an editOthersTickets permission?
	}
	
	public static final String SCHEDULED_WORK_TIME_KEY = "scheduledWorkTime";
	public static final String STATUS_KEY = "status";
	public static final String PRIORITY_KEY = "priority";
	public static final String DUE_DATE_KEY = "dueDate";
	public static final String TECH_KEY = "tech";
	public static final String TECH_GROUP_KEY = "techGroup";
	public static final String RESPONSIBLE_PARTY_KEY = "responsibleParty";
	public static final String CUSTOM_FIELDS_KEY = "customFields";
	public static final String TECH_GROUP_LEVEL_KEY = "techGroupLevel";
	public static final String PROBLEM_TYPE_KEY = "problemType";
	
	/** Show only the personal names of e-mail recipients in dialog messages. */
	private static final boolean _PERSONAL_NAME_ONLY = true;
	
	/** Internal dictionary used to keep track of the prior values for some of the job ticket's attributes */
	private NSMutableDictionary _prevValuesDict;
	
	private void _setCloseDateValue() {
		// The close date is set only when the ticket enters a closed status. A ticket that stays
		// closed keeps its original close date, and any non-closed status clears it.
		if (_aJobTicket.statustype().isClosedStatusType() && (_aJobTicket.statustype() != _prevValuesDict.objectForKey(STATUS_KEY))) { _aJobTicket.setCloseDateAndSurveyEligibility(); }
		else if (!_aJobTicket.statustype().isClosedStatusType())  { _aJobTicket.setCloseDate(null); }
	}
	
	/**
	 * Falls back to the problem type's lead tech only when the ticket has neither a tech nor a
	 * tech group. The lead tech must be non-null because its name goes into the message.
	 */
	private void _assignTicketToLeadTechIfNecessary(DialogMessage dialogMessageObject) {
		if (_aJobTicket.problemtype() == null) { return; }
		
		if ((_aJobTicket.clientTech() == null) && (_aJobTicket.problemtype().techgroup() == null)) {
			Tech leadTech = _aJobTicket.leadTech();
			_aJobTicket.setClientTech(leadTech);

			String assignedToLeadTechMessage = "There is no tech group for problem type \"" + _aJobTicket.problemtype().problemTypeName() +
											   ".\" Assigned the ticket to " + leadTech.fullName() + " (the lead technician for this problem type).<br><br>";
			dialogMessageObject.appendMessage(assignedToLeadTechMessage, 1, false);
	    }
	}
	
	private void _performNewTicketUpdating(TechNote initialTechNote) {
		_aJobTicket.setDepartmentFromAssetOrClient();
		_setInitialServiceTimeEnabledFlag();
		
		TechGroup techGroup = null;
		if (_aJobTicket.problemtype() != null) { techGroup = _aJobTicket.problemtype().techgroup(); }

		// Initialize E-Mail recipient settings based on first tech group:
		if (techGroup != null) {
	        // E-mail flags on a new ticket are copied from level one of its tech group. Without a
	        // level one they keep their current values and only an error is logged.
	        TechGroupLevel levelOne = techGroup.levelOne();
	        if (levelOne == null) {
	          _logger.error("ERROR: No Level 1 defined for tech group '" + techGroup.name() + "'. Unable to initialize with e-mail recipient settings.");
	        }
	        else {
	          _aJobTicket.setTechGroupLevel(levelOne);
	          _aJobTicket.setSendClientEmail(levelOne.sendClientEmail());
	          _aJobTicket.setSendTechEmail(levelOne.sendTechEmail());
	          _aJobTicket.setSendLevelTechEmail(levelOne.sendLevelTechEmail());
	          _aJobTicket.setSendGroupMgrEmail(levelOne.sendGroupMgrEmail());
	        }
		}

		// A ticket created already closed is given to the creating tech and closed immediately.
		// Otherwise assignJob() runs only when no tech was chosen.
		if (MDSUtils.eoEqualsEo(_aJobTicket.statustype(), _aJobTicket.preference().statusTypeClosed())) {
			_aJobTicket.setClientTech(_currentTech);
			_aJobTicket.setCloseDateAndSurveyEligibility();
		}
		else if (_aJobTicket.clientTech() == null) {
			_aJobTicket.assignJob();
		}
		
		_aJobTicket.setLastReminderDate(new NSTimestamp());
		_aJobTicket.updateTaxRates();
			
		if (initialTechNote != null) {
			// If there was a tech note entered but it had no note text and no billing time, ignore it by
			//   deleting it from the editing context...
			if (MDSUtils.isEmptyOrNullString(initialTechNote.noteText()) && (initialTechNote.billingMinutes().intValue() == 0)) {
				_ec.deleteObject(initialTechNote);
			}
			else {
				initialTechNote.updateNoteCost();
				_aJobTicket.setAndLogFirstResponseDate(new NSTimestamp());
				// If the ticket was assigned to someone other than the note's tech, set the updated flag:
				if (!initialTechNote.clientTech().equals(_aJobTicket.clientTech()) || (_aJobTicket.clientTech() == null)) {
					_aJobTicket.setUpdatedFlag(new Integer(1));
				}
			}
		}
	}

	/**
	 * Applies only to non-admins without reassign permission. If the tech group level changed, the
	 * tech change is not checked. Otherwise the change is illegal when a tech is removed, or when
	 * the ticket moves to a tech other than the previous one and other than the current tech.
	 * Example: previous tech A, current tech B. Assigning to B is allowed; assigning to C is
	 * illegal.
	 */
	private boolean _techPerformedIllegalTicketReassignment() {
		if (!_currentTech.isAdmin() && !this._allowTechReassign()) {
			Tech prevTech = (Tech) _prevValuesDict.objectForKey(TECH_KEY);
			
	        // Make sure the ticket was not assigned to any level but the current level before we check the tech
	        TechGroupLevel prevLevel = (TechGroupLevel) _prevValuesDict.objectForKey(TECH_GROUP_LEVEL_KEY);
	        TechGroupLevel currentLevel = _aJobTicket.techGroupLevel();
	       
			if (!MDSUtils.eoEqualsEo(prevLevel,currentLevel)) { return false; }
			
			return ((_aJobTicket.clientTech() == null && prevTech != null) ||
					(_aJobTicket.clientTech() != null &&
							 !_aJobTicket.clientTech().equals(prevTech) &&
							 !MDSUtils.eoEqualsEo(_aJobTicket.clientTech(), _currentTech)));			
		}
		
		return false;
	}
	
	private void _resetStatusNotificationDatesIfDueDateChanged() {
        // Hours are converted to milliseconds, with the long cast keeping the product from
        // overflowing int. Example: statusYellow 24 gives 24 × 3600 × 1000 = 86,400,000 ms.
        long reminderIntervalYellow = _aJobTicket.preference().statusYellow().intValue() * ((long) 3600) * 1000;
        long reminderIntervalRed = _aJobTicket.preference().statusRed().intValue() * ((long) 3600) * 1000;
        long currentTime = new NSTimestamp().getTime();
        long cutOffTime = currentTime + reminderIntervalYellow;
        // This runs on every pre-save, not only when the due date changed. A due date beyond now
        // plus the interval clears the notification date, so that reminder can fire again. dueDate
        // must be non-null.
        if (cutOffTime < _aJobTicket.dueDate().getTime()) { _aJobTicket.setStatusYellowNotificationDate(null); }

        cutOffTime = currentTime + reminderIntervalRed;
        if (cutOffTime < _aJobTicket.dueDate().getTime()) { _aJobTicket.setStatusRedNotificationDate(null); }
	}
	
	/**
     * @return <code>true</code> if permission to re-assign tickets to other techs is available, false otherwise.
     */
    private boolean _allowTechReassign() { return (_currentTech.allowTechReassign().intValue() == 1); }
    
	private void _setInitialServiceTimeEnabledFlag() {
		// Service time is enabled (1) only when the ticket has a location with time blocks and
		// service time enabled. Every other case, including no location, sets 0.
		if (_aJobTicket.location() == null || !_aJobTicket.location().hasTimeBlocksAndServiceTimeEnabled()) {
			_aJobTicket.setServiceTimeEnabled(new Integer(0));
		}
		else { _aJobTicket.setServiceTimeEnabled(new Integer(1)); }
		
	}
} // end public class TicketModificationHandler
