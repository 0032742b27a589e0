package com.bravelin.whd;

/** Non-EOF class for storing summary of tech's open jobs. */

public class OpenJob {
	
	/**
	 * Despite the name, this holds the count of the tech's open jobs, exposed as numJobs().
	 */
	protected Integer jobNumber;
	
	protected Tech tech;
	
	public Integer numJobs() {
		return jobNumber;
	}
	
	public void setNumJobs(Integer newNumJobs) {
		jobNumber = newNumJobs;
	}
	
	public Tech technician() {
		return tech;
	}
	
	public void setTechnician(Tech newTech) {
		tech = newTech;
	}
	
}
