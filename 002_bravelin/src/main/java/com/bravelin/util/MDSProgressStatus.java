package com.bravelin.util;

/**
 *  A class representing status data used by processes to publish their current 
 *  state and progress.
 */
public class MDSProgressStatus {
    public MDSProgressStatus() {}
    
    public MDSProgressStatus(String statusStr, int currentCount, int stopCount) {
        this.statusStr = statusStr;
        this.currentCount = currentCount;
        this.stopCount = stopCount;
    }
    
    public void setStatus(String statusStr, int currentCount, int stopCount) {
        this.statusStr = statusStr;
        this.currentCount = currentCount;
        this.stopCount = stopCount;
    }
    
    /**
     * Both counts are reset to 0, so currentPercentage() then reports 0 until new counts are set.
     */
    public void setStatus(String statusStr) {
        this.setStatus(statusStr, 0, 0);
    }
    
    public void setStatusCurrentCount(int count) {
        this.currentCount = count;
    }
    
    public void setStatusString(String str) {
        this.statusStr = str;
    }
    
    public void setStatusStopCount(int count) {
        this.stopCount = count;
    }
    
    /** returns the progress as a percentage of stopCount, 0 if stopCount is 0 */
    public int currentPercentage() {
        // Integer division truncates, so 2 of 3 gives 66. 100 * currentCount overflows int once
        // currentCount exceeds 21,474,836.
        int percentage = 0;
        if (this.stopCount != 0)
            percentage = 100 * this.currentCount / this.stopCount;
        
        return percentage;
    }
    
    public String toString() {
        // This formats as, for example, "Loading (3/10 30%)".
        return this.statusStr + " (" + this.currentCount + "/" + this.stopCount + " " + currentPercentage() + "%)";
    }
    
    /** can be a description string of the current process state */
    public String statusStr = "";
    /** should be set by the implementing process to the total number of things it will process */
    public int stopCount = 0;
    /** should be set to the current number the process is on */
    public int currentCount = 0;
    public Exception exception;
}
