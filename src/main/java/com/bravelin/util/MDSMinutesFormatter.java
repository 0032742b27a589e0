package com.bravelin.util;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formats a number of minutes as a duration in work days, hours and minutes, the way
 * MDSMinutesSelection displays one: "2 days 2 hrs 30 mins", "1 hr 0 mins", "45 mins". Leading
 * zero units are left out; a day is minutesInWorkDay minutes long. Fractions of a minute are
 * rounded. Parsing reads the same form back into minutes (a Long).
 */
public class MDSMinutesFormatter extends NumberFormat
{
	private static final Pattern _UNIT = Pattern.compile("\\s*(\\d+)\\s*(day|hr|min)s?");

	private int _minutesInWorkDay;

	public MDSMinutesFormatter(int minutesInWorkDay)
	{
		_minutesInWorkDay = minutesInWorkDay;
	}

	public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos)
	{
		return format(Math.round(number), toAppendTo, pos);
	}

	public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos)
	{
		if (number < 0)
		{
			toAppendTo.append('-');
			number = -number;
		}
		long days = (_minutesInWorkDay > 0) ? number / _minutesInWorkDay : 0;
		long hours = (number - days * _minutesInWorkDay) / 60;
		long minutes = number - days * _minutesInWorkDay - hours * 60;
		if (days > 0)
			toAppendTo.append(days + " day" + (days == 1 ? "" : "s") + " ");
		if (days > 0 || hours > 0)
			toAppendTo.append(hours + " hr" + (hours == 1 ? "" : "s") + " ");
		return toAppendTo.append(minutes + " min" + (minutes == 1 ? "" : "s"));
	}

	public Number parse(String source, ParsePosition parsePosition)
	{
		Matcher matcher = _UNIT.matcher(source);
		int index = parsePosition.getIndex();
		long minutes = 0;
		boolean found = false;
		while (matcher.find(index) && matcher.start() == index)
		{
			long value = Long.parseLong(matcher.group(1));
			String unit = matcher.group(2);
			minutes += unit.equals("day") ? value * _minutesInWorkDay : unit.equals("hr") ? value * 60 : value;
			index = matcher.end();
			found = true;
		}
		if (!found)
		{
			parsePosition.setErrorIndex(index);
			return null;
		}
		parsePosition.setIndex(index);
		return Long.valueOf(minutes);
	}
}
