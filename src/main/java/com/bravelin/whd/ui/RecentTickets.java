/*
 * Builds a list of tickets the current tech has recently touched by running three separate fetches
 * and merging them without duplicates into ticketDG. The three fetches find tickets the tech
 * logged, tickets carrying the tech's history entries, and tickets carrying the tech's tech notes.
 * Each fetch applies the same optional problem-type and status filters, a start time from
 * fromTimePeriod, and a not-deleted filter. Each one also rewrites the shared qualifierArray,
 * ticketFetchSpec and fromDate fields inherited from TicketSearch. updateTicketDisplay is the
 * entry point: the constructor runs it once, later refreshes run it again, and it stores the
 * chosen period on the tech.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

import org.apache.log4j.Logger;

public class RecentTickets extends TicketSearch {
	protected static Logger _logger = LoggerUtils.getLogger( RecentTickets.class );
	/**
	 * Read from the session when the component is built; the fetches, the stored preferences and
	 * the refresh rate all use this tech.
	 */
	public Tech currentTech						= ( (Session)session() ).currentTech();
	public String host;
	public Number id;
	public Number calendarType;
	public Number subscriberId;
	public NSTimestamp currentDate;
	
	/**
	 * Starting window for all three fetches, taken from the tech's saved setting;
	 * updateTicketDisplay writes its amount and unit back to the tech.
	 */
	public MDSTimePeriod fromTimePeriod	= currentTech.recentTicketTimePeriod();
	public RecentTickets(WOContext context) {
	  super(context);
		setListVisible(true);
		showBulkActionComponent = false;
		// The list panel is bound to ticketDG, so it shows whatever updateTicketDisplay places
		// there.
		listPanel = new ListPanel("RecentTickets", currentTech(), ticketDG, (Session)session());
		updateTicketDisplay(); // fetch database first time
	}
	
	public void appendToResponse(WOResponse response, WOContext context){
		super.appendToResponse(response, context);
		// Cleared after rendering so a message appears on one response only.
		showMessage = false;		
	}

	public WOComponent updateTicketDisplay() {
		_logger.debug("RecentTickets.updateTicketDisplay()...");
		fetchLimitReached = false;
		// The batch index is captured before batching is reset so the tech stays on the same page
		// after the list is reloaded.
		int currentBatchIndex = ticketDG.currentBatchIndex();
		// Zero puts all objects in one batch while the array is replaced; batching is then left to
		// updateBatching.
		ticketDG.setNumberOfObjectsPerBatch(0);			
		NSArray ticketsCreatedByTech = ticketsCreatedByTech();
		NSArray historyEntryTickets = ticketsWithUpdatedHistoryEntries();
		NSArray techNoteTickets = ticketsWithUpdatedTechNotes();
		NSArray combinedTickets;
		// Distinct joining keeps a ticket that matches more than one source only once; for example
		// 60 logged, 30 history and 20 note tickets with 15 overlaps give 95.
		combinedTickets = MDSUtils.arrayByJoiningDistinctObjectsFromArrays(ticketsCreatedByTech, historyEntryTickets);
		combinedTickets = MDSUtils.arrayByJoiningDistinctObjectsFromArrays(combinedTickets, techNoteTickets);
		// Each fetch is limited separately, so the merged list can hold up to three times this
		// limit; with a limit of 100 and a merged count of 95 the flag stays false.
		Number fetchLimit = ((Session)session()).aPreference().maxFetchResults();
		// The flag is set when the combined count reaches or exceeds maxFetchResults.
		if ((fetchLimit != null) && (fetchLimit.intValue() <= combinedTickets.count())) {
			fetchLimitReached = true;
		}
		// Filtering and batching are applied after the new array is set, and only then is the
		// saved page index restored.
		ticketDG.setObjectArray(combinedTickets);
		ticketDG.qualifyDisplayGroup();
		updateBatching();		
		ticketDG.setCurrentBatchIndex(currentBatchIndex);
			// Skipped when no period is set, since updateTechRecentTicketPrefs reads the period's
			// amount and unit.
			if (fromTimePeriod != null) updateTechRecentTicketPrefs(fromTimePeriod);
		return null;
	}
	
	/**
	 * Fetches undeleted JobTickets logged by the current tech on or after the start time, newest
	 * lastUpdated first, with tech and client notes prefetched.
	 */
	public NSArray ticketsCreatedByTech() {
		// A fresh array on each call, because all three fetch methods fill this shared field.
		qualifierArray = new NSMutableArray();
		// A leaf problem type matches by equality; a parent type matches itself or any of its
		// children through an OR qualifier.
		if (selectedProblemType != null){
			if (selectedProblemType.isLeafChild()){
				addEqualsQualifierToArray("problemtype", selectedProblemType);
			} else {
				qualifierArray.addObject(selectedProblemType.orQualifierForProblemTypeAndChildren("problemtype"));
			}
		}
		if (selectedStatusType != null) {
			addEqualsQualifierToArray("statustype", selectedStatusType);
		}		
		NSMutableArray openDateArgs = new NSMutableArray();
		openDateArgs.addObject("reportDate");
		// A never period or no period falls back to one hour before now, since the fourth unit
		// passed to timestampByAddingGregorianUnits is hours; otherwise the window starts at
		// timeBeforeNow() and is kept in fromDate.
		if (fromTimePeriod != null && !fromTimePeriod.isNever()){
			fromDate = fromTimePeriod.timeBeforeNow();
			openDateArgs.addObject(fromDate);
		} else {
			NSTimestamp defaultSearchTimestamp = new NSTimestamp();
			openDateArgs.addObject(defaultSearchTimestamp.timestampByAddingGregorianUnits(0, 0, 0, -1, 0, 0));
		}
		EOQualifier openDateQual = EOQualifier.qualifierWithQualifierFormat("%@ >= %@", openDateArgs);
		qualifierArray.addObject(openDateQual);			
		// The array is created holding the key path, and the tech is appended as the second format
		// argument.
		NSMutableArray techLoggedByArgs = new NSMutableArray("techLoggedBy");
		techLoggedByArgs.addObject(currentTech);
		EOQualifier techLoggedByQual = EOQualifier.qualifierWithQualifierFormat("%@ = %@", techLoggedByArgs);
		qualifierArray.addObject(techLoggedByQual);	
		// A missing deleted value counts as not deleted, so such tickets are kept.
		EOQualifier notDeletedQual = EOQualifier.qualifierWithQualifierFormat("(deleted=0) or (deleted=nil)", null);
		qualifierArray.addObject(notDeletedQual);
		EOAndQualifier fetchQualifier = new EOAndQualifier(qualifierArray);
		// Distinct rows are requested and refetched objects refresh their cached values, so
		// changes saved elsewhere show up on reload.
		ticketFetchSpec = new EOFetchSpecification("JobTicket", fetchQualifier, null, true, false, null);
		ticketFetchSpec.setRefreshesRefetchedObjects(true);
		ticketFetchSpec.setPrefetchingRelationshipKeyPaths(
			new NSArray(new String[] {"technotes","clientnotes"}));
		EOSortOrdering ticketOrder = EOSortOrdering.sortOrderingWithKey("lastUpdated", EOSortOrdering.CompareDescending);
		NSArray orderings = new NSArray(ticketOrder);
		ticketFetchSpec.setSortOrderings(orderings);
		Number fetchLimit = ((Session)session()).aPreference().maxFetchResults();
		// Without a preference value the fetch has no limit.
		if (fetchLimit != null){
			ticketFetchSpec.setFetchLimit(fetchLimit.intValue());
		}
		return ec().objectsWithFetchSpecification(ticketFetchSpec);
	}
	
	/**
	 * Same filters, sorting and limit as ticketsCreatedByTech, but it matches tickets with history
	 * entries dated within the window and made by the current tech, in place of tickets the tech
	 * logged.
	 */
	public NSArray ticketsWithUpdatedHistoryEntries() {
		qualifierArray = new NSMutableArray();
		if (selectedProblemType != null){
			if (selectedProblemType.isLeafChild()){
				addEqualsQualifierToArray("problemtype", selectedProblemType);
			} else {
				qualifierArray.addObject(selectedProblemType.orQualifierForProblemTypeAndChildren("problemtype"));
			}
		}
		if (selectedStatusType != null) {
			addEqualsQualifierToArray("statustype", selectedStatusType);
		}
		NSMutableArray historyEntryDateArgs = new NSMutableArray();
		historyEntryDateArgs.addObject("historyentries.date");
		if (fromTimePeriod != null && !fromTimePeriod.isNever()){
			fromDate = fromTimePeriod.timeBeforeNow();
			historyEntryDateArgs.addObject(fromDate);
		} else {
			NSTimestamp defaultSearchTimestamp = new NSTimestamp();
			historyEntryDateArgs.addObject(defaultSearchTimestamp.timestampByAddingGregorianUnits(0, 0, 0, -1, 0, 0));
		}
		EOQualifier historyDateQual = EOQualifier.qualifierWithQualifierFormat("%@ >= %@", historyEntryDateArgs);
		// The date and tech conditions on historyentries are grouped in one AND qualifier, which
		// is then added alongside the ticket filters.
		NSMutableArray historyEntriesQualArray = new NSMutableArray(historyDateQual);
		NSMutableArray techHistoryEntriesArgs = new NSMutableArray("historyentries.tech");
		techHistoryEntriesArgs.addObject(currentTech);
		EOQualifier techHistoryEntriesQual = EOQualifier.qualifierWithQualifierFormat("%@ = %@", techHistoryEntriesArgs);
		historyEntriesQualArray.addObject(techHistoryEntriesQual);
		EOAndQualifier historyEntriesQual = new EOAndQualifier(historyEntriesQualArray);
		qualifierArray.addObject(historyEntriesQual);
		EOQualifier notDeletedQual = EOQualifier.qualifierWithQualifierFormat("(deleted=0) or (deleted=nil)", null);
		qualifierArray.addObject(notDeletedQual);
		EOAndQualifier fetchQualifier = new EOAndQualifier(qualifierArray);
		ticketFetchSpec = new EOFetchSpecification("JobTicket", fetchQualifier, null, true, false, null);
		ticketFetchSpec.setRefreshesRefetchedObjects(true);
		ticketFetchSpec.setPrefetchingRelationshipKeyPaths(
				new NSArray(new String[] {"technotes","clientnotes"}));
		EOSortOrdering ticketOrder = EOSortOrdering.sortOrderingWithKey("lastUpdated", EOSortOrdering.CompareDescending);
		NSArray orderings = new NSArray(ticketOrder);
		ticketFetchSpec.setSortOrderings(orderings);
		Number fetchLimit = ((Session)session()).aPreference().maxFetchResults();
		if (fetchLimit != null){
			ticketFetchSpec.setFetchLimit(fetchLimit.intValue());
		}
		return ec().objectsWithFetchSpecification(ticketFetchSpec);
	}
	
	/**
	 * Same pattern again for tech notes: the note date must fall in the window and the note's
	 * clientTech must be the current tech.
	 */
	public NSArray ticketsWithUpdatedTechNotes() {
		qualifierArray = new NSMutableArray();
		if (selectedProblemType != null){
			if (selectedProblemType.isLeafChild()){
				addEqualsQualifierToArray("problemtype", selectedProblemType);
			} else {
				qualifierArray.addObject(selectedProblemType.orQualifierForProblemTypeAndChildren("problemtype"));
			}
		}
		if (selectedStatusType != null) {
			addEqualsQualifierToArray("statustype", selectedStatusType);
		}
		NSMutableArray techNoteDateArgs = new NSMutableArray();
		techNoteDateArgs.addObject("technotes.date");
		if (fromTimePeriod != null && !fromTimePeriod.isNever()){
			fromDate = fromTimePeriod.timeBeforeNow();
			techNoteDateArgs.addObject(fromDate);
		} else {
			NSTimestamp defaultSearchTimestamp = new NSTimestamp();
			techNoteDateArgs.addObject(defaultSearchTimestamp.timestampByAddingGregorianUnits(0, 0, 0, -1, 0, 0));
		}
		EOQualifier techNoteDateQual = EOQualifier.qualifierWithQualifierFormat("%@ >= %@", techNoteDateArgs);
		NSMutableArray techNotesQualArray = new NSMutableArray(techNoteDateQual);
		NSMutableArray techNotesArgs = new NSMutableArray("technotes.clientTech");
		techNotesArgs.addObject(currentTech);
		EOQualifier techNotesForTechQual = EOQualifier.qualifierWithQualifierFormat("%@ = %@", techNotesArgs);
		techNotesQualArray.addObject(techNotesForTechQual);
		EOAndQualifier techNotesQual = new EOAndQualifier(techNotesQualArray);
		qualifierArray.addObject(techNotesQual);
		EOQualifier notDeletedQual = EOQualifier.qualifierWithQualifierFormat("(deleted=0) or (deleted=nil)", null);
		qualifierArray.addObject(notDeletedQual);
		EOAndQualifier fetchQualifier = new EOAndQualifier(qualifierArray);
		ticketFetchSpec = new EOFetchSpecification("JobTicket", fetchQualifier, null, true, false, null);
		ticketFetchSpec.setRefreshesRefetchedObjects(true);
		ticketFetchSpec.setPrefetchingRelationshipKeyPaths(
				new NSArray(new String[] {"technotes","clientnotes"}));
		EOSortOrdering ticketOrder = EOSortOrdering.sortOrderingWithKey("lastUpdated", EOSortOrdering.CompareDescending);
		NSArray orderings = new NSArray(ticketOrder);
		ticketFetchSpec.setSortOrderings(orderings);
		Number fetchLimit = ((Session)session()).aPreference().maxFetchResults();
		if (fetchLimit != null){
			ticketFetchSpec.setFetchLimit(fetchLimit.intValue());
		}
		return ec().objectsWithFetchSpecification(ticketFetchSpec);
	}
	
	/**
	 * Writes the period to the tech and saves the session's default editing context only when the
	 * amount or unit differs, so repeated refreshes with the same period cause no save; amount and
	 * unit must be non-null.
	 */
	public void updateTechRecentTicketPrefs(MDSTimePeriod timePeriod){
		if (!timePeriod.amount().equals(currentTech.recentTicketAmount()) ||
				!timePeriod.unit().equals(currentTech.recentTicketUnit())) {
			currentTech.setRecentTicketAmount(timePeriod.amount());
			currentTech.setRecentTicketUnit(timePeriod.unit());	
			session().defaultEditingContext().saveChanges();
		}
	}
	
	/**
	 * Saves at once through the session's default editing context, which also commits any other
	 * pending changes held there.
	 */
	public void setRefreshRate(Number value) {
		_logger.debug("Setting refresh rate to "+value);
		currentTech.setMyTicketsRefreshRate(value);	
		session().defaultEditingContext().saveChanges();
	}
	
	public Integer refreshRate(){
		// With no tech, the page never refreshes. Otherwise the stored value is returned.
		if (currentTech == null) {return Tech.PAGE_REFRESH_DISABLED;}
		return currentTech.myTicketsRefreshRate();
	}	
	
	/**
	 * Returns to the list after a detail view; the display group is re-qualified after any removal
	 * so the shown list matches.
	 */
	public WOComponent hideDetail(){
		cancelDatabaseRefresh = true;	
		setListVisible(true);		
		showBulkActionComponent = false;			
		/* Drop the selected ticket from the list if it is new or its status is hidden from the list view */
		if (ticketDG.selectedObject() != null){
			if (((JobTicket)ticketDG.selectedObject()).isNew()){
				ticketDG.deleteSelection();
			}
			else if (((JobTicket)ticketDG.selectedObject()).statustype() != null && 
					((JobTicket)ticketDG.selectedObject()).statustype().isHiddenFromHomeListView()){
				ticketDG.deleteSelection();
			}
		}		
		ticketDG.qualifyDisplayGroup();
		return null;
	}
}
