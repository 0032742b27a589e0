/*
 * Validates and saves the incoming e-mail account settings of the bound preference, reusing
 * EmailPref's cached bindings and render-time layout checks. saveChanges refuses edits in demo
 * mode, stops when another account of the subscriber already uses the same ticket mailbox address,
 * and rejects subject or body filters that fail to compile as regular expressions. It then tests
 * the account connection, leaves the account's daemon timeout counter at 0 on success or 1 on
 * failure, saves the editing context and hands the preference to the session.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.EmailAccount;
import com.bravelin.whd.Session;
import com.bravelin.whd.util.EmailDomainFilter;
import com.bravelin.whd.util.EmailUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

import java.util.Enumeration;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;

/** Lets the administrator configure the incoming e-mail account and its
 *  subject and body filters.
 */
public class EmailReceivePref extends EmailPref {

  public String emailSubjectFilter;
  public String emailBodyFilter;
  public boolean disabled;

  protected static Logger _logger = LoggerUtils.getLogger(EmailPref.class);

  public EmailReceivePref(WOContext aContext) {
    super(aContext);
  }

  public String acceptedLocationDomains() {
    return EmailDomainFilter.acceptedLocationDomainsString(aPreference());
  }

  @Override
  public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    // Any emailEnabled value other than Integer 1, including null, marks the account as disabled
    // for this render.
    disabled = !new Integer(1).equals(aPreference().emailAccount().emailEnabled());
    super.appendToResponse(aResponse, aContext);
  }

  @Override
  public WOComponent saveChanges() {

    if (((Session) session()).demoMode()) {
      dialogMessageObject().displayErrorMessage("Preferences cannot be changed in the online demo.");
      // Reverting discards the pending edits in the editing context, so nothing typed in demo mode
      // lingers.
      ec().revert();
      return null;
    }

    if (duplicateMailBox()) {
      // The counter change is not saved here; it stays pending in the editing context.
      aPreference().emailAccount().setEmailDaemonTimeoutCounter(new Integer(1));
      return null;
    }

    // Null or empty filters are skipped; a non-empty one such as "[abc" throws
    // PatternSyntaxException and the save stops with a formatted error.
    if (!MDSUtils.isEmptyOrNullString(aPreference().emailSubjectFilter())) {
      try {
        Pattern.compile(aPreference().emailSubjectFilter());
      } catch (PatternSyntaxException e) {
        String msg = "E-mail subject filter is an invalid regular expression.<br>" +
          MDSUtils.beautifiedMessageForPatternSyntaxException(e);
        dialogMessageObject().displayErrorMessage(msg);
        return null;
      }
    }

    if (!MDSUtils.isEmptyOrNullString(aPreference().emailBodyFilter())) {
      try {
        Pattern.compile(aPreference().emailBodyFilter());
      } catch (PatternSyntaxException e) {
        String msg = "E-mail body filter is an invalid regular expression.<br>" +
          MDSUtils.beautifiedMessageForPatternSyntaxException(e);
        dialogMessageObject().displayErrorMessage(msg);
        return null;
      }
    }

    // The counter starts at 0 and is raised back to 1 below only when the connection check returns
    // an error message.
    aPreference().emailAccount().setEmailDaemonTimeoutCounter(new Integer(0));
    String acctSettingErrorMsg = EmailUtils.messageForAccountValidationFailure(aPreference().emailAccount());
    if (acctSettingErrorMsg == null) {
      dialogMessageObject().displayInfoMessage("Preferences were updated successfully.");
    } else {
      dialogMessageObject().displayWarningMessage("Preferences were updated successfully. However, the following " +
                                                  "error occurred while attempting a connection with the mail " +
                                                  "server:<br><br><font color=\"red\">"
                                                  + acctSettingErrorMsg + "</font>");
      aPreference().emailAccount().setEmailDaemonTimeoutCounter(new Integer(1));
    }

    // Saving happens after validation, so the stored counter reflects the connection check result.
    ec().saveChanges();
    setEditMode(false);
    ((Session) session()).setAPreference(aPreference());

    return null;
  }

  public boolean duplicateMailBox() {
    // Without a ticket mailbox address there is nothing to compare, so no duplicate is reported.
    if (aPreference().emailAccount().mailTicketsEmail() != null) {
      for (Enumeration enumerator = aPreference().subscriber().emailAccounts().objectEnumerator(); enumerator.hasMoreElements();) {
        EmailAccount emailAccount = (EmailAccount) enumerator.nextElement();
        if (emailAccount.mailTicketsEmail() != null)
          if (emailAccount.mailTicketsEmail().equals(aPreference().emailAccount().mailTicketsEmail()) && !emailAccount.equals(aPreference().emailAccount())) {
            dialogMessageObject().displayErrorMessage(aPreference().emailAccount().mailTicketsEmail() + " is already in "
                                                      + "use by a Tech Group. Please choose a unique e-mail address.");
            return true;
          }
      }
    }
    return false;
  }

}
