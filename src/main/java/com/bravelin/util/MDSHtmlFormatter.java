package com.bravelin.util;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * Formats text for display in HTML: markup characters are escaped, then line breaks and runs of
 * spaces are rendered as HTML whitespace.
 */
public class MDSHtmlFormatter extends Format
	{
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos)
		{
		if (obj != null)
			toAppendTo.append(MDSUtils.escapeWhitespaceForHTML(MDSUtils.escapeHTML(obj.toString())));
		return toAppendTo;
		}

	/**
	 * Parsing just returns what it is given.
	 */
	public Object parseObject(String source, ParsePosition status)
		{
		return source;
		}
	}
