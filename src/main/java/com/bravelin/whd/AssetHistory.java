package com.bravelin.whd;

import com.webobjects.foundation.NSTimestamp;

/**
 * One line of an asset's history. The asset side is the to-many "historyEntries" of Asset.
 */
public class AssetHistory extends MDSGenericRecord {

	public String historyEntry() {
		return (String) storedValueForKey("historyEntry");
	}

	public void setHistoryEntry(String value) {
		takeStoredValueForKey(value, "historyEntry");
	}

	public NSTimestamp entryDate() {
		return (NSTimestamp) storedValueForKey("entryDate");
	}

	public void setEntryDate(NSTimestamp value) {
		takeStoredValueForKey(value, "entryDate");
	}

	public Tech tech() {
		return (Tech) storedValueForKey("tech");
	}

	public void setTech(Tech value) {
		takeStoredValueForKey(value, "tech");
	}
}
