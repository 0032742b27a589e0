package com.bravelin.whd.ui;

import com.webobjects.foundation.NSComparator;
import com.webobjects.foundation.NSTimestamp;

/**
 * One calendar event: its start and end, a summary, a unique id and a plain and an HTML
 * description. eventObject holds the object the event is about, such as its ticket.
 */
public class SimpleEvent {

	public Object eventObject;

	private NSTimestamp _startTime;
	private NSTimestamp _endTime;
	private String _summary;
	private String _uid;
	private String _description;
	private String _htmlDescription;

	public SimpleEvent() {
	}

	public SimpleEvent(NSTimestamp startTime, NSTimestamp endTime, String summary, String uid, String description, String htmlDescription) {
		_startTime = startTime;
		_endTime = endTime;
		_summary = summary;
		_uid = uid;
		_description = description;
		_htmlDescription = htmlDescription;
	}

	public NSTimestamp startTime() {
		return _startTime;
	}

	public NSTimestamp endTime() {
		return _endTime;
	}

	public String summary() {
		return _summary;
	}

	public String uid() {
		return _uid;
	}

	public String description() {
		return _description;
	}

	public String htmlDescription() {
		return _htmlDescription;
	}

	/**
	 * Orders events by start time, then by end time; events without a time come first.
	 */
	public static class Comparator extends NSComparator {

		public int compare(Object first, Object second) throws NSComparator.ComparisonException {
			if (!(first instanceof SimpleEvent) || !(second instanceof SimpleEvent)) {
				throw new NSComparator.ComparisonException("Only SimpleEvents can be compared: " + first + ", " + second);
			}
			int result = _compareTimes(((SimpleEvent)first).startTime(), ((SimpleEvent)second).startTime());
			return (result != OrderedSame) ? result : _compareTimes(((SimpleEvent)first).endTime(), ((SimpleEvent)second).endTime());
		}

		private static int _compareTimes(NSTimestamp first, NSTimestamp second) {
			if (first == null || second == null) {
				return (first == second) ? OrderedSame : ((first == null) ? OrderedAscending : OrderedDescending);
			}
			return Integer.signum(first.compareTo(second));
		}
	}
}
