package com.bravelin.whd;

import com.bravelin.util.DictionaryDataAttributeUtils;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;

public class TaskElement extends MDSGenericRecord {
	/**
	 * True from insertion until the first validateForSave that passes, so callers can tell an
	 * element that has never been saved.
	 */
	private boolean _isNew = false;
	
	/**
	 * Sets defaults for a newly inserted, unsaved object
	 */
	public void awakeFromInsertion(EOEditingContext ec) {
		super.awakeFromInsertion(ec);
		// Starting at 0 keeps the new element listed by Task.visibleTaskElements.
		setDeleted(new Integer(0));
		this._isNew = true;
	}

	public void validateForSave() {
		super.validateForSave();
		// Writes the customFieldsDict contents back into the customFields data before saving.
		DictionaryDataAttributeUtils.updateDictionaryData(this, "customFields", "customFieldsDict", _dataSnapshots);
		// Cleared only after the superclass validation succeeds; a failed validation leaves the
		// flag true.
		this._isNew = false;
	}
	
	public boolean isNew() {
		return this._isNew;
	}

	public void updateFromSnapshot(NSDictionary snapshot) {
		super.updateFromSnapshot(snapshot);
		// Rebuilt from the refreshed customFields data on the next customFieldsDict() call.
		_customFieldsDict = null;
	}
	
	public String subject() {
		return (String)storedValueForKey("subject");
	}
	public void setSubject(String value) {
		takeStoredValueForKey(value, "subject");
	}
	public String problemDetail() {
		return (String)storedValueForKey("problemDetail");
	}
	public void setProblemDetail(String value) {
		takeStoredValueForKey(value, "problemDetail");
	}
	public String assetNumber() {
		return (String)storedValueForKey("assetNumber");
	}
	public void setAssetNumber(String value) {
		takeStoredValueForKey(value, "assetNumber");
	}
	public Room room() {
		return (Room)storedValueForKey("room");
	}
	public void setRoom(Room value) {
		takeStoredValueForKey(value, "room");
	}
	public Location location() {
		return (Location)storedValueForKey("location");
	}
	public void setLocation(Location value) {
		takeStoredValueForKey(value, "location");
	}
	public Tech tech() {
		return (Tech)storedValueForKey("tech");
	}
	public void setTech(Tech value) {
		takeStoredValueForKey(value, "tech");
	}
	public ProblemType problemtype() {
		return (ProblemType)storedValueForKey("problemtype");
	}
	public void setProblemtype(ProblemType value) {
		takeStoredValueForKey(value, "problemtype");
	}
	public Task task() {
		return (Task)storedValueForKey("task");
	}
	public void setTask(Task value) {
		takeStoredValueForKey(value, "task");
	}
	
	public String subjectAndDetail() {
		// A null subject or detail appears as "null" in the result.
		return subject() + ": " + problemDetail();
	}

    public Number deleted() {
        return (Number)storedValueForKey("deleted");
    }
    public void setDeleted(Number value) {
        takeStoredValueForKey(value, "deleted");
    }

	public Department department() {
		return (Department)storedValueForKey("department");
	}
	public PriorityType prioritytype() {
		return (PriorityType)storedValueForKey("prioritytype");
	}
	/** 0 opens the next element's ticket together with this one's; otherwise the next waits for statusTypes. */
	public Number nextElementOption() {
		return (Number)storedValueForKey("nextElementOption");
	}
	/** The statuses that complete this element's ticket and start the next element. */
	public NSArray statusTypes() {
		return (NSArray)storedValueForKey("statusTypes");
	}

	/** The visible element after this one in its task, or null for the last one. */
	public TaskElement getNextElement() {
		NSArray elements = task().visibleTaskElements();
		int index = elements.indexOfObject(this);
		return (index >= 0 && index + 1 < elements.count()) ? (TaskElement)elements.objectAtIndex(index + 1) : null;
	}

	/** Creates this element's ticket for the client, run by the task's tech. */
	public void createTicket(Client aClient) {
		task().createTicketForTaskElement(this, aClient, task().tech());
	}

	// Ticket custom field values, keyed by definition id, stored as data in customFields
	private transient NSMutableDictionary _customFieldsDict = null;
	private transient NSMutableDictionary _dataSnapshots = new NSMutableDictionary();

	public void setCustomFieldsDict(NSMutableDictionary dict) {
		_customFieldsDict = dict;
	}

	public NSMutableDictionary customFieldsDict() {
		_customFieldsDict = DictionaryDataAttributeUtils.updatedDataDictionary(this, "customFields", _customFieldsDict, _dataSnapshots);
		return _customFieldsDict;
	}
}
