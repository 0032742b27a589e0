/*
 * Holds a status message, a current count, a stop count and an optional exception, and derives a
 * completion percentage and display string from the two counts.
 */
package com.bravelin.util;

/** Simple class to hold string, counts and exception as progress / status of an operation. */
public class MDSProgressStatus {

	public MDSProgressStatus() {
	}
	
	public MDSProgressStatus(String status, int current, int stop) {
		statusStr = status;
		currentCount = current;
		stopCount = stop;
	}
	
	public String statusStr = "";
	public int stopCount = 0;
	public int currentCount = 0;
	public Exception exception = null;
	
	public void setStatus(String status, int currentCount, int stopCount) {
		statusStr = status;
		this.currentCount = currentCount;
		this.stopCount = stopCount;
	}

	/**
	 * Resets both counts to zero, so the percentage shown afterwards is 0.
	 */
	public void setStatus(String status) {
		setStatus(status, 0, 0);
	}

	public void setStatusCurrentCount(int currentCount) {
		this.currentCount = currentCount;
	}

	public void setStatusString(String statusStr) {
		this.statusStr = statusStr;
	}

	public void setStatusStopCount(int stopCount) {
		this.stopCount = stopCount;
	}

	public int currentPercentage() {
		int percent = 0;
		// A stop count of zero gives 0% instead of dividing by zero. Multiplying before dividing
		// keeps integer precision; for example 3 of 8 gives 300 / 8 = 37.
		if (stopCount != 0)
			percent = 100 * currentCount / stopCount;
		return percent;
	}

	@Override
	public String toString() {
		// For example: "Loading (3/8 37%)".
		return statusStr + " (" + currentCount + "/" + stopCount + " " + currentPercentage() + "%)";
	}
	
}
