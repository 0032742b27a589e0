package com.bravelin.util;

import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOAssociation;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WOMessage;
import com.webobjects.appserver.WORequest;
import com.webobjects.eoaccess.EOGeneralAdaptorException;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOGlobalID;
import com.webobjects.eocontrol.EOKeyValueQualifier;
import com.webobjects.eocontrol.EOOrQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSComparator;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSForwardException;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimeZone;
import com.webobjects.foundation.NSTimestamp;
import com.webobjects.foundation.NSTimestampFormatter;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

/**
 * Static helpers shared by the whole application: strings, arrays, enterprise objects,
 * qualifiers, requests and URLs, and error messages.
 */
public final class MDSUtils {
	private static Logger _logger = LoggerUtils.getLogger(MDSUtils.class);

	/** Delimiters used when a caller passes null: comma, semicolon and whitespace. */
	private static final String _DEFAULT_DELIMITERS = ",; \t\r\n";

	/**
	 * Charset names that a charset provider resolves by lookup only, so they are missing from
	 * Charset.availableCharsets(); MDSUnicodeCharsetProvider answers these (client export, TSV downloads).
	 */
	private static final String[] _LOOKUP_ONLY_CHARSET_NAMES = {"UTF-16LE-BOM", "MDS-UTF-16LE-BOM"};

	private MDSUtils() {
	}

	/* ----------------------------------------------------------------------------------------
	 * Strings
	 * ---------------------------------------------------------------------------------------- */

	public static boolean isEmptyOrNullString(String s) {
		return s == null || s.length() == 0;
	}

	public static String blankStringIfNull(String s) {
		return s == null ? "" : s;
	}

	/**
	 * Shortens text for display to at most max characters, ending it with "..." when it is cut.
	 * Null stays null.
	 */
	public static String cutoffString(String s, int max) {
		if (s == null || s.length() <= max) {
			return s;
		}
		return max > 3 ? s.substring(0, max - 3) + "..." : s.substring(0, Math.max(max, 0));
	}

	/**
	 * Crops a string to a column width, with no marker. Null stays null.
	 */
	public static String cropStringToLength(String s, int max) {
		return (s == null || s.length() <= max) ? s : s.substring(0, max);
	}

	/**
	 * Pads with leading zeros to the given width, so that numbers sort as strings ("7" before
	 * "12"). Longer strings and null are returned unchanged.
	 */
	public static String stringPrePaddedToWidth(String s, int width) {
		if (s == null || s.length() >= width) {
			return s;
		}
		StringBuffer padded = new StringBuffer(width);
		for (int i = s.length(); i < width; i++) {
			padded.append('0');
		}
		return padded.append(s).toString();
	}

	/**
	 * Pads like stringPrePaddedToWidth, but only strings made of digits; others are unchanged.
	 */
	public static String stringPrePaddedToWidthIfNumeric(String s, int width) {
		if (isEmptyOrNullString(s)) {
			return s;
		}
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) {
				return s;
			}
		}
		return stringPrePaddedToWidth(s, width);
	}

	/** Removes every carriage return and line feed. */
	public static String stripNewlines(String s) {
		return s == null ? null : s.replace("\r", "").replace("\n", "");
	}

	/** Turns each run of line breaks into one space (a mail subject must be one line). */
	public static String replaceNewlinesWithSpaces(String s) {
		return s == null ? null : s.replaceAll("[\\r\\n]+", " ");
	}

	/** Drops one pair of enclosing double or single quotes. */
	public static String stripEnclosingQuotes(String s) {
		if (s != null && s.length() >= 2) {
			char first = s.charAt(0);
			if ((first == '"' || first == '\'') && s.charAt(s.length() - 1) == first) {
				return s.substring(1, s.length() - 1);
			}
		}
		return s;
	}

	/** Replaces every occurrence of token in source, literally. Note the order of the arguments. */
	public static String replaceTokenWithTokenInString(String token, String replacement, String source) {
		return source == null ? null : source.replace(token, replacement);
	}

	/** Trimmed and lower case; null gives "". */
	public static String normalizedString(String s) {
		return s == null ? "" : s.trim().toLowerCase();
	}

	/** Makes a string safe as the replacement of String.replaceAll ("\" and "$" are escaped). */
	public static String stringEscapedForRegEx(String s) {
		return s == null ? null : Matcher.quoteReplacement(s);
	}

	public static String escapeHTML(String s) {
		return s == null ? null : WOMessage.stringByEscapingHTMLString(s);
	}

	/**
	 * Shows text's line breaks and runs of blanks in HTML: each line break becomes &lt;br&gt;, a
	 * tab four non-breaking spaces, and every blank that follows a blank or starts a line a
	 * non-breaking space.
	 */
	public static String escapeWhitespaceForHTML(String s) {
		if (s == null) {
			return null;
		}
		StringBuffer buffer = new StringBuffer(s.length() + 16);
		boolean afterBlank = true;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\r' || c == '\n') {
				if (c == '\r' && i + 1 < s.length() && s.charAt(i + 1) == '\n') {
					i++;
				}
				buffer.append("<br>");
				afterBlank = true;
			} else if (c == '\t') {
				buffer.append("&nbsp;&nbsp;&nbsp;&nbsp;");
				afterBlank = true;
			} else if (c == ' ') {
				buffer.append(afterBlank ? "&nbsp;" : " ");
				afterBlank = true;
			} else {
				buffer.append(c);
				afterBlank = false;
			}
		}
		return buffer.toString();
	}

	/**
	 * Escapes text for a single-quoted JavaScript literal written inside a double-quoted HTML
	 * attribute: the double quote becomes an entity, since the attribute would end there.
	 */
	public static String escapeJavaScriptText(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "&quot;")
				.replace("\r", "\\r").replace("\n", "\\n");
	}

	/**
	 * Makes every character of a raw value visible: backslash escapes for tabs, line breaks and
	 * other control characters, and HTML escaping when escapeHtml is true.
	 */
	public static String fullyEscapedString(String s, boolean escapeHtml) {
		if (s == null) {
			return null;
		}
		StringBuffer buffer = new StringBuffer(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\t') {
				buffer.append("\\t");
			} else if (c == '\r') {
				buffer.append("\\r");
			} else if (c == '\n') {
				buffer.append("\\n");
			} else if (c == '\\') {
				buffer.append("\\\\");
			} else if (Character.isISOControl(c)) {
				buffer.append(String.format("\\u%04x", (int) c));
			} else {
				buffer.append(c);
			}
		}
		return escapeHtml ? escapeHTML(buffer.toString()) : buffer.toString();
	}

	/** One row of imported cells for an error message: each cell fully escaped and quoted. */
	public static String displayStringForStringArray(String[] row, boolean escapeHtml) {
		if (row == null) {
			return "";
		}
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < row.length; i++) {
			if (i > 0) {
				buffer.append(", ");
			}
			buffer.append(row[i] == null ? "null" : "\"" + fullyEscapedString(row[i], escapeHtml) + "\"");
		}
		return buffer.toString();
	}

	/** The tokens of s between any of the delimiter characters; null gives none. */
	public static String[] readTokens(String s, String delimiters) {
		if (s == null) {
			return new String[0];
		}
		StringTokenizer tokenizer = new StringTokenizer(s, delimiters);
		String[] tokens = new String[tokenizer.countTokens()];
		for (int i = 0; i < tokens.length; i++) {
			tokens[i] = tokenizer.nextToken();
		}
		return tokens;
	}

	public static String joinStringArrayWithToken(String[] strings, String token) {
		return strings == null ? "" : String.join(token, strings);
	}

	/** The element equal to s, ignoring case, else the first element (null when there is none). */
	public static String firstOrMatchingStringInStringArray(String s, NSArray strings) {
		if (isEmptyOrNullArray(strings)) {
			return null;
		}
		Enumeration stringEnum = strings.objectEnumerator();
		while (s != null && stringEnum.hasMoreElements()) {
			String candidate = (String) stringEnum.nextElement();
			if (s.equalsIgnoreCase(candidate)) {
				return candidate;
			}
		}
		return (String) strings.objectAtIndex(0);
	}

	/**
	 * Whether s matches the pattern as a whole, where "*" stands for any run of characters and
	 * case is ignored, e.g. "*@example.com".
	 */
	public static boolean stringMatchesAsteriskExpression(String s, String pattern) {
		if (s == null || pattern == null) {
			return false;
		}
		StringBuffer regex = new StringBuffer();
		int start = 0;
		int asterisk;
		while ((asterisk = pattern.indexOf('*', start)) != -1) {
			regex.append(Pattern.quote(pattern.substring(start, asterisk))).append(".*");
			start = asterisk + 1;
		}
		regex.append(Pattern.quote(pattern.substring(start)));
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(s).matches();
	}

	/** s + "*", for a like search on the start of a value. */
	public static String appendAsterisk(String s) {
		return blankStringIfNull(s) + "*";
	}

	/** "*" + s + "*", for a like search anywhere in a value. */
	public static String wrapWithAsterisks(String s) {
		return "*" + blankStringIfNull(s) + "*";
	}

	/** The part of an e-mail address before the "@", or the whole trimmed string when it has none. */
	public static String emailUserName(String email) {
		if (email == null) {
			return "";
		}
		String address = email.trim();
		int at = address.indexOf('@');
		return at == -1 ? address : address.substring(0, at);
	}

	/**
	 * Plain text from an HTML mail part: scripts and styles are dropped, line and block ends
	 * become line breaks, the other tags are removed and entities are decoded.
	 */
	public static String stripHtmlTags(String html) {
		if (html == null) {
			return null;
		}
		String text = html.replaceAll("(?is)<(script|style)\\b.*?</\\1\\s*>", "");
		text = text.replaceAll("(?is)<!--.*?-->", "");
		text = text.replaceAll("[\\r\\n]+", " ");
		text = text.replaceAll("(?i)<br\\s*/?>", "\n");
		text = text.replaceAll("(?i)</?(p|div|tr|li|h[1-6]|table|blockquote)\\b[^>]*>", "\n");
		text = text.replaceAll("<[^>]*>", "");
		text = decodeHtmlUnicode(text);
		text = text.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
				.replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
		text = text.replaceAll("[ \\t]*\\n[ \\t]*", "\n").replaceAll("\\n{3,}", "\n\n");
		return text.trim();
	}

	/**
	 * Plain text from a text/enriched mail part (RFC 1896): a single line break is a space and n
	 * breaks are n - 1, "&lt;&lt;" is a literal "&lt;", formatting commands are removed and
	 * &lt;param&gt; contents dropped.
	 */
	public static String stripEnrichedTextTags(String enriched) {
		if (enriched == null) {
			return null;
		}
		StringBuffer text = new StringBuffer(enriched.length());
		int length = enriched.length();
		int i = 0;
		while (i < length) {
			char c = enriched.charAt(i);
			if (c == '<') {
				if (i + 1 < length && enriched.charAt(i + 1) == '<') {
					text.append('<');
					i += 2;
					continue;
				}
				int end = enriched.indexOf('>', i);
				if (end == -1) {
					break;
				}
				String command = enriched.substring(i + 1, end).trim().toLowerCase();
				i = end + 1;
				if (command.equals("param")) {
					int paramEnd = enriched.toLowerCase().indexOf("</param>", i);
					i = paramEnd == -1 ? length : paramEnd + "</param>".length();
				}
			} else if (c == '\r' || c == '\n') {
				int breaks = 0;
				while (i < length && (enriched.charAt(i) == '\r' || enriched.charAt(i) == '\n')) {
					if (enriched.charAt(i) == '\n' || i + 1 >= length || enriched.charAt(i + 1) != '\n') {
						breaks++;
					}
					i++;
				}
				if (breaks == 1) {
					text.append(' ');
				}
				for (int n = 1; n < breaks; n++) {
					text.append('\n');
				}
			} else {
				text.append(c);
				i++;
			}
		}
		return text.toString();
	}

	/** Decodes numeric character references such as "&amp;#1234;" and "&amp;#x4D2;". */
	public static String decodeHtmlUnicode(String s) {
		if (s == null || s.indexOf("&#") == -1) {
			return s;
		}
		Matcher matcher = Pattern.compile("&#([xX]?)([0-9a-fA-F]+);").matcher(s);
		StringBuffer decoded = new StringBuffer(s.length());
		while (matcher.find()) {
			String replacement = matcher.group(0);
			try {
				int codePoint = matcher.group(1).length() > 0 ? Integer.parseInt(matcher.group(2), 16)
						: Integer.parseInt(matcher.group(2));
				replacement = new String(Character.toChars(codePoint));
			} catch (IllegalArgumentException e) {
				// Not a valid code point (or decimal digits with hex letters): left as it is.
			}
			matcher.appendReplacement(decoded, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(decoded);
		return decoded.toString();
	}

	/** The last element of a path with "/" or "\" separators (some browsers send the full client path). */
	public static String fileNameFromPath(String path) {
		if (path == null) {
			return null;
		}
		return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
	}

	/**
	 * Splits s on any of the delimiter characters (null means comma, semicolon and whitespace),
	 * trimming the values and skipping empty ones. Null gives an empty array.
	 */
	public static NSMutableArray parseValuesFromDelimitedString(String s, String delimiters) {
		return parseValuesFromDelimitedString(s, delimiters, true, true);
	}

	/**
	 * Splits s on any of the delimiter characters (null means comma, semicolon and whitespace).
	 * With both flags false the values are kept exactly as they stand between the delimiters,
	 * empty ones included.
	 */
	public static NSMutableArray parseValuesFromDelimitedString(String s, String delimiters,
			boolean trimValues, boolean skipEmptyValues) {
		NSMutableArray values = new NSMutableArray();
		if (s == null) {
			return values;
		}
		String delims = delimiters == null ? _DEFAULT_DELIMITERS : delimiters;
		int start = 0;
		for (int i = 0; i <= s.length(); i++) {
			if (i == s.length() || delims.indexOf(s.charAt(i)) != -1) {
				String value = s.substring(start, i);
				if (trimValues) {
					value = value.trim();
				}
				if (!skipEmptyValues || value.length() > 0) {
					values.addObject(value);
				}
				start = i + 1;
			}
		}
		return values;
	}

	/** Splits on ";", skipping empty values (";0;2;" gives "0" and "2"); values are trimmed if trim is true. */
	public static NSMutableArray parseValuesFromSemicolonDelimitedString(String s, boolean trim) {
		return parseValuesFromDelimitedString(s, ";", trim, true);
	}

	/**
	 * The addresses (Strings) in a list separated by commas, semicolons or blanks, with display
	 * names dropped: "Ann &lt;ann@example.com&gt;; bob@example.com" gives the two addresses.
	 */
	public static NSArray parseEmailAddressesFromDelimitedString(String s) {
		NSMutableArray addresses = new NSMutableArray();
		if (isEmptyOrNullString(s)) {
			return addresses;
		}
		try {
			InternetAddress[] parsed = InternetAddress.parse(s.replace(';', ','), false);
			for (int i = 0; i < parsed.length; i++) {
				if (!isEmptyOrNullString(parsed[i].getAddress())) {
					addresses.addObject(parsed[i].getAddress());
				}
			}
		} catch (AddressException e) {
			// Not parsable as a whole: each delimited value that looks like an address is taken.
			_logger.debug("parseEmailAddressesFromDelimitedString(): " + e);
			Enumeration valueEnum = parseValuesFromDelimitedString(s, null).objectEnumerator();
			while (valueEnum.hasMoreElements()) {
				String value = ((String) valueEnum.nextElement()).replace("<", "").replace(">", "");
				if (value.indexOf('@') != -1) {
					addresses.addObject(value);
				}
			}
		}
		return addresses;
	}

	/**
	 * Parses s with the first of the NSTimestampFormatter patterns that reads all of it, in the
	 * given time zone.
	 */
	public static NSTimestamp parseTimestampFromStringUsingFormats(String s, String[] patterns, NSTimeZone timeZone)
			throws ParseException {
		String string = s == null ? "" : s.trim();
		for (int i = 0; patterns != null && i < patterns.length; i++) {
			NSTimestampFormatter formatter = new NSTimestampFormatter(patterns[i]);
			if (timeZone != null) {
				formatter.setDefaultParseTimeZone(timeZone);
			}
			ParsePosition position = new ParsePosition(0);
			Object value = formatter.parseObject(string, position);
			if (value instanceof NSTimestamp && position.getIndex() == string.length()) {
				return (NSTimestamp) value;
			}
		}
		throw new ParseException("Unparseable date: \"" + s + "\"", 0);
	}

	/**
	 * Compares dotted versions part by part ("7.0" &lt; "7.0.1" &lt; "10"); a missing part counts
	 * as 0 and null as "0". Returns a negative number, 0 or a positive number.
	 */
	public static int compareVersions(String version1, String version2) {
		String[] parts1 = (version1 == null ? "0" : version1.trim()).split("\\.");
		String[] parts2 = (version2 == null ? "0" : version2.trim()).split("\\.");
		for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
			String part1 = i < parts1.length ? parts1[i].trim() : "0";
			String part2 = i < parts2.length ? parts2[i].trim() : "0";
			int result;
			try {
				result = Long.compare(Long.parseLong(part1.length() == 0 ? "0" : part1),
						Long.parseLong(part2.length() == 0 ? "0" : part2));
			} catch (NumberFormatException e) {
				result = part1.compareTo(part2);
			}
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}

	/** Whether version is above startVersion and at most endVersion. */
	public static boolean versionIsBetweenVersions(String version, String startVersion, String endVersion) {
		return compareVersions(version, startVersion) > 0 && compareVersions(version, endVersion) <= 0;
	}

	public static boolean isZeroOrNull(Number n) {
		return n == null || n.doubleValue() == 0;
	}

	/* ----------------------------------------------------------------------------------------
	 * Arrays and collections
	 * ---------------------------------------------------------------------------------------- */

	public static boolean isEmptyOrNullArray(NSArray array) {
		return array == null || array.count() == 0;
	}

	/** Appends each object of from that to does not contain yet. */
	public static void addUniqueObjectsToArray(NSArray from, NSMutableArray to) {
		if (from == null) {
			return;
		}
		Enumeration objEnum = from.objectEnumerator();
		while (objEnum.hasMoreElements()) {
			Object obj = objEnum.nextElement();
			if (!to.containsObject(obj)) {
				to.addObject(obj);
			}
		}
	}

	/** The objects of both arrays in order, each only once. */
	public static NSArray arrayByJoiningDistinctObjectsFromArrays(NSArray array1, NSArray array2) {
		NSMutableArray joined = new NSMutableArray();
		addUniqueObjectsToArray(array1, joined);
		addUniqueObjectsToArray(array2, joined);
		return joined;
	}

	/** "a", "a and b", "a, b and c". */
	public static String arrayToPrettyCommaSeparatedList(NSArray array) {
		return arrayToPrettyCommaSeparatedList(array, 0);
	}

	/**
	 * Like the one-argument form, but a list longer than maxItems (if above 0) names only the
	 * first maxItems: "a, b, c and 4 others".
	 */
	public static String arrayToPrettyCommaSeparatedList(NSArray array, int maxItems) {
		int count = array == null ? 0 : array.count();
		int shown = (maxItems > 0 && count > maxItems) ? maxItems : count;
		StringBuffer list = new StringBuffer();
		for (int i = 0; i < shown; i++) {
			if (i > 0) {
				list.append((i == shown - 1 && shown == count) ? " and " : ", ");
			}
			list.append(array.objectAtIndex(i));
		}
		if (shown < count) {
			list.append(" and ").append(count - shown).append(count - shown == 1 ? " other" : " others");
		}
		return list.toString();
	}

	/**
	 * All of the group's objects in its sort order, not just the displayed batch (as
	 * MDSEODisplayGroup.allObjectsSorted does for its own groups).
	 */
	public static NSArray allObjectsSorted(WODisplayGroup displayGroup) {
		if (displayGroup.sortOrderings() == null) {
			return displayGroup.allObjects();
		}
		return EOSortOrdering.sortedArrayUsingKeyOrderArray(displayGroup.allObjects(), displayGroup.sortOrderings());
	}

	/** Names of the charsets this Java runtime supports, including those of charset providers. */
	public static NSArray availableCharsets() {
		NSMutableArray names = new NSMutableArray(Charset.availableCharsets().keySet().toArray());
		for (int i = 0; i < _LOOKUP_ONLY_CHARSET_NAMES.length; i++) {
			if (!names.containsObject(_LOOKUP_ONLY_CHARSET_NAMES[i]) && Charset.isSupported(_LOOKUP_ONLY_CHARSET_NAMES[i])) {
				names.addObject(_LOOKUP_ONLY_CHARSET_NAMES[i]);
			}
		}
		return names;
	}

	/** Each InternetAddress in its Unicode form ("Name &lt;address&gt;"). */
	public static NSArray unicodeStringsForAddresses(NSArray addresses) {
		NSMutableArray strings = new NSMutableArray();
		if (addresses != null) {
			Enumeration addressEnum = addresses.objectEnumerator();
			while (addressEnum.hasMoreElements()) {
				Object address = addressEnum.nextElement();
				strings.addObject(address instanceof InternetAddress ? ((InternetAddress) address).toUnicodeString()
						: address.toString());
			}
		}
		return strings;
	}

	/* ----------------------------------------------------------------------------------------
	 * Enterprise objects
	 * ---------------------------------------------------------------------------------------- */

	/** The instance of eo in ec (eo itself when it is already there); null stays null. */
	public static EOEnterpriseObject localInstanceOfObject(EOEditingContext ec, EOEnterpriseObject eo) {
		if (eo == null || eo.editingContext() == ec) {
			return eo;
		}
		return EOUtilities.localInstanceOfObject(ec, eo);
	}

	/** localInstanceOfObject for each element; null stays null. */
	public static NSArray localInstancesOfObjects(EOEditingContext ec, NSArray objects) {
		if (objects == null) {
			return null;
		}
		NSMutableArray localInstances = new NSMutableArray(objects.count());
		Enumeration objEnum = objects.objectEnumerator();
		while (objEnum.hasMoreElements()) {
			Object obj = objEnum.nextElement();
			localInstances.addObject(obj instanceof EOEnterpriseObject
					? localInstanceOfObject(ec, (EOEnterpriseObject) obj) : obj);
		}
		return localInstances;
	}

	/**
	 * Whether the two enterprise objects stand for the same row, even when they are in different
	 * editing contexts. False when either is null or no enterprise object.
	 */
	public static boolean eoEqualsEo(Object object1, Object object2) {
		if (!(object1 instanceof EOEnterpriseObject) || !(object2 instanceof EOEnterpriseObject)) {
			return false;
		}
		if (object1 == object2) {
			return true;
		}
		EOEnterpriseObject eo1 = (EOEnterpriseObject) object1;
		EOEnterpriseObject eo2 = (EOEnterpriseObject) object2;
		EOEditingContext ec1 = eo1.editingContext();
		EOEditingContext ec2 = eo2.editingContext();
		if (ec1 == null || ec2 == null) {
			return false;
		}
		EOGlobalID gid1 = ec1.globalIDForObject(eo1);
		return gid1 != null && gid1.equals(ec2.globalIDForObject(eo2));
	}

	public static boolean eoArrayContainsEo(NSArray array, EOEnterpriseObject eo) {
		return eoInArrayMatchingEo(array, eo) != null;
	}

	/** The element of array that stands for the same row as eo, or null. */
	public static EOEnterpriseObject eoInArrayMatchingEo(NSArray array, EOEnterpriseObject eo) {
		if (array == null || eo == null) {
			return null;
		}
		Enumeration objEnum = array.objectEnumerator();
		while (objEnum.hasMoreElements()) {
			Object obj = objEnum.nextElement();
			if (eoEqualsEo(obj, eo)) {
				return (EOEnterpriseObject) obj;
			}
		}
		return null;
	}

	/** A copy of array without the elements that stand for the same row as eo. */
	public static NSArray eoArrayByRemovingEo(NSArray array, EOEnterpriseObject eo) {
		NSMutableArray remaining = new NSMutableArray();
		if (array != null) {
			Enumeration objEnum = array.objectEnumerator();
			while (objEnum.hasMoreElements()) {
				Object obj = objEnum.nextElement();
				if (!eoEqualsEo(obj, eo)) {
					remaining.addObject(obj);
				}
			}
		}
		return remaining;
	}

	/** Copies the values of source's attributes (its class properties) to destination. */
	public static void copyAttributesFromEntityToNewEntity(EOEnterpriseObject source, EOEnterpriseObject destination) {
		Enumeration keyEnum = source.attributeKeys().objectEnumerator();
		while (keyEnum.hasMoreElements()) {
			String key = (String) keyEnum.nextElement();
			destination.takeValueForKey(source.valueForKey(key), key);
		}
	}

	/**
	 * Copies the attributes and the to-one relationships of source to destination. Related
	 * objects are taken into destination's editing context when it has one; to-many
	 * relationships are not copied.
	 */
	public static void copyAttributesAndRelationshipsFromEntityToNewEntity(EOEnterpriseObject source,
			EOEnterpriseObject destination) {
		copyAttributesFromEntityToNewEntity(source, destination);
		EOEditingContext ec = destination.editingContext();
		Enumeration keyEnum = source.toOneRelationshipKeys().objectEnumerator();
		while (keyEnum.hasMoreElements()) {
			String key = (String) keyEnum.nextElement();
			EOEnterpriseObject value = (EOEnterpriseObject) source.valueForKey(key);
			destination.takeValueForKey(ec == null ? value : localInstanceOfObject(ec, value), key);
		}
	}

	/* ----------------------------------------------------------------------------------------
	 * Qualifiers
	 * ---------------------------------------------------------------------------------------- */

	/** key = value. A value no row holds (e.g. a new Object()) gives a qualifier that matches nothing. */
	public static EOQualifier equalsQualifier(String key, Object value) {
		return new EOKeyValueQualifier(key, EOQualifier.QualifierOperatorEqual, value);
	}

	/** (key = value) OR (key caseInsensitiveLike value), for values with "*" wildcards. */
	public static EOQualifier equalsOrLikeQualifier(String key, String value) {
		return new EOOrQualifier(new NSArray(new Object[] {
				equalsQualifier(key, value),
				new EOKeyValueQualifier(key, EOQualifier.QualifierOperatorCaseInsensitiveLike, value)}));
	}

	/**
	 * key = element for any element of the array, or key = nil, the same qualifier that the
	 * ticket lists build to limit a tech's view.
	 */
	public static EOQualifier orQualifierForArrayAndAttribute(NSArray array, String key) {
		return MDSDatabaseUtils.orQualifierForArrayAndAttribute(array, key);
	}

	/**
	 * An OR of key = value and key between two values for a list such as "5, 7, 10-20" (comma
	 * or semicolon separated; "-20" and "10-" are open ranges). Values are Integers unless
	 * isAlphaNumeric; values that are no numbers then are skipped, and a list with no usable
	 * value matches nothing.
	 */
	public static EOQualifier orQualifierFromDelimitedNumberRangeStr(String rangeList, String key, boolean isAlphaNumeric) {
		return orQualifierFromDelimitedNumberRangeStr(rangeList, key, isAlphaNumeric, 0);
	}

	/**
	 * As the three-argument form; with padWidth above 0 the (alphanumeric) values are padded by
	 * stringPrePaddedToWidth, to compare with a key padded the same way.
	 */
	public static EOQualifier orQualifierFromDelimitedNumberRangeStr(String rangeList, String key, boolean isAlphaNumeric,
			int padWidth) {
		NSMutableArray qualifiers = new NSMutableArray();
		Enumeration valueEnum = parseValuesFromDelimitedString(rangeList, ",;").objectEnumerator();
		while (valueEnum.hasMoreElements()) {
			String value = (String) valueEnum.nextElement();
			int dash = value.indexOf('-');
			try {
				if (dash == -1) {
					qualifiers.addObject(equalsQualifier(key, _rangeValue(value, isAlphaNumeric, padWidth)));
				} else {
					Object low = _rangeValue(value.substring(0, dash).trim(), isAlphaNumeric, padWidth);
					Object high = _rangeValue(value.substring(dash + 1).trim(), isAlphaNumeric, padWidth);
					NSMutableArray bounds = new NSMutableArray();
					if (low != null) {
						bounds.addObject(new EOKeyValueQualifier(key, EOQualifier.QualifierOperatorGreaterThanOrEqualTo, low));
					}
					if (high != null) {
						bounds.addObject(new EOKeyValueQualifier(key, EOQualifier.QualifierOperatorLessThanOrEqualTo, high));
					}
					if (bounds.count() > 0) {
						qualifiers.addObject(new EOAndQualifier(bounds));
					}
				}
			} catch (NumberFormatException e) {
				_logger.debug("orQualifierFromDelimitedNumberRangeStr(): skipping '" + value + "': " + e);
			}
		}
		return qualifiers.count() > 0 ? new EOOrQualifier(qualifiers) : equalsQualifier(key, new Object());
	}

	/** Null for an empty bound. */
	private static Object _rangeValue(String value, boolean isAlphaNumeric, int padWidth) {
		if (value.length() == 0) {
			return null;
		}
		if (!isAlphaNumeric) {
			return Integer.valueOf(value);
		}
		return padWidth > 0 ? stringPrePaddedToWidth(value, padWidth) : value;
	}

	/** key &gt;= start AND key &lt;= end; a null bound is left out. */
	public static EOQualifier dateRangeQualifier(String key, NSTimestamp start, NSTimestamp end) {
		NSMutableArray bounds = new NSMutableArray();
		if (start != null) {
			bounds.addObject(new EOKeyValueQualifier(key, EOQualifier.QualifierOperatorGreaterThanOrEqualTo, start));
		}
		if (end != null) {
			bounds.addObject(new EOKeyValueQualifier(key, EOQualifier.QualifierOperatorLessThanOrEqualTo, end));
		}
		return new EOAndQualifier(bounds);
	}

	/* ----------------------------------------------------------------------------------------
	 * Requests, URLs and components
	 * ---------------------------------------------------------------------------------------- */

	/** What the request's user-agent header tells about the browser. */
	public static BrowserInfo browserInfo(WORequest request) {
		return new BrowserInfo(request == null ? null : request.headerForKey("user-agent"));
	}

	/**
	 * The client's IP address as the web server adaptor reports it, or null. Proxy headers such
	 * as x-forwarded-for are not trusted, since this address decides about privileged access.
	 */
	public static String ipAddressFromRequest(WORequest request) {
		if (request == null) {
			return null;
		}
		String[] headers = {"x-webobjects-remote-addr", "remote_addr", "remote-addr"};
		for (int i = 0; i < headers.length; i++) {
			String address = request.headerForKey(headers[i]);
			if (!isEmptyOrNullString(address)) {
				return address.trim();
			}
		}
		return null;
	}

	/** Who sent a request, for log lines: the IP address and the user agent. */
	public static String senderOfRequest(WORequest request) {
		if (request == null) {
			return "unknown sender";
		}
		String address = ipAddressFromRequest(request);
		return (address == null ? "unknown address" : address) + " (" + request.headerForKey("user-agent") + ")";
	}

	/** Whether the request's content-length header names more than maximum bytes; false without a valid header. */
	public static boolean contentLengthHeaderExceedsMaximum(WORequest request, int maximum) {
		String contentLength = request == null ? null : request.headerForKey("content-length");
		try {
			return contentLength != null && Long.parseLong(contentLength.trim()) > maximum;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** The whole stream as data; empty data when there is no stream or it cannot be read. */
	public static NSData dataFromInputStream(InputStream in) {
		if (in == null) {
			return new NSData();
		}
		try {
			return new NSData(in, 8192);
		} catch (IOException e) {
			_logger.error("Unable to read input stream: " + e, e);
			return new NSData();
		}
	}

	/** The page a component is part of: the last of its parents. */
	public static WOComponent topComponent(WOComponent component) {
		WOComponent top = component;
		while (top != null && top.parent() != null) {
			top = top.parent();
		}
		return top;
	}

	public static String topComponentName(WOComponent component) {
		return topComponent(component).name();
	}

	/**
	 * Gives a page made by pageWithName constant bindings, so that its valueForBinding and
	 * hasBinding see them, e.g. {"ec" = an editing context}.
	 */
	public static void setComponentAssociations(WOComponent component, NSDictionary bindings) {
		NSMutableDictionary associations = _keyAssociationsOfComponent(component);
		Enumeration keyEnum = bindings.keyEnumerator();
		while (keyEnum.hasMoreElements()) {
			Object key = keyEnum.nextElement();
			associations.setObjectForKey(WOAssociation.associationWithValue(bindings.objectForKey(key)), key);
		}
	}

	/**
	 * The component's binding name -> WOAssociation dictionary, WOComponent's _keyAssociations,
	 * which no public accessor exposes.
	 */
	static NSMutableDictionary _keyAssociationsOfComponent(WOComponent component) {
		try {
			Field field = WOComponent.class.getDeclaredField("_keyAssociations");
			field.setAccessible(true);
			NSMutableDictionary associations = (NSMutableDictionary) field.get(component);
			if (associations == null) {
				associations = new NSMutableDictionary();
				field.set(component, associations);
			}
			return associations;
		} catch (ReflectiveOperationException e) {
			throw new NSForwardException(e, "Unable to reach the bindings of " + component);
		}
	}

	/**
	 * A direct action URL: protocol://hostAndPort/appPath/wa/actionName?query. protocol may be
	 * e.g. "https", "webcal" or "feed:http"; an empty protocol or host gives a URL without them,
	 * and a null appPath the path of the running application. actionName may carry its own
	 * query string; a null query adds none.
	 */
	public static String directActionURLForActionNamed(String protocol, String hostAndPort, String appPath,
			String actionName, NSDictionary query) {
		StringBuffer url = new StringBuffer();
		if (!isEmptyOrNullString(protocol) && !isEmptyOrNullString(hostAndPort)) {
			url.append(protocol).append("://").append(hostAndPort);
		}
		String path = appPath == null ? _runningApplicationPath() : appPath;
		if (!path.startsWith("/")) {
			url.append('/');
		}
		url.append(path).append('/').append(WOApplication.application().directActionRequestHandlerKey()).append('/')
				.append(blankStringIfNull(actionName));
		if (query != null) {
			char separator = url.indexOf("?") == -1 ? '?' : '&';
			Enumeration keyEnum = query.keyEnumerator();
			while (keyEnum.hasMoreElements()) {
				Object key = keyEnum.nextElement();
				url.append(separator).append(urlEncode(key.toString())).append('=')
						.append(urlEncode(String.valueOf(query.objectForKey(key))));
				separator = '&';
			}
		}
		return url.toString();
	}

	/** The URL path of the running application, e.g. "/cgi-bin/WebObjects/App.woa". */
	private static String _runningApplicationPath() {
		WOApplication application = WOApplication.application();
		String adaptorPath = URI.create(application.cgiAdaptorURL()).getPath();
		return blankStringIfNull(adaptorPath) + "/" + application.name() + ".woa";
	}

	/** Removes the wosid parameter from a URL's query string. */
	public static String stripWosidFromDirectActionUrl(String url) {
		if (url == null) {
			return null;
		}
		return url.replaceAll("([?&])wosid=[^&#]*&?", "$1").replaceAll("[?&]$", "");
	}

	/** Removes the instance number after ".woa", as in ".../App.woa/3/wa/...". */
	public static String stripInstanceIdFromUrl(String url) {
		return url == null ? null : url.replaceFirst("(\\.woa)/-?\\d+(?=/|\\?|$)", "$1");
	}

	/** URL-encoded in UTF-8, spaces as "+"; null gives "". */
	public static String urlEncode(String s) {
		return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/** urlEncode with "%20" for spaces, as mailto: links need. */
	public static String urlEncodeWithPercent20ForSpaces(String s) {
		return urlEncode(s).replace("+", "%20");
	}

	/** Decodes UTF-8 URL encoding; a malformed escape throws IllegalArgumentException. */
	public static String urlDecode(String s) {
		return s == null ? null : URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	/** A link to the URL for an HTML mail body. */
	public static String urlFormattedForHtml(String url) {
		if (url == null) {
			return null;
		}
		String escapedUrl = escapeHTML(url);
		return "<a href=\"" + escapedUrl + "\">" + escapedUrl + "</a>";
	}

	/** host[:port] from what was typed as a host address, e.g. "https://help.example.com:8443/x" gives "help.example.com:8443". */
	public static String hostFromUrl(String url) {
		if (url == null) {
			return null;
		}
		String host = url.trim();
		int schemeEnd = host.indexOf("://");
		if (schemeEnd != -1) {
			host = host.substring(schemeEnd + 3);
		}
		for (int i = 0; i < host.length(); i++) {
			char c = host.charAt(i);
			if (c == '/' || c == '?' || c == '#') {
				return host.substring(0, i);
			}
		}
		return host;
	}

	/** The path of a (JDBC) URL without its leading "/": the database of "jdbc:mysql://host:3306/whd?x=y" is "whd". */
	public static String pathFromUrl(String url) throws MalformedURLException {
		String s = url == null ? "" : url.trim();
		if (s.startsWith("jdbc:")) {
			s = s.substring("jdbc:".length());
		}
		int schemeEnd = s.indexOf("://");
		if (schemeEnd == -1) {
			throw new MalformedURLException("no protocol: " + url);
		}
		// java.net.URL knows no database protocols, so the path is read through an http URL.
		String path = new URL("http" + s.substring(schemeEnd)).getPath();
		return path.startsWith("/") ? path.substring(1) : path;
	}

	/** "host:port" gives "host" (also "[::1]:25" gives "[::1]"); null stays null. */
	public static String stripPortFromHostName(String hostName) {
		if (hostName == null) {
			return null;
		}
		if (hostName.startsWith("[")) {
			int end = hostName.indexOf(']');
			return end == -1 ? hostName : hostName.substring(0, end + 1);
		}
		int colon = hostName.indexOf(':');
		return (colon != -1 && colon == hostName.lastIndexOf(':')) ? hostName.substring(0, colon) : hostName;
	}

	/** The whole resource read as UTF-8 text. */
	public static String stringFromUrlResource(URL url) throws IOException {
		if (url == null) {
			throw new IOException("No resource URL given.");
		}
		InputStream in = url.openStream();
		try {
			return new String(new NSData(in, 8192).bytes(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	/** A plain TimeZone of the same ID, which Calendar and SimpleDateFormat handle; null gives the default zone. */
	public static TimeZone calendarSafeTimeZone(NSTimeZone timeZone) {
		return timeZone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZone.getID());
	}

	/* ----------------------------------------------------------------------------------------
	 * Errors
	 * ---------------------------------------------------------------------------------------- */

	/**
	 * A message for users about a failure: that of the original exception, a plain sentence
	 * for a save that collided with another change, or the exception's class when it has no
	 * message.
	 */
	public static String beautifiedMessageForThrowable(Throwable t) {
		if (t == null) {
			return "";
		}
		Throwable original = originalException(t);
		if (original instanceof EOGeneralAdaptorException) {
			NSDictionary userInfo = ((EOGeneralAdaptorException) original).userInfo();
			if (userInfo != null && "EOAdaptorOptimisticLockingFailure".equals(userInfo.objectForKey("EOAdaptorFailureKey"))) {
				return "The record was changed by someone else while you were editing it. Please reload it and try again.";
			}
		}
		String message = original.getMessage();
		return isEmptyOrNullString(message) ? original.getClass().getName() : message;
	}

	/** An HTML message for a bad regular expression: the description, the pattern, and a caret under the error. */
	public static String beautifiedMessageForPatternSyntaxException(PatternSyntaxException e) {
		StringBuffer message = new StringBuffer(escapeHTML(e.getDescription()));
		if (e.getPattern() != null) {
			message.append("<br><tt>").append(escapeWhitespaceForHTML(escapeHTML(e.getPattern()))).append("</tt>");
			if (e.getIndex() >= 0) {
				message.append("<br><tt>");
				for (int i = 0; i < e.getIndex(); i++) {
					message.append("&nbsp;");
				}
				message.append("^</tt>");
			}
		}
		return message.toString();
	}

	/** The exception that started it all, unwrapped from NSForwardException, invocation targets and causes. */
	public static Throwable originalException(Throwable t) {
		Throwable original = t;
		while (original != null) {
			Throwable wrapped;
			if (original instanceof NSForwardException) {
				wrapped = ((NSForwardException) original).originalException();
			} else if (original instanceof InvocationTargetException) {
				wrapped = ((InvocationTargetException) original).getTargetException();
			} else {
				wrapped = original.getCause();
			}
			if (wrapped == null || wrapped == original) {
				break;
			}
			original = wrapped;
		}
		return original;
	}

	/* ----------------------------------------------------------------------------------------
	 * Nested classes
	 * ---------------------------------------------------------------------------------------- */

	/** What a user-agent string tells: Internet Explorer, or a Netscape/Mozilla (Gecko) browser. */
	public static class BrowserInfo {
		public boolean isIE;
		public boolean isNetscape;

		public BrowserInfo(String userAgent) {
			String agent = blankStringIfNull(userAgent);
			isIE = agent.indexOf("MSIE") != -1 || agent.indexOf("Trident/") != -1;
			isNetscape = !isIE && (agent.indexOf("Netscape") != -1 || agent.indexOf("Gecko/") != -1);
		}
	}

	/**
	 * Splits a display name into first and last name: "Ann Lee", "Ann Marie Lee" (last word is
	 * the last name), "Lee, Ann", or a single word, which is taken as the last name. Null or
	 * blank gives empty names.
	 */
	public static class NameParser {
		private String _firstName = "";
		private String _lastName = "";

		public NameParser(String fullName) {
			String name = stripEnclosingQuotes(normalizedWhitespace(fullName));
			int comma = name.indexOf(',');
			if (comma != -1) {
				_lastName = name.substring(0, comma).trim();
				_firstName = name.substring(comma + 1).trim();
			} else {
				int lastBlank = name.lastIndexOf(' ');
				_lastName = name.substring(lastBlank + 1);
				_firstName = lastBlank == -1 ? "" : name.substring(0, lastBlank);
			}
		}

		private static String normalizedWhitespace(String s) {
			return s == null ? "" : s.trim().replaceAll("\\s+", " ");
		}

		public String firstName() {
			return _firstName;
		}

		public String lastName() {
			return _lastName;
		}
	}

	/** Orders version strings with compareVersions. */
	public static class VersionStringComparator extends NSComparator {
		@Override
		public int compare(Object version1, Object version2) throws NSComparator.ComparisonException {
			if (!(version1 instanceof String) || !(version2 instanceof String)) {
				throw new NSComparator.ComparisonException("Cannot compare versions " + version1 + " and " + version2);
			}
			int result = compareVersions((String) version1, (String) version2);
			return result < 0 ? OrderedAscending : (result > 0 ? OrderedDescending : OrderedSame);
		}
	}
}
