package com.bravelin.util;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;

/**
 * Formats a value as one cell of a tab-separated file the way spreadsheets write it: text
 * holding a tab, a line break or a double quote is enclosed in double quotes, with its own
 * double quotes doubled. <code>parse</code> undoes this; CSVReader reads such cells.
 */
public class TSVFormatter extends Format
{
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos)
	{
		if (obj != null)
		{
			String text = obj.toString();
			if (text.indexOf('\t') != -1 || text.indexOf('\r') != -1 ||
				text.indexOf('\n') != -1 || text.indexOf('"') != -1)
				text = "\"" + text.replace("\"", "\"\"") + "\"";
			toAppendTo.append(text);
		}
		return toAppendTo;
	}

	/**
	 * Returns the text of a formatted cell: unquoted text comes back as it is, quoted text
	 * without its enclosing quotes and with doubled quotes made single.
	 * @throws ParseException if a quoted cell is not closed or holds a single quote character
	 */
	public String parse(String source) throws ParseException
	{
		if (source == null || !source.startsWith("\""))
			return source;
		if (source.length() < 2 || !source.endsWith("\""))
			throw new ParseException("Unterminated quoted text: " + source, source.length());
		String inner = source.substring(1, source.length() - 1);
		if (inner.replace("\"\"", "").indexOf('"') != -1)
			throw new ParseException("Unescaped quote in quoted text: " + source, 1);
		return inner.replace("\"\"", "\"");
	}

	public Object parseObject(String source, ParsePosition status)
	{
		try
		{
			String text = parse(source.substring(status.getIndex()));
			status.setIndex(source.length());
			return text;
		}
		catch (ParseException e)
		{
			status.setErrorIndex(status.getIndex() + e.getErrorOffset());
			return null;
		}
	}
}
