package com.bravelin.whd.util;

import com.bravelin.whd.Client;
import com.bravelin.whd.Email;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Preference;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;

/**
 *  Static methods used to compose and send e-mail messages to users.
 */
public class EmailMessages {
    
    /**
     *  Call when user has just been added to the system. 
     *  E-mail is sent if enabled in preference settings.
     *  @throws Exception if the message cannot be composed or sent
     */
    public static void sendNewClientMessageIfEnabled( Preference aPreference, Client aClient, NSDictionary translationDict ) 
        throws Exception {
        // Send the message if configured in prefs
        if ( (Integer.valueOf("1")).equals( aPreference.emailOnAccountCreation() )) {
            // Compose the message
            String msg =
                aPreference.accountCreationMessageForClient( aClient, false, translationDict );
            // Sent only when emailOnAccountCreation is exactly 1. The subject is null if the
            // dictionary has no entry for the key.
            String subject =
                (String) translationDict.objectForKey("email.msg.newAcctSubject");
            
            // Build the message
            new Email().composePlainTextEmail(
                aPreference.email(), aPreference.emailAccountName(), 
                new NSArray( new String[] { aClient.email() }), 
                null, subject, msg, aPreference.charset(), aPreference);
        }        
    }
    
    /**
     *  Call to send an e-mail message to the user indicating their password has been reset.
     * 
     *  @throws Exception if the message cannot be composed or sent
     */
    public static void sendPasswordResetMessage( Preference aPreference, HelpdeskUser aUser, NSDictionary translationDict)
        throws Exception {
        // Compose the message - plain text version only
        String msg = 
            aPreference.passwordResetMessageForUser( aUser, false, translationDict );
        // Sent as plain text in the preference's charset, only to the user's own address, from the
        // preference's address and account name.
        String subject = 
            (String) translationDict.objectForKey("email.msg.passwordResetSubject");
        
        // Build the message
        new Email().composePlainTextEmail(
            aPreference.email(), aPreference.emailAccountName(), 
            new NSArray( new String[] {aUser.email()} ),
            null, subject, msg, aPreference.charset(), aPreference);
    }
}
