package com.bravelin.whd;

import com.webobjects.eocontrol.EOEditingContext;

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
		// Cleared only after the superclass validation succeeds; a failed validation leaves the
		// flag true.
		this._isNew = false;
	}
	
	public boolean isNew() {
		return this._isNew;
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
}
