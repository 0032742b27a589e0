/*
 * Escalates one job ticket a single step up its tech group's levels and records the move. An
 * ordinary level moves to its nextLevel(), the group's top level moves to the manager level, and
 * the manager level moves to the lead-tech level. At the lead-tech level nothing changes. Each
 * move either reassigns the ticket through TicketAssignmentHandler or clears its tech, then writes
 * a TECH_ESCALATION history entry with [b] markup, and finally copies the new level's email flags
 * onto the ticket.
 */
package com.bravelin.util;

import com.bravelin.whd.Client;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.HistoryEntry;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroup;
import com.bravelin.whd.TechGroupLevel;
import com.bravelin.whd.util.TicketAssignmentHandler;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSTimestamp;

import org.apache.log4j.Logger;

public class TicketEscalationHandler {

	protected static Logger _logger = LoggerUtils.getLogger(TicketEscalationHandler.class);
	
	private EOEditingContext _ec;
	private JobTicket _aJobTicket;
	/**
	 * Used only as the user recorded on the history entry; the assignee is chosen without it.
	 */
	private Tech _executor;
	
	public TicketEscalationHandler(EOEditingContext ec, JobTicket jobTicket, Tech executor) {
		_ec = ec;
		_aJobTicket = jobTicket;
		_executor = executor;
		// executor may be null; the history entry is then created without a user.
	}
	
	/**
	 * The ticket must have a responsible party, since its name is read before anything changes.
	 * The old tech, party name and level are captured first because the assignment calls below
	 * overwrite them, and the explanation needs the "from" side. A ticket with no level is left
	 * untouched.
	 */
	public void escalateTicket(){
		TicketAssignmentHandler ticketAssignmentHandler = new TicketAssignmentHandler(_ec, _aJobTicket);
		String explanation = null;
		Tech oldTech = _aJobTicket.clientTech();
		String oldResponsiblePartyStr = _aJobTicket.responsibleParty().name();
		TechGroupLevel oldTechGroupLevel = _techGroupLevel();
		Tech escalationTech = null;
		if (_techGroupLevel() != null){
			if (_techGroupLevel().equals(_techGroupLevel().leadTechLevel())){
				// Escalated already. We're done.
				_logger.info("TicketEscalationHandler.escalateTicket(): Can't escalate from lead-tech level.");
				return;
			} else {
				// This flag makes TicketHistoryCreator.makeAssignmentHistoryEntry skip its
				// "Assigned to" entry, leaving this handler's escalation entry as the record of
				// the reassignment.
				_aJobTicket.setIsEscalated(true);
				
				if (_techGroupLevel().equals(_techGroup().managerLevel())){
					_logger.info("assigning to lead tech");
					_aJobTicket.setTechGroupLevel(_techGroup().leadTechLevel());
					ticketAssignmentHandler.assignToLeadTechOrBackup();
					escalationTech = _aJobTicket.clientTech();
					// After assignToLeadTechOrBackup, the ticket's tech is compared by identity
					// with the problem type's lead tech. Any other tech means a backup was chosen,
					// which changes the wording.
					boolean isBackupTech = escalationTech != _aJobTicket.problemtype().client();
					String escalatedToStr;
					if (isBackupTech) {
						escalatedToStr = "[b]" + escalationTech.fullName() + "[/b], backup for [b]" +  
						_aJobTicket.problemtype().detailDisplayName() + "[/b] lead tech, [b]" +
						_aJobTicket.problemtype().client().fullName() + "[/b]";
					} else {
						escalatedToStr = "[b]" + escalationTech.fullName() + "[/b]," + " lead tech for problem type [b]" +
						_aJobTicket.problemtype().detailDisplayName() + "[/b]";								
					}
					explanation = "Escalated from " + _techGroup().name() + " manager [b]" + 
					_techGroup().manager().fullName() + "[/b]" +
					" to " + escalatedToStr + ".";
				} else if (_techGroupLevel().equals(_techGroup().topLevel())){
					_logger.info("assigning to group manager");
					_aJobTicket.setTechGroupLevel(_techGroup().managerLevel());
					ticketAssignmentHandler.assignToManagerOrBackup();
					escalationTech = _aJobTicket.clientTech();
					String escalatedFromStr;
					// With no previous tech, the "from" side falls back to the responsible-party
					// name captured before the reassignment.
					if (oldTech == null) {
						escalatedFromStr = "[b]" + oldResponsiblePartyStr + "[/b]";
					} else {
						escalatedFromStr = "[b]" + _aJobTicket.techGroup().name() + "[/b]"
						+ " top-level tech [b]" + oldTech.fullName() + "[/b]"
						+ " (" + oldTechGroupLevel.levelName() + ")";
					}
					boolean isBackupTech = escalationTech != _techGroup().manager();
					String escalatedToStr;
					if (isBackupTech){
						escalatedToStr = "[b]" + escalationTech.fullName() + "[/b], backup for group manager [b]" +
						_techGroup().manager().fullName()	+ "[/b]";
					} else {
						escalatedToStr = "[b]" + escalationTech.fullName() + "[/b]," + " the group's manager";
					}
					explanation = "Escalated from " + escalatedFromStr + " to " + escalatedToStr + ".";
				} else {						
					// For an ordinary level, the new level decides whether a tech is picked
					// automatically. If it is not, the tech is cleared, leaving the ticket without
					// one, and the explanation says so.
					_aJobTicket.setTechGroupLevel(_techGroupLevel().nextLevel());
					
					if (_aJobTicket.techGroupLevel().isAutoAssignLevelTech()){
						// The wrapper is handed to the assignment handler, and its string form is
						// appended after the new level's name.
						ObjectWrapper assignmentExplanation = new ObjectWrapper();
						ticketAssignmentHandler.assignToGroupLevelTechOrManager(assignmentExplanation);
						escalationTech = _aJobTicket.clientTech();
						String escalatedFromStr;
						if (oldTech == null) {
							escalatedFromStr = "[b]" + oldResponsiblePartyStr + "[/b]";									
						} else {
							escalatedFromStr = "[b]" + _aJobTicket.techGroup().name() + "[/b] "
							+ oldTechGroupLevel.levelName() + " tech [b]" + oldTech.fullName() + "[/b]";
						}
						String escalatedToStr = "[b]" +_aJobTicket.techGroupLevel().levelName() + "[/b]. " + assignmentExplanation;
						explanation = "Escalated from " + escalatedFromStr
						+ " to " + escalatedToStr + ".";
					} else {
						_aJobTicket.setClientTech(null);
						if (oldTech == null){
							explanation = "Escalated from [b]" + oldResponsiblePartyStr + "[/b]"
							+ " to [b]" +_aJobTicket.techGroupLevel().levelName() + "[/b]. ";									
						} else {
							explanation = "Escalated from [b]" + _aJobTicket.techGroup().name() + "[/b] "
							+ oldTechGroupLevel.levelName() + " tech [b]" + oldTech.fullName() + "[/b]" +
							" to [b]" + _aJobTicket.techGroupLevel().levelName() + "[/b]. ";
						}
						explanation += "Auto assignment was disabled for this group.";
					}
				}
				
				// The note reads the responsible party after reassignment, so it names the new
				// holder; the detail text carries the full from/to explanation.
				_createHistoryEntry(_ec, "Escalated to " + _aJobTicket.responsibleParty().name(), explanation, _executor, new NSTimestamp());
				
				// _techGroupLevel() reads the ticket again, so this is the level just set, and its
				// four email flags replace the ticket's.
				TechGroupLevel currentLevel = _techGroupLevel();
				_aJobTicket.setSendClientEmail(currentLevel.sendClientEmail());
				_aJobTicket.setSendTechEmail(currentLevel.sendTechEmail());
				_aJobTicket.setSendLevelTechEmail(currentLevel.sendLevelTechEmail());
				_aJobTicket.setSendGroupMgrEmail(currentLevel.sendGroupMgrEmail());
			}
		}
	}
	
	public String deescalateTicket(){
		return "";
	}

	/**
	 * Inserts the entry into the editing context before filling it, then links it to the ticket on
	 * both sides of the jobticket relationship. The user is stored as tech or client according to
	 * its runtime type. Null, or any other kind of HelpdeskUser, leaves the entry without a user.
	 */
	private void _createHistoryEntry(EOEditingContext ec, String note, String detail, HelpdeskUser user, NSTimestamp date)
	{
		HistoryEntry aHistoryEntry = new HistoryEntry();
		ec.insertObject(aHistoryEntry);
		aHistoryEntry.setEntryText(note);
		aHistoryEntry.setDate(date);
		aHistoryEntry.setType(HistoryEntry.TECH_ESCALATION);
		aHistoryEntry.setDetailText(detail);

		if (user != null && user instanceof Tech) aHistoryEntry.setTech((Tech)user);
		else if (user != null && user instanceof Client) aHistoryEntry.setClient((Client)user);

		aHistoryEntry.addObjectToBothSidesOfRelationshipWithKey(_aJobTicket, "jobticket");
	}

	private Tech _leadTech(){
		return _aJobTicket.problemtype().client();
	}
	private Tech _locationGroupManager(){
		return _hasLocationGroup() ? _aJobTicket.location().locationgroup().manager() : null;
	}
	private Tech _techGroupManager(){
		return _hasTechGroup() ? _aJobTicket.problemtype().techgroup().manager() : null;
	}
	private boolean _hasTechGroup()
	{
		return _aJobTicket.problemtype() != null && _aJobTicket.problemtype().techgroup() != null;
	}
	private boolean _hasLocationGroup()
	{
		return _aJobTicket.location() != null && _aJobTicket.location().locationgroup() != null;
	}
	/**
	 * These accessors read the ticket on every call instead of caching, which is what lets
	 * escalateTicket see the new level after setTechGroupLevel.
	 */
	private TechGroupLevel _techGroupLevel() {
		return _aJobTicket.techGroupLevel();
	}
	private TechGroup _techGroup() {
		return _aJobTicket.techGroup();
	}
	private TechGroupLevel _nextLevel() {
		if (_techGroupLevel() != null && _techGroup() != null) {
			try {
				return (TechGroupLevel)_techGroup().visibleSortedTechGroupLevels()
				.objectAtIndex(_techGroupLevel().level().intValue() + 1);
			} catch (Exception ex) {
				_logger.info("no level available to escalate");
			}
		}
		return null;
	}
}
