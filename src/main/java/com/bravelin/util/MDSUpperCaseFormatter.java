/*
 * Formats String values in upper case for display, appending to the caller's buffer; parsing
 * returns the input unchanged, so original case is not restored.
 */
package com.bravelin.util;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

public class MDSUpperCaseFormatter	extends Format
	{
	/**
	 * @see java.text.Format#format(java.lang.Object, java.lang.StringBuffer,
	 *      java.text.FieldPosition)
	 */
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos)
		{
		// A null value appends nothing and leaves the buffer as it was.
		if(obj != null)
			toAppendTo.append(((String)obj).toUpperCase());
		return toAppendTo;
		}

	/**
	 * @see java.text.Format#parseObject(java.lang.String,
	 *      java.text.ParsePosition)
	 */
	public Object parseObject(String source, ParsePosition status)
		{
		return source;
		}
	}
