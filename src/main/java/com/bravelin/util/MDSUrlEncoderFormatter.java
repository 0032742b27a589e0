/*
 * URL-encodes String values when formatting and decodes them when parsing, both through MDSUtils
 * helpers.
 */
package com.bravelin.util;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

public class MDSUrlEncoderFormatter extends Format
	{
	/**
	 * @see java.text.Format#format(java.lang.Object, java.lang.StringBuffer,
	 *      java.text.FieldPosition)
	 */
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos)
		{
		// Null and non-String values append nothing.
		if((obj != null) && (obj instanceof String))
			{
			toAppendTo.append(MDSUtils.urlEncode((String)obj));
			}
		return toAppendTo;
		}

	/**
	 * @see java.text.Format#parseObject(java.lang.String,
	 *      java.text.ParsePosition)
	 */
	public Object parseObject(String source, ParsePosition status)
		{
		Object result = MDSUtils.urlDecode(source);
		// Moving the index to the end marks the whole string as consumed;
		// Format.parseObject(String) treats an unmoved index as a parse failure.
		status.setIndex(source.length());
		return result;
		}
	}
