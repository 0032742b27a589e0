package com.bravelin.whd.util;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Survey;
import com.webobjects.foundation.NSDictionary;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * This class formats an invitation for Survey objects to send to Clients.
 * It never parses a String object into a Survey.
 */
public class SurveyInvitationFormatter extends Format {

	/** Logging support */
	private static Logger _logger = LoggerUtils.getLogger(SurveyInvitationFormatter.class);

	/** The user whose first and last name replace the name tags in the message text */
	private HelpdeskUser _user;

	/** The String to display as the survey link to the user receiving the email */
	private String _surveyLink;

	/** The String to display as the survey link text on the web browser page */
	private String _surveyLinkExampleForWebPage;

	/** The flag indicating if we use an HTML formatter or not */
	private boolean _isHtml;

	/** The flag indicating whether we should format the example for the web page */
	private boolean _isExampleForWebPage;

	/** The NSDictionary containing translations (if any) and custom user-specific items for names, etc. */
	private NSDictionary _translationDict;

	/**
	 * Public constructor for this Format subclass.
	 *
	 * @param user User whose info we embed into the formatting (if <code>null</code>, the first and last name tags are replaced with empty strings)
	 * @param surveyLink <code>String</code> containing the link that allows a user to view a survey
	 * @param isHtml Flag indicating if we are doing an html formatter on the message (thus, we need to format the surveyLink String accordingly)
	 * @param translationDictionary <code>NSDictionary</code> containing key-value pairs for translating the survey invitation note
	 * @param isExampleForWebPage the <code>boolean</code> indicating if we are formatting an example of the invitation message for the web page (thus, we place the surv_links in blue, and underline them)
	 */
	public SurveyInvitationFormatter(HelpdeskUser user, String surveyLink, boolean isHtml, NSDictionary translationDictionary, boolean isExampleForWebPage) {
		_user = user;
		_surveyLink = surveyLink;
		// The web-page example form is built once, from the link given here.
		_surveyLinkExampleForWebPage = "<font color=blue><u>" + _surveyLink + "</u></font>";
		_isHtml = isHtml;
		_isExampleForWebPage = isExampleForWebPage;
		_translationDict = translationDictionary;
	}

  /**
   * This method takes an object we suspect is a Survey and formats the invitation text with any signs, substitutions, etc. (see below)
   *
   * @param obj Survey object whose survey link text we want to format (throws runtime exception if it is not a Survey object)
   * @param toAppendTo StringBuffer to append to (the same StringBuffer that was passed in is returned)
   * @param pos the FieldPosition indicating which fields should be aligned in the output
   * @return StringBuffer buffer containing the formatted results (the same StringBuffer that was passed in is returned)
   * @exception IllegalArgumentException if you try to format an object other than a Survey with this formatter.
   */
  @Override
  public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
    // A null object appends nothing and returns the buffer unchanged.
    if (obj != null) {
      if (!(obj instanceof Survey)) throw new IllegalArgumentException("SurveyInvitationFormatter cannot format objects of type other than Survey.");
      Survey survey = (Survey)obj;

			// A missing user or missing names become empty strings, so the name tags are removed
			// rather than left in the text.
			String firstName = (_user == null || _user.firstName() == null ? "" : _user.firstName().trim());
			String lastName = (_user == null || _user.lastName() == null ? "" : _user.lastName().trim());

			String msg = survey.invitationMessage();
			if (msg == null) msg = "";
			// Replace tags
			msg = msg.replaceAll("(?s)(?i)<\\s*first_name\\s*>", Matcher.quoteReplacement(firstName));
			msg = msg.replaceAll("(?s)(?i)<\\s*last_name\\s*>", Matcher.quoteReplacement(lastName));

      String msgWithReplacements = _messageWithSurveyLinkReplacements(msg, _isHtml, _isExampleForWebPage);
      // An unchanged text means no survey_link tag was found. The link is then appended after a
      // blank line, so every invitation carries the link.
      if (msg.equals(msgWithReplacements)) {
      	msg += _createEndingSurveyLinkTag(_isHtml, _isExampleForWebPage);
      }
      else {
				msg = msgWithReplacements;
      }

			// This runs after the link is inserted, so the appended "\n\n" also becomes "<br><br>"
			// for HTML and the web-page example.
			if (_isHtml || _isExampleForWebPage) msg = msg.replaceAll("\n", "<br>");

      _logger.debug("SurveyInvitationFormatter.format(): isHtml = " + _isHtml + " msg = " + msg + " _surveyLink = " + _surveyLink);
      toAppendTo.append(msg);
    }

    // All done... now return our StringBuffer...
    return toAppendTo;
  }

  /**
   * This method would ordinarily parse a given "formatted" String object back into a Survey object.
   * Here, we do nothing.
   *
   * @param source the String to parse
   * @param status the ParsePosition which should tell us where in the String we are to start parsing, which we ignore
   * @return the given source String, unchanged
   */
  @Override
  public Object parseObject(String source, ParsePosition status) {
		// The source is returned as is, and status is not advanced.
		return source;
  }

	/** Regular expression for the message */
	private static final String MESSAGE_REGEX = "(?s)(?i)(<\\s*survey_link.*?>)";

	/** A regex Pattern for survey_link tags in the message */
	private static final Pattern _messagePattern = Pattern.compile(MESSAGE_REGEX);

	/** Regular expression for the survey link */
	private static final String SURVEY_LINK_REGEX = "(?s)(?i)<\\s*survey_link\\s*text\\s*=\\s*[\"']?(.*?)[\"']?>"; // we need to match inner parts for tokens

	/** A regex Pattern for the Survey Link */
	private static final Pattern _surveyLinkPattern = Pattern.compile(SURVEY_LINK_REGEX);

	/**
	 * Replaces a message that may contain <code>&lt;survey_link text="the link text"&gt;</code> with the
	 * correct survey link text.
	 *
	 * @param msg the <code>String</code> message that may include one or more <code>&lt;survey_link text="the link text"&gt;</code> things.
	 * @param isHtml the <code>boolean</code> indicating whether we are generating HTML or not (we want different "code" depending on that).
	 * @param isExampleForWebPage the <code>boolean</code> indicating if we are formatting an example of the invitation message for the web page (thus, we place the surv_links in blue, and underline them)
	 * @return the <code>String</code> message with the survey link tags replaced.
	 */
	private String _messageWithSurveyLinkReplacements(String msg, boolean isHtml, boolean isExampleForWebPage) {
		// A tag runs from "<survey_link" to the first following ">", in any case and across line
		// breaks. Each tag is replaced, and the text between tags is copied through.
		Matcher matcher = _messagePattern.matcher(msg);
		String message = "";
		int lastIdx = 0;
		while (matcher.find()) {
			int startIdx = matcher.start();
			int endIdx = matcher.end();
			// add the text between the previous match and this one
			message += msg.substring(lastIdx, startIdx);
			// Group 1 is the whole tag, including any text= label.
			String aSurveyLink = matcher.group(1); // the entire survey link
			String label = _labelForSurveyLink(aSurveyLink);
			if (label != null) {
				message += _surveyLinkWithLabelReplacement(aSurveyLink, label, isHtml, isExampleForWebPage);
			}
			else {
				message += _surveyLinkWithNoLabel(aSurveyLink, isHtml, isExampleForWebPage);
			}
			lastIdx = endIdx;
		}
		// With no tags found, the result equals msg, which is what format tests for.
		message += msg.substring(lastIdx, msg.length()); // append the last bit
		return message;
	}

	/**
	 * Returns a <code>String</code> to use as its replacement (based on a label tagged to the specific token string) instead of the url tag.
	 *
	 * @param surveyLink the <code>String</code> tag for the survey link (for example, <code>&lt;survey_link text="the link text"&gt;</code>) that needs to be changed.
	 * @param label the <code>String</code> text label to apply as the link text.
	 * @param isHtml the <code>boolean</code> indicating whether we are generating HTML or not (we want different "code" depending on that).
	 * @param isExampleForWebPage the <code>boolean</code> indicating if we are formatting an example of the invitation message for the web page (thus, we place the surv_links in blue, and underline them)
	 * @return the <code>String</code> message string to use for the title text (for example, <tt>&lt;a href="the_actual_link_turned_into_a_hyperlink">the-label-here&lt;/a&gt;</tt>) if the message is HTML, else it would return <tt>the-label-here (the-actual-link-in-plain-text-here)</tt>.
	 */
	private String _surveyLinkWithLabelReplacement(String surveyLink, String label, boolean isHtml, boolean isExampleForWebPage) {
		String surveyLinkWithLabelReplacement;
		if (isHtml) {
			// In HTML the label becomes the anchor text. In example mode only the styled label is
			// shown, without the link.
			surveyLinkWithLabelReplacement = (isExampleForWebPage ? "<font color=blue><u>" + label + "</u></font>" : "<a href=" + _surveyLink + ">" + label + "</a>");
		}
		else {
			// Plain text gives the label followed by the link in parentheses, e.g. label "Start"
			// gives "Start (link)". In example mode the link inside the parentheses is styled.
			surveyLinkWithLabelReplacement = label + " (" + (isExampleForWebPage ? _surveyLinkExampleForWebPage : _surveyLink) + ")";
		}
		return surveyLinkWithLabelReplacement;
	}

	/**
	 * Returns a <code>String</code> to use as its replacement (using the url tag) - that is, if no label was found.
	 *
	 * @param surveyLink the <code>String</code> tag for the survey link (for example, <code>&lt;survey_link text="the link text"&gt;</code>) that needs to be changed.
	 * @param isHtml the <code>boolean</code> indicating whether we are generating HTML or not (we want different "code" depending on that).
	 * @param isExampleForWebPage the <code>boolean</code> indicating if we are formatting an example of the invitation message for the web page (thus, we place the surv_links in blue, and underline them)
	 * @return the <code>String</code> message string to use for the title text (for example, <tt>&lt;a href="the_actual_link_turned_into_a_hyperlink">the-actual-link-turned-into-a-hyperlink&lt;/a&gt;</tt>) if the message is HTML, else it would return <tt>the-actual-link-in-plain-text-here</tt>.
	 */
	private String _surveyLinkWithNoLabel(String surveyLink, boolean isHtml, boolean isExampleForWebPage) {
		if (isHtml) {
			// The tag argument is not used; the output depends only on the stored link.
			surveyLink = (isExampleForWebPage ? "<font color=blue><u>" + _surveyLink + "</u></font>" : "<a href=" + _surveyLink + ">" + _surveyLink + "</a>");
		}
		else {
			surveyLink = (isExampleForWebPage ? _surveyLinkExampleForWebPage : _surveyLink);
		}
		return surveyLink;
	}

	/**
	 * Determines what the label to use for link replacement is if a label token was used.
	 *
	 * @param surveyLink the <code>String</code> tag for the survey link (for example, <code>&lt;survey_link text="the link text"&gt;</code>) that may or may not contain a label
	 * @return the <code>String</code> label to apply to the link, or <code>null</code> if the tag has no label.
	 */
	private String _labelForSurveyLink(String surveyLink) {
		Matcher matcher = _surveyLinkPattern.matcher(surveyLink);
		String label = null;
		// matches() needs the whole tag to have the text= form, so a bare "<survey_link>" yields
		// null. Quotes are optional, and text="Go" yields Go. A label cannot contain ">" because
		// the tag match stops at the first one.
		if (matcher.matches()) {
			label = matcher.group(1);
		}
		return label;
	}

	/**
	 * Creates an ending survey link tag (in case no survey_link tag is embedded in the message)
	 * to which we tag on the surv link URL. Note that we don't create any labels.
	 *
	 * @param isHtml the <code>boolean</code> indicating whether we are generating HTML or not (we want different "code" depending on that).
	 * @param isExampleForWebPage the <code>boolean</code> indicating if we are formatting an example of the invitation message for the web page (thus, we place the surv_links in blue, and underline them)
	 * @return the <code>String</code> message string to use for the non-label text (for example, <tt>&lt;a href="the_actual_link_turned_into_a_hyperlink">the-actual-link-turned-into-a-hyperlink&lt;/a&gt;</tt>) if the message is HTML, else it would return <tt>the-actual-link-in-plain-text-here</tt>.
	 */
	private String _createEndingSurveyLinkTag(boolean isHtml, boolean isExampleForWebPage) {
		if (isHtml) {
			// The leading "\n\n" places the link after a blank line.
			return "\n\n" + (isExampleForWebPage ? "<font color=blue><u>" + _surveyLink + "</u></font>" : "<a href=" + _surveyLink + ">" + _surveyLink + "</a>");
		}
		else {
			return "\n\n" + (isExampleForWebPage ? _surveyLinkExampleForWebPage : _surveyLink);
		}
	}
}
