/*
 * Performs the static steps of a helpdesk login. It checks that fields are present, validates the
 * license and its seat count, and finds the user record for a login id. It then verifies the
 * password and checks that the account and subscription are active. Each check signals failure by
 * throwing an exception whose message is looked up in the caller's translation dictionary, with
 * numbered placeholders filled by LocalizationUtils.replaceVar. helpdeskUserForLoginId delegates
 * to helpdeskUserExactlyMatchingLoginId, which searches techs before clients, or to
 * EmailUserLocator. Apart from the logger, no state is shared, so the caller sequences the calls.
 */
package com.bravelin.whd.util;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MD5;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.DatabaseInfo;
import com.bravelin.whd.HelpDeskLdapSynchronizer;
import com.bravelin.whd.HelpDeskLicense;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class UserAuthenticator {

	protected static Logger _logger = LoggerUtils.getLogger(UserAuthenticator.class); 

	/**
	 * Compared with Preference.loginAttribute() and passed as loginType to the lookup methods.
	 */
	public static final int USERNAME_LOGIN = 1;
	public static final int EMAIL_LOGIN = 2;
	
	public static class AuthenticationException extends Exception {
		public AuthenticationException() {
			super();
		}
		public AuthenticationException(String msg) {
			super(msg);
		}
	}

	/**
	 * Carries every user that an ambiguous loose e-mail match returned.
	 */
	public static class MoreThanOneUserForEmailWithNoDomainException extends Exception {
		public NSArray usersFound;
		
		public MoreThanOneUserForEmailWithNoDomainException(NSArray usersFound) {
			this.usersFound = usersFound;
		}
	}
	
	public static class LicenseValidationException extends Exception {
		/**
		 * Stays "-1" except when validateLicense rejects a limited license for exceeding its seat
		 * count, which sets "-2".
		 */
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
		@param aPreference If aPreference is null, login attribute messages can't be translated, but we assume we'll be able to determine it later. */
	public static void validateLoginAndPasswordFields(String login, String password, Preference aPreference, NSDictionary translationDict) throws AuthenticationException {
		String message = null;
		// A null login with a null preference, or with an attribute that is neither constant,
		// throws nothing. In that case the password is not checked either.
		if (login == null) {
			if ( (aPreference != null) && (aPreference.loginAttribute().intValue() == USERNAME_LOGIN) ) {
				String msg = (String)translationDict.objectForKey("login.msg.enterEmail");
				throw new AuthenticationException(msg);
			}
			else if ((aPreference != null) && aPreference.loginAttribute().intValue() == EMAIL_LOGIN) {
				String msg = (String)translationDict.objectForKey("login.msg.enterUserName");
				throw new AuthenticationException(msg);
			}
		}
		else if (password == null && !AppProperties.ignoreClientPassword()) {
			String msg = (String)translationDict.objectForKey("login.msg.enterPassword");
			throw new AuthenticationException(msg);
		}
	}
	
	public static void validateLicense(EOEditingContext ec, String licenseName, String licenseKey, boolean isLimited, int numTechs, Number subscriberId,
	NSDictionary translationDict) throws LicenseValidationException {
		HelpDeskLicense lk = null;
		// Any failure to parse the license becomes a "-1" LicenseValidationException. Its message
		// gets a prefilled support mail link in placeholder 1, the name in placeholder 2 and the
		// key in placeholder 3.
		try {
			lk = HelpDeskLicense.licenseForNameAndKey(licenseName, licenseKey);
		}
		catch (Exception e) {
			_logger.error("Invalid license key ('" + licenseName + "'): " + e, e);
			String emailBody = MDSUtils.urlEncode("Name: " + licenseName + "\nKey: " + licenseKey + "\n\n");
			String emailSubject = MDSUtils.urlEncode("License Error");

			String msg = (String)translationDict.objectForKey("login.msg.problemValidatingLicense");
			msg = LocalizationUtils.replaceVar(msg, 1, "<a href=\"mailto:support@vendor.example?subject=" + emailSubject + "&body=" + emailBody + "\">support@vendor.example</a>");
			msg = LocalizationUtils.replaceVar(msg, 2, licenseName);
			msg = LocalizationUtils.replaceVar(msg, 3, licenseKey);
			throw new LicenseValidationException(msg, "-1");
		}

		// A demo license fails once DatabaseInfo reports the demo limit exceeded for this
		// database.
		if (lk.isDemo() && DatabaseInfo.isDemoExceeded(ec)) {
			String msg = (String)translationDict.objectForKey("login.msg.maxTicketsForDemo");
			msg = LocalizationUtils.replaceVar(msg, 1, "<a href=\"http://www.vendor.example\">www.vendor.example</a>");
			throw new LicenseValidationException(msg, "-1");
		}
		// Only limited licenses are seat-checked, using the "LoginTechnicians" fetch for the
		// subscriber. For example, with numTechs 5, five techs pass, while six fail unless one of
		// them has the service user name.
		if (isLimited) {
			NSDictionary bindings = new NSDictionary(subscriberId, "subscriberId");
			NSArray techArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Tech", "LoginTechnicians", bindings);
			if (techArray.count() > numTechs) {
				boolean isBeingServiced = false;
				for (Enumeration techEnum = techArray.objectEnumerator(); techEnum.hasMoreElements(); ) {
					if ("admin@vendor.example".equals(((Tech)techEnum.nextElement()).userName())) {
						isBeingServiced = true;
					}
				}
				if (!isBeingServiced) {
					String msg = (String)translationDict.objectForKey("login.msg.maxLicensedSeats");
					throw new LicenseValidationException(msg, "-2");
				}

			}
		}
	}
	
	/**
		Be sure and call a validateLoginAndPasswordFields() before any call to this method, so when we call this,
		we are certain loginId is not null
		@param aPreference If aPreference is null, login attribute messages can't be translated, but we assume we'll be able to determine it later.
	*/
	public static HelpdeskUser helpdeskUserForLoginId(EOEditingContext ec, String loginId, Preference aPreference, NSDictionary translationDict) 
	throws AuthenticationException {
		// Starts as EMAIL_LOGIN and changes to USERNAME_LOGIN only when the preference's login
		// attribute equals EMAIL_LOGIN. A null preference keeps EMAIL_LOGIN. The value picks both
		// the fallback lookup and the error label.
		int loginType = EMAIL_LOGIN;
		if (aPreference != null && aPreference.loginAttribute().intValue() == EMAIL_LOGIN) {
			loginType = USERNAME_LOGIN;
		}
		
		HelpdeskUser aUser = null;
		
		try {
 			// Tech accounts are always tried first by user name. Only if none matches does the
 			// code look up by e-mail for EMAIL_LOGIN, or look up a client by user name otherwise.
 			aUser = helpdeskUserExactlyMatchingLoginId(ec, "Tech", USERNAME_LOGIN, loginId, aPreference, translationDict, false);
 			if (aUser == null) {
 				if (loginType == EMAIL_LOGIN) {
					_logger.debug("using e-mail for login");
 					aUser = EmailUserLocator.helpdeskUserForEmail(ec, EMAIL_LOGIN, loginId, aPreference, translationDict, false);
				}
 				else {
					aUser = helpdeskUserExactlyMatchingLoginId(ec, "Client", USERNAME_LOGIN, loginId, aPreference, translationDict, false);
 				}
 			}
		}
		catch (MoreThanOneUserForEmailWithNoDomainException e) {
			_logger.error("UserAuthenticator: Exception while attempting to locate user with id: " + loginId, e);
		}
		
		if (aUser == null) {
 			String loginAttributeName;
 			if (loginType == USERNAME_LOGIN) {
				loginAttributeName = (String)translationDict.objectForKey("lbl.userName");
			}
			else {
				loginAttributeName = (String)translationDict.objectForKey("lbl.email");
 			}
			
			_logger.debug("aUser is null");
			String msg = (String)translationDict.objectForKey("login.msg.incorrectLoginAttribute");
			msg = LocalizationUtils.replaceVar(msg, 1, loginAttributeName);
			throw new AuthenticationException(msg);
		}

		// Only an inactive value equal to 1 rejects the user; null passes. This message is not
		// translated.
		if (new Integer(1).equals(aUser.inactive())) {
			throw new AuthenticationException("This account has been inactivated.");
		}

		return aUser;
	}

	/**
		@param aPreference If aPreference is null, then the e-mail search (if applicable) will be done across all accounts.
	*/
	public static HelpdeskUser helpdeskUserExactlyMatchingLoginId(EOEditingContext ec, String userType, int loginType, String loginId, Preference aPreference, 
	NSDictionary translationDict, boolean allowLooseMatch) 
	throws AuthenticationException, MoreThanOneUserForEmailWithNoDomainException {
		
		HelpdeskUser aUser = null;
		
		// The criteria are ANDed: not deleted (0 or nil), restricted to the preference's
		// subscriber when one is given, plus the login criterion.
		NSMutableArray andQuals = new NSMutableArray();
		andQuals.addObject(EOQualifier.qualifierWithQualifierFormat("(deleted = 0) or (deleted = nil)", null));
		if (aPreference != null) {
			andQuals.addObject(EOQualifier.qualifierWithQualifierFormat("subscriberId = " + aPreference.subscriber().id(), null));
		}
		if (loginType == USERNAME_LOGIN) {
			andQuals.addObject(EOQualifier.qualifierWithQualifierFormat("userName caseInsensitiveLike %@", new NSArray(loginId)));
		}
		else {
			// A loose match applies only when allowed and the id has no '@'. For example, "abc"
			// matches a primary e-mail starting with "abc" or a secondary e-mail containing it.
			if (allowLooseMatch && loginId.indexOf('@') < 0) {
					andQuals.addObject(
						EOQualifier.qualifierWithQualifierFormat("(email caseInsensitiveLike %@) or (secondaryEmail caseInsensitiveLike %@)", 
															new NSArray(new Object[] { loginId + "*", "*" + loginId + "*" })));
			}
			else {
				// The primary e-mail must equal the id ignoring case, while the secondary only has
				// to contain it. The secondary hits are narrowed later by userHasEmail.
				andQuals.addObject(EOQualifier.qualifierWithQualifierFormat("(email caseInsensitiveLike %@) or (secondaryEmail caseInsensitiveLike %@)",
																new NSArray(new Object[] { loginId, "*" + loginId + "*" })));
			}
		}
		
		EOQualifier qual = new EOAndQualifier(andQuals);
		EOFetchSpecification fetchSpec = new EOFetchSpecification(userType, qual, null);
		
		// Refetched objects take the stored values, so the deleted flags and passwords checked
		// afterwards are current rather than snapshots cached in ec.
		fetchSpec.setRefreshesRefetchedObjects(true);
		if (userType.equals("Tech")) {
			fetchSpec.setPrefetchingRelationshipKeyPaths(new NSArray(new String[] { "techGroupLevels", "techGroupProblemTypes", "locations", 
													"managedLocations", "departments", "managedDepartments" }));
		}
		
		NSArray userArray = ec.objectsWithFetchSpecification(fetchSpec);
		
		// A loose result must be unambiguous: one row is returned, none gives null, and several
		// throw with all of them.
		if (allowLooseMatch && loginId.indexOf('@') < 0) {
			if (userArray.count() > 1) {
				// a loose match must be unambiguous
				throw new MoreThanOneUserForEmailWithNoDomainException(userArray);
			}
			else {
				if (userArray.count() == 1) {
					return (HelpdeskUser)userArray.objectAtIndex(0);
				}
				else {
					return null;
				}
			}
 		}
		else {
			int matchCount = 0;
			NSArray matchingUsers;
			// For e-mail lookups, each fetched row is rechecked with
			// HelpdeskUserUtils.userHasEmail. For user-name lookups, every fetched row counts as a
			// match.
			if (loginType != USERNAME_LOGIN) {
				matchingUsers = new NSMutableArray();
				for (int i = 0; i < userArray.count(); i++) {
					HelpdeskUser user = (HelpdeskUser)userArray.objectAtIndex(i);
					if (HelpdeskUserUtils.userHasEmail(user, loginId)) {
						matchCount++;
						((NSMutableArray)matchingUsers).addObject(user);
					}
				}
			}
			else {
				matchCount = userArray.count();
				matchingUsers = userArray;
			}
				
			// Duplicate matches are an error, never a choice. With a preference, the message names
			// the login id and subscriber id; without one, a generic multiple-accounts message is
			// used.
			if (matchCount > 1) {
				// the login id matches several accounts
				if (aPreference != null) {
					String errorMsg = (String)translationDict.objectForKey("login.msg.moreThanOneUserFound");
					errorMsg = LocalizationUtils.replaceVar(errorMsg, 1, "'" + loginId + "'"); 
					errorMsg = LocalizationUtils.replaceVar(errorMsg, 2, aPreference.subscriber().id());
					_logger.error(errorMsg);
					throw new AuthenticationException(errorMsg);
				}
				else {
					String errorMsg = (String)translationDict.objectForKey("login.msg.loginInMultipleAccounts");
					throw new AuthenticationException(errorMsg);
				}
			}
			else if (matchCount == 0) {
				aUser = null;
			}
			else {
				aUser = (HelpdeskUser)matchingUsers.objectAtIndex(0);
			}
		}
		return aUser;
	}

	public static void validatePassword(EOEditingContext ec, HelpdeskUser aUser, String password, NSDictionary translationDict) throws AuthenticationException {
		// Non-LDAP users are checked against the stored password. LDAP clients are checked by
		// HelpDeskLdapSynchronizer using their rdn and connection.
		if (!aUser.isLdapClient()) {
			if (aUser.password() == null) {
				String msg = (String)translationDict.objectForKey("login.msg.forgotPassword");
				throw new AuthenticationException(msg);
			}
			else {
				// A stored plain-text password is replaced by its MD5.encrypt form and saved
				// before comparing, so both sides are in encrypted form. saveChanges also commits
				// any other pending changes in ec.
				if (!MD5.isEncrypted(aUser.password())) {
					_logger.debug("encrypting plain text password");
					aUser.setPassword(MD5.encrypt(aUser.password()));
					ec.saveChanges();
				}
				// On a mismatch, the message names the user's login attribute in lower case, the
				// same wording the LDAP branch uses.
				if (!aUser.password().equals(MD5.encrypt(password))) {
					_logger.debug("passwords don't match");
					String msg = (String)translationDict.objectForKey("login.msg.incorrectLoginAttribute");
					msg = LocalizationUtils.replaceVar(msg, 1, aUser.friendlyLoginAttributeName().toLowerCase());
					throw new AuthenticationException(msg);
				}
			}
		}
		else {
			if (!HelpDeskLdapSynchronizer.isValidLdapPassword(aUser.rdn(), password, aUser.ldapConnection())) {
				String msg = (String)translationDict.objectForKey("login.msg.incorrectLoginAttribute");
				msg = LocalizationUtils.replaceVar(msg, 1, aUser.friendlyLoginAttributeName().toLowerCase());
				throw new AuthenticationException(msg);
			}
		}
	}

	public static void verifyIsActiveAccount(HelpdeskUser aUser, NSDictionary translationDict) throws AuthenticationException {
		// A deleted account reports the helpdesk contact info. Otherwise the subscriber's active
		// value must be exactly 1, so a null value is also rejected.
		if (new Integer(1).equals(aUser.deleted())) {
			String msg = (String)translationDict.objectForKey("login.msg.accountDeactivated");
			msg = LocalizationUtils.replaceVar(msg, 1, aUser.subscriber().preference().helpDeskContactInfo());
			throw new AuthenticationException(msg);
		}
		else if (!new Integer(1).equals(aUser.subscriber().active())) {
			String msg = (String)translationDict.objectForKey("login.msg.subscriptionDeactivated");
			throw new AuthenticationException(msg);
		}
	}
	
}
