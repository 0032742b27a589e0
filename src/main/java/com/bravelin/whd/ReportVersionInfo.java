package com.bravelin.whd;

import com.webobjects.foundation.NSTimestamp;

/**
 * The version of a report type whose sample reports were last installed, one row per report type.
 */
public class ReportVersionInfo extends MDSGenericRecord {

	public Number reportTypeId() {
		return (Number) storedValueForKey("reportTypeId");
	}

	public void setReportTypeId(Number value) {
		takeStoredValueForKey(value, "reportTypeId");
	}

	public String version() {
		return (String) storedValueForKey("version");
	}

	public void setVersion(String value) {
		takeStoredValueForKey(value, "version");
	}

	public NSTimestamp updateDate() {
		return (NSTimestamp) storedValueForKey("updateDate");
	}

	public void setUpdateDate(NSTimestamp value) {
		takeStoredValueForKey(value, "updateDate");
	}
}
