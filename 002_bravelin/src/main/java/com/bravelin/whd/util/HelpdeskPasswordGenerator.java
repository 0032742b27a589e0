/*
 * Chooses the password to give a helpdesk user on reset according to the preference's reset
 * attribute. The password is taken from the user's userName, email or a client custom field.
 * Whenever the chosen source gives nothing, it falls back to a random seven-character password of
 * lowercase letters and digits.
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
    //  Class Variables

    protected static Logger _logger =
        LoggerUtils.getLogger(HelpdeskPasswordGenerator.class);

    //  Public API

    public static String passwordForUserAndPreference(EOEnterpriseObject user,
        Preference preference) {
        String password = null;

        //  Determine the actual type of password reset we're gonna use...
        Integer passwordAttribute =
            (Integer) preference.passwordResetAttribute();
        // No attribute and manual reset both fall through to random generation.
        if ((passwordAttribute == null) ||
            (passwordAttribute.equals(Preference.PASSWORD_RESET_MANUAL))) {
            passwordAttribute = Preference.PASSWORD_RESET_RANDOM;
        }
        // The custom field branch casts the user to Client, so a Tech asking for it gets a random
        // password instead.
        if ((user instanceof Tech) &&
            (passwordAttribute.equals(Preference.PASSWORD_RESET_CUSTOM_FIELD))) {
            passwordAttribute = Preference.PASSWORD_RESET_RANDOM;
        }

        if (passwordAttribute.equals(Preference.PASSWORD_RESET_USERNAME)) {
            password = (String) user.valueForKey("userName");
        } else if (passwordAttribute.equals(Preference.PASSWORD_RESET_EMAIL)) {
            password = (String) user.valueForKey("email");
        } else if (passwordAttribute.equals(
            Preference.PASSWORD_RESET_CUSTOM_FIELD)) {
            Client client = (Client) user;
            password =
                (String) client.customFieldHandler().valueForCustomFieldDef(
                    preference.passwordResetCustomFieldDef());
        }
        // Covers the random setting, which no branch above handles, as well as an empty or missing
        // userName, email or field value.
        if (MDSUtils.isEmptyOrNullString(password)) {
            password = randomPassword();
        }

        return password;
    }

    //  generate a random password consisting of lowercase letters and numbers
    public static String randomPassword() {
        //  Change the int value of numChars in the line below to
        //  change the length of the password generated...
        int numChars = 7;
        byte[] passwordVals = new byte[numChars];

        Random rnd = new SecureRandom();
        for (int i = 0; i < numChars; i++) {
            // Draws from 36 values: 0 to 25 map to 'a' to 'z' and 26 to 35 map to '0' to '9'; for
            // example 30 gives '0' + 4, the character '4'.
            int randVal = rnd.nextInt(
                26 + 10);
            if (randVal < 26) {
                randVal = 'a' + randVal;
            } else {
                randVal = '0' + (randVal - (26));
            }
            passwordVals[i] = (byte) randVal;
        }
        String password = null;
        // If the conversion throws, the error is logged and null is returned.
        try {
            password = new String(passwordVals, "US-ASCII");
        } catch (Exception e) {
            _logger.error("ERROR: " + e);
        }
        return password;
    }
}
