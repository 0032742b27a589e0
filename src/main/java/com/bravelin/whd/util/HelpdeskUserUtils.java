package com.bravelin.whd.util;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.HelpdeskUser;
import com.webobjects.foundation.NSArray;

import org.apache.log4j.Logger;

/**
 * Utils for working with instances of <em>HelpdeskUser</em> subclasses.
 */
public class HelpdeskUserUtils
{
	private static Logger _logger = LoggerUtils.getLogger
		( HelpdeskUserUtils.class );

	/**
	 * Returns true if email matches either the primary email address for user,
	 * or one of the secondary email addresses of user (when
	 * <code>user.secondaryEmail()</code> is non-null). May return false if
	 * <code>user</code> responds differently to <code>secondaryEmail()</code>
	 * than default <code>HelpdeskUser</code> implementation, but having such a
	 * difference is a bad idea anyway.
	 * @param user The helpdesk user to check for email.
	 * @param email The email address to check <code>user</code> for.
	 * @return Returns true if <code>email</code> is one of the primary
	 * or secondary email addresses of <code>user</code>.
	 */
	public static boolean userHasEmail ( HelpdeskUser user, String email )
	{
		// A null user or email gives false; the primary address is compared ignoring case.
		return user != null && email != null &&
			(email.equalsIgnoreCase(user.email()) ||
			userHasSecondaryEmail(user, email) );
	}

	/**
	 * Returns true if <code>email</code> matches one of the secondary email
	 * addresses of <code>user</code> (i.e., not the primary email address).
	 * Primarily for internal Help Desk use, external clients probably want to
	 * use the similar method <em>userHasEmail()</em>, which returns true if
	 * email matches the primary address or any of the secondary addresses.
	 * <code>false</code> will be returned if <code>user</code> responds to
	 * <code>secondaryEmail()</code> differently than the default implementation
	 * in <code>HelpdeskUser</code>, but such behavior is a bad idea anyway.
	 * @param user The helpdesk user to check for email
	 * @param email The email address to check <code>user</code> for.
	 * @return Returns true if <code>email</code> is one of the secondary email
	 * addresses of <code>user</code>, false otherwise.
	 */
	public static boolean userHasSecondaryEmail (
		HelpdeskUser user, String email)
	{
		boolean hasEmail = false;
		NSArray secondaryEmails, lowerCaseSecondaryEmails;


		// secondaryEmail() holds several addresses in one delimited string, parsed here with the
		// default delimiters.
		if ( user != null && email != null &&
			! MDSUtils.isEmptyOrNullString(user.secondaryEmail()) )
		{
			secondaryEmails = MDSUtils.parseValuesFromDelimitedString
				(user.secondaryEmail(), null);

			// Key-value coding on an NSArray calls toLowerCase on each element. With the
			// lowercased email, this gives a case-insensitive match on whole entries.
			lowerCaseSecondaryEmails =
				(NSArray) secondaryEmails.valueForKey("toLowerCase");

			if ( lowerCaseSecondaryEmails.containsObject(
				email.toLowerCase()) )
			{
				hasEmail = true;
			}
		}
		return hasEmail;
	}
}
