/*
 * Imports timestamps by trying a list of patterns built around the supplied formatter's pattern,
 * and exports them with that same formatter. Null or empty input parses to null, and text that
 * matches no pattern raises ImporterException. When asked to format anything other than an
 * NSTimestamp, it logs an error and falls back to the object's toString().
 */
package com.bravelin.util.importer;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSTimestamp;
import com.webobjects.foundation.NSTimestampFormatter;

import java.text.ParseException;

import org.apache.log4j.Logger;

public class DateParser extends ObjectParserImpl {
	private static Logger _logger = LoggerUtils.getLogger(DateParser.class);

	private NSTimestampFormatter _dateFormatter = null;

	private String[] _formatsToTry = null;

	public DateParser(NSTimestampFormatter dateFormatter) {
		_dateFormatter = dateFormatter;
		// Each of the first six entries is the formatter's own date pattern followed by one time
		// layout: 12-hour with or without seconds, with or without a space before AM/PM, or
		// 24-hour with or without seconds. Fixed month/day/year patterns and the bare date
		// patterns follow.
		_formatsToTry = new String[]{
		new StringBuffer().append(_dateFormatter.pattern()).append(
				" %I:%M:%S %p").toString(),
				new StringBuffer().append(_dateFormatter.pattern()).append(
				" %I:%M:%S%p").toString(),
				new StringBuffer().append(_dateFormatter.pattern()).append(
				" %I:%M %p").toString(),
				new StringBuffer().append(_dateFormatter.pattern()).append(
				" %H:%M:%S").toString(),
				new StringBuffer().append(_dateFormatter.pattern()).append(
				" %I:%M%p").toString(),
				new StringBuffer().append(_dateFormatter.pattern()).append(
				" %H:%M").toString(),
				"%m/%d/%y %I:%M %p",
				"%m/%d/%y %H:%M",
				_dateFormatter.pattern(),
				"%d-%b-%Y",
				"%m/%d/%Y",
				"%B %d, %Y",
				"%m/%d/%y" };
	}

	public Object parse(String data) throws ImporterException {
		Object date = null;

		if (!MDSUtils.isEmptyOrNullString(data)) {
			try {
				date = MDSUtils.parseTimestampFromStringUsingFormats(data,
						_formatsToTry);
			}
			catch (ParseException e) {
				// The ParseException detail is dropped; the message carries only the input text.
				throw new ImporterException(new StringBuffer().append(
						"Unable to parse date from '").append(data)
						.append("'.").toString());
			}
		}
		return date;
	}

	public String format(Object obj, EOEnterpriseObject rootObject)
			throws ExporterException {
		String str = "";
		if (obj != null) {
			if (!(obj instanceof NSTimestamp)) {
				_logger.error(new StringBuffer().append(
						"DateParser.format(): Attempt to parse date from object of type ")
						.append(obj.getClass().getName()).append(" (").append(
								obj).append(")").toString());
				str = obj.toString();
			}
			else {
				str = _dateFormatter.format(obj);
			}
		}
		return str;
	}
}
