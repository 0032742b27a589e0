/*
 * Fills notification templates by replacing angle-bracket tags such as <ticket_id> or <first_name>
 * with values from a ticket, its reporting client and the preferences. replaceTagsForTicket
 * resolves ticket tags through key paths, then custom-field tags, then hands the text to
 * replaceTagsForUser. replaceTagsForUser derives the client's name, login and password display and
 * passes them to replaceUserTags. Every substitution goes through replaceTag, which matches a tag
 * case-insensitively and allows spaces inside the brackets. replaceSmsTagsForTicket first rewrites
 * long name tags into their short forms, then runs the ticket pass without HTML formatting.
 */
package com.bravelin.util;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class TagReplacementUtils {

	private static Logger _logger = LoggerUtils.getLogger(TagReplacementUtils.class);

	/**
	 * A null msg is returned unchanged. Otherwise aTicket and preference must be non-null, because
	 * both are dereferenced directly before any null-safe lookup runs.
	 */
	public static String replaceTagsForTicket(String msg, JobTicket aTicket, boolean formatForHtml, Preference preference)
	{
		if (msg != null) {
			String ticketIdStr = "<TBD>";
			// When jobTicketId() is null, the tag becomes the literal text <TBD>.
			if (aTicket.jobTicketId() != null) ticketIdStr = aTicket.jobTicketId().toString();

			String loginUrlForTicket = preference.loginUrlForTicket(aTicket);
			if (formatForHtml) loginUrlForTicket = MDSUtils.urlFormattedForHtml(loginUrlForTicket);
			// login_url is filled here with the ticket-specific URL before the user pass runs. By
			// the time replaceUserTags tries to insert the saved login URL, no such tag is left.
			msg = replaceTag(msg, "login_url", loginUrlForTicket);
			msg = replaceTag(msg, "ticket_id", ticketIdStr);
			// Each value is read by key path through _emptyStringIfNull, so a null value or a
			// failing lookup yields an empty string instead of aborting the whole message.
			msg = replaceTag(msg, "problem_type", _emptyStringIfNull(aTicket, "problemtype.emailDisplayString"));
			msg = replaceTag(msg, "status_type", _emptyStringIfNull(aTicket, "statustype.statusTypeName"));
			msg = replaceTag(msg, "priority_type", _emptyStringIfNull(aTicket, "prioritytype.priorityTypeName"));
			// The tag pattern needs the closing bracket right after the name, spaces aside.
			// Replacing client therefore leaves <client_short> intact, so the order of these calls
			// does not matter for names that share a prefix.
			msg = replaceTag(msg, "client", _emptyStringIfNull(aTicket, "clientReporter.fullName"));
			msg = replaceTag(msg, "client_short", _emptyStringIfNull(aTicket, "clientReporter.firstInitialAndLastName"));
			msg = replaceTag(msg, "client_phone", _emptyStringIfNull(aTicket, "clientReporter.phone"));
			msg = replaceTag(msg, "client_email", _emptyStringIfNull(aTicket, "clientReporter.email"));
			msg = replaceTag(msg, "assigned_to", _emptyStringIfNull(aTicket, "responsibleParty.name"));
			msg = replaceTag(msg, "assigned_to_short", _emptyStringIfNull(aTicket, "responsibleParty.shortName"));
			msg = replaceTag(msg, "tech", _emptyStringIfNull(aTicket, "clientTech.fullName"));
			msg = replaceTag(msg, "tech_short", _emptyStringIfNull(aTicket, "clientTech.firstInitialAndLastName"));
			msg = replaceTag(msg, "tech_phone", _emptyStringIfNull(aTicket, "clientTech.phone"));
			msg = replaceTag(msg, "tech_email", _emptyStringIfNull(aTicket, "clientTech.email"));
			msg = replaceTag(msg, "room", _emptyStringIfNull(aTicket, "room"));
			msg = replaceTag(msg, "location", _emptyStringIfNull(aTicket, "location.locationName"));
			msg = replaceTag(msg, "model", _emptyStringIfNull(aTicket, "model.modelName"));
			// The key paths ending in trim apply trim to the subject and question text before
			// insertion.
			msg = replaceTag(msg, "subject", _emptyStringIfNull(aTicket, "subject.trim"));
			msg = replaceTag(msg, "report", _emptyStringIfNull(aTicket, "questionText.trim"));
			// The guard is a case-sensitive search for the bare name, so each of these three
			// values is looked up only when its lowercase name occurs somewhere in the text.
			if (msg.indexOf("due_datetime") != -1){
				msg = replaceTag(msg, "due_datetime", _emptyStringIfNull(aTicket, "dueDateSearchDisplayString"));
			}
			if (msg.indexOf("work_time") != -1){
				msg = replaceTag(msg, "work_time", _emptyStringIfNull(aTicket, "scheduledWorkTimeOfDayStr"));
			}
			if (msg.indexOf("work_datetime") != -1){
				msg = replaceTag(msg, "work_datetime", _emptyStringIfNull(aTicket, "scheduledWorkTimeStr"));
			}
			
			msg = _replaceCustomFieldTagsForTicket(msg, aTicket);

			// User tags are filled last from the ticket's reporting client. The client_email and
			// tech_email tags replaced above do not collide with <email>, which matches only that
			// exact name.
			msg = replaceTagsForUser(msg, aTicket.clientReporter(), formatForHtml, preference);
		}

		return msg;
	}

	/**
	 * Fills the user-level tags from strings the caller has already derived, and passes a null msg
	 * through. A null argument turns its tag into an empty string through replaceTag. The login
	 * URL is the one saved in the preferences, formatted for HTML when requested.
	 */
	public static String replaceUserTags(String msg, String firstName, String lastName, String id, String email, String password, boolean formatForHtml, Preference preference)
	{
		if (msg != null) {
			String loginUrl = preference.savedLoginUrl();
			if (formatForHtml) loginUrl = MDSUtils.urlFormattedForHtml(loginUrl);

			msg = replaceTag(msg, "first_name", firstName);
			msg = replaceTag(msg, "last_name", lastName);
			msg = replaceTag(msg, "login_id", id);
			msg = replaceTag(msg, "email", email);
			msg = replaceTag(msg, "password", password);
			msg = replaceTag(msg, "login_url", loginUrl);
			msg = replaceTag(msg, "helpdesk_contact_info", preference.helpDeskContactInfo());
		}
		return msg;
	}
	
	/**
	 * Builds the pattern (?s)(?i)<\s*tag\s*>, so "< First_Name >" matches first_name, and replaces
	 * every occurrence. The tag goes into the regex unquoted; every caller here passes names made
	 * of letters, digits and underscores. replaceAll treats $ and backslash in the replacement
	 * specially, so a non-null value goes through MDSUtils.stringEscapedForRegEx first, and null
	 * becomes an empty string.
	 */
	public static String replaceTag(String msg, String tag, String replacementStr)
	{
		if (replacementStr == null) {
			replacementStr = "";
		} else {
			replacementStr = MDSUtils.stringEscapedForRegEx(replacementStr);
		}
		return msg.replaceAll("(?s)(?i)<\\s*"+tag+"\\s*>", replacementStr);
	}

	/**
	 * A null user yields empty strings for the names, login and password. The login URL and
	 * contact info are still filled from preference.
	 */
	public static String replaceTagsForUser(String msg, HelpdeskUser aUser, boolean formatForHtml, Preference preference)
	{
		if (msg != null) {
			String firstName = "";
			if (aUser != null && aUser.firstName() != null) firstName = aUser.firstName().trim();
			String lastName = "";
			if (aUser != null && aUser.lastName() != null) lastName = aUser.lastName().trim();
			String id = "";
			if (aUser != null && aUser.loginId() != null) id = aUser.loginId();
			String loginId = "";
			// The login shown is the email address when preference.usingEmailAttribute() is set,
			// and the user name otherwise.
			if (preference.usingEmailAttribute()) {
				if (aUser != null && aUser.email() != null) {
					loginId = aUser.email();
				}
			} else {
				if (aUser != null && aUser.userName() != null) {
					loginId = aUser.userName();
				}
			}
			String password = "";
			// LDAP clients show a fixed placeholder, and stored passwords starting with {MD5} show
			// asterisks. Any other stored value is inserted exactly as stored.
			if (aUser != null) {
				if (aUser.isLdapClient()) {
					password = "[LDAP Password]";
				} else if (aUser.password() != null) {
					if (aUser.password().startsWith("{MD5}")) {
						password = "*****";
					} else {
						password = aUser.password();
					}
				}
			}
			msg = replaceUserTags(msg, firstName, lastName, loginId, (aUser != null && aUser.email() != null) ? aUser.email() : "", password, formatForHtml, preference);
		}
		return msg;
	}

	/**
	 * Rewrites <client> to <client_short> and <assigned_to> to <assigned_to_short> first, so the
	 * ticket pass then fills in the short names. For example, "Call <client>" ends up holding the
	 * client's firstInitialAndLastName. HTML formatting is off, and the preference comes from the
	 * ticket itself.
	 */
	public static String replaceSmsTagsForTicket(String template, JobTicket aJobTicket) {
		String msg = template;
		msg = TagReplacementUtils.replaceTag(msg, "client", "<client_short>");
		msg = TagReplacementUtils.replaceTag(msg, "assigned_to", "<assigned_to_short>");

		msg = TagReplacementUtils.replaceTagsForTicket(msg, aJobTicket, false, aJobTicket.preference());
		return msg;
	}
	
	/**
	 * Returns toString() of the key-path value. It returns an empty string when the ticket is
	 * null, the value is null, or the lookup throws; a throw is logged as a warning that includes
	 * the key path.
	 */
	private static String _emptyStringIfNull(JobTicket aJobTicket, String keyPath){
		if (aJobTicket == null){
			return "";
		}
		Object valueForKey = null;
		try {
			valueForKey = aJobTicket.valueForKeyPath(keyPath);
		} catch (Exception e) {
			_logger.warn("Error while getting value '" + keyPath + "' from ticket: " + e, e);
		}
		if (valueForKey == null){
			valueForKey = "";
		}
		return valueForKey.toString();
	}
	
	/**
	 * matches() succeeds only when the text holds at least one <custom_N> tag, because the pattern
	 * is wrapped in lazy any-character runs with DOTALL. Each find(i) resets the matcher and scans
	 * the original text from i. Group 2 captures the next tag's number, and end() lands just past
	 * that tag. Every occurrence of that number's tag in msg is then replaced.
	 */
	private static String _replaceCustomFieldTagsForTicket(String msg, JobTicket aJobTicket){
		Matcher matcher = customFieldTagPattern().matcher(msg);
		if (matcher.matches()){
			for (int i = 0; matcher.find(i); i = matcher.end()) {
				// Replace each <custom_N> tag found with the ticket's value for that custom field.
				String surroundingText = matcher.group(1);
				int customFieldNumber = Integer.parseInt(matcher.group(2));
				Object customField;
				try {
					// An IllegalArgumentException for an unknown field number is logged, and the
					// tag becomes empty, just as it does for a null value.
					customField = aJobTicket.customFieldHandler().valueForCustomField(customFieldNumber);
				} catch (IllegalArgumentException e) {
					_logger.warn("TagReplacementUtils: Could not find custom field number " + customFieldNumber + " in Ticket " + aJobTicket.jobTicketId());
					customField = "";
				}
				if (customField == null){
					customField = "";
				}
				msg = TagReplacementUtils.replaceTag(msg, "custom_" + customFieldNumber, customField.toString());
			}
		}
		return msg;
	}

	private static Pattern _customFieldTagPattern = null;
	/**
	 * Compiled on first use and kept in the static field for later calls.
	 */
	private static Pattern customFieldTagPattern()
	{
		if (_customFieldTagPattern == null) {
			_customFieldTagPattern = Pattern.compile("(?s)(?i).*?(<\\s*custom_(\\d+)\\s*>).*?");
		}
		return _customFieldTagPattern;
	}
	
}
