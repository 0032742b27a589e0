package com.bravelin.whd.util;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MD5;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.DatabaseInfo;
import com.bravelin.whd.HelpDeskLdapSynchronizer;
import com.bravelin.whd.HelpDeskLicense;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Provides a framework for validating the login attributes using a set of
 * common rules.  The class is designed to "bubble up" a number of custom
 * exceptions that only exist in order to be thrown.  Any of these may be 
 * caught individually so that server logic can be executed if needed.<br>
 * The exception messages are localized via the passed-in translation
 * dictionary so they can be displayed to the user trying to log in.
 * 
 * @see com.bravelin.whd.util.UserAuthenticator.AuthenticationException
 * @see com.bravelin.whd.util.UserAuthenticator.LicenseValidationException
 *
 */
public class UserAuthenticator {

  /** logging support */
  protected static Logger _logger = LoggerUtils.getLogger(UserAuthenticator.class);
  
  /** external constants for login behavior */
  public static final int USERNAME_LOGIN = 1;
  public static final int EMAIL_LOGIN = 2;

  /**
   * Exception class.  Used to bubble up problems with clients/technicians
   * validating their license key.<br>
   * Instances of this exception class contain the <code>dbConfigCurrentStep</code>
   * that should be stored in the session.  By default the step is <code>-1</code>.
   */
  public static class LicenseValidationException extends Exception {
    public String dbConfigCurrentStep = "-1";
    
    public LicenseValidationException() {
      super();
    }
    public LicenseValidationException(String msg, String dbConfigCurrentStep) {
      super(msg);
      this.dbConfigCurrentStep = dbConfigCurrentStep;
    }
  }
  
  /**
   * Exception class.  Used to bubble up problems with clients/technicians
   * logging in. 
   */
  public static class AuthenticationException extends Exception {
    public AuthenticationException() {
      super();
    }
    
    public AuthenticationException(String msg) {
      super(msg);
    }
  }


  /**
   * Checks the <code>login</code> and <code>password</code> values to ensure that
   * they are both non-null.  A missing login is only reported when a preference
   * is given; the message then depends on the <code>loginAttribute</code> of
   * the preference record.<br>
   * If there is a problem with either of the components this method throws
   * an instance of {@link com.bravelin.whd.util.UserAuthenticator.AuthenticationException}
   * containing a message for the user.
   * 
   * @param login the login for the user
   * @param password the password for the user
   * @param aPreference a preference object
   * @param translationDict a dictionary with translations (for error messages)
   */
  public static void validateLoginAndPasswordFields(String login,
                                                    String password,
                                                    Preference aPreference,
                                                    NSDictionary translationDict) throws AuthenticationException {

    String message = null;

    if (login == null) {
      if (aPreference != null && aPreference.loginAttribute().intValue() == USERNAME_LOGIN) {
        message = (String) translationDict.objectForKey("login.msg.enterEmail");
        throw new AuthenticationException(message);
      } else if (aPreference != null && aPreference.loginAttribute().intValue() == EMAIL_LOGIN) {
        message = (String) translationDict.objectForKey("login.msg.enterUserName");
        throw new AuthenticationException(message);
      }
    } else if (password == null) {
      message = (String) translationDict.objectForKey("login.msg.enterPassword");
      throw new AuthenticationException(message);
    }
  }

  /**
   * Validates the license name and key pair.  If there is a problem
   * with the license this method throws an {@link com.bravelin.whd.util.UserAuthenticator.LicenseValidationException}.<br>
   * The method also enforces these limits:
   *   <ol>
   *     <li>A demo license must not exceed the demo limit of the database</li>
   *     <li>A limited license must not have more technicians than <code>numTechs</code>,
   *         unless the service account is among them</li>
   *   </ol>
   * If there is an exception generating the {@link com.bravelin.whd.HelpDeskLicense}
   * object the error is logged and this method includes the license name and
   * license key in the error message.<br>
   * 
   * @param ec EO edit context to use in fetches
   * @param licenseName the license name
   * @param licenseKey the license key
   * @param isLimited whether the number of technicians is limited
   * @param numTechs the number of allowed technicians (only applicable for limited licenses)
   * @param subscriberId the primary identification key for the subscriber
   * @param translationDict the dictionary of strings for translation
   */
  public static void validateLicense(EOEditingContext ec,
                                     String licenseName, 
                                     String licenseKey,
                                     boolean isLimited,
                                     int numTechs,
                                     Number subscriberId,
                                     NSDictionary translationDict) throws LicenseValidationException {
    HelpDeskLicense lk = null;
    try {
      lk = HelpDeskLicense.licenseForNameAndKey(licenseName, licenseKey);
      
    } catch (Exception e) {
      _logger.error(new StringBuffer().
                        append("Invalid license key ('").
                        append(licenseName).
                        append("' ").
                        append(licenseKey).
                        append("): ").
                        append(e).toString(), e);
      String emailBody = MDSUtils.urlEncode(new StringBuffer().
                                            append("Name: ").
                                            append(licenseName).
                                            append("\nKey: ").
                                            append(licenseKey).
                                            append("\n\n").toString());
      String emailSubject = MDSUtils.urlEncode("License Error");
      String msg = (String) translationDict.objectForKey("login.msg.problemValidatingLicense");
      msg = LocalizationUtils.replaceVar(msg, 1, new StringBuffer().
                                          append("<a href=\"mailto:support@vendor.example").
                                          append("?subject=").
                                          append(emailSubject).
                                          append("&body=").
                                          append(emailBody).
                                          append("\">support@vendor.example</a>").
                                          toString());
      msg = LocalizationUtils.replaceVar(msg, 2, licenseName);
      msg = LocalizationUtils.replaceVar(msg, 3, licenseKey);

      throw new LicenseValidationException(msg, "-1");
    }

    if (lk.isDemo() && DatabaseInfo.isDemoExceeded(ec)) {
        
      String msg = (String) translationDict.objectForKey("login.msg.maxTicketsForDemo");
      msg = LocalizationUtils.replaceVar(msg, 1, "<a href=\"http://www.product.example\">www.product.example</a>");
      throw new LicenseValidationException(msg, "-1");

    } else if (isLimited) {

      NSDictionary bindings = new NSDictionary(subscriberId, "subscriberId");
      NSArray techArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Tech", "Technicians", bindings);
      if (techArray.count() > numTechs) {
        // the seat limit is not enforced while the service account is present
        boolean isBeingServiced = false;
        Enumeration techEnum = techArray.objectEnumerator();
        while (techEnum.hasMoreElements()) {
          if ("admin@vendor.example".equals(((Tech) techEnum.nextElement()).userName()))
            isBeingServiced = true;
        }
        
        if (!isBeingServiced) {
          String msg = (String) translationDict.objectForKey("login.msg.maxLicensedSeats");
          throw new LicenseValidationException(msg, "-2");
        }
      }
    }
  }
  
  /**
   * Finds a matching helpdesk user (Client or technician) for the given
   * login id (user name or email).  Technicians are first looked up by an
   * exact user name match.  If none is found, clients are looked up by email
   * (via {@link EmailUserLocator}) or by exact user name, depending on the
   * login attribute of the preference.<br>
   * If no user has been found, this method throws an exception with a
   * translated message for the user.
   * 
   * @param ec editing context to use in the lookup of users by name or email
   * @param loginId user name or email value as entered by the user
   * @param aPreference preference determining the login attribute and subscriber
   * @param translationDict the dictionary of strings for translation
   */
  public static HelpdeskUser helpdeskUserForLoginId(EOEditingContext ec, 
                                                    String loginId, 
                                                    Preference aPreference,
                                                    NSDictionary translationDict) throws AuthenticationException {
    int loginType = USERNAME_LOGIN;
    if (aPreference != null && aPreference.loginAttribute().intValue() == USERNAME_LOGIN)
      loginType = EMAIL_LOGIN;
    
    HelpdeskUser aUser = helpdeskUserExactlyMatchingLoginId(ec, "Tech", USERNAME_LOGIN, loginId, 
                                                            aPreference, translationDict);
    if (aUser == null) {
      if (loginType == EMAIL_LOGIN)
        aUser = EmailUserLocator.helpdeskUserForEmail(ec, EMAIL_LOGIN, loginId, aPreference, translationDict);
      else
        aUser = helpdeskUserExactlyMatchingLoginId(ec, "Client", USERNAME_LOGIN, loginId, aPreference, translationDict);
    }

    if (aUser == null) {
      String loginAttributeName;
      if (loginType == USERNAME_LOGIN)
        loginAttributeName = (String) translationDict.objectForKey("lbl.userName");
      else
        loginAttributeName = (String) translationDict.objectForKey("lbl.email");
      String msg = (String) translationDict.objectForKey("login.msg.incorrectLoginAttribute");
      msg = LocalizationUtils.replaceVar(msg, 1, loginAttributeName);
      throw new AuthenticationException(msg);
    }

    return aUser;
  }
  
  /**
   * Get the user (either a client or technician) whose user name or email
   * (depending on <code>loginType</code>, either {@link UserAuthenticator#EMAIL_LOGIN}
   * or {@link UserAuthenticator#USERNAME_LOGIN}) exactly matches the login id.
   * If a preference is given, the search is restricted to its subscriber.<br>
   * If more than one user is found an exception is thrown, if none is found
   * <code>null</code> is returned.
   * 
   * @param userType a string with value either "Tech" or "Client" to run the appropriate query
   * @param loginType whether the login attribute is set to email or user name
   * @param loginId the string value of the <code>loginAttribute</code> entered by the user
   */
  public static HelpdeskUser helpdeskUserExactlyMatchingLoginId(EOEditingContext ec,
                                                                String userType,
                                                                int loginType,
                                                                String loginId,
                                                                Preference aPreference,
                                                                NSDictionary translationDict) throws AuthenticationException {
    HelpdeskUser aUser = null;
    
    NSMutableDictionary bindings = new NSMutableDictionary();
    Number subscriberId = null;
    if (aPreference != null) {
      subscriberId = aPreference.subscriber().id();
      bindings.setObjectForKey(subscriberId, "subscriberId");
    }
    
    bindings.setObjectForKey(loginId, ((loginType == USERNAME_LOGIN) ? "userName" : "email"));
    
    EOFetchSpecification fetchSpec = EOFetchSpecification.fetchSpecificationNamed("EmailSearch", userType);
    fetchSpec = fetchSpec.fetchSpecificationWithQualifierBindings(bindings);
    fetchSpec.setRefreshesRefetchedObjects(true);
    NSArray userArray = ec.objectsWithFetchSpecification(fetchSpec);
        
    if (userArray.count() > 1) {
      if (subscriberId != null) {
        String errorMsg = (String) translationDict.objectForKey("login.msg.moreThanOneUserFound");
        errorMsg = LocalizationUtils.replaceVar(errorMsg, 1, new StringBuffer().
                                                append("'").append(loginId).append("'").toString());
        errorMsg = LocalizationUtils.replaceVar(errorMsg, 2, subscriberId);
        _logger.error(errorMsg);
        throw new AuthenticationException(errorMsg);
        
      } else {
        String errorMsg = (String) translationDict.objectForKey("login.msg.loginInMultipleAccounts");
        throw new AuthenticationException(errorMsg);
      }
      
    } else if (userArray.count() == 0) {
      aUser = null;

      
    } else {
      aUser = (HelpdeskUser) userArray.objectAtIndex(0);
    }

    return aUser;
  }
  
  /**
   * Validates the <code>aUser</code> and <code>password</code> using the rules
   * below:
   *   <ol>
   *     <li>If the user is an LDAP client then the password is checked against the LDAP server</li>
   *     <li>If a password hasn't been set by the user, throw an exception</li>
   *     <li>If the password hasn't been encrypted, encrypt it and save it to the database</li>
   *     <li>Encrypt the given password to check it against the encrypted value stored in the database</li>
   *     <li>If the encrypted passwords don't match, throw an exception</li>
   *   </ol>
   * 
   * @param ec EO edit context used to save the encrypted password
   * @param aUser the user whose password to check
   * @param password the unencrypted plain text string (as entered by the login user)
   * @param translationDict the dictionary of strings for translation
   */
  public static void validatePassword(EOEditingContext ec, 
                                      HelpdeskUser aUser, 
                                      String password,
                                      NSDictionary translationDict) throws AuthenticationException {
    if (!aUser.isLdapClient()) {
      if (aUser.password() == null) {
        String msg = (String) translationDict.objectForKey("login.msg.forgotPassword");
        throw new AuthenticationException(msg);  
      }
        
      if (!MD5.isEncrypted(aUser.password())) {
        aUser.setPassword(MD5.encrypt(aUser.password()));
        ec.saveChanges();
      }
        
      if (!aUser.password().equals(MD5.encrypt(password))) {
        String msg = (String) translationDict.objectForKey("login.msg.incorrectLoginAttribute");
        msg = LocalizationUtils.replaceVar(msg, 1, aUser.friendlyLoginAttributeName().toLowerCase());
        throw new AuthenticationException(msg);
      }

    } else {
      if (!HelpDeskLdapSynchronizer.isValidLdapPassword(((Client)aUser).rdn(), 
                                                        password,
                                                        ((Client)aUser).ldapConnection())) {
        String msg = (String) translationDict.objectForKey("login.msg.incorrectLoginAttribute");
        msg = LocalizationUtils.replaceVar(msg, 1, aUser.friendlyLoginAttributeName().toLowerCase());
        throw new AuthenticationException(msg);
      }
    }
  }
  
  /**
   * Checks whether the account is active, i.e. neither the user has been
   * deleted nor the subscription has been deactivated.<br>
   * If one of these is the case, this method throws an exception with a
   * message for the user.
   * 
   * @param aUser the helpdesk user to check the active state of
   * @param translationDict the dictionary of strings for translation
   */
  public static void verifyIsActiveAccount(HelpdeskUser aUser,
                                           NSDictionary translationDict) throws AuthenticationException {
    if (new Integer(1).equals(aUser.deleted())) {
      String msg = (String) translationDict.objectForKey("login.msg.accountDeactivated");
      throw new AuthenticationException(msg);
    }
    
    if (!new Integer(1).equals(aUser.subscriber().active())) {
      String msg = (String) translationDict.objectForKey("login.msg.subscriptionDeactivated");
      throw new AuthenticationException(msg);
    }
  }

}
