package com.bravelin.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * Formats URL strings coming from users as HTML links, adding an "http://" prefix when no protocol is given.
 */
public class MDSUrlSanitizerFormatter extends Format
	{
	/**
	 * Formats Web links or anything that might be a Web link. If the object is not parseable as a {@code URL},
	 * just html escapes it. Otherwise, makes an html "a" link displaying the html escaped URL.
	 */
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos)
		{
		if((obj != null) && (obj instanceof String))
			{
			String u = (String)obj;
		
			if(u.indexOf("://") == -1)
				u = "http://" + u;
			URL url = null;
			
			try	{ url = new URL(u); }
			catch(MalformedURLException e) { url = null; }
			
			if(url == null)
				{
				toAppendTo.append(new MDSHtmlFormatter().format(u));
				}
			else
				{				
				// Quotes would end the href attribute early
				String href = u.replaceAll("\"", "&quot;");
				toAppendTo.append("<a href=\"" + href + "\" target=\"_new\">" + new MDSHtmlFormatter().format(u) + "</a>");
				}
			}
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
