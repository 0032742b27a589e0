package com.bravelin.whd.util;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.TypeEntitySubscriberActionKey;
import com.bravelin.util.license.ActionKey;
import com.bravelin.whd.Preference;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;

/**
 * A Format subclass that formats a string that contains FAQ references in <code>&lt;faq id=NNN&gt;</code> or
 * <code>[faq id=NNN]</code> tags into a (potentially) more-usable string.  Four output formats are supported: HTML
 * &lt;a&gt; tags, HTML &lt;a&gt; tags that open the faq view in a new window, plain text with fully-qualified URLs to
 * faq views, and plain text without links.
 */
public class FaqLinkFormatter extends Format {
    
    // CONSTANTS
    public static final int NUM_TYPE_BITS = 0;

    public static final int FAQ_TYPE = 0;

    /** A type indicating that the returned string should contain HTML &lt;a&gt; tags */
    public static final int HTML = 1;

    /**
     * A type indicating that the returned string should contain links to the faq view,
     * including any additional JavaScript for popping up the view in a new window.
     */
    public static final int JAVASCRIPT = 2;

    /** A type indicating that the returned string should contain <em>fully-qualified</em> URLs to faq views. */
    public static final int PLAIN_TEXT = 3;

    /** A type indicating that the returned string should contain only the FAQ numbers, without links. */
    public static final int NO_LINKS = 4;

    private static Logger _logger = LoggerUtils.getLogger(FaqLinkFormatter.class);

    private Preference _preference;

    private Pattern _faqPattern;

    private int _type;


    /**
     * Returns a new FaqLinkFormatter that will output links as specified by <code>type</code>
     * @param preference the Preference object
     * @param type a class-level constant indicating the desired link format (see {@link #HTML})
     */
    public FaqLinkFormatter(Preference preference, int type) {
        _preference = preference;
        _type = type;
        try {
            // Case-insensitive match of "<faq id=N>" or "[faq id=N]", allowing whitespace around each part and an
            // optionally quoted id, which is captured in group 1
            _faqPattern = Pattern.compile("(?i)(?s)[<\\[]\\s*faq\\s*id\\s*=\\s*[\"']?(\\d+)[\"']?\\s*[>\\]]");
        } catch (PatternSyntaxException e) {
            // The pattern is a fixed literal, so this is reached only if the literal is edited
            // into invalid syntax.
            throw new RuntimeException("INTERNAL ERROR: " + e, e);
        }
    }  // public FaqLinkFormatter(Preference preference, int type)

    
    /**
     * Replaces the FAQ references in a String with FAQ links in this formatter's output format.
     * @see Format#format(Object, StringBuffer, FieldPosition)
     */
    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
        // A null object appends nothing, and the buffer is returned unchanged.
        if (obj != null) {
            if (obj instanceof String) {
                String str = (String)obj;
                Matcher matcher = _faqPattern.matcher(str);
                String outputStr = "";

                int lastIdx = 0;
                while (matcher.find()) {
                    _logger.debug("  Found a match.");
                    // Copy everything up to our match to output
                    int startIdx = matcher.start();
                    int endIdx = matcher.end();
                    // Output is appended to the caller's buffer, after anything it already holds.
                    toAppendTo.append(str.substring(lastIdx, startIdx));
                    String groupStr = matcher.group(1);
                    int faqId = -1;
                    try {
                        // Group 1 matches digits only, so parsing fails only above
                        // Integer.MAX_VALUE (2147483647), as with id=3000000000.
                        faqId = Integer.parseInt(groupStr);
                        // An unknown type is reported only when a tag is found, so text without
                        // tags formats under any type. Text appended before the failing tag stays
                        // in the buffer.
                        switch (_type) {
                            case HTML:
                                toAppendTo.append("<a href=\"" + faqLinkForFaqId(faqId) + "\">FAQ " + faqId + "</a>");
                                break;
                            case JAVASCRIPT:
                                 // The href still works without script. onClick returns false to
                                 // keep the current page, and the window name is per FAQ id, so
                                 // reopening the same FAQ reuses its window.
                                 toAppendTo.append(
                                     "<a href=\"" + faqLinkForFaqId(faqId) + 
                                     "\" onClick=\"javascript:window.open('" + faqLinkForFaqId(faqId) + 
                                     "', 'faqView-" + faqId + 
                                     "', 'toolbar=no,status=no,menubar=no,resizable=yes,scrollbars=yes,top=50,width=800,height=450'); return false;\">FAQ " + 
                                     faqId + "</a>");
                                break;
                            case PLAIN_TEXT:
                                toAppendTo.append("FAQ " + faqId + " [ " + faqLinkForFaqId(faqId) + " ]");
                                break;
                            case NO_LINKS:
                                toAppendTo.append("FAQ " + faqId);
                                break;
                            default:
                                throw new IllegalArgumentException("Unrecognized format type: " + _type);
                        }
                    } catch (NumberFormatException e) {
                        // The id could not be parsed as an int; mark the reference as invalid
                        toAppendTo.append("[" + "INVALID FAQ REFERENCE" + "]");
                    }
                    // Moving past the match drops the tag text itself from the output.
                    lastIdx = endIdx;
                }
                // Handle any data remaining after the last match
                toAppendTo.append(str.substring(lastIdx, str.length()));
            } else {
                // Only Strings are accepted; null is handled above and returns without error.
                throw new IllegalArgumentException(
                    "FaqLinkFormatter cannot format objects of type other than String.");
            }            
        }  // if (obj != null) 
        return toAppendTo;
    }  // public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos)

    /**
     * Returns a fully-qualified URL for accessing a Faq with a specified id.
     * @param anId a Faq id
     * @return a fully-qualified URL for accessing the Faq with the specified id
     */
    public String faqLinkForFaqId(int anId) {
        // The FAQ id travels inside the action key, whose first two arguments are always 0 here.
        // The subscriber id is also sent as a separate id parameter.
        final String licenseName = _preference.licenseName();
        final String hostName = _preference.hostAddressAndPortForLinks();
        String href = MDSUtils.directActionURLForActionNamed(
            _preference.httpProtocolStringForNonLoginPage(), hostName, _preference.appUrl(), "FaqActions/view", null);
        final ActionKey actionKey =
            new TypeEntitySubscriberActionKey(
                0, 0, anId, _preference.subscriber().id().intValue(), licenseName);
        // The action key is inserted through its string form.
        href += ("?" + "action" + "=" + actionKey + "&" + "id" + "=" + _preference.subscriberId());
        return href;
    }  // public String faqLinkForFaqId(int anId)

    /** @see Format#parseObject(String, ParsePosition) */
    public Object parseObject(String source, ParsePosition status) {
        // Formatting cannot be reversed. The source is returned as-is and the ParsePosition is
        // left untouched.
        return source; // No-op
    }  // public Object parseObject(String source, ParsePosition status)
    
}  // public class FaqLinkFormatter extends Format {
