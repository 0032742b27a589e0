/*
 * Holds, per ticket and status type, the work minutes spent in that status.
 * totalTimeAsOfLastUpdate stores the minutes up to the ticket's last update.
 * totalMinutesInStatusType adds the ticket's workMinutesSinceLastUpdate while the ticket is still
 * in this status type, and the ticket's work calendar formats the result.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;

import org.apache.log4j.Logger;

public class TicketStatusTime extends MDSGenericRecord 
{
	/** logging support */
    protected static Logger _logger = LoggerUtils.getLogger(TicketStatusTime.class);

	
	public Number totalTimeAsOfLastUpdate()
	{
		Number totalTime = (Number)storedValueForKey("totalTimeAsOfLastUpdate");
		return totalTime == null ? new Integer(0) : totalTime;
	}
	
	public void setTotalTimeAsOfLastUpdate(Number value)
	{
		takeStoredValueForKey(value, "totalTimeAsOfLastUpdate");
	}
	
	public void addMinutesToTotalTime(long minutes)
	{
	
		// Stores the sum as a Long, whatever Number type was there before; a null total counts as
		// 0.
		this.setTotalTimeAsOfLastUpdate(new Long(this.totalTimeAsOfLastUpdate().longValue() + minutes));
	}
	
	public long totalMinutesInStatusType()
	{
		long totalMinutesInStatusType = this.totalTimeAsOfLastUpdate().longValue(); 
		// For example, a stored 120 with the ticket still in this status and 30 work minutes since
		// its last update gives 150; in another status it stays 120.
		if(statusType().equals(this.jobTicket().statustype()))
		{
			totalMinutesInStatusType += this.jobTicket().workMinutesSinceLastUpdate(); 
		}
		return totalMinutesInStatusType;
	}
	
	public String statusTypeMinutesToPrettyString()
	{
		return this.jobTicket().workCalendar().minutesToPrettyString(totalMinutesInStatusType());
	}	

	public StatusType statusType()
	{
		return (StatusType)storedValueForKey("statusType");
	}
	
	public void setStatusType(StatusType value)
	{
		takeStoredValueForKey(value, "statusType");
	}
	
	public JobTicket jobTicket()
	{
		return (JobTicket)storedValueForKey("jobTicket");
	}
	
	public void setJobTicket(JobTicket value)
	{
		takeStoredValueForKey(value, "jobTicket");
	}
	
	
}
