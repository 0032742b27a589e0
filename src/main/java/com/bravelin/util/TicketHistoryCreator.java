/*
 * Turns differences between a snapshot of a ticket's earlier values and its current state into
 * history entries on that ticket. The snapshot dictionary is read by fixed keys: dueDate, status,
 * priority, scheduledWorkTime, customFields, problemType and responsibleParty. Each change yields
 * one entry through JobTicket.createHistoryEntry, in the given editing context and attributed to
 * the current user. createHistoryEntries runs the field checks in a fixed sequence, so entries are
 * created in that sequence. Assignment and deletion entries are separate public calls.
 */
package com.bravelin.util;

import com.bravelin.whd.CustomField;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.HistoryEntry;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.StatusType;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSTimestamp;
import com.webobjects.foundation.NSTimestampFormatter;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class TicketHistoryCreator {

	protected static Logger _logger = LoggerUtils.getLogger(TicketHistoryCreator.class);
	
	private EOEditingContext _ec;
	private JobTicket _aJobTicket;
	/**
	 * The status, scheduledWorkTime and responsibleParty values must be present, since they are
	 * dereferenced directly. A missing customFields map is treated as empty, and a missing
	 * problemType produces no entry.
	 */
	private NSDictionary _prevValuesDict;
	private NSTimestampFormatter _dateTimeFormatter;
	private HelpdeskUser _currentUser;
	
    public TicketHistoryCreator(EOEditingContext ec, NSDictionary previousValues, JobTicket ticket, NSTimestampFormatter dateTimeFormatter, HelpdeskUser currentUser) {
		_ec = ec;
		_prevValuesDict = previousValues;
		_aJobTicket = ticket;
		_dateTimeFormatter = dateTimeFormatter;
		_currentUser = currentUser;
	}

	public void createHistoryEntries()
    {
	    _makeDueDateHistoryEntry();
	    _makeStatusHistoryEntry();
	    _makePriorityHistoryEntry();
	    _makeScheduledWorkTimeHistoryEntry();
	    _makeCustomFieldHistoryEntries();
	    _makeProblemTypeHistoryEntry();
    }

	public void makeAssignmentHistoryEntry(){
        // Make the assignment note, unless the ticket was escalated.
        JobTicket.ResponsibleParty oldResponsibleParty = (JobTicket.ResponsibleParty)_prevValuesDict.objectForKey("responsibleParty");
        JobTicket.ResponsibleParty newResponsibleParty = _aJobTicket.responsibleParty();
        // Escalation sets isEscalated and writes its own entry, so skipping here avoids a second
        // record of the same reassignment.
        if (!oldResponsibleParty.equals(newResponsibleParty) && !_aJobTicket.isEscalated()) {
            String oldResponsiblePartyName = oldResponsibleParty.name();

            // When the old party has no name, the text drops the "from" part, for example
            // "Assigned to Level 2" rather than "Assigned to Level 2 from Level 1".
            String entryText = "Assigned to " + newResponsibleParty.name() +
                               (oldResponsiblePartyName == null ? "" : " from " + oldResponsiblePartyName);
            _aJobTicket.createHistoryEntry(_ec, entryText, _currentUser, HistoryEntry.TECH_ASSIGNMENT);
            
            _aJobTicket.isReassigned = true;
            _aJobTicket.setUpdatedFlag(new Integer(3));
        }
	}
    
    private void _makeDueDateHistoryEntry(){
        NSTimestamp prevDueDate = (NSTimestamp)_prevValuesDict.objectForKey("dueDate");
	    
        // NSTimestamp.DistantFuture is compared by identity and reported as Never instead of as a
        // far-off date.
        if (!_aJobTicket.dueDate().equals(prevDueDate)) {
        	if (_aJobTicket.dueDate() == NSTimestamp.DistantFuture) {
            	_aJobTicket.createHistoryEntry(_ec, "Due date was changed from " + _dateTimeFormatter.format(prevDueDate) + " to Never", _currentUser);
        	} else {
                _aJobTicket.createHistoryEntry(_ec, "Due date changed from " + _dateTimeFormatter.format(prevDueDate) + " to " + _dateTimeFormatter.format(_aJobTicket.dueDate()), _currentUser);
        	}
        }
	}
    
    private void _makeStatusHistoryEntry(){
        StatusType prevStatusType = (StatusType)_prevValuesDict.objectForKey("status");

	    if (!_aJobTicket.statustype().equals(prevStatusType)) {
	    	_aJobTicket.createHistoryEntry(_ec, "Status changed from " + prevStatusType.statusTypeName() + " to " + _aJobTicket.statustype().statusTypeName(), _currentUser);
	    }
	}
    
    private void _makePriorityHistoryEntry(){
        String prevPriorityTypeName = (String)_prevValuesDict.objectForKey("priority");

	    // Priority is compared by its name string, because the snapshot holds the name rather than
	    // the priority object.
	    if (!_aJobTicket.prioritytype().priorityTypeName().equals(prevPriorityTypeName)) {
	    	_aJobTicket.createHistoryEntry(_ec, "Priority changed from " + prevPriorityTypeName + " to " + _aJobTicket.prioritytype().priorityTypeName(), _currentUser);
	    }
	}
    
    /**
     * Previous values are looked up by each field definition's id in the nested customFields map.
     * Null and empty both become None before comparing, so going from "" to null makes no entry.
     * Both sides are cut to 80 characters in the text.
     */
    private void _makeCustomFieldHistoryEntries(){
        NSDictionary prevValuesDict = (NSDictionary)_prevValuesDict.objectForKey("customFields");
	    if (prevValuesDict == null) prevValuesDict = new NSDictionary();
        NSArray customFields = _aJobTicket.customFieldHandler().customFieldsPaddedHeavy();
	    Enumeration objEnum = customFields.objectEnumerator();
	    while (objEnum.hasMoreElements()) {
	        CustomField aCustomField = (CustomField)objEnum.nextElement();
	        String fromStr = (String)prevValuesDict.objectForKey(aCustomField.definition().id());
	        String toStr = aCustomField.toString();
	        if (MDSUtils.isEmptyOrNullString(fromStr)) fromStr = "None";
	        if (MDSUtils.isEmptyOrNullString(toStr)) toStr = "None";
	        if (!fromStr.equals(toStr)) {
	            _aJobTicket.createHistoryEntry(_ec, aCustomField.definition().label() + " changed from " + MDSUtils.cutoffString(fromStr, 80) + " to " + MDSUtils.cutoffString(toStr, 80), _currentUser);
	        }
	    }
	}
    
	/**
	 * Needs a current user, whose full name goes into the text.
	 */
	public void makeDeleteTicketHistoryEntry(){
        _aJobTicket.createHistoryEntry(_ec, "Deleted by " + _currentUser.fullName(), _currentUser);
	}

    private void _makeScheduledWorkTimeHistoryEntry(){
        String oldScheduledWorkTimeStr = (String)_prevValuesDict.objectForKey("scheduledWorkTime");
        String newScheduledWorkTimeStr = _aJobTicket.scheduledWorkTimeStr();

        // Compared as formatted strings; the entry gives only the new value.
        if (!oldScheduledWorkTimeStr.equals(newScheduledWorkTimeStr)) {
            _aJobTicket.createHistoryEntry(_ec, "Scheduled Date set to " + newScheduledWorkTimeStr, _currentUser);
        }
	}
    
    private void _makeProblemTypeHistoryEntry(){
        ProblemType prevProblemType = (ProblemType)_prevValuesDict.objectForKey("problemType");

        // No entry is made when the snapshot had no problem type, so setting a ticket's first
        // problem type is not recorded here.
        if (!_aJobTicket.problemtype().equals(prevProblemType) && prevProblemType != null) {
            _aJobTicket.createHistoryEntry(_ec, "Problem Type changed from " + prevProblemType.detailDisplayName() + " to " + _aJobTicket.problemtype().detailDisplayName(), _currentUser);
        }
	}

}
