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
 * Useful functionality for generating hyperlinks to FAQs through the {@link Format} API.
 * This class converts text of the format {@code "<faq id=N>"} to an appropriate hyperlink
 * or descriptive text.
 */
public class FaqLinkFormatter extends Format {

    public static final int NUM_TYPE_BITS = 0;
    
    /**
     * Only HTML through NO_LINKS (1 to 4) are handled in format; any other type throws there, but
     * only once a tag is found.
     */
    public static final int FAQ_TYPE = 0;
    public static final int HTML = 1;
    public static final int JAVASCRIPT = 2;
    public static final int PLAIN_TEXT = 3;
    public static final int NO_LINKS = 4;
    

    /** The logger. */
    private static Logger _logger = LoggerUtils.getLogger(FaqLinkFormatter.class);

    /** Associated company preferences. */
    private Preference _preference;
    
    /** Pattern for searching for {@code <faq>} tags. */
    private Pattern _faqPattern;
    
    
    /** The link style. Must be a constant from this class (e.g., {@link #HTML}). */
    private int _type;


    /**
     * The type is not checked here; an unsupported type fails on the first formatted tag.
     */
    public FaqLinkFormatter(Preference preference, int type) {
        _preference = preference;
        _type = type;
        
        try {
            // Matches tags such as <FAQ id = '12'> or <faq id=12> in any letter case with optional
            // spaces; group 1 holds the digits. The opening and closing quotes are optional
            // independently of each other.
            _faqPattern = Pattern.compile("(?i)(?s)<\\s*faq\\s*id\\s*=\\s*[\"']?(\\d+)[\"']?\\s*>");
        } catch (PatternSyntaxException pse) {
            // Should never happen
            throw new RuntimeException("INTERNAL ERROR: " + pse);
        }
    }
    
    
    /* See superclass API docs. */
    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
    
        // A null object appends nothing and returns the buffer unchanged.
        if (obj != null) {
            if (!(obj instanceof String)) {
                throw new IllegalArgumentException("FaqLinkFormatter cannot " +
                    "format objects of type other than String.");
            }
            String str = (String)obj;
            Matcher matcher = _faqPattern.matcher(str);
            String outputStr = "";
            int lastIdx = 0;     // The last place we looked in the string
            _logger.debug("FaqLinkFormatter: searching for <faq> tags...");
            while (matcher.find()) {
                _logger.debug("  Found a match.");
                int startIdx = matcher.start();     // The beginning of the match
                int endIdx = matcher.end();         // The end of the match
                // Copies the plain text between the previous tag and this one.
                toAppendTo.append(str.substring(lastIdx, startIdx));
                String groupStr = matcher.group(1);  // The faq ID
                
                int faqId = -1;
                try {
                    // A digit run too long for an int, such as 99999999999, throws here and is
                    // replaced by the placeholder text.
                    faqId = Integer.parseInt(groupStr);
                    switch (_type)
                    {
                    case HTML:
                        toAppendTo.append("<a href=\"" +
                            _faqLinkForFaqId(faqId) + "\">FAQ " + faqId +
                            "</a>");
                        break;
                    case JAVASCRIPT:
                        // The link is built twice, once for href and once for the pop-up window.
                        toAppendTo.append("<a href=\"" +
                            _faqLinkForFaqId(faqId) +
                            "\" onClick=\"javascript:window.open('" +
                            _faqLinkForFaqId(faqId) + "', 'faqView'" +
                            ", 'toolbar=no,status=no,menubar=no,resizable=yes,scrollbars=yes,top=50,width=725,height=450');" +
                            " return false;\">FAQ " + faqId +
                            "</a>");
                        break;
                    case PLAIN_TEXT:
                        toAppendTo.append("FAQ " + faqId + " (" +
                            _faqLinkForFaqId(faqId) + ")");
                        break;
                    case NO_LINKS:
                        toAppendTo.append("FAQ " + faqId);
                        break;
                    default:
                        // Text before this tag has already been appended to toAppendTo when this
                        // is thrown.
                        throw new IllegalArgumentException("Unrecognized format type: " + _type);
                    }
                } catch (NumberFormatException nfe) {
                    // The ID does not fit in an int
                    toAppendTo.append("[INVALID FAQ REFERENCE]");
                }
                // Skips past the tag, so the original tag text never appears in the output.
                lastIdx = endIdx;
            }
            // All done now, append rest of string
            toAppendTo.append(str.substring(lastIdx, str.length()));
        }
        return toAppendTo;
    }

    /**
     * Returns the link for viewing the specified FAQ.
     *
     * @param   faqId the FAQ ID for which the link should be returned.
     *
     * @return  the link for viewing the specified FAQ.
     */
    private String _faqLinkForFaqId(int faqId) {
        String licenseName = _preference.licenseName();
        String hostName = _preference.hostAddress();
        
        String href = MDSUtils.directActionURLForActionNamed(_preference.httpProtocolString(),
            hostName, _preference.appUrl(), "FaqActions/view", null);
        // A new action key is built for every link, combining the FAQ id with the subscriber id
        // and license name.
        ActionKey actionKey = new TypeEntitySubscriberActionKey(
            0,
            0, faqId,
            _preference.subscriber().id().intValue(), licenseName);

        // The subscriber id is appended both inside the action key and as the id parameter.
        href = href + "?action=" + actionKey + "&id=" +
            _preference.subscriberId();
        
        return href;
    }
    
    /* See superclass API docs. */
    public Object parseObject(String source, ParsePosition status) {
        // Parsing returns the source as is and leaves the parse position untouched.
        return source;
    }
}
