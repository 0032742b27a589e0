/*
 * Sends three account emails, each to a single user: the new-client notice, the password reset,
 * and the password reset by client. Each one builds its body from the Preference and takes its
 * subject template from the translation dictionary. It puts the site title in for $1 and hands
 * everything to EmailMessageController.composeGenericEmail. Only the new-client message can be
 * switched off. Thrown exceptions reach the caller, but the returned send results are discarded.
 */
package com.bravelin.whd.util;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Preference;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;

import org.apache.log4j.Logger;

public class EmailMessages {
  private static final Logger _logger = LoggerUtils.getLogger(EmailMessages.class);

  public static void sendNewClientMessageIfEnabled(Preference aPreference, Client aClient, NSDictionary translationDict) throws Exception {
    // Sent only when the flag equals 1; null or any other value sends nothing.
    if (new Integer(1).equals(aPreference.emailOnAccountCreation())) {
      String msg = aPreference.accountCreationMessageForClient(aClient, false, translationDict);
      String subject = (String)translationDict.objectForKey("email.msg.newAcctSubject");
      subject = LocalizationUtils.replaceVar(subject,1,aPreference.defaultPageTitle()); //first var is site title
      // The EmailResults returned here is dropped, so per-address failures recorded during sending
      // are not reported to the caller.
      EmailMessageController.composeGenericEmail(
        aPreference.email(),
        aPreference.emailAccountName(), 
        new NSArray(new String[] { aClient.email() }),
        null,
        null,
        subject,
        msg,
        aPreference.charset(),
        aPreference
      );
    }
  }
  
  /**
   * Sent unconditionally, unlike the new-client message, which depends on a preference flag.
   */
  public static void sendPasswordResetMessage(Preference aPreference, HelpdeskUser aUser, NSDictionary translationDict) throws Exception {
    String msg = aPreference.passwordResetMessageForUser(aUser, translationDict);
    String subject = (String)translationDict.objectForKey("email.msg.passwordResetSubject");
    // Variable $1 of the subject template receives the site title, the same as in the other two
    // messages.
    subject = LocalizationUtils.replaceVar(subject,1,aPreference.defaultPageTitle()); //first var is site title
    EmailMessageController.composeGenericEmail(
      aPreference.email(),
      aPreference.emailAccountName(), 
      new NSArray(new String[] { aUser.email() }),
      null,
      null,
      subject,
      msg,
      aPreference.charset(),
      aPreference
    );
  }
  
  public static void sendPasswordResetByClientMessage(Preference aPreference, HelpdeskUser aUser, NSDictionary translationDict) throws Exception {
    String msg = aPreference.passwordResetByClientMessageForUser(aUser, false, translationDict);
    String subject = (String)translationDict.objectForKey("email.msg.passwordResetByClientSubject");
    subject = LocalizationUtils.replaceVar(subject,1,aPreference.defaultPageTitle()); //first var is site title
    EmailMessageController.composeGenericEmail(
      aPreference.email(),
      aPreference.emailAccountName(), 
      new NSArray(new String[] { aUser.email() }),
      null,
      null,
      subject,
      msg,
      aPreference.charset(),
      aPreference
    );
  }
  
}
