package com.bravelin.whd.ui;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.Client;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.bravelin.whd.util.EmailMessages;
import com.bravelin.whd.util.HelpdeskPasswordGenerator;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

/**
 Resets the password of a client or tech found by their e-mail address
 and sends them a password reset message.
 */

public class ForgotPassword extends WOComponent
	{
	protected static Logger _logger = LoggerUtils.getLogger(ForgotPassword.class);

public boolean showForm, showMessage;
public Client aClient;
public String email;
public EOEditingContext ec = session().defaultEditingContext();
public Preference aPreference;
public boolean emailNotFound;
public String errorMessage = null;
public boolean isLdapClient;
public NSArray matchingUsers = null;
public EOEnterpriseObject aUser;
private NSDictionary _translationDict;// Translation strings

	public NSDictionary translationDict()
		{
		if (_translationDict == null)
			_translationDict = ((Session)session()).translationDict();
		return _translationDict;
		}// translationDict
	
	
public ForgotPassword(WOContext context)
	{
	super(context);
	setShowForm(true);
	setShowMessage(false);
	}// ForgotPassword

/** Resets translation dictionary so the localized strings of the component 
		will be recomputed to reflect the correct language to responde with. */
	
	public void appendToResponse(WOResponse aResponse, WOContext aContext)
		{
		_translationDict = null;
		super.appendToResponse(aResponse,aContext);
		}// appendToResponse
	
public boolean showForm()
	{
	return showForm;
	}// showForm

public void setShowForm(boolean newShowForm)
	{
	showForm = newShowForm;
	}// setShowForm

public boolean showMessage()
	{
	return showMessage;
	}// showMessage

public void setShowMessage(boolean newShowMessage)
	{
	showMessage = newShowMessage;
	}// setShowMessage

public Client aClient()
	{
	return aClient;
	}// aClient

public void setAClient(Client newAClient)
	{
	aClient = newAClient;
	}// setAClient

public String email()
	{
	return email;
	}// email

public void setEmail(String newEmail)
	{
	email = newEmail;
	}// setEmail

public WOComponent submitEmail()
	{
	if ((email == null) || email.trim().equals(""))
		return null;// User submitted email form without providing an address.
	errorMessage = null;
	showMessage = false;
	NSMutableDictionary bindings = new NSMutableDictionary();
	if (((Session)session()).subscriberIdFromDirectAction != null)
		bindings.setObjectForKey(((Session)session()).subscriberIdFromDirectAction, "subscriberId");
	bindings.setObjectForKey(email.toLowerCase(),"email");// Lowercase all email addresses for matching purposes.
	matchingUsers = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec,"Tech","EmailSearch",bindings);
	if (matchingUsers == null)
		matchingUsers = new NSArray();
	NSArray matchingClients = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec,"Client","EmailSearch",bindings);
	if (matchingClients == null)
		matchingClients = new NSArray();
	matchingUsers = matchingUsers.arrayByAddingObjectsFromArray(matchingClients);
	if (matchingUsers.count() == 0)
		{
		matchingUsers = null;
		setShowMessage(true);
		errorMessage = (String)translationDict().objectForKey("fp.msg.noAccountFoundForAddress");
		return null;
		}// if (matchingUsers.count() == 0)
	if (matchingUsers.count() > 1)
		{
		setShowMessage(true);
		errorMessage = (String)translationDict().objectForKey("fp.msg.moreThanOneAcctFound");
		return null;		
		}// if (matchingUsers.count() > 1)
	_attemptPasswordResetForUser((EOEnterpriseObject)matchingUsers.objectAtIndex(0));// aUser is a client or a help technician.
	return null;// Returns null as user should remain on ForgotPassword page to see translation message string from errorMessage.		
	}// submitEmail

public WOComponent resetPasswordForUser()// Bound to the password reset button objects for a WORepetition.
	{
	_attemptPasswordResetForUser(aUser);
	return null;
	}// resetPasswordForUser

private void _attemptPasswordResetForUser(EOEnterpriseObject user)
	{
	if (new Integer(1).equals((Number)user.valueForKey("locked")) &&
			AppProperties.isDemo())
		{
		showMessage = true;
		errorMessage = (String)translationDict().objectForKey("fp.msg.featureUnavailableForDemoAcct");
		return;
		}// if (new Integer(1).equals(user.valueForKey("locked")) && AppProperties.isDemo())
	if (user instanceof Client)
		if (((Client)user).isLdapClient())// LDAP clients cannot have their password reset here.
			{
			showMessage = true;
			errorMessage = (String)translationDict().objectForKey("fp.msg.featureUnavailableForLDAPAcct");
			return;// Forgot Password for LDAP accounts not allowed.			
			}// if (((Client)user).isLdapClient())
	String msgEmail = (String)user.valueForKey("email");
	Preference aPreference = (Preference)user.valueForKeyPath("subscriber.preference");
	String msgNewPassword = HelpdeskPasswordGenerator.randomPassword();
	user.takeValueForKey(msgNewPassword, "password");
	((Session)session()).setAPreference(aPreference);
	NSMutableArray sendTo = new NSMutableArray(msgEmail);
	String fromAddress = aPreference.email();
	if (fromAddress == null)
		{
		fromAddress = "";
		_logger.error("Attempt to e-mail forgotten password to " + msgEmail + " without first setting the Help Desk email address.");
		}// if (fromAddress == null)
	HelpdeskUser aUser;
	if (user instanceof Client)
		aUser = (Client)user;
	else
		aUser = (Tech)user;
	try {
		EmailMessages.sendPasswordResetMessage(aPreference,aUser,translationDict());
		}
	catch (Exception e) 
		{
		_logger.error("",e);
		ec.revert();// The new password was not delivered, so keep the old one.
		showMessage = true;
		errorMessage = (String)translationDict().objectForKey("fp.msg.emailFailed");
		errorMessage = LocalizationUtils.replaceVar(errorMessage, 1, sendTo);
		errorMessage = LocalizationUtils.replaceVar(errorMessage, 2, e.getMessage());
		errorMessage = LocalizationUtils.replaceVar(errorMessage, 3, aPreference.helpDeskContactInfo());
		}// catch (Exception e)
	ec.saveChanges();
	setShowForm(false);
	matchingUsers = null;
	}// _attemptPasswordResetForUser

public Main returnToLogin()
	{
	return (Main)pageWithName("Main");
	}// returnToLogin

public Preference aPreference()
	{
	return aPreference;
	}// aPreference

public void setAPreference(Preference newAPreference)
	{
	aPreference = newAPreference;
	}// setAPreference

public String acctInfoOnItsWayMsg()
	{
	String msg = (String)((Session)session()).translationDict().objectForKey("fp.msg.acctInfoOnTheWay");
	msg = LocalizationUtils.replaceVar(msg, 1, email());
	return msg;
	}// acctInfoOnItsWayMsg

public String charset()
	{
	String charset = "UTF-8";
	if (((Session)session()).aPreference() != null)
		charset = ((Session)session()).aPreference().charset();
	return charset;
	}// charset

}// ForgotPassword
