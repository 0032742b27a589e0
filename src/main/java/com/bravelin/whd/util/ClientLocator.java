/*
 * Finds a helpdesk client account by e-mail address or, when none exists and the address's domain
 * is recognized, builds, saves and announces a new one. locateOrCreateClientWithEmail looks up the
 * cropped address through EmailUserLocator and checks the domain with EmailDomainFilter. It then
 * calls _createClientFromInitValues, inserts the result into the editing context, saves, and sends
 * the new-account e-mail. InitValues carries the caller's account fields into creation, which may
 * fill in missing names on that same object. Lookup, domain and validation failures surface as
 * ClientLocatorException.
 */
package com.bravelin.whd.util;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.Preference;
import com.webobjects.eocontrol.EOEditingContext;

import org.apache.log4j.Logger;

/**
 * Locates an existing or creates a new Client from the current email context.
 *
 */
public class ClientLocator
	{
	protected static Logger _logger = LoggerUtils.getLogger(ClientLocator.class);
	
	public static class ClientLocatorException extends Exception
		{
		public ClientLocatorException(String msg)
			{
			super(msg);
			}
		}

	public static class InitValues
		{
		public String firstName;
		public String lastName;
		public String email;
		public String userName;
		public String password ;
		public String location;
		public String department;
		
		/**
		 * The full name is split by NameParser, and the user name is set to the e-mail address;
		 * department is not assigned and stays null.
		 */
		public InitValues(String email, String fullName)
			{
			MDSUtils.NameParser np = new MDSUtils.NameParser(fullName);
			this.firstName = np.firstName();
			this.lastName = np.lastName();
			this.email = email;
			this.userName = email;
			this.password = null;
			this.location = null;
			}
		
		public InitValues(
			String firstName,
			String lastName,
			String email,
			String userName,
			String password,
			String location,
			String department
			)
			{
			this.firstName = firstName;
			this.lastName = lastName;
			this.email = email;
			this.userName = userName;
			this.password = password;
			this.location = location;
			this.department = department;
			}
	
		/**
		 * True only when the names, e-mail, user name and password are all empty or null; location
		 * and department are not considered.
		 */
		public boolean isAnonymous()
			{
			return
				MDSUtils.isEmptyOrNullString(this.firstName)
				&& MDSUtils.isEmptyOrNullString(this.lastName)
				&& MDSUtils.isEmptyOrNullString(this.email)
				&& MDSUtils.isEmptyOrNullString(this.userName)
				&& MDSUtils.isEmptyOrNullString(this.password);
			}
		}
	
	private static Client _createClientFromInitValues(
		EOEditingContext ec,
		InitValues initValues,
		Preference aPreference
		)
		throws ClientLocatorException
		{
		// validate values
		if (MDSUtils.isEmptyOrNullString(initValues.email))
			throw new ClientLocatorException("Insufficient information to create client account. (an e-mail address is required.)");
		  
		if (MDSUtils.isEmptyOrNullString(initValues.lastName))
			{
			_logger.warn("No last name given for e-mail address " + initValues.email + ". Setting to '[unknown]'.");
			if (MDSUtils.isEmptyOrNullString(initValues.firstName))
				initValues.firstName = initValues.email;
			initValues.lastName = "[unknown]";
			}
		
		// now create the new client	
		Client aClient = new Client();
		aClient.setSubscriber(aPreference.subscriber());
		aClient.setSubscriberId(aPreference.subscriber().id());
		aClient.setEmail(MDSDatabaseUtils.stringCutToModelWidth(aClient, "email", initValues.email, "dbwhd"));
	
		// An empty or null user name falls back to the e-mail address.
		if (!MDSUtils.isEmptyOrNullString(initValues.userName))
			aClient.setUserName(initValues.userName);
		else
			aClient.setUserName(initValues.email);
	
		// Only null triggers a generated password; an empty string is stored as given. The
		// generator runs after subscriber, e-mail and user name are already set on aClient.
		if (initValues.password != null)
			aClient.setPassword(initValues.password);
		else
			aClient.setPassword(HelpdeskPasswordGenerator.passwordForUserAndPreference(aClient, aPreference));
		
		aClient.setLocked(new Integer(0));
		aClient.setDeleted(new Integer(0));
	
		aClient.setFirstName(MDSDatabaseUtils.stringCutToModelWidth("Client", "firstName", initValues.firstName, "dbwhd"));
		aClient.setLastName(MDSDatabaseUtils.stringCutToModelWidth("Client", "lastName", initValues.lastName, "dbwhd"));
		// With no location name, the location is derived from the e-mail address; otherwise it is
		// found or created by name within the subscriber.
		if (MDSUtils.isEmptyOrNullString(initValues.location))
			aClient.setLocation(EmailDomainFilter.locationForEmailAddress(ec, initValues.email, aPreference));
		else
			aClient.setLocation(LocationLocator.locateOrCreateLocationWithName(ec, initValues.location, aPreference.subscriber().id()));
	
		// An empty department leaves the client's department unset.
		if (!MDSUtils.isEmptyOrNullString(initValues.department))
			aClient.setDepartment(DepartmentLocator.locateOrCreateDepartmentWithName(ec, initValues.department, aPreference.subscriber().id()));
		
		return aClient;
		}
			
	public static
	Client
	locateOrCreateClientWithEmail(
		EOEditingContext ec,
		Preference aPreference,
		InitValues initValues,
		boolean fromDaemon)
		throws
			ClientLocatorException
		{
		if (MDSUtils.isEmptyOrNullString(initValues.email))
			throw new ClientLocatorException("E-mail address must be specified in order to locate the client account.");

		Client aClient = null;
		// The lookup uses the address cropped to 255 characters, while the domain check and
		// account creation use the full address.
		String croppedEmail = MDSUtils.cropStringToLength(initValues.email, 255);

        try
            {
            // try to find an existing client account for the e-mail address (user type 2)
            aClient =
                (Client)EmailUserLocator.helpdeskUserForEmail(
                    ec,
                    EmailUserLocator.CLIENTS_ONLY,
                    croppedEmail,
                    aPreference,
                    LocalizationUtils.defaultTranslationDictionary(),
                    false
                    );
            }
        catch (UserAuthenticator.AuthenticationException e)
            {
            // Only the message is carried over; the original exception is not attached as a cause.
            throw new ClientLocatorException(e.getMessage());
            }
		
		// client is not in our database, so we have some work to do...
		if (aClient == null)
			{
			// only create accounts for recognized domains
			if (!EmailDomainFilter.isRecognizedDomain(initValues.email, aPreference, fromDaemon))
				{
				String msg = "No account exists for e-mail \"" + initValues.email + "\"";
				// The domain note is added only when the preference's reject setting equals
				// ACCEPT_UNKNOWN_MAIL_IF_LOC_MATCH.
				if (Preference.ACCEPT_UNKNOWN_MAIL_IF_LOC_MATCH.equals(aPreference.rejectUnknownMail()))
					msg += ", and the account could not be created because the domain is unrecognized";
				msg += ".";
				throw new ClientLocatorException(msg);
				}

			aClient = _createClientFromInitValues(ec, initValues, aPreference);
			// The object must be inserted before saveChanges, which commits every pending change
			// in ec, including any new location or department.
			ec.insertObject(aClient);
			
			// save the new record
			ec.saveChanges();
			
			// send a new account e-mail if necessary
			try
				{
				// A failure to send is logged and swallowed, so the saved client is still
				// returned.
				EmailMessages.sendNewClientMessageIfEnabled(aPreference, aClient, aClient.translationDictionaryFromLastLogin());
				}
			catch (Exception ex) { _logger.error("Could not send new account email message to " + aClient.email(), ex); }
			}
			
		return aClient;
		}
	}
