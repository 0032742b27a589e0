/*
 * Builds a calendar page of job-ticket events for a subscriber. The public entry points take the
 * subscriber's preference and time zone, then pick tickets for the chosen calendar type: one tech,
 * a tech group, all of the subscriber's tickets, a location group, or a saved query. When a
 * current tech is given, the tickets are also narrowed by that tech's location-group and
 * tech-group limits. eventsForJobTickets turns each ticket into up to two SimpleEvents, a due-date
 * event and a work-time event, and keeps only those inside the calendar window. Each event carries
 * a plain-text and an HTML description built from the ticket, its reporter, its technician and its
 * notes.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.LocationGroup;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Query;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroup;
import com.bravelin.whd.TicketNote;
import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EONotQualifier;
import com.webobjects.eocontrol.EOOrQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimeZone;
import com.webobjects.foundation.NSTimestamp;
import com.webobjects.foundation.NSTimestampFormatter;

import java.text.SimpleDateFormat;
import java.util.Enumeration;

import org.apache.log4j.Logger;

public class CalendarPageGenerator 
{
	protected static Logger _logger = LoggerUtils.getLogger(CalendarPageGenerator.class);

	/**
	 * Calendar type codes passed as calendarType; they select the switch branch below and also
	 * become the first part of each event's unique id.
	 */
	public static final int TECH_CAL = 0;
	public static final int TECH_GROUP_CAL = 1;
	public static final int ALL_TICKETS_CAL = 2;
	public static final int LOCATION_GROUP_CAL = 3;
	public static final int TICKET_QUERY_CAL = 4;

	/**
	 * forICalendar and translationDict are taken in the form the callers pass them; the event
	 * texts stay as written here.
	 */
	public WOActionResults calendarPage(int id, int calendarType, int subscriberId, String hostName, WOContext context, EOEditingContext ec, boolean forICalendar, NSMutableDictionary translationDict)
	{
		// Passing null resolves to the Tech overload, so no location-group or tech-group limits
		// are added, and a null current tech never equals the tech of a TECH_CAL calendar.
		return calendarPageFilteredAccordingToCurrentTechPermissions(id, null, calendarType, subscriberId, hostName, context, ec, forICalendar, translationDict);
	}
	
	/**
	 * Looks up the current tech by primary key and delegates; any exception from the lookup or the
	 * delegate is logged and rethrown as a RuntimeException carrying only the message text, so
	 * callers lose the original exception type.
	 */
	public WOActionResults calendarPageFilteredAccordingToCurrentTechPermissions(int id, int currentTechId, int calendarType, int subscriberId, String hostName, WOContext context, EOEditingContext ec, boolean forICalendar, NSMutableDictionary translationDict)
	{
		WOActionResults page = null;
		
		try {			
			Tech currentTech = (Tech)EOUtilities.objectWithPrimaryKeyValue(ec, "Tech", new Integer(currentTechId));
			page = calendarPageFilteredAccordingToCurrentTechPermissions(id, currentTech, calendarType, subscriberId, hostName, context, ec, forICalendar, translationDict);
			
			return page;
		} catch (Exception e) {
            _logger.error("Exception while generating Calendar: " + e, e);
			throw new RuntimeException(e.toString());
		}		
	}
	
	/**
	 * Builds NOT(status = closed OR status = cancelled OR status = resolved) from the subscriber's
	 * preference, so only tickets whose status type is none of those three remain; every fetch
	 * except the saved-query calendar uses it.
	 */
	private EOQualifier _statusTypeQualifierForPreference(Preference aPreference)
	{
		NSMutableArray statusTypeQualifiers = new NSMutableArray();
		statusTypeQualifiers.addObject(MDSUtils.equalsQualifier("statustype", aPreference.statusTypeClosed()));
		statusTypeQualifiers.addObject(MDSUtils.equalsQualifier("statustype", aPreference.statusTypeCancelled()));
		statusTypeQualifiers.addObject(MDSUtils.equalsQualifier("statustype", aPreference.statusTypeResolved()));
		return new EONotQualifier(new EOOrQualifier(statusTypeQualifiers));
	}

	/**
	 * Returns null when there is no current tech or the tech is not limited to its location
	 * groups, and the caller then adds no location restriction.
	 */
	private EOQualifier _locationGroupQualifierForCurrentTech(Tech currentTech)
	{
		EOQualifier locationGroupQualifier = null;
		
		if (currentTech != null && currentTech.limitTicketViewBoolean() == true) {
			NSArray locationGroups = currentTech.locationGroups();

			// A limited tech with no groups must see nothing, so an equality against a fresh
			// Object, which no ticket's location group can equal, gives a qualifier that matches
			// no ticket; returning null here would lift the limit instead.
			if (MDSUtils.isEmptyOrNullArray(locationGroups)) {
				//use an equalsQualifier that will not find anything
				locationGroupQualifier = MDSUtils.equalsQualifier("location.locationgroup", new Object());
			}
					
			else {
				// Otherwise an OR over the tech's groups, so a ticket passes if its location
				// belongs to any one of them.
				locationGroupQualifier = MDSUtils.orQualifierForArrayAndAttribute(locationGroups, "location.locationgroup");
			}
		}
		
		return locationGroupQualifier;
	}
	
	/**
	 * Same scheme as the location-group filter, keyed on the tech group of the ticket's problem
	 * type and using both the groups the tech belongs to and those it manages.
	 */
	private EOQualifier _techGroupQualifierForCurrentTech(Tech currentTech)
	{
		EOQualifier techGroupQualifier = null;
		
		if (currentTech != null && currentTech.limitTicketByTechGroupBoolean() == true) {
			NSArray techGroups = currentTech.memberAndManagedTechGroups();

			if (MDSUtils.isEmptyOrNullArray(techGroups)) {
				//use an equalsQualifier that will not find anything
				techGroupQualifier = MDSUtils.equalsQualifier("problemtype.techgroup", new Object());
			}
			
			else {			
				techGroupQualifier = MDSUtils.orQualifierForArrayAndAttribute(techGroups, "problemtype.techgroup");
			}
		}
		
		return techGroupQualifier;
	}	
	
	public WOActionResults calendarPageFilteredAccordingToCurrentTechPermissions(int id, Tech currentTech, int calendarType, int subscriberId, String hostName, WOContext context, EOEditingContext ec, boolean forICalendar, NSMutableDictionary translationDict)
	{
		PublishCalendarPage page = new PublishCalendarPage(context);
			
		try {
			Subscriber aSubscriber = (Subscriber)EOUtilities.objectWithPrimaryKeyValue(ec, "Subscriber", new Integer(subscriberId));
			Preference aPreference = aSubscriber.preference();
			// The preference's time zone wins and the server's local zone is only a fallback; it
			// is set on the page before any events are added.
			NSTimeZone tz = NSTimeZone.localTimeZone();
				
			if (aPreference.timeZoneObject() != null) {
				tz = aPreference.timeZoneObject();
			}
			page.initWithTimeZone(tz);
							
			NSArray jobTickets = null;            
			NSMutableArray events = new NSMutableArray();
			boolean forceDueDatesToAppearOnCalendar = false;
			// Collects AND terms; the permission qualifiers go in first so every fetched calendar
			// type except the saved query is narrowed by them.
			NSMutableArray qualifierArray = new NSMutableArray();

			EOQualifier locationGroupQualifier = _locationGroupQualifierForCurrentTech(currentTech);
			if (locationGroupQualifier != null) qualifierArray.addObject(locationGroupQualifier);
			
			EOQualifier techGroupQualifier = _techGroupQualifierForCurrentTech(currentTech);
			if (techGroupQualifier != null) qualifierArray.addObject(techGroupQualifier);
			
			EOFetchSpecification fetchSpec = null;

			// An unknown calendarType falls to default, leaving jobTickets null, which yields a
			// page with no events.
			switch(calendarType)
			{
				case TECH_CAL:
                    Tech aTech = (Tech)EOUtilities.objectWithPrimaryKeyValue(ec, "Tech", new Integer(id));				
					_logger.debug("Calendar for Tech: " + aTech.fullName());
					
					page.setCalendarName(aTech.fullName() + "'s WHD Schedule");

					// Tech's personal calendar ignores location group and tech group restrictions...	
					if (aTech.equals(currentTech) == true) {
						// Replacing the array drops the permission terms added above, but only
						// when the viewer is the tech whose calendar this is; for any other viewer
						// those terms stay.
						qualifierArray = new NSMutableArray();
					}

					// clientTech is the assigned technician; for example tech 7 yields the open
					// tickets assigned to 7 that also pass any remaining permission terms.
					qualifierArray.addObject(MDSUtils.equalsQualifier("clientTech", aTech));
					qualifierArray.addObject(_statusTypeQualifierForPreference(aPreference));
	            	
					fetchSpec = new EOFetchSpecification("JobTicket", new EOAndQualifier(qualifierArray), null);
					// Refetching refreshes objects already in the editing context, so the calendar
					// reflects current database values rather than cached ones.
					fetchSpec.setRefreshesRefetchedObjects(true);
	            	jobTickets = ec.objectsWithFetchSpecification(fetchSpec);	
					
					break;
				case TECH_GROUP_CAL:
				    TechGroup aTechGroup = (TechGroup)EOUtilities.objectWithPrimaryKeyValue(ec, "TechGroup", new Integer(id));														
					page.setCalendarName(aTechGroup.name() + " WHD Schedule");
						
					// If the viewer is limited to other tech groups, the AND of this term with the
					// permission term leaves no tickets.
					qualifierArray.addObject(MDSUtils.equalsQualifier("problemtype.techgroup", aTechGroup));
					qualifierArray.addObject(_statusTypeQualifierForPreference(aPreference));
							
					fetchSpec = new EOFetchSpecification("JobTicket", new EOAndQualifier(qualifierArray), null);
					fetchSpec.setRefreshesRefetchedObjects(true);
					jobTickets = ec.objectsWithFetchSpecification(fetchSpec);	
					
					forceDueDatesToAppearOnCalendar = true;
					
					break;
				case ALL_TICKETS_CAL:					
					page.setCalendarName("WHD Schedule");
					
                	// All of the subscriber's tickets, still subject to the viewer's limits and
                	// the status filter.
                	qualifierArray.addObject(MDSUtils.equalsQualifier("subscriber", aSubscriber));
					qualifierArray.addObject(_statusTypeQualifierForPreference(aPreference));
					
					fetchSpec = new EOFetchSpecification("JobTicket", new EOAndQualifier(qualifierArray), null);
					fetchSpec.setRefreshesRefetchedObjects(true);
					jobTickets = ec.objectsWithFetchSpecification(fetchSpec);	
					
					forceDueDatesToAppearOnCalendar = true;
					
					break;
				case LOCATION_GROUP_CAL:
					LocationGroup lg = (LocationGroup)EOUtilities.objectWithPrimaryKeyValue(ec, "LocationGroup", new Integer(id));												
					page.setCalendarName(lg.name() + " WHD Schedule");

					qualifierArray.addObject(MDSUtils.equalsQualifier("location.locationgroup", lg));
					qualifierArray.addObject(_statusTypeQualifierForPreference(aPreference));
							
					fetchSpec = new EOFetchSpecification("JobTicket", new EOAndQualifier(qualifierArray), null);
					fetchSpec.setRefreshesRefetchedObjects(true);
					jobTickets = ec.objectsWithFetchSpecification(fetchSpec);	
					
					break;
				case TICKET_QUERY_CAL:
					// The saved query runs its own fetch through performQuery, so neither the
					// permission qualifiers nor the status filter built above are applied to its
					// result.
					Query q = (Query)EOUtilities.objectWithPrimaryKeyValue(ec, "Query", new Integer(id));
					page.setCalendarName(q.name() + " WHD Schedule");
					
					jobTickets = q.performQuery();
					
					forceDueDatesToAppearOnCalendar = true;
	
					break;
				default:
					break;
			}

			// All branches share this conversion; calendarType is passed along because summaries
			// and unique ids depend on the calendar kind.
			events.addObjectsFromArray(eventsForJobTickets(calendarType, jobTickets, hostName, forceDueDatesToAppearOnCalendar));

			//		add the events
			page.addEventsFromArray(events);
		
			return page;		
		} catch (Exception e) {
            _logger.error("Exception while generating Calendar: " + e, e);
			throw new RuntimeException(e.toString());
		}
	}
	
	/**
	 * Converts tickets to events and returns an empty array for null input; each ticket produces a
	 * due event, a work event, both, or none.
	 */
	private NSArray eventsForJobTickets(int calendarType, NSArray jobTickets, String hostName, boolean forceDueDates)
	{
		NSMutableArray events = new NSMutableArray();
		
		if (jobTickets != null) {		
			Enumeration enumeration = jobTickets.objectEnumerator();
			NSTimestamp cachedCalendarWindowStartDate = null;
			NSTimestamp cachedCalendarWindowEndDate = null;
			
			while (enumeration.hasMoreElements())
			{
				JobTicket aJobTicket = (JobTicket)enumeration.nextElement();
				
				// The calendar window is read once from the first ticket's preference and reused,
				// so every ticket is tested against that same window.
				if (cachedCalendarWindowStartDate == null) {
					cachedCalendarWindowStartDate = aJobTicket.preference().calendarWindowStartDate();
					cachedCalendarWindowEndDate = aJobTicket.preference().calendarWindowEndDate();
				}

				NSTimestamp cachedDueDate = aJobTicket.dueDate();
				
				// Work time counts when its interval overlaps the window: it must end strictly
				// after the window starts and start strictly before the window ends, so with a
				// window of 10 to 20, work from 8 to 11 qualifies and work from 5 to 10 does not.
				// Tickets without a work start date never get a work event.
				boolean hasWorkTimeInCalendarWindow = (  (aJobTicket.workStartDate() != null && aJobTicket.workEndDate().after(cachedCalendarWindowStartDate) && aJobTicket.workStartDate().before(cachedCalendarWindowEndDate))  ? true : false  ); 
				// The due date must lie strictly inside the window; a due date exactly at either
				// edge is excluded.
				boolean hasDueDateInCalendarWindow =  ( (cachedDueDate.after(cachedCalendarWindowStartDate) && cachedDueDate.before(cachedCalendarWindowEndDate)) ? true : false  ); 
				
				// tickets with neither work time nor a due date inside the calendar window are skipped
				if (hasWorkTimeInCalendarWindow || hasDueDateInCalendarWindow)
				{
					// Unassigned tickets use "0" for the tech part of the id.
					String clientTechIdStr = (aJobTicket.clientTech() == null ? "0" : MDSDatabaseUtils.primaryKeyForObject(aJobTicket.clientTech()).toString());
					// Example: calendar type 1, tech key 7, ticket 42 and host h give "1-7-42@h";
					// the due_ and wrk_ prefixes below keep the two events of one ticket distinct.
					String uniqueId = Integer.toString(calendarType) + "-" + clientTechIdStr + "-" + aJobTicket.jobTicketId() + "@" + hostName;
					String summary;
					
					//post a due date line to the calendar as needed
					if (hasDueDateInCalendarWindow == true)
					{
						summary = "" + aJobTicket.jobTicketId() + " due";

						// Other calendars name the assigned tech and a tech's own calendar names
						// the reporting client, giving for example "42 due (name)".
						if (calendarType != TECH_CAL && aJobTicket.clientTech() != null) {
							summary += " (" + aJobTicket.clientTech().firstInitialAndLastName() + ")";
						} else if (calendarType == TECH_CAL && aJobTicket.clientReporter() != null) {
							summary += " (" + aJobTicket.clientReporter().firstInitialAndLastName() + ")";
						}
						
						// Due events start and end at the same instant.
						SimpleEvent event = new SimpleEvent(cachedDueDate, cachedDueDate, summary, ("due_" + uniqueId), eventDescriptionForJobTicket(aJobTicket), htmlEventDescriptionForJobTicket(aJobTicket));
						event.eventObject = aJobTicket;
						events.addObject(event);
					}					
					
					//and post a work unit line to the calendar as well, if necessary		
					if (hasWorkTimeInCalendarWindow == true)
					{
						summary = aJobTicket.jobTicketId().toString();

						if (calendarType != TECH_CAL && aJobTicket.clientTech() != null) {
							summary += " (" + aJobTicket.clientTech().firstInitialAndLastName() + ")";						
						} else if (calendarType == TECH_CAL && aJobTicket.clientReporter() != null) {
							summary += " (" + aJobTicket.clientReporter().firstInitialAndLastName() + ")";						
						}
	
						//format the work times in the preference's time zone
						SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm a");
						// Times are shown in the ticket preference's zone, adjusted by
						// calendarSafeTimeZone, so the summary reads for example "42 (name) 9:00
						// AM - 10:30 AM".
						dateFormat.setTimeZone(MDSUtils.calendarSafeTimeZone(aJobTicket.preference().timeZoneObject()));							
						
						summary += " " + dateFormat.format(aJobTicket.workStartDate()) + " - " + dateFormat.format(aJobTicket.workEndDate());															
	
						SimpleEvent event = new SimpleEvent(aJobTicket.workStartDate(), aJobTicket.workEndDate(), summary, ("wrk_" + uniqueId), eventDescriptionForJobTicket(aJobTicket), htmlEventDescriptionForJobTicket(aJobTicket));
						events.addObject(event);
						event.eventObject = aJobTicket;
					}					
				}
			}
		}
				
		return events;
	}	
	private String htmlEventDescriptionForJobTicket(JobTicket aJobTicket)
	{
		// A new WOContext on a synthetic GET request lets the component render outside any live
		// request; the HTML is rendered once per event, so a ticket with both events renders it
		// twice.
		WOContext context = new WOContext(new WORequest("GET", "/", "HTTP/1.0", null, null, null));
		WOComponent messageComponent = WOApplication.application().pageWithName("TicketUpdateTechMessageHTML", context);
		
		// Values are pushed onto the component by key-value coding before it is rendered.
		messageComponent.takeValueForKey(aJobTicket, "aJobTicket");
		messageComponent.takeValueForKey(aJobTicket.editingContext(), "ec");
		messageComponent.takeValueForKey(new Boolean(true), "formatForCalendar");
		
		return messageComponent.generateResponse().contentString(); 		
	}
	
	/**
	 * Builds the plain-text description from the ticket id, an optional CLIENT INFO block, the
	 * TICKET INFO fields and then each note in sortedNotes order. Optional fields start as blank
	 * strings so the concatenations below print blanks instead of null for them.
	 */
	private String eventDescriptionForJobTicket(JobTicket aJobTicket)
	{
		Preference aPreference = aJobTicket.preference();		
		Client client = aJobTicket.clientReporter();
		
		String fullName = "", email = "", phone = "";
		
		if (client != null)
		{
			fullName = client.fullName();
			email = MDSUtils.blankStringIfNull(client.email());
			phone = MDSUtils.blankStringIfNull(client.phone());
		}
		
		String assetNumber = "", aModel = "", roomName = "", locationName = "", ticketLocationName = "", ticketRoomName = "";
		NSTimestampFormatter formatter = aPreference.dateTimeFormatter();
		
		if (aJobTicket.asset() != null) assetNumber = aJobTicket.asset().assetNumber().toString();
		if (aJobTicket.model() != null) aModel = aJobTicket.model().modelName();
		if (client != null && client.room() != null) roomName = client.room().roomName();
		if (client != null && client.location() != null) locationName = client.location().locationName();
		if (aJobTicket.location() != null) ticketLocationName = aJobTicket.location().locationName();
		if (aJobTicket.room() != null) ticketRoomName = aJobTicket.room();
		
		String messageString = "";
	
		messageString += "TICKET " + aJobTicket.jobTicketId() + "\n\n";
	
		// The client block appears only when there is a reporter; the location, room and phone
		// lines are each omitted when that value is null, but the Email line always prints, blank
		// if missing.
		if (aJobTicket.clientReporter() != null) {
			messageString += "CLIENT INFO\n";
			messageString += "Name: " + fullName + "\n";
	
			if (aJobTicket.clientReporter().location() != null) {
				messageString += "Location: " + locationName + "\n";
			}
	
			if (aJobTicket.clientReporter().room() != null) {
				messageString += "Room: " + roomName + "\n";
			}
	
			messageString += "Email: " + email + "\n";
	
			if (aJobTicket.clientReporter().phone() != null) {
				messageString += "Phone: " + phone + "\n";
			}
		}
	
		messageString += "\nTICKET INFO\n";
		// The report date uses the preference's formatter, while the due date goes through the
		// ticket's own display method.
		messageString += "Report Date: " + formatter.format(aJobTicket.reportDate()) + "\n";
		messageString += "Due Date: " + aJobTicket.displayStringForDate(aJobTicket.dueDate()) + "\n";
	
		String loggedBy;
		// The Reporter line prefers whoever logged the ticket, then the reporting client, then a
		// fixed placeholder.
		if (aJobTicket.clientLoggedBy() != null) {
			loggedBy = aJobTicket.clientLoggedBy().fullName();
		} else if (aJobTicket.clientReporter() != null) {
			loggedBy = aJobTicket.clientReporter().fullName();
		} else {
			loggedBy = "[unkown]";
		}
	
		messageString += "Reporter: " + loggedBy + "\n";
	
		if (aJobTicket.location() != null) {
			messageString += "Location: " + ticketLocationName + "\n";
		}
	
		if (aJobTicket.room() != null) {
			messageString += "Room: " + ticketRoomName + "\n\n";
		}
	
		if (aJobTicket.asset() != null) {
			messageString += "Asset No: " + assetNumber + "\n";
		}
	
		if (aJobTicket.model() != null) {
			messageString += "Model: "+ aModel + "\n";
		}
	
		// Unassigned tickets show a fixed text in place of the technician's name and email.
		if (aJobTicket.clientTech() == null) {
			messageString += "Technician: Unassigned \n\n";
		} else {
			messageString += "Technician: " + aJobTicket.clientTech().fullName() + " (" + aJobTicket.clientTech().email() + ") \n \n";
		}
	
		// A missing priority, status or problem type prints an empty value; the question text
		// follows after a blank line.
		messageString +=
			"Priority: " + (aJobTicket.prioritytype() == null ? "" : aJobTicket.prioritytype().priorityTypeName()) + "\n" +
			"Status: " + (aJobTicket.statustype() == null ? "" : aJobTicket.statustype().statusTypeName()) + "\n" +
			"Problem Type: " + (aJobTicket.problemtype() == null ? "" : aJobTicket.problemtype().emailDisplayString()) + "\n" +
			"Subject: " + MDSUtils.blankStringIfNull(aJobTicket.subject()) + "\n" +
			"\n" +
			MDSUtils.blankStringIfNull(aJobTicket.questionText()) + "\n\n";
	
		messageString += "NOTES\n";
	
        Enumeration enumerator = aJobTicket.sortedNotes().objectEnumerator();
	
		String dateStr;
		
		while (enumerator.hasMoreElements())
		{
			TicketNote aNote = (TicketNote)enumerator.nextElement();

			// A note without a date prints an empty Date field.
			dateStr = (aNote.date() == null ? "" : formatter.format(aNote.date()));
			
			messageString += "Date: " + dateStr + "\n";
			messageString += "Name: " + aNote.creator() + "\n";
			messageString += "Note: " + aNote.noteText() + "\n\n";
		}
		
		return messageString;
	}
}
