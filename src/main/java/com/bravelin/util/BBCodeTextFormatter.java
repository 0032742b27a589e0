package com.bravelin.util;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

import org.apache.log4j.Logger;

/**
 * Formats BBCode-annotated text as plain text (for text e-mails), with the renderer's default
 * rules of "bb_config_text.xml".
 */
public class BBCodeTextFormatter extends Format
{
	private static final Logger _logger = LoggerUtils.getLogger(BBCodeTextFormatter.class);

	private BBCodeRenderer _bbCodeToTextRenderer = null;

	public BBCodeTextFormatter()
	{
		try
		{
			_bbCodeToTextRenderer = new BBCodeRenderer() {};
		}
		catch (Exception e)
		{
			throw new RuntimeException( "INTERNAL ERROR: Unable to instantiate BBCode text renderer: " + e, e );
		}
	}

	/**
	 * A null value appends nothing. If rendering fails, the value is appended unconverted.
	 */
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos)
	{
		if (obj != null)
		{
			String text = null;
			try
			{
				text = _bbCodeToTextRenderer.render((String) obj);
			}
			catch (Exception e)
			{
				_logger.error( "Error while attempting to render BBCode as text: " + e, e );
				text = obj.toString();
			}
			toAppendTo.append( text );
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
