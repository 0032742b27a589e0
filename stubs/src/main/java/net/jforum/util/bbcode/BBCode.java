/* Stand-in for the net.jforum.util.bbcode.BBCode class the program was built with: a small working replacement for this program (see README). */
package net.jforum.util.bbcode;

/**
 * One rule of a BBCode configuration: its name, a regular expression and the replacement for
 * what it matches, as for String.replaceAll.
 */
public class BBCode
{
	private String tagName;
	private String regex;
	private String replace;

	BBCode(String tagName, String regex, String replace)
	{
		this.tagName = tagName;
		this.regex = regex;
		this.replace = replace;
	}

	public String getTagName()
	{
		return this.tagName;
	}

	public String getRegex()
	{
		return this.regex;
	}

	public String getReplace()
	{
		return this.replace;
	}
}
