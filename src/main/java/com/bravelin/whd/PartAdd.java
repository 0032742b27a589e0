/*
 * Records one stock entry for a part: when it was made, how many units, which tech and location,
 * and whether it zeroed the inventory. Part reads these records through partadds and sorts them by
 * addDate.
 */
package com.bravelin.whd;

import com.webobjects.foundation.NSTimestamp;

public class PartAdd extends MDSGenericRecord {



	public NSTimestamp addDate() {

		return (NSTimestamp)storedValueForKey("addDate");

	}

	public void setAddDate(NSTimestamp value) {

		takeStoredValueForKey(value, "addDate");

	}

	public Number count() {

		// Unlike PartLocationPart.count(), this returns null when no count is stored.
		return (Number)storedValueForKey("count");

	}

	public void setCount(Number value) {

		takeStoredValueForKey(value, "count");

	}

	/** Marks an entry that set the inventory to zero instead of adding to it. */
	public void setWasInventoryZeroedBoolean(boolean value) {

		// The boolean is stored as Integer 1 for true and 0 for false; this class defines no
		// getter that reads it back as a boolean.
		takeStoredValueForKey(new Integer(value ? 1 : 0), "wasInventoryZeroed");

	}

	public Part part() {

		return (Part)storedValueForKey("part");

	}

	public void setPart(Part value) {

		takeStoredValueForKey(value, "part");

	}

	public Tech tech() {

		return (Tech)storedValueForKey("tech");

	}

	public void setTech(Tech value) {

		takeStoredValueForKey(value, "tech");

	}

	public Location location() {

		return (Location)storedValueForKey("location");

	}

	public void setLocation(Location value) {

		takeStoredValueForKey(value, "location");

	}



}
