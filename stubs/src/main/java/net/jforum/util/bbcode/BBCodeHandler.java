/* Stand-in for the net.jforum.util.bbcode.BBCodeHandler class the program was built with: a small working replacement for this program (see README). */
package net.jforum.util.bbcode;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a BBCode configuration: a root element holding, in order,
 * <code>&lt;match name=".." alwaysProcess="true|false"&gt;&lt;regex&gt;..&lt;/regex&gt;&lt;replace&gt;..&lt;/replace&gt;&lt;/match&gt;</code>
 * entries. Entries with alwaysProcess="true" go to the always-process list, the others to the
 * BBCode list, each in the order of the file.
 */
public class BBCodeHandler extends DefaultHandler
{
	private List bbList = new ArrayList();
	private List alwaysProcessList = new ArrayList();

	private String tagName;
	private boolean alwaysProcess;
	private String regex;
	private String replace;
	private StringBuffer text = new StringBuffer();

	public static BBCodeHandler parse(InputStream in) throws Exception
	{
		if (in == null)
			throw new IllegalArgumentException("No BBCode configuration to read");
		BBCodeHandler handler = new BBCodeHandler();
		try
		{
			SAXParserFactory.newInstance().newSAXParser().parse(in, handler);
		}
		finally
		{
			in.close();
		}
		return handler;
	}

	public List getBbList()
	{
		return this.bbList;
	}

	public List getAlwaysProcessList()
	{
		return this.alwaysProcessList;
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		if (qName.equals("match"))
		{
			this.tagName = attributes.getValue("name");
			this.alwaysProcess = "true".equals(attributes.getValue("alwaysProcess"));
			this.regex = null;
			this.replace = "";
		}
		this.text.setLength(0);
	}

	public void characters(char[] ch, int start, int length)
	{
		this.text.append(ch, start, length);
	}

	public void endElement(String uri, String localName, String qName)
	{
		if (qName.equals("regex"))
			this.regex = this.text.toString();
		else if (qName.equals("replace"))
			this.replace = this.text.toString();
		else if (qName.equals("match") && this.regex != null)
			(this.alwaysProcess ? this.alwaysProcessList : this.bbList).add(new BBCode(this.tagName, this.regex, this.replace));
	}
}
