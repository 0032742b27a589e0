/*
 * Produces a password for a user from one of the user's own attributes, as chosen by the
 * Preference, and falls back to a random seven-character password whenever that attribute gives
 * null or empty text.
 */
package com.bravelin.whd.util;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;
import com.webobjects.eocontrol.EOEnterpriseObject;

import java.security.SecureRandom;
import java.util.Random;

import org.apache.log4j.Logger;

public class HelpdeskPasswordGenerator {
	
	protected static Logger _logger = LoggerUtils.getLogger(
		HelpdeskPasswordGenerator.class );
	
	public static String passwordForUserAndPreference (EOEnterpriseObject user,
		Preference preference) {
	
		String password = null;
		Integer passwordAttribute =
			(Integer) preference.passwordResetAttribute();
		// A Preference with no reset attribute set is handled like PASSWORD_RESET_RANDOM.
		if ( passwordAttribute == null )
			passwordAttribute = Preference.PASSWORD_RESET_RANDOM;

		/* Techs can't reset their password based on any criteria other than
		 * email or username attributes.  */
		if ( (user instanceof Tech) && passwordAttribute.equals(
			Preference.PASSWORD_RESET_CUSTOM_FIELD) )
		{
			passwordAttribute = Preference.PASSWORD_RESET_RANDOM;
		}

		if ( passwordAttribute.equals(Preference.PASSWORD_RESET_USERNAME) ) {
			password = (String) user.valueForKey("userName");
		}
		else if ( passwordAttribute.equals(Preference.PASSWORD_RESET_EMAIL) ) {
			password = (String) user.valueForKey("email");
		}
		else if ( passwordAttribute.equals(
			Preference.PASSWORD_RESET_CUSTOM_FIELD) )
		{
			// The cast holds because a Tech with the custom-field setting was moved to
			// PASSWORD_RESET_RANDOM above.
			Client client = (Client) user;

			password = (String) client.customFieldHandler()
				.valueForCustomFieldDef(preference.passwordResetCustomFieldDef());
		}
		// PASSWORD_RESET_RANDOM and any unrecognized attribute leave password null, so they also
		// reach this fallback.
		if ( MDSUtils.isEmptyOrNullString(password) ) {
			password = randomPassword();
		}
		
		return password;
	}

	public static String randomPassword() {

		/* Build a random string of lowercase letters and digits
		 * 0-9. Use length 7.*/
		int numChars = 7;
		byte[] passwordVals = new byte[numChars];

		Random rnd = new SecureRandom();

		for ( int i = 0; i < numChars; i++ ) {

			// Each character draws from 36 values: 0 to 25 map to lowercase letters and 26 to 35
			// map to digits. For example, 3 becomes 0x64, which is 'd', and 30 becomes 0x30 + 4,
			// which is '4'. That gives 36^7 = 78,364,164,096 possible passwords.
			int randVal = rnd.nextInt(36);

			if ( randVal < 26 )
				randVal = 0x61 + randVal;
			else
				randVal = 0x30 + (randVal - 26);
			passwordVals[i] = (byte)randVal;
		}

		String password = null;
		try {
			// Every byte is an ASCII letter or digit. If the conversion throws, the error is
			// logged and the method returns null.
			password = new String(passwordVals, "US-ASCII");
		}
		catch ( Exception e )
		{
			_logger.error("ERROR: " + e);
		}
		return password;
	}
}
