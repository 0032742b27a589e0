/* Stand-in for the net.jforum.util.SafeHtml class the program was built with: a small working replacement for this program (see README). */
package net.jforum.util;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Makes user-written HTML safe to show. Tags are kept only when their name is in a comma-separated
 * list of safe tags; the others are shown as text. Attributes that can run script (on...
 * handlers, style, values with "javascript:" and the like) are removed. BBCode rules may give the
 * tags they write attributes that users may not, by writing them with the prefix "bbauth-"
 * (e.g. bbauth-style="color: red"): activateAuthorizedAttrs removes the prefix after the checks,
 * and foil/unfoil keep a user's own "bbauth-" text from being activated.
 */
public class SafeHtml
{
	private static final String AUTHORIZED_PREFIX = "bbauth-";
	private static final String FOILED_PREFIX = "bb\uE000auth-";
	private static final String CODE_MARKER = "\uE001";

	private static final Pattern TAG = Pattern.compile("<(/?)([a-zA-Z][a-zA-Z0-9]*)([^<>]*)>");
	private static final Pattern ATTRIBUTE = Pattern.compile("([^\\s=/\"']+)(\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s\"']+))?");
	private static final Pattern CODE = Pattern.compile("(?s)\\[code\\].*?\\[/code\\]");
	private static final Pattern CODE_MARKERS = Pattern.compile(CODE_MARKER + "(\\d+)" + CODE_MARKER);
	private static final List SCRIPT_TAGS = Arrays.asList(new String[] {
		"script", "style", "iframe", "frame", "frameset", "object", "embed", "applet", "meta", "link", "base", "form" });

	/**
	 * Keeps the tags named in safeTags, without their unsafe attributes, and turns every other
	 * tag and any other "&lt;" or "&gt;" into text.
	 */
	public static String makeSafe(String html, String safeTags)
	{
		List safe = _tagList(safeTags);
		StringBuffer result = new StringBuffer();
		Matcher m = TAG.matcher(html);
		int last = 0;
		while (m.find())
		{
			result.append(_escapeAngles(html.substring(last, m.start())));
			if (safe.contains(m.group(2).toLowerCase()))
				result.append(_safeTag(m));
			else
				result.append(_escapeAngles(m.group()));
			last = m.end();
		}
		return result.append(_escapeAngles(html.substring(last))).toString();
	}

	/**
	 * Removes the attributes that can run script from every tag, and turns tags that run or load
	 * code (script, iframe, object...) into text unless they are named in safeTags.
	 */
	public static String avoidJavascript(String html, String safeTags)
	{
		List safe = _tagList(safeTags);
		StringBuffer result = new StringBuffer();
		Matcher m = TAG.matcher(html);
		while (m.find())
		{
			String name = m.group(2).toLowerCase();
			String tag = (SCRIPT_TAGS.contains(name) && !safe.contains(name)) ? _escapeAngles(m.group()) : _safeTag(m);
			m.appendReplacement(result, Matcher.quoteReplacement(tag));
		}
		m.appendTail(result);
		return result.toString();
	}

	public static String foilMasqueradingAuthorizedAttrs(String html)
	{
		return html.replace(AUTHORIZED_PREFIX, FOILED_PREFIX);
	}

	public static String activateAuthorizedAttrs(String html)
	{
		return html.replace(AUTHORIZED_PREFIX, "");
	}

	public static String unfoilMasqueradingAuthorizedAttrs(String html)
	{
		return html.replace(FOILED_PREFIX, AUTHORIZED_PREFIX);
	}

	/**
	 * Moves each [code]...[/code] block into snippets and leaves a numbered marker in its place.
	 */
	public static String replaceCodeTagsWithMarker(String html, Vector snippets)
	{
		StringBuffer result = new StringBuffer();
		Matcher m = CODE.matcher(html);
		while (m.find())
		{
			snippets.add(m.group());
			m.appendReplacement(result, CODE_MARKER + (snippets.size() - 1) + CODE_MARKER);
		}
		m.appendTail(result);
		return result.toString();
	}

	/**
	 * Puts the blocks saved by replaceCodeTagsWithMarker back in place of their markers.
	 */
	public static String replaceMarkersWithCodeTagSnippets(String html, Vector snippets)
	{
		StringBuffer result = new StringBuffer();
		Matcher m = CODE_MARKERS.matcher(html);
		while (m.find())
			m.appendReplacement(result, Matcher.quoteReplacement((String) snippets.get(Integer.parseInt(m.group(1)))));
		m.appendTail(result);
		return result.toString();
	}

	private static List _tagList(String tags)
	{
		return Arrays.asList(tags.toLowerCase().replaceAll("\\s", "").split(","));
	}

	private static String _escapeAngles(String text)
	{
		return text.replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * The matched tag rebuilt without its unsafe attributes.
	 */
	private static String _safeTag(Matcher tag)
	{
		StringBuffer result = new StringBuffer("<" + tag.group(1) + tag.group(2));
		Matcher m = ATTRIBUTE.matcher(tag.group(3));
		while (m.find())
		{
			String name = m.group(1).toLowerCase();
			String value = (m.group(3) == null) ? "" : m.group(3).replaceAll("[\\s\"'`\\x00-\\x1f]", "").toLowerCase();
			if (name.startsWith("on") || name.equals("style") || value.contains("script:") ||
				value.contains("expression(") || value.contains("&#") || value.startsWith("data:"))
				continue;
			result.append(' ').append(m.group());
		}
		if (tag.group(3).trim().endsWith("/"))
			result.append(" /");
		return result.append('>').toString();
	}
}
