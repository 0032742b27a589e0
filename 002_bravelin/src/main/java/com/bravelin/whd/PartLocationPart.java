/*
 * Links a part to a location and holds how many units are stocked there. An unset count reads as
 * 0, and the two update methods change the count by plain int arithmetic.
 */
package com.bravelin.whd;

public class PartLocationPart extends MDSGenericRecord {



	public Number count() {
		// The null check lets updateCount, addCount and Part.partStatus work on a record whose
		// count was never set.
		return (Number)storedValueForKey("count") == null ? new Integer(0) : (Number)storedValueForKey("count");
	}

	public void setCount(Number value) {

		takeStoredValueForKey(value, "count");

	}

	public Part part() {

		return (Part)storedValueForKey("part");

	}

	public void setPart(Part value) {

		takeStoredValueForKey(value, "part");

	}

	public Location partLocation() {

		return (Location)storedValueForKey("partLocation");

	}

	public void setPartLocation(Location value) {

		takeStoredValueForKey(value, "partLocation");

	}

    // Display text in the form "<location name>: <count>"
    public String locationAndCount() {
        // Requires partLocation() to be non-null. A location named "Bin" with count 5 gives "Bin:
        // 5".
        return new StringBuffer().append(partLocation().locationName()).append(": ").append(count()).toString();
    }

    public void updateCount(int value) {
        // Subtracts with no floor: a count of 2 with updateCount(5) becomes -3. intValue() drops
        // any fraction in the stored number.
        int curCount = count().intValue();
        setCount(new Integer(curCount - value));
    }

    public void addCount(int value) {
        int curCount = count().intValue();
        setCount(new Integer(curCount + value));
    }



}
