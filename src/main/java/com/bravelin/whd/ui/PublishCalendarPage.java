/*
 * Collects SimpleEvents and, when the page renders, writes them as one calendar text body in place
 * of a template. The time zone, calendar name and events must be set before appendToResponse runs.
 * That method builds the header lines, then one block per event, then the footer. Each line passes
 * through _appendLine, and every free-text value passes through _escaped.
 */
package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimeZone;
import com.webobjects.foundation.NSTimestamp;

import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.TimeZone;

/**
 * An iCalendar (RFC 5545) document of SimpleEvents, as a calendar program subscribes to it. Event
 * times are written in UTC; the calendar's time zone is named for the program to show them in.
 */
public class PublishCalendarPage extends WOComponent {

	private NSTimeZone _timeZone;
	private String _calendarName;
	/**
	 * Events are only appended and never cleared, so adding the same array twice lists its events
	 * twice.
	 */
	private NSMutableArray _events = new NSMutableArray();

	public PublishCalendarPage(WOContext context) {
		super(context);
	}

	public void initWithTimeZone(NSTimeZone timeZone) {
		// Used only to name the zone in X-WR-TIMEZONE; event times are still written in UTC.
		_timeZone = timeZone;
	}

	public void setCalendarName(String calendarName) {
		_calendarName = calendarName;
	}

	public void addEventsFromArray(NSMutableArray events) {
		_events.addObjectsFromArray(events);
	}

	public NSArray events() {
		return _events;
	}

	public void appendToResponse(WOResponse response, WOContext context) {
		// The literal Z marks each value as UTC, which matches the zone set on the next line.
		SimpleDateFormat utcFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
		utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		StringBuilder calendar = new StringBuilder();
		_appendLine(calendar, "BEGIN:VCALENDAR");
		_appendLine(calendar, "VERSION:2.0");
		_appendLine(calendar, "PRODID:-//Help Desk//Calendar//EN");
		_appendLine(calendar, "CALSCALE:GREGORIAN");
		if (_calendarName != null) _appendLine(calendar, "X-WR-CALNAME:" + _escaped(_calendarName));
		if (_timeZone != null) _appendLine(calendar, "X-WR-TIMEZONE:" + _timeZone.getID());
		// One stamp is taken per response and shared by every event in it.
		String now = utcFormat.format(new NSTimestamp());
		Enumeration eventEnum = _events.objectEnumerator();
		while (eventEnum.hasMoreElements()) {
			SimpleEvent event = (SimpleEvent)eventEnum.nextElement();
			_appendLine(calendar, "BEGIN:VEVENT");
			_appendLine(calendar, "UID:" + _escaped(event.uid()));
			_appendLine(calendar, "DTSTAMP:" + now);
			_appendLine(calendar, "DTSTART:" + utcFormat.format(event.startTime()));
			if (event.endTime() != null) _appendLine(calendar, "DTEND:" + utcFormat.format(event.endTime()));
			_appendLine(calendar, "SUMMARY:" + _escaped(event.summary()));
			if (event.description() != null) _appendLine(calendar, "DESCRIPTION:" + _escaped(event.description()));
			_appendLine(calendar, "END:VEVENT");
		}
		_appendLine(calendar, "END:VCALENDAR");
		response.setHeader("text/calendar; charset=UTF-8", "content-type");
		response.setContentEncoding("UTF-8");
		response.appendContentString(calendar.toString());
	}

	/** Escapes text as iCalendar text values need: backslash, semicolon, comma and line breaks. */
	private static String _escaped(String text) {
		// A null value becomes empty text, so a null summary still writes a bare "SUMMARY:" line.
		if (text == null) return "";
		// Backslashes are doubled first, so the backslashes added by the later replacements are
		// not doubled again. CRLF is replaced before a lone \n or \r, so one break yields one \n.
		return text.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\r\n", "\\n").replace("\n", "\\n").replace("\r", "\\n");
	}

	/** Ends the line with CRLF, folding it into lines of at most 75 characters. */
	private static void _appendLine(StringBuilder calendar, String line) {
		// The first line holds 75 characters. Each continuation line begins with a space, so it
		// carries 74 more to stay at 75. A 160-character line becomes 75, 74 and 11.
		int limit = 75;
		while (line.length() > limit) {
			calendar.append(line, 0, limit).append("\r\n ");
			line = line.substring(limit);
			limit = 74;
		}
		calendar.append(line).append("\r\n");
	}
}
