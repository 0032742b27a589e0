/*
 * Holds a stored set of ticket changes, turns them into a text summary for a selector, and applies
 * them to a list of tickets. Custom field values live in the customFields data attribute and are
 * handled through a mutable dictionary cached in a transient field. That dictionary is refreshed
 * on each customFieldsDict() call, written back in validateForSave and dropped on
 * updateFromSnapshot. applyChangesToObjects drives the run: it checks a stop flag and reports
 * progress, then calls _applyChangesToTicket for each ticket and gathers per-ticket outcomes into
 * one dialog message, even when the run is aborted.
 */
package com.bravelin.whd;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.DictionaryDataAttributeUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.TicketModificationHandler;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Stored template of changes for a batch of tickets, or, with isQuickTicket 1, for the single
 * ticket a quick ticket is run on. Its to-one keys carry the JobTicket key names; a null value
 * leaves that field of the tickets unchanged. Its tech note and attachments are copied onto every
 * ticket.
 */
public class TicketBulkAction extends MDSGenericRecord implements BulkAction {

	/** logging support */
	private static final Logger _logger = LoggerUtils.getLogger(TicketBulkAction.class);

	/** The JobTicket keys this action can set, in the order they are applied. */
	private static final NSArray _TICKET_KEYS = new NSArray(new String[] { "problemtype", "location", "room", "department",
			"clientReporter", "statustype", "prioritytype", "clientTech", "billingRate" });

	public void validateForSave() {
		super.validateForSave();
		// Writes the customFieldsDict contents back into the customFields data before saving.
		DictionaryDataAttributeUtils.updateDictionaryData(this, "customFields", "customFieldsDict", _dataSnapshots);
	}

	public void updateFromSnapshot(NSDictionary snapshot) {
		super.updateFromSnapshot(snapshot);
		// Drops the cached dictionary, so the next customFieldsDict() call rebuilds it from the
		// refreshed customFields data instead of returning values from before the refresh.
		_customFieldsDict = null;
	}

	public String name() {
		return (String) storedValueForKey("name");
	}

	public void setName(String value) {
		takeStoredValueForKey(value, "name");
	}

	public Number isForOneTimeUse() {
		return (Number) storedValueForKey("isForOneTimeUse");
	}

	public void setIsForOneTimeUse(Number value) {
		takeStoredValueForKey(value, "isForOneTimeUse");
	}

	public Number isQuickTicket() {
		return (Number) storedValueForKey("isQuickTicket");
	}

	public void setIsQuickTicket(Number value) {
		takeStoredValueForKey(value, "isQuickTicket");
	}

	public Number allTechs() {
		return (Number) storedValueForKey("allTechs");
	}

	public void setAllTechs(Number value) {
		takeStoredValueForKey(value, "allTechs");
	}

	/** True when allTechs is 1, i.e. every tech may run this action. */
	public boolean isShared() {
		// A null allTechs gives false, as does any Number that is not an Integer, since
		// Integer.equals compares only with Integer instances.
		return Integer.valueOf(1).equals(allTechs());
	}

	/** The name, with a '*' suffix when the action is shared. */
	public String nameForDropdown() {
		// Appending the char gives, for example, "Reset*" for a shared action named "Reset".
		return isShared() ? name() + '*' : name();
	}

	public Tech bulkActionCreator() {
		return (Tech) storedValueForKey("bulkActionCreator");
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

	public ProblemType problemtype() {
		return (ProblemType) storedValueForKey("problemtype");
	}

	public void setProblemtype(ProblemType value) {
		takeStoredValueForKey(value, "problemtype");
	}

	public Location location() {
		return (Location) storedValueForKey("location");
	}

	public void setLocation(Location value) {
		takeStoredValueForKey(value, "location");
	}

	public String room() {
		return (String) storedValueForKey("room");
	}

	public void setRoom(String value) {
		takeStoredValueForKey(value, "room");
	}

	public Department department() {
		return (Department) storedValueForKey("department");
	}

	public void setDepartment(Department value) {
		takeStoredValueForKey(value, "department");
	}

	public Client clientReporter() {
		return (Client) storedValueForKey("clientReporter");
	}

	public void setClientReporter(Client value) {
		takeStoredValueForKey(value, "clientReporter");
	}

	public StatusType statustype() {
		return (StatusType) storedValueForKey("statustype");
	}

	public void setStatustype(StatusType value) {
		takeStoredValueForKey(value, "statustype");
	}

	public PriorityType prioritytype() {
		return (PriorityType) storedValueForKey("prioritytype");
	}

	public void setPrioritytype(PriorityType value) {
		takeStoredValueForKey(value, "prioritytype");
	}

	public Tech clientTech() {
		return (Tech) storedValueForKey("clientTech");
	}

	public void setClientTech(Tech value) {
		takeStoredValueForKey(value, "clientTech");
	}

	public BillingRate billingRate() {
		return (BillingRate) storedValueForKey("billingRate");
	}

	public void setBillingRate(BillingRate value) {
		takeStoredValueForKey(value, "billingRate");
	}

	/** The hot ticket the tickets are linked under as children. */
	public JobTicket parent() {
		return (JobTicket) storedValueForKey("parent");
	}

	public void setParent(JobTicket value) {
		takeStoredValueForKey(value, "parent");
	}

	/** The note added to every ticket; it is ignored while its text is empty. */
	public TechNote techNote() {
		return (TechNote) storedValueForKey("techNote");
	}

	public void setTechNote(TechNote value) {
		takeStoredValueForKey(value, "techNote");
	}

	public NSArray ticketAttachments() {
		return (NSArray) storedValueForKey("ticketAttachments");
	}

	public void addToTicketAttachments(TicketAttachment object) {
		includeObjectIntoPropertyWithKey(object, "ticketAttachments");
	}

	// Handle the data stored in the customFields dict
	// ------------------------------------------------------------------
	private transient NSMutableDictionary _customFieldsDict = null;
	/**
	 * The same dictionary is handed to both DictionaryDataAttributeUtils calls, in
	 * customFieldsDict() and in validateForSave, so what one records the other can see.
	 */
	private transient NSMutableDictionary _dataSnapshots = new NSMutableDictionary();

	public void setCustomFieldsDict(NSMutableDictionary dict) {
		_customFieldsDict = dict;
	}

	public NSMutableDictionary customFieldsDict() {
		// Each call passes the current cache through the utility and keeps whatever it returns, so
		// other code should read custom fields through this method rather than through the field.
		_customFieldsDict = DictionaryDataAttributeUtils.updatedDataDictionary(this, "customFields", _customFieldsDict, _dataSnapshots);
		return _customFieldsDict;
	}

	public NSData customFields() {
		return (NSData) storedValueForKey("customFields");
	}

	public void setCustomFields(NSData value) {
		takeStoredValueForKey(value, "customFields");
	}

	// isNew flag
	// ------------------------------------------------------------------
	private boolean _isNew = false;

	public boolean isNew() {
		return _isNew;
	}

	public void setIsNew(boolean value) {
		_isNew = value;
	}

	/** A ticket bulk action is never the "New ..." entry of a selector. */
	public boolean isPlaceHolderForNewBulkAction() {
		return false;
	}

	private boolean _hasNoteText() {
		// A note whose text is null or empty counts as no note, so it is neither described nor
		// copied onto tickets.
		return techNote() != null && !MDSUtils.isEmptyOrNullString(techNote().noteText());
	}

	/**
	 * Returns a string listing the changes this action makes; each entry starts with the two
	 * characters backslash and n, as the selector's JavaScript expects.
	 */
	public String descriptionOfChanges(Preference preference, Tech currentTech, NSDictionary translationDict) {
		// An action with no values set returns an empty string.
		String changesStr = "";
		try {
			if (problemtype() != null) {
				changesStr += "\\n  - Problem Type: " + problemtype().detailDisplayName();
			}
			if (location() != null) {
				changesStr += "\\n  - " + translationDict.objectForKey("lbl.location") + ": " + location().locationName();
			}
			if (room() != null) {
				changesStr += "\\n  - " + translationDict.objectForKey("lbl.room") + ": " + room();
			}
			if (department() != null) {
				changesStr += "\\n  - " + translationDict.objectForKey("lbl.department") + ": " + department().name();
			}
			if (clientReporter() != null) {
				changesStr += "\\n  - Client: " + clientReporter().fullName();
			}
			if (statustype() != null) {
				changesStr += "\\n  - Status: " + statustype().statusTypeName();
			}
			if (prioritytype() != null) {
				changesStr += "\\n  - Priority: " + prioritytype().priorityTypeName();
			}
			if (clientTech() != null) {
				changesStr += "\\n  - Tech: " + clientTech().fullName();
			}
			if (billingRate() != null) {
				changesStr += "\\n  - Billing Rate: " + billingRate().rateName();
			}
			if (parent() != null) {
				changesStr += "\\n  - Link to Ticket: " + parent().jobTicketId();
			}
			changesStr += _customFieldChangesToStr(preference, currentTech);
			if (_hasNoteText()) {
				changesStr += "\\n  - Note: " + techNote().noteText();
			}
			if (!MDSUtils.isEmptyOrNullArray(ticketAttachments())) {
				changesStr += "\\n  - Attachments: " + ((NSArray) ticketAttachments().valueForKey("fileName")).componentsJoinedByString(", ");
			}
		} catch (Exception e) {
			// Any exception discards the entries built so far; the whole description is replaced
			// by one fallback entry.
			_logger.warn("Unable to build description of bulk action due to the following error:", e);
			changesStr = "\\n\\n  [Unable to obtain description of bulk action - see log for details]";
		}
		return changesStr;
	}

	private String _customFieldChangesToStr(Preference preference, Tech currentTech) {
		String changesStr = "";
		NSDictionary customFieldsDict = customFieldsDict();
		// Entries follow the definitions' sorted order for the preference and the ticket type; the
		// dictionary is keyed by definition id.
		Enumeration cfEnum = CustomFieldUtils.sortedCustomFieldDefsForPreferenceAndType(preference, CustomField.TICKET_TYPE).objectEnumerator();
		while (cfEnum.hasMoreElements()) {
			CustomFieldDefinition aDef = (CustomFieldDefinition) cfEnum.nextElement();
			Object customFieldValue = customFieldsDict.objectForKey(aDef.id());
			if (customFieldValue != null) {
				if (aDef.isEditableForUser(currentTech)) {
					changesStr += "\\n  - " + aDef.label() + ": " + customFieldValue;
				} else {
					// The field is still listed, but without its value, because
					// _applyChangesToTicket skips fields the current tech cannot edit.
					changesStr += "\\n  - " + aDef.label() + ": [not editable by techs]";
				}
			}
		}
		return changesStr;
	}

	/**
	 * Applies this action to each ticket in turn. A saved ticket is checked, updated and saved
	 * through a TicketModificationHandler, which also writes its history and sends its e-mail. A
	 * ticket not saved yet (a quick ticket run on a new ticket) only receives the changes; they are
	 * passed up to the outermost editing context, from which the ticket page saves the ticket.
	 */
	public void applyChangesToObjects(EOEditingContext ec, DialogMessage dialogMessageObject, MDSProgressStatus progressStatus,
			NSArray ticketsForBulkAction, Tech localCurrentTech, Preference localPreference, NSDictionary translationDict,
			NSDictionary flags) throws BulkActionAbortedException {

		dialogMessageObject.clearMessage();
		progressStatus.currentCount = 0;
		// stopCount is the total, so progress reads currentCount out of stopCount.
		progressStatus.stopCount = ticketsForBulkAction.count();

		NSMutableArray ticketsChanged = new NSMutableArray();
		NSMutableArray warningStrings = new NSMutableArray();
		NSMutableArray errorStrings = new NSMutableArray();
		int ticketCount = ticketsForBulkAction.count();

		try {
			Enumeration ticketsEnum = ticketsForBulkAction.objectEnumerator();
			while (ticketsEnum.hasMoreElements()) {
				JobTicket aTicket = (JobTicket) ticketsEnum.nextElement();
				// Computed before the stop check, so an abort message can name the ticket that was
				// not attempted, e.g. "ticket 57" or "new ticket".
				String ticketName = aTicket.isNew() ? "New ticket" : "Ticket " + aTicket.jobTicketId();

				// Checked before each ticket, so a ticket already in progress always finishes. A
				// missing key counts as no stop request. With a stop after three tickets, the
				// message reads "terminated after 3 tickets." The finally block still reports
				// those three.
				if (Boolean.TRUE.equals(flags.objectForKey("stopFlag"))) {
					throw new BulkActionAbortedException("Performing of bulk action '" + name() + "' terminated after "
							+ progressStatus.currentCount + " ticket" + (progressStatus.currentCount == 1 ? "" : "s") + "."
							+ " Termination occurred before attempting to change " + ticketName.toLowerCase() + ".");
				}
				// Incremented before the work, so the first ticket shows "Applying changes to 1 of
				// 5 tickets...".
				progressStatus.currentCount++;
				progressStatus.setStatusString("Applying changes to " + progressStatus.currentCount + " of " + ticketCount + " tickets...");

				// A fresh message per ticket keeps one ticket's outcome from carrying over to the
				// next.
				DialogMessage tempDialogMessage = new DialogMessage();
				try {
					if (aTicket.isNew()) {
						_applyChangesToTicket(ec, aTicket, localCurrentTech);
						EOEditingContext curEc = ec;
						// Saves each context into its parent and stops at the context whose parent
						// is not an editing context, which is left unsaved. With ec inside a page
						// context inside a session context, ec saves into the page context, the
						// page context saves into the session context, and the loop ends.
						while (curEc.parentObjectStore() instanceof EOEditingContext) {
							curEc.saveChanges();
							curEc = (EOEditingContext) curEc.parentObjectStore();
						}
					} else {
						// The handler is built and updatePrevValuesDict runs while the ticket
						// still holds its old values. Only then are the changes applied, followed
						// by the required-value check, pre-save updating and the save, in that
						// order.
						TicketModificationHandler handler = new TicketModificationHandler(ec, aTicket, localCurrentTech);
						handler.updatePrevValuesDict();
						_applyChangesToTicket(ec, aTicket, localCurrentTech);
						handler.checkForRequiredValues(localPreference.ticketPermission(), translationDict);
						NSArray closedChildTickets = handler.performPreSaveTicketUpdating(null, tempDialogMessage, false);
						handler.saveChanges(tempDialogMessage, true, false, closedChildTickets);
					}
				} catch (Exception e) {
					// Every exception is caught per ticket, so one failing ticket is reported and
					// the loop moves on to the next.
					_logger.error("Error while applying bulk action '" + name() + "' to " + ticketName + ": ", e);
					// Handler exceptions carry a message meant for the user and are shown as they
					// are; any other throwable goes through beautifiedMessageForThrowable.
					tempDialogMessage.displayErrorMessage(e instanceof TicketModificationHandler.TicketModificationException ? e.getMessage()
							: MDSUtils.beautifiedMessageForThrowable(e));
				}

				// Type 1 counts as changed and 2 as a warning; any other type is treated as an
				// error.
				switch (tempDialogMessage.messageType) {
					case 1:
						ticketsChanged.addObject(ticketName);
						break;
					case 2:
						warningStrings.addObject(ticketName + ":<br>" + tempDialogMessage.message);
						break;
					default:
						errorStrings.addObject(ticketName + ":<br>" + tempDialogMessage.message);
						// Discards this ticket's pending changes so they are not saved with the next one.
						ec.revert();
				}
			}
		} finally {
			// Runs even when the stop flag throws, so the user sees what was done before the
			// abort, and the exception then propagates.
			NSMutableArray allMessages = new NSMutableArray();
			int messageType = 1;
			// Past 20 tickets only the count is shown, e.g. "Changes were applied to 25 tickets.";
			// with 3 the ticket names are listed.
			if (ticketsChanged.count() > 20) {
				allMessages.addObject("Changes were applied to " + ticketsChanged.count() + " tickets.");
			} else if (ticketsChanged.count() > 0) {
				allMessages.addObject("Changes were applied to: " + MDSUtils.arrayToPrettyCommaSeparatedList(ticketsChanged) + ".");
			}
			if (errorStrings.count() > 0) {
				// Errors or warnings turn the summary into type 2; errors are listed before
				// warnings.
				messageType = 2;
				allMessages.addObject("Errors:<br>" + errorStrings.componentsJoinedByString("<br><br>"));
			}
			if (warningStrings.count() > 0) {
				messageType = 2;
				allMessages.addObject("Warnings:<br>" + warningStrings.componentsJoinedByString("<br><br>"));
			}
			dialogMessageObject.appendMessage(allMessages.componentsJoinedByString("<br><br>"), messageType, false);
		}
	}

	/** Sets this action's non-null values on the ticket, then adds its note and attachments. */
	private void _applyChangesToTicket(EOEditingContext ec, JobTicket aTicket, Tech currentTech) {
		Enumeration keyEnum = _TICKET_KEYS.objectEnumerator();
		while (keyEnum.hasMoreElements()) {
			String aKey = (String) keyEnum.nextElement();
			// Each key is read from this action by key-value coding under the same name the ticket
			// uses.
			Object value = valueForKey(aKey);
			if (value != null) {
				if (value instanceof EOEnterpriseObject) {
					// Related objects are moved into ec before being set, so the ticket only
					// points to objects in its own editing context; room is a plain string and is
					// set as it is.
					value = MDSUtils.localInstanceOfObject(ec, (EOEnterpriseObject) value);
				}
				aTicket.takeValueForKey(value, aKey);
			}
		}
		// Skips linking when the parent ticket is itself among the tickets, so a ticket is never
		// made its own child.
		if (parent() != null && !MDSUtils.eoEqualsEo(parent(), aTicket)) {
			aTicket.addObjectToBothSidesOfRelationshipWithKey(MDSUtils.localInstanceOfObject(ec, parent()), "parent");
		}

		NSDictionary customFieldsDict = customFieldsDict();
		Enumeration cfEnum = aTicket.customFieldHandler().customFieldsPaddedHeavy().objectEnumerator();
		while (cfEnum.hasMoreElements()) {
			CustomField aCustomField = (CustomField) cfEnum.nextElement();
			Object value = customFieldsDict.objectForKey(aCustomField.definition().id());
			// Only fields with a stored value that the current tech may edit are changed; others
			// keep the ticket's value.
			if (value != null && aCustomField.definition().isEditableForUser(currentTech)) {
				aCustomField.setValue(value);
			}
		}

		if (_hasNoteText()) {
			// Each ticket gets its own new note. Only the text and the hidden flag come from the
			// template; both dates are now, and the author is the tech running the action.
			TechNote aNote = new TechNote();
			ec.insertObject(aNote);
			aNote.setNoteText(techNote().noteText());
			aNote.setHidden(techNote().hidden());
			aNote.setDate(new NSTimestamp());
			aNote.setCreationDate(new NSTimestamp());
			aNote.setClientTech(currentTech);
			aTicket.addObjectToBothSidesOfRelationshipWithKey(aNote, "technotes");
		}

		if (ticketAttachments() != null) {
			Enumeration attachmentEnum = ticketAttachments().objectEnumerator();
			while (attachmentEnum.hasMoreElements()) {
				TicketAttachment anAttachment = (TicketAttachment) attachmentEnum.nextElement();
				// Each attachment is copied with its file data and a new upload date. Each copy
				// also adds a history entry to the ticket, e.g. "Attached report.pdf".
				TicketAttachment aCopy = new TicketAttachment();
				ec.insertObject(aCopy);
				aCopy.setFileName(anAttachment.fileName());
				aCopy.setFileData(anAttachment.fileData());
				aCopy.setUploadDate(new NSTimestamp());
				aCopy.addObjectToBothSidesOfRelationshipWithKey(aTicket, "jobticket");
				aTicket.createHistoryEntry(ec, "Attached " + anAttachment.fileName(), currentTech);
			}
		}
	}
}
