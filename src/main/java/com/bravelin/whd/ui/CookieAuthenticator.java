package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MD5;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Preference;
import com.bravelin.whd.util.UserAuthenticator;
import com.bravelin.whd.util.UserAuthenticator.AuthenticationException;
import com.webobjects.appserver.WOCookie;
import com.webobjects.appserver.WOMessage;
import com.webobjects.appserver.WORequest;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSTimestamp;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class CookieAuthenticator
{
	/***************************   Static variables   *******************************/
    protected static Logger _logger = LoggerUtils.getLogger(CookieAuthenticator.class);


	/***************************   Static methods   *********************************/
	/**
	 * Returns the login ID stored in the username cookie of aRequest (the part after the "|" separator).
	 * @param aRequest The request containing the cookies (generally a request from the server or client).
	 * @return An empty string if the cookie is missing or has no login ID.
	 */
	public static String usernameFromCookie(WORequest aRequest)
	{
		String usernameStr = "";
		String usernameCookie = aRequest.cookieValueForKey(USERNAME_KEY);
		
		if (!MDSUtils.isEmptyOrNullString(usernameCookie))
		{
			StringTokenizer tokenizer = new StringTokenizer(usernameCookie, "|");
			
			try
			{
				tokenizer.nextToken();
				usernameStr = tokenizer.nextToken();
			}
			catch (NoSuchElementException e)
			{
			}
		}
		
		return usernameStr;
	}
	
	
	/**
	 * Looks through the cookies in aRequest and returns the users's subscriber ID from the cookies (if available).
	 * @param aRequest The request containing the cookies (generally a request from the server or client).
	 * @return Null if no valid subscriber ID can be found.
	 */
	public static Integer subscriberIdFromCookie(WORequest aRequest)
	{
		String subscriberIdStr = null;
		String usernameCookie = aRequest.cookieValueForKey(USERNAME_KEY);
		
		if (!MDSUtils.isEmptyOrNullString(usernameCookie))
		{
			StringTokenizer tokenizer = new StringTokenizer(usernameCookie, "|");
			
			try
			{
				subscriberIdStr = tokenizer.nextToken();
			}
			catch (NoSuchElementException e)
			{
				subscriberIdStr = null;
			}
		}
		
		Integer subscriberId = null;
		
		try
		{
			subscriberId = new Integer(subscriberIdStr);
		}
		catch (NumberFormatException e)
		{
		}
		
		return subscriberId;
	}
	
	
	/**
	 * Looks through the cookies in aRequest and returns the user corresponding to the cookies, validating the authentication cookie.
	 * @param aRequest The request containing the cookies (generally a request from the server or client).
	 * @return The authenticated user.
	 * @throws AuthenticationException if the cookies are missing or invalid, or the user can't be found or validated.
	 */
	public static HelpdeskUser helpdeskUserForCookiesInRequest(EOEditingContext ec, WORequest aRequest, Preference aPreference, NSDictionary translationDict) throws AuthenticationException
	{
		HelpdeskUser aUser = null;
		String usernameCookie = aRequest.cookieValueForKey(USERNAME_KEY);
		String passwordCookie = aRequest.cookieValueForKey(PASSWORD_KEY);
		String subscriberIdStr = null;
		String usernameStr = null;
		
		// check all cookies
		if ((usernameCookie == null) ||
			(passwordCookie == null))
		{
			throw new AuthenticationException("Authentication cookies not found.");
		}
		else
		{
			StringTokenizer tokenizer = new StringTokenizer(usernameCookie, "|");
			Number subscriberId;
			
			try
			{
				subscriberIdStr = tokenizer.nextToken();
				usernameStr = tokenizer.nextToken();
				subscriberId = null;
			}
			catch (NoSuchElementException e)
			{
				throw new AuthenticationException("Invalid cookie format: " + usernameCookie);
			}
			
			try
			{
				subscriberId = new Integer(subscriberIdStr);
			}
			catch (NumberFormatException e)
			{
				throw new AuthenticationException("Invalid subscriberId '" + subscriberIdStr + "' in cookie: " + usernameCookie);
			}
			
			subscriberId = null;
			
			if (MDSUtils.isEmptyOrNullString(usernameStr) ||
				MDSUtils.isEmptyOrNullString(passwordCookie))
			{
				throw new AuthenticationException("Invalid authentication cookies.");
			}
		}
		
		aUser = _helpdeskUserForUsernameAndAuth(ec, usernameStr, passwordCookie, aPreference, translationDict);
		
		return aUser;
	}


	/**
	 * @return The user whose login ID is usernameStr, if auth matches the expected cookie value.
	 * @throws AuthenticationException if the user can't be found or the cookie can't be validated.
	 */
	private static HelpdeskUser _helpdeskUserForUsernameAndAuth(EOEditingContext ec, String usernameStr, String auth, Preference aPreference, NSDictionary translationDict) throws AuthenticationException
	{
		HelpdeskUser aUser = null;
		
		try
		{
			aUser = UserAuthenticator.helpdeskUserForLoginId(ec, usernameStr, aPreference, translationDict);
		}
		catch (AuthenticationException e)
		{
			throw new AuthenticationException("Could not find user '" + usernameStr + "' specified by cookie.");
		}
		
		if (aUser.isLdapClient())
		{
			String encryptedId = _encryptedScrambledLoginId(usernameStr);	// the value saved in the auth cookie
			
			if (!auth.equals(encryptedId))
			{
				throw new AuthenticationException("Could not validate authenticity of cookie for user '" + usernameStr + ".'");
			}
		}
		else
		{
			if ((aUser.password() != null) && (
				(aUser.password().length() != 29) ||
				(aUser.password().length() == 29 && aUser.password().equalsIgnoreCase(aUser.email()))))
			{
				aUser.setPassword(MD5.encrypt(aUser.password()));
				ec.saveChanges();
			}
			
			if (!auth.equals(aUser.password()))
			{
				throw new AuthenticationException("Could not validate authenticity of cookie for user '" + usernameStr + ".'");
			}
		}
		
		return aUser;
	}
	
	
	private static String _encryptedScrambledLoginId(String loginId)
	{
		return MD5.encrypt(loginId + SCRAMBLER);
	}
	
	
	private static NSTimestamp _cookieExpDate()
	{
		Calendar cal = new GregorianCalendar();
		cal.add(GregorianCalendar.YEAR, 2);
		return new NSTimestamp(cal.getTime());
	}
	
	
	/**
	 * Adds a username cookie to aMessage (a response or a session).
	 */
	public static void setUsernameCookie(WOMessage aMessage, String loginId, Number subscriberId)
	{
		if (aMessage == null)
		{
			_logger.error("Null WOMessage passed to CookieAuthenticator");
			return;
		}
		_logger.debug("Setting username cookie with login '" + loginId + "' and subscriber id " + subscriberId + "...");
		WOCookie usernameCookie = new WOCookie(USERNAME_KEY, (subscriberId == null ? "" : subscriberId.toString()) + "|" + loginId, "/", null, _cookieExpDate(), false);
		aMessage.addCookie(usernameCookie);
	}
	
	
	/**
	 * Adds a username cookie to aMessage (a response or a session).
	 */
	public static void setUsernameCookie(WOMessage aMessage, HelpdeskUser aUser)
	{
		if (aUser == null)
		{
			_logger.error("Null user passed to CookieAuthenticator");
			return;
		}
		setUsernameCookie(aMessage, aUser.loginId(), aUser.subscriberId());
	}
	
	
	/**
	 * Adds a password cookie to aMessage (a response or a session).  The cookie value is the encrypted password, or for LDAP users an encrypted, scrambled version of the loginId.
	 */
	public static void setPasswordCookie(WOMessage aMessage, HelpdeskUser aUser)
	{
		if (aMessage == null)
		{
			_logger.error("Null WOMessage passed to CookieAuthenticator");
			return;
		}
		
		String authValue = aUser.password();	// HTTP password cookie
		
		if (aUser.isLdapClient())
		{
			authValue = _encryptedScrambledLoginId(aUser.loginId());	// HTTP ldapAuth cookie (value is encrypted, scrambled login ID)
		}
		else if (authValue != null && ((authValue.length() != 29) ||
				 (authValue.length() == 29 && authValue.equalsIgnoreCase(aUser.email()))))
		{
			authValue = MD5.encrypt(authValue);
		}
		
		WOCookie passwordCookie = new WOCookie(PASSWORD_KEY, authValue, "/", null, _cookieExpDate(), false);
		aMessage.addCookie(passwordCookie);
		return;
	}
	
	
	public static void setAuthenticationCookies(WOMessage aMessage, HelpdeskUser aUser)
	{
		setUsernameCookie(aMessage, aUser);
		setPasswordCookie(aMessage, aUser);
	}

	
	public static void clearLoginIdCookie(WOMessage aMessage)
	{
		_logger.debug("Clearing loginId cookie...");
		if (aMessage == null)
		{
			_logger.error("Null WOMessage passed to CookieAuthenticator.clearAuthenticationCookies()");
			return;
		}
        
		WOCookie usernameCookie = new WOCookie(USERNAME_KEY, "", "/", null, 0, false);
		usernameCookie.setExpires(new NSTimestamp(0));
		aMessage.addCookie(usernameCookie);
	}
	
	
	public static void clearPasswordCookie(WOMessage aMessage)
	{
		_logger.debug("Clearing password cookie...");
		if (aMessage == null)
		{
			_logger.error("Null WOMessage passed to CookieAuthenticator.clearAuthenticationCookies()");
			return;
		}
        
		WOCookie passwordCookie = new WOCookie(PASSWORD_KEY, "", "/", null, 0, false);
		passwordCookie.setExpires(new NSTimestamp(0));
		aMessage.addCookie(passwordCookie);
	}
	
	
	 /***************************   Constants   *******************************/
	private static final String SCRAMBLER = "SCRAMBLER_PLACEHOLDER";
	private static final String USERNAME_KEY = "whd_username";
	private static final String PASSWORD_KEY = "whd_auth";
}
