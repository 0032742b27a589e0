package com.bravelin.util;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * Formats BBCode-annotated text for an XSL-FO document (PDF reports): the text is rendered as
 * plain text, like BBCodeTextFormatter does, and escaped for XML.
 */
public class BBCodeFOFormatter extends Format
{
	private BBCodeTextFormatter _bbCodeTextFormatter = new BBCodeTextFormatter();

	/**
	 * A null value appends nothing.
	 */
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos)
	{
		if (obj != null)
		{
			String text = _bbCodeTextFormatter.format(obj);
			toAppendTo.append( text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") );
		}
		return toAppendTo;
	}

	/**
	 * Parsing does not reverse the rendering. The source text comes back as it is.
	 */
	public Object parseObject(String source, ParsePosition status)
	{
		return source;
	}
}
