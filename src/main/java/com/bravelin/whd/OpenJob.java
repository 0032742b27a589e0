package com.bravelin.whd;

/** Non-EOF class for storing summary of tech's open jobs. */

public class OpenJob {
	
	/**
	 * The count of the tech's open jobs, exposed as numJobs().
	 */
	protected Integer numJobs;
	
	protected Tech tech;
	
	public Integer numJobs() {
		return numJobs;
	}
	
	public void setNumJobs(Integer newNumJobs) {
		numJobs = newNumJobs;
	}
	
	public Tech technician() {
		return tech;
	}
	
	public void setTechnician(Tech newTech) {
		tech = newTech;
	}
	
}
