package com.bravelin.whd.util;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Preference;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
* methods for finding helpdesk users based on email
*/
public class EmailUserLocator {
	protected static Logger _logger = LoggerUtils.getLogger(EmailUserLocator.class);

	/**
	 * Values for accountType; any other value makes helpdeskUserForEmail throw a RuntimeException.
	 */
	public	static final int	TECHS_AND_CLIENTS		= 0;
	public	static final int	TECHS_ONLY				= 1;
	public	static final int	CLIENTS_ONLY			= 2;
	
	
	/** Returns a HelpdeskUser (either a Tech or Client) for the
		specified email address, searching both techs and clients.
	*/
	public static HelpdeskUser helpdeskUserForEmail(EOEditingContext ec, String email, 
		Preference aPreference, NSDictionary translationDict) 
		throws UserAuthenticator.AuthenticationException {
	
		return helpdeskUserForEmail(ec, TECHS_AND_CLIENTS, email, 
			aPreference, translationDict, false);
	}

	/** Returns the tech or client for the specified email address, or null;
		an address without a domain may match the start of a user's email.
	*/
	public static HelpdeskUser helpdeskUserForEmailLooseMatch(EOEditingContext ec, String email, Preference aPreference) {
		try {
			return helpdeskUserForEmail(ec, TECHS_AND_CLIENTS, email, aPreference, LocalizationUtils.defaultTranslationDictionary(), true);
		} catch (UserAuthenticator.AuthenticationException e) {
			_logger.error("Could not look up user for email '" + email + "'.", e);
			return null;
		}
	}

	
	/** Returns a HelpdeskUser (either a Tech or Client) for the
		specified email address. The HelpdeskUser type can be specified
		by the <code>accountType</code> argument:
		<ul><li>TECHS_AND_CLIENTS</li>
		<li>TECHS_ONLY</li>
		<li>CLIENTS_ONLY</li></ul>
	*/
	public static HelpdeskUser helpdeskUserForEmail(EOEditingContext ec, 
		int accountType, String email, Preference aPreference, 
		NSDictionary translationDict, boolean allowLooseMatch) 
		throws UserAuthenticator.AuthenticationException {
	
		HelpdeskUser aUser = null;
		
		try {
		switch (accountType) {
			case TECHS_ONLY:
				aUser = UserAuthenticator.helpdeskUserExactlyMatchingLoginId(ec, "Tech", UserAuthenticator.EMAIL_LOGIN, email, aPreference, translationDict, allowLooseMatch);
				break;
			case CLIENTS_ONLY:
				aUser = UserAuthenticator.helpdeskUserExactlyMatchingLoginId(ec, "Client", UserAuthenticator.EMAIL_LOGIN, email, aPreference, translationDict, allowLooseMatch);
				break;
			case TECHS_AND_CLIENTS:
				// Techs are searched first, so a tech with an exactly matching address wins over a
				// client with the same address.
				aUser = UserAuthenticator.helpdeskUserExactlyMatchingLoginId(ec, "Tech", UserAuthenticator.EMAIL_LOGIN, email, aPreference, translationDict, allowLooseMatch);

				if (aUser == null) 
					aUser = UserAuthenticator.helpdeskUserExactlyMatchingLoginId(ec, "Client", UserAuthenticator.EMAIL_LOGIN, email, aPreference, translationDict, allowLooseMatch);
					
				break;
			default:
				throw new RuntimeException("INTERNAL ERROR: Unrecognized account type: " + accountType);
		}
		} catch (UserAuthenticator.MoreThanOneUserForEmailWithNoDomainException e) {
			_logger.error("More than one user matches email '" + email + "'.");
		}
				
		// If we have a user, we've found an exact match
		if (aUser != null) {
			_logger.debug("Found exact match for email '" +
				email + "'. User: " + aUser.fullName());
		}
		
		// We do not have an exact match-- search for users with the part
		// of the email before the '@' and filter them by the accepted
		// email domains valid for the search email
		else {			
			_logger.debug("User with email '" + email + "' could not be " + 
				"found. Searching for user matching accepted domains...");
			
			// The fallback matches on the part before '@', then narrows the candidates by the
			// accepted domains.
			String username = EmailDomainFilter.usernameFromEmailAddress(email);
			
			_logger.debug("Searching for all users with '" + username +
				"' for username portion of e-mail...");
				
			NSArray usersMatchingUsername = 
				_helpdeskUsersWithEmailMatchingUsername(ec, accountType, username,
					aPreference, translationDict);
				
			
			_logger.debug("Found " + usersMatchingUsername.count() + " matches.");
					
			NSArray acceptedDomains = 
				EmailDomainFilter.acceptedDomainsForPreference(aPreference);
				
			_logger.debug("Accepted domains: " + acceptedDomains);
						
			acceptedDomains = EmailDomainFilter.acceptedDomainsValidForEmail(
				acceptedDomains, email);

			_logger.debug("Accepted domains valid for email \"" + email + 
				"\": " + acceptedDomains);
							
			// If no accepted domain is valid for this email, aUser stays null however many users
			// share the username.
			if (acceptedDomains.count() > 0) {
				NSArray filteredUsers = 
					_helpdeskUsersFilteredByAcceptedDomains(
						usersMatchingUsername, acceptedDomains);

				if (filteredUsers.count() == 0) {
					aUser = null;				
				} else if (filteredUsers.count() == 1) {	
					aUser = (HelpdeskUser)filteredUsers.objectAtIndex(0);
				} else {
					aUser = 
						_helpdeskUserMostCloselyMatchingSearchEmail(
							filteredUsers, email);
				}
			}
									
			if (aUser == null) {
				_logger.debug("No match found for email '" + email + "'.");
			} else {	
				_logger.debug("Closest match: " + aUser.fullName() + " <" + aUser.email() + ">, <" + aUser.secondaryEmail() + ">");
			}
		}			
		
		return aUser;
	}
				
	
	/** Returns the helpdesk users whose primary or secondary email
		matches one of the accepted domains.
	*/
	private static NSArray _helpdeskUsersFilteredByAcceptedDomains(
		NSArray helpdeskUsers, NSArray acceptedDomains) {	
			
		NSMutableArray filteredUsers = new NSMutableArray();
		Enumeration enumeration = helpdeskUsers.objectEnumerator();
		HelpdeskUser aUser;
		
		while (enumeration.hasMoreElements()) {
			aUser = (HelpdeskUser)enumeration.nextElement();
			
			if (_helpdeskUserMatchesAcceptedDomains(aUser, acceptedDomains)) {
				filteredUsers.addObject(aUser);				
				
				_logger.debug("Filter accepts user " + aUser.fullName() + 
					" <" + aUser.email() + 
					">, <" + aUser.secondaryEmail() + ">");
			}
		}
		
		return filteredUsers;
	}
	
	
	/** Returns true if the the specified helpdesk user has an email
		which matches one of the accepted domains, either primary or
		secondary.
	*/
	private static boolean _helpdeskUserMatchesAcceptedDomains(
		HelpdeskUser aHelpdeskUser, NSArray acceptedDomains) {
			
		return 
			EmailDomainFilter.emailMatchesAcceptedDomains(
				aHelpdeskUser.email(), acceptedDomains) ||
			EmailDomainFilter.emailMatchesAcceptedDomains(
				aHelpdeskUser.secondaryEmail(), acceptedDomains); 
	}
	
	
	/** Returns the helpdesk user which most closely matches the
		specified search email (which does not match any other
		helpdesk user exactly). If two or more users match equally,
		the first will be returned.		
	*/
	private static HelpdeskUser _helpdeskUserMostCloselyMatchingSearchEmail(
		NSArray helpdeskUsers, String searchEmail) {
			
		Enumeration enumeration = helpdeskUsers.objectEnumerator();
		// Scoring starts at 0 and needs a strictly greater count, so users with zero matching
		// parts are never chosen, and the result can be null even when there are candidates.
		HelpdeskUser aUser, closestUserSoFar = null;
		int primaryMatchingParts, secondaryMatchParts, matchingParts, 
			mostMatchingPartsSoFar = 0;

		while (enumeration.hasMoreElements()) {
			aUser = (HelpdeskUser)enumeration.nextElement();
			
			primaryMatchingParts = 
				EmailDomainFilter.countOfDomainPartsMatchingSearchEmail(
					aUser.email(), searchEmail);

			secondaryMatchParts = 
				EmailDomainFilter.countOfDomainPartsMatchingSearchEmail(
					aUser.secondaryEmail(), searchEmail);
					
			// Take the user's email or secondary email, whichever has more matches
			matchingParts = Math.max(primaryMatchingParts, secondaryMatchParts);
				
			_logger.debug("Matching parts for '" + aUser.fullName() + 
				" <" + aUser.email() + ">, <" + aUser.secondaryEmail() + ">" +
				" = " + matchingParts);	
							
			// A strict comparison means that in a tie the earlier user is kept.
			if (matchingParts > mostMatchingPartsSoFar) {
				_logger.debug("  Most matched so far!");
			
				closestUserSoFar = aUser;
				mostMatchingPartsSoFar = matchingParts;
			}
		}

		return closestUserSoFar;		
	}
	
	
	/** Returns the techs and/or clients (depending on <code>accountType</code>)
		whose email begins with the specified username followed by '@',
		limited to the preference's subscriber if a preference is given.
	*/
	private static NSArray _helpdeskUsersWithEmailMatchingUsername(
		EOEditingContext ec, int accountType, String username, Preference aPreference,
		NSDictionary translationDict) {
	
		NSMutableDictionary bindings = new NSMutableDictionary();
		
		// subscriberId is bound only when a preference is given.
		if (aPreference != null) {
			bindings.setObjectForKey(
				aPreference.subscriber().id(), "subscriberId");
		}
		
		// The pattern keeps the username and leaves the domain open. For example, "jdoe" becomes
		// "jdoe@*".
		bindings.setObjectForKey(username + "@*", "email");
	
		NSMutableArray users = new NSMutableArray();
		
		// Techs are added before clients, so in TECHS_AND_CLIENTS mode a tech wins a tie in the
		// closest-match step.
		if (accountType == TECHS_ONLY || accountType == TECHS_AND_CLIENTS) {
			users.addObjectsFromArray(
				MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
					ec, "Tech", "EmailSearch", bindings));
		}
		
		if (accountType == CLIENTS_ONLY || accountType == TECHS_AND_CLIENTS) {
			users.addObjectsFromArray(
				MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
					ec, "Client", "EmailSearch", bindings));
		}
		
		return users;
	}
}
