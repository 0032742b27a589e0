/*
 * Records how many of one part are held at one location. count() reads null as 0, and
 * updateCount() and addCount() read that value, apply the change, and store the result as a new
 * Integer.
 */
package com.bravelin.whd;

public class PartLocationPart extends MDSGenericRecord {

	public Number count() {
		return (Number) storedValueForKey("count") == null ? new Integer(0) : (Number) storedValueForKey("count");
	}

	public void setCount(Number value) {
		takeStoredValueForKey(value, "count");
	}

	public Part part() {
		return (Part) storedValueForKey("part");
	}

	public void setPart(Part value) {
		takeStoredValueForKey(value, "part");
	}

	public Location partLocation() {
		return (Location) storedValueForKey("partLocation");
	}

	public void setPartLocation(Location value) {
		takeStoredValueForKey(value, "partLocation");
	}

	//	 ------- Non database  properties -------
	public String locationAndCount(){
		// Example: location "Shelf A" with count 4 gives "Shelf A: 4".
		return partLocation().locationName()+": "+count();
	}

	public void updateCount(int value){
		// Subtracts with no lower bound: a count of 2 after updateCount(5) becomes -3.
		setCount(new Integer(count().intValue() - value));
	}

	public void addCount(int value){
		setCount(new Integer(count().intValue() + value));
	}

}
