/*
 * Describes a saved set of list columns for tickets, assets or clients, keeping the user's choices
 * as a property-list string. Static tables give, for each column set type, the rows of label, key
 * and optional condition that callers can offer, and two maps link column set types to custom
 * field types. dictionaryFromSelectionsString parses the stored string into a mutable dictionary
 * and setSelectionsStringFromDictionary writes one back, so edits to that dictionary reach the
 * record only after the second call. A plain new-record flag is raised on insertion and cleared
 * during save validation.
 */
package com.bravelin.whd;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSPropertyListSerialization;
import com.webobjects.foundation.NSValidation;

public class ColumnSet extends MDSGenericRecord {

	/**
	 * Column set types; each value is also the index into _columnSetTypeToCustomFieldTypeMap and
	 * picks a table in columnSelectionsArrayForType.
	 */
	public static final int TICKET_TYPE = 1;
	public static final int ASSET_TYPE = 2;
	public static final int CLIENT_TYPE = 3;
	
	/**
	 * Positions inside one selection row; every row has a label and a key, but only some rows have
	 * an entry at SELECTION_CONDITION_IDX, so reading it needs a row length check first.
	 */
	public static final int SELECTION_LABEL_IDX = 0;
	public static final int SELECTION_KEY_IDX = 1;
	public static final int SELECTION_CONDITION_IDX = 2;
	
	/**
	 * Kept in a plain field rather than through storedValueForKey, so it is not among the stored
	 * values; awakeFromInsertion sets it and validateForSave clears it.
	 */
	private boolean _isNew;
	
	/**
	 * Ticket columns in the order they are offered; some labels and every condition are
	 * brace-wrapped strings rather than plain text, and only rows with a third entry carry a
	 * condition.
	 */
	private static String[][] _ticketColumnSelections = new String[][] {
		{"Open Date", "jobDate"},
	    {"1st Response", "jobFirstResponseDate"},
	    {"1st Resp. Time", "jobFirstResponseTime"},
		{"Last Updated", "jobLastUpdate"},
		{"Time Since Update", "jobLastUpdateTime"},
		{"Scheduled Date", "jobScheduledDate"},
		{"Close Date", "jobCloseDate"},
		{"Status", "jobStatus"}, {"Priority", "jobPriority"},
		{"Alert Level", "jobAlertLevel"},
		{"Due Date", "jobDueDate"},
                {"Due Hours", "jobDueHours"},
		{"Open Time", "jobOpenTime"},
		{"Work Time", "jobTime"},
		{"Technician", "jobTech"},
		{"Tech Group", "jobTechGroup"},
		{"Escalation Level", "jobGroupLevel"},
		{"{session.translationDict.lbl.location}", "jobLocation"},
		{"{session.translationDict.lbl.room}", "jobRoom", "{(b)session.useRooms}"},
		{"Problem Type", "jobProblemType"},
		{"Models", "jobModel"},
		{"Asset Numbers", "jobAssetNumber"},
		{"Problem Report", "jobProblemReport"},
		{"Client", "jobClient"},
		{"Creator", "jobCreatedBy"},
		{"Client Phone", "jobClientPhone"},
		{"Client Address", "jobClientAddress"},
		{"PO Number", "jobPONumber"},
		{"Cost", "jobCost"},
		{"Latest Tech  Note", "jobLastTechNote"},
		{"Solution", "jobSolution"},
		{"{session.translationDict.lbl.department}", "jobDepartment", "{(b)session.useDepartments}"},
		{"Attachments", "jobAttachments"}
		};
		
	/**
	 * Asset columns, with the same row layout as the ticket table; the key strings use their own
	 * naming and are not shared with the ticket or client tables.
	 */
	private static String[][] _assetColumnSelections = new String[][] {
		{"Type", "typeColumn"},
		{"Model", "modelColumn"},
		{"Version", "versionColumn"},
		{"Status", "statusColumn"},
		{"Serial Number", "serialColumn"},
		{"IP Address", "ipColumn"},
        {"Network Name", "networkNameColumn"},
        {"MAC Address", "macAddressColumn"},
		{"{session.translationDict.lbl.location}", "locationColumn"},
		{"{session.translationDict.lbl.room}", "roomColumn", "{(b)session.useRooms}"},
		{"{session.translationDict.lbl.department}", "deptCol", "{(b)session.useDepartments}"},
		{"Client", "clientColumn"},
		{"Purchase Date", "purCol"},
        {"PO Number", "poNumberColumn"},
        {"Vendor", "vendorColumn"},
        {"Cost", "costColumn"},
        {"Install Count", "installCountColumn" },
        {"Install Avail", "installCountRemainingColumn"},
		{"Parents", "parentsColumn"},
		{"Children", "childrenColumn"},
		{"Audit Date", "auditDateColumn"},
		{"Service Contract", "servCol"},
		{"Contract Exp", "contractExpColumn"},
		{"Billing Rate", "billingRateColumn"},
		{"Notes", "notesColumn"},
		{"Warranty Exp", "warrantyExpColumn"},
		};
	
	/**
	 * Client columns, with the same row layout; the location, room and department rows reuse the
	 * label and condition strings of the other two tables.
	 */
	private static String[][] _clientColumnSelections = new String[][] {
		{"User Name", "userName"},
		{"E-Mail", "email"},
		{"Secondary E-Mail", "secondaryEmail"},
		{"{session.translationDict.lbl.location}", "location"},
		{"{session.translationDict.lbl.room}", "room", "{(b)session.useRooms}"},
		{"{session.translationDict.lbl.department}", "department", "{(b)session.useDepartments}"},
		{"Phone",  "phone"},
		{"Phone 2", "phone2"},
		{"Address", "address"},
		{"City", "city"},
		{"State", "state"},
		{"Zip", "zip"},
		{"Assets","assets"},
		{"LDAP Connection", "ldap"},
		{"Last Activity", "lastActivity"}
		};
		
	// Indexed by custom field type; 0 means no matching column set type
	private static int[] _customFieldTypeToColumnSetTypeMap = new int[] {
		0,
		ASSET_TYPE,
		CLIENT_TYPE,
		0,
		TICKET_TYPE,
		0,
		0,
		0
		};
	
	/**
	 * Indexed by column set type; index 0 has no type and holds null, so
	 * customFieldTypeForColumnSetType(0) returns null rather than throwing.
	 */
	private static Number[] _columnSetTypeToCustomFieldTypeMap = new Number[] {
		null,
		CustomField.TICKET_TYPE,
		CustomField.ASSET_TYPE,
		CustomField.CLIENT_TYPE
	};
	
	/**
	 * Reads the map by index: 4 gives TICKET_TYPE, 1 gives ASSET_TYPE and 2 gives CLIENT_TYPE,
	 * other types up to 7 give 0, and a value outside 0 to 7 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static Number columnSetTypeForCustomFieldType(Number customFieldType) {
		return new Integer(_customFieldTypeToColumnSetTypeMap[customFieldType.intValue()]);
	}
	
	/**
	 * Reverse lookup: TICKET_TYPE (1) gives CustomField.TICKET_TYPE; values above 3 throw
	 * ArrayIndexOutOfBoundsException and a null argument throws NullPointerException on intValue.
	 */
	public static Number customFieldTypeForColumnSetType(Number columnSetType) {
		return _columnSetTypeToCustomFieldTypeMap[columnSetType.intValue()];
	}

	/**
	 * Keys and labels come from the same table in the same order, so position i in one array
	 * matches position i in the other; for tickets, key jobDate pairs with label Open Date.
	 */
	public static NSArray columnSelectionKeysForType(int type) {
		return _columnSelectionItemsArray(type, SELECTION_KEY_IDX);
	}
	
	public static NSArray columnSelectionLabelsForType(int type) {
		return _columnSelectionItemsArray(type, SELECTION_LABEL_IDX);
	}
		
	/**
	 * Returns the shared static table itself, so a caller that writes into it changes what every
	 * column set of that type sees.
	 */
	public static String[][] columnSelectionsArrayForType(int type) {
		String[][] selections = null;
		switch (type) {
			case TICKET_TYPE:
				selections = _ticketColumnSelections;
				break;
			case ASSET_TYPE:
				selections = _assetColumnSelections;
				break;
			case CLIENT_TYPE:
				selections = _clientColumnSelections;
				break;
			// Any other type, including 0, ends here with a RuntimeException.
			default:
				throw new RuntimeException("INTERNAL ERROR: Unrecognized entity type in " +
					"ColumnSet.columnSelectionsArrayForType(): " + type);
		}
		return selections;
	}
	
	public Number customFieldTypeFromColumnSetType() {
		return customFieldTypeForColumnSetType(columnSetType());
	}
	
	/**
	 * Uses the stored columnSetType, so it throws NullPointerException if no type has been set.
	 */
	public String[][] columnSelectionsArray() {
		return columnSelectionsArrayForType(columnSetType().intValue());
	}
	
	/**
	 * Builds a new array by taking one entry from each row; columnIdx must be 0 or 1, because
	 * condition entries exist on only some rows.
	 */
	private static NSArray _columnSelectionItemsArray(int type, int columnIdx) {
		NSMutableArray items = new NSMutableArray();
		String[][] selArray = columnSelectionsArrayForType(type);
		for (int i = 0; i < selArray.length; i++) {
			items.addObject(selArray[i][columnIdx]);
		}
		return items;
	}
	
	/**
	 * A null selections string yields an empty dictionary; a string that parses to something other
	 * than a dictionary fails the cast with ClassCastException.
	 */
	public NSMutableDictionary dictionaryFromSelectionsString() {
		
		NSMutableDictionary prefsDict;
		
		if (selections() != null) {
			// mutableClone hands the caller a copy, so changes stay off the record until passed to
			// setSelectionsStringFromDictionary.
			prefsDict = 
				((NSDictionary)NSPropertyListSerialization.propertyListFromString(selections()))
					.mutableClone();
		} else {
			prefsDict = new NSMutableDictionary();
		}
		
		return prefsDict;
	}
	
	/**
	 * Serializes the whole dictionary and replaces the stored string, so any key removed from the
	 * dictionary is removed from the record too.
	 */
	public void setSelectionsStringFromDictionary(NSDictionary prefsDict) {
		String columnPrefsStr = NSPropertyListSerialization.stringFromPropertyList(prefsDict);
		setSelections(columnPrefsStr);
	}
	
	public void awakeFromInsertion(EOEditingContext ec) {
		super.awakeFromInsertion(ec);
		this._isNew = true;
	}
	
	public boolean isNew() {
		return this._isNew;
	}
	
	public void setIsNew(boolean newIsNew) {
		this._isNew = newIsNew;
	}
	
	/**
	 * Runs after the superclass check, so a missing name is filled in at save time rather than
	 * rejected.
	 */
	public void validateForSave() throws NSValidation.ValidationException {
		super.validateForSave();
		
		// 		Ensure name is present
		if (columnSetName() == null) {
			setColumnSetName("Undefined");
		}
		
		// Set isNew to false (it gets set initially to true when an
		// object is inserted into an EC; when saved, we're no longer 'new'.)
		this._isNew = false;
	}
	
    public Number columnSetType() {
        return (Number)storedValueForKey("columnSetType");
    }

    public void setColumnSetType(Number value) {
        takeStoredValueForKey(value, "columnSetType");
    }

    public String selections() {
        return (String)storedValueForKey("selections");
    }

    public void setSelections(String value) {
        takeStoredValueForKey(value, "selections");
    }

    public String columnSetName() {
        return (String)storedValueForKey("columnSetName");
    }

    public void setColumnSetName(String value) {
        takeStoredValueForKey(value, "columnSetName");
    }

    public Subscriber subscriber() {
        return (Subscriber)storedValueForKey("subscriber");
    }

    public void setSubscriber(Subscriber value) {
        takeStoredValueForKey(value, "subscriber");
    }

    public Tech tech() {
        return (Tech)storedValueForKey("tech");
    }

    public void setTech(Tech value) {
        takeStoredValueForKey(value, "tech");
    }

    /**
     * A stored null is reported as 0, while setFullText can still store null.
     */
    public Number fullText() {
        return (Number)storedValueForKey("fullText") == null ? new Integer(0) : 
			(Number)storedValueForKey("fullText");
    }

    public void setFullText(Number value) {
        takeStoredValueForKey(value, "fullText");
    }

    /**
     * Returns null when no name is set yet, since validateForSave fills the name only when saving.
     */
    public String toString() {
        return columnSetName();
    }

    public Number pdfType() {
        return (Number)storedValueForKey("pdfType") == null ? new Integer(0) : 
				(Number)storedValueForKey("pdfType");
    }

    public void setPdfType(Number value) {
        takeStoredValueForKey(value, "pdfType");
    }
    
    /**
     * A null relationship is reported as the shared NSArray.EmptyArray.
     */
    public NSArray selectedCustomFieldDefs() {
        NSArray value = (NSArray)storedValueForKey("selectedCustomFieldDefs");
        if(value == null) {
            value = NSArray.EmptyArray;
        }
        return value;
    }

    public void setSelectedCustomFieldDefs(NSMutableArray value) {
        takeStoredValueForKey(value, "selectedCustomFieldDefs");
    }

    /**
     * Requires the stored value to be an NSMutableArray, as setSelectedCustomFieldDefs accepts;
     * willChange is called before the in-place mutation so the editing context records the change.
     */
    public void addToSelectedCustomFieldDefs(CustomFieldDefinition object) {
        NSMutableArray array = (NSMutableArray)selectedCustomFieldDefs();
        willChange();
        array.addObject(object);
    }

    /**
     * Uses the same cast and willChange ordering as addToSelectedCustomFieldDefs.
     */
    public void removeFromSelectedCustomFieldDefs(CustomFieldDefinition object) {
        NSMutableArray array = (NSMutableArray)selectedCustomFieldDefs();
        willChange();
        array.removeObject(object);
    }
}
