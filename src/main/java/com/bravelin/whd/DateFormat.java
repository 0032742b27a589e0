package com.bravelin.whd;

/**
 * A date format offered for business zones and preferences. displayString is what the user sees
 * (e.g. "mm/dd/yy"), formatString the matching timestamp-formatter pattern (e.g. "%m/%d/%y").
 */
public class DateFormat extends MDSGenericRecord {

	public String displayString() {
		return (String) storedValueForKey("displayString");
	}

	public void setDisplayString(String value) {
		takeStoredValueForKey(value, "displayString");
	}

	public String formatString() {
		return (String) storedValueForKey("formatString");
	}

	public void setFormatString(String value) {
		takeStoredValueForKey(value, "formatString");
	}
}
