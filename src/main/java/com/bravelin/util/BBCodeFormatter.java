/*
 * Turns BBCode strings into HTML through the java.text.Format interface. One renderer is built in
 * the constructor and reused by every format call, and parsing returns the source text unchanged.
 */
package com.bravelin.util;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

import org.apache.log4j.Logger;

public class BBCodeFormatter extends Format
{
	private static final Logger _logger = LoggerUtils.getLogger(BBCodeFormatter.class);
	
	private BBCodeToHTMLRenderer _bbCodeToHtmlRenderer = null;

	public BBCodeFormatter()
	{
		try
		{
			// Any failure building the renderer is rethrown unchecked, so a formatter never exists
			// without one.
			_bbCodeToHtmlRenderer = new BBCodeToHTMLRenderer();
		}
		catch (Exception e)
		{
			throw new RuntimeException( "INTERNAL ERROR: Unable to instantiate BBCodeToHTMLRenderer: " + e, e );
		}
	}

	/*
	 *  (non-Javadoc)
	 * @see java.text.Format#format(java.lang.Object, java.lang.StringBuffer, java.text.FieldPosition)
	 */
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos)
	{
		// A null argument appends nothing and returns the buffer as passed.
		if (obj != null)
		{
			String html = null;
			try
			{
				// A non-String argument fails this cast and, like a render failure, lands in the
				// catch, which appends the raw toString() text instead of HTML.
				html = _bbCodeToHtmlRenderer.render((String) obj);
			} 
			catch (Exception e)
			{
				_logger.error( "Error while attempting to render BBCode as HTML: " + e, e );
				_logger.info( "BBCode:\n" + obj );
				html = obj.toString();
			}
			toAppendTo.append( html );
		}
		return toAppendTo;
	}

	/*
	 *  (non-Javadoc)
	 * @see java.text.Format#parseObject(java.lang.String, java.text.ParsePosition)
	 */
	public Object parseObject(String source, ParsePosition status)
	{
		return source;
	}
}
