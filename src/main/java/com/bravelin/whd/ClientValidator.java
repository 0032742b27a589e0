/*
 * Validates a helpdesk user, either a client or a technician, before it is accepted. It signals
 * blocking problems with ErrorException and advisory ones with WarningException. The two
 * isErrorWhileHandlingUserValidation overloads call validateUser, which picks _validateClient or
 * _validateTech. Each of those runs an if/else-if chain of error checks that stops at the first
 * failure, collects warnings only when no error was found, lowercases the primary e-mail and then
 * throws. Every uniqueness check ends in
 * _userWithDuplicateValueForAttributeWithinSubscriberForEntityType, which fetches non-deleted
 * Client or Tech records of the same subscriber and returns one that is not the user being
 * checked.
 */
package com.bravelin.whd;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSAutoLockingEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.MessageDisplayer;
import com.bravelin.util.ObjectWrapper;
import com.bravelin.whd.util.HelpdeskUserUtils;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class ClientValidator {	
	
	protected static Logger _logger = LoggerUtils.getLogger(ClientValidator.class);

	/**
	 * Entity selectors for the duplicate lookups: CLIENT_USER queries the "Client" entity, and any
	 * other value, TECH_USER included, queries "Tech".
	 */
	public static final int CLIENT_USER = 1;
	public static final int TECH_USER = 2;
	
	public static class ErrorException extends Exception {
		public ErrorException(String msg) {
			super(msg);
		}
	}
	/**
	 * The message may join several warnings, each followed by "<br><br>", so it is meant to be
	 * shown as HTML.
	 */
	public static class WarningException extends Exception {
		public WarningException(String msg) {
			super(msg);
		}
	}
	
	
	/**
	 * Returns true only for an ErrorException; a warning is displayed but returns false, so the
	 * caller may still go ahead with the user.
	 */
	public static boolean isErrorWhileHandlingUserValidation(HelpdeskUser aUser, DialogMessage dialogMessageObject, NSDictionary translationDict) {
		boolean errorOccurred = false;
		try {
			validateUser(aUser, translationDict);
		} catch (ErrorException e) {
			dialogMessageObject.displayErrorMessage(e.getMessage());
			errorOccurred = true;
		} catch (WarningException e) {
			dialogMessageObject.displayWarningMessage(e.getMessage());
		}
		return errorOccurred;
	}
	/**
	 * Same contract as the DialogMessage overload; errors are passed to displayMessage with 3 and
	 * warnings with 2, both with false as the last argument.
	 */
	public static boolean isErrorWhileHandlingUserValidation(HelpdeskUser aUser, MessageDisplayer messageDisplayer, NSDictionary translationDict) {
		boolean errorOccurred = false;
		try {
			validateUser(aUser, translationDict);
		} catch (ErrorException e) {
			messageDisplayer.displayMessage(e.getMessage(), 3, false);
			errorOccurred = true;
		} catch (WarningException e) {
			messageDisplayer.displayMessage(e.getMessage(), 2, false);
		}
		return errorOccurred;
	}
	/**
	 * Any user for which isClientUser() is false must be a Tech instance, or the cast throws
	 * ClassCastException.
	 */
	public static void validateUser(HelpdeskUser aUser, NSDictionary translationDict) throws ErrorException, WarningException {
		if (aUser.isClientUser()) {
			_validateClient((Client) aUser, translationDict);
		} else {
			_validateTech((Tech) aUser, translationDict);
		}
	}

	
	
// private methods
	
private static void _validateClient(Client aClient, NSDictionary translationDict) throws ErrorException, WarningException {

	// Client messages are looked up in translationDict by key, so every key used below must be
	// present there or the message text is null.
	_logger.debug("Checking validity of client " + aClient.fullName() + "...");
	
	String errorMsg = null;
	String warningMsg = null;
	
	// The subscriber's preference decides whether userName is required and checked (only when
	// usingEmailAttribute() is false).
	Preference preference = aClient.subscriber().preference();
	// Filled by _conflictingSecondaryEmailUserForUserAndEntityType with the secondary address that
	// clashed, for use as message variable 1.
	ObjectWrapper objectWrapper = new ObjectWrapper();
	
	// LDAP clients skip every error check and so can only receive warnings.
	if (!aClient.isLdapClient()) {
		
		// Only the first failing check sets errorMsg; for example, with both last name and email
		// empty, only "profile.msg.lastNameEmpty" is reported.
		if (MDSUtils.isEmptyOrNullString(aClient.lastName())) {
			errorMsg = (String) translationDict.objectForKey("profile.msg.lastNameEmpty");
		} else if (MDSUtils.isEmptyOrNullString(aClient.email())) {
			errorMsg = (String) translationDict.objectForKey("profile.msg.emailEmpty");
		} else if (!_attributeOfUserIsUniqueWithinSubscriberForEntityType("email", aClient, CLIENT_USER)) {
			errorMsg = (String) translationDict.objectForKey("profile.msg.emailInUse");
		} else if (!_valueForAttributeOfUserIsUniqueWithinSubscriberForEntityType(aClient.email(), "secondaryEmail", aClient, CLIENT_USER)) {
			errorMsg = (String) translationDict.objectForKey("profile.msg.emailInUse");
		} else if (aClient.secondaryEmail() != null && _conflictingSecondaryEmailUserForUserAndEntityType(aClient, CLIENT_USER, objectWrapper) != null) {
			errorMsg = (String) translationDict.objectForKey("profile.msg.secondaryEmailInUse");
			errorMsg = LocalizationUtils.replaceVar(errorMsg, 1, objectWrapper.object().toString());
		}
		
		if (errorMsg == null) {
			if (!preference.usingEmailAttribute()) {
				_logger.debug("Checking for duplicate clients with same username...");
				if(MDSUtils.isEmptyOrNullString(aClient.userName())) {
					errorMsg = (String) translationDict.objectForKey("profile.msg.userNameEmpty");
				}
				else if (!_attributeOfUserIsUniqueWithinSubscriberForEntityType("userName", aClient, CLIENT_USER)) {
					errorMsg = (String) translationDict.objectForKey("profile.msg.userNameInUse");
				}
			}				
		}
	}
	
	// Starts as "" so warnings can be appended; an LDAP client reaches this branch even though it
	// skipped the error checks.
	if (errorMsg == null) {
		warningMsg = "";
		if (!MDSUtils.isEmptyOrNullString(aClient.userName()) && !preference.usingEmailAttribute() && !_attributeOfUserIsUniqueWithinSubscriberForEntityType("userName", aClient, TECH_USER)) {
			warningMsg += (String) translationDict.objectForKey("profile.msg.userNameInUseByTech") + "<br><br>";
		}
		if (!MDSUtils.isEmptyOrNullString(aClient.email())) {
			if (!_attributeOfUserIsUniqueWithinSubscriberForEntityType("email", aClient, TECH_USER)) {
				warningMsg += (String) translationDict.objectForKey("profile.msg.emailInUseByTech") + "<br><br>";
			}
			// Both primary e-mail checks against techs append the same message, so an address that
			// clashes both ways shows it twice.
			if (!_valueForAttributeOfUserIsUniqueWithinSubscriberForEntityType(aClient.email(), "secondaryEmail", aClient, TECH_USER)) {
				warningMsg += (String) translationDict.objectForKey("profile.msg.emailInUseByTech") + "<br><br>";
			}
		}
		if (!MDSUtils.isEmptyOrNullString(aClient.secondaryEmail()) && _conflictingSecondaryEmailUserForUserAndEntityType(aClient, TECH_USER, objectWrapper) != null) {
			String msg = (String) translationDict.objectForKey("profile.msg.secondaryEmailInUseByTech");
			msg = LocalizationUtils.replaceVar(msg, 1, objectWrapper.object().toString());
			warningMsg += msg;
		}
	}
	
	if (_logger.isDebugEnabled()) {
		_logger.debug("Validating client. Error msg = " + errorMsg + "\nWarning msg = " + warningMsg);
	}

	// Lowercasing happens after the lookups, which compare e-mail case-insensitively, and it
	// happens before any exception is thrown, so the user is changed even when validation fails.
	if (aClient.email() != null) {
		aClient.setEmail(aClient.email().toLowerCase());
	}
	
	// An error takes precedence over warnings; a warningMsg left at "" counts as empty, so the
	// method returns normally.
	if (!MDSUtils.isEmptyOrNullString(errorMsg)) {
		throw new ErrorException(errorMsg);
	} else if (!MDSUtils.isEmptyOrNullString(warningMsg)) {
		throw new WarningException(warningMsg);
	}
	
} // end of _validateClient() method

	/**
	 * Tech checks use fixed English text and name the conflicting user; they also cover the
	 * password, its confirmation and the supervisor, in this order.
	 */
	private static void _validateTech(Tech aTech, NSDictionary translationDict) throws ErrorException, WarningException {
		
		String errorMsg = null;
		String warningMsg = null;
		HelpdeskUser duplicateUser = null;
		ObjectWrapper objectWrapper = new ObjectWrapper();

// Do situational validation based on truth or length of attributes
		if (MDSUtils.isEmptyOrNullString(aTech.lastName())) {
			errorMsg = "You must enter a Last Name.";
			
		} else if (MDSUtils.isEmptyOrNullString(aTech.email())) {
			errorMsg = "You must enter an e-mail address.";
			
		} else if ((duplicateUser = _userWithDuplicateAttributeWithinSubscriberForEntityType("email", aTech, TECH_USER)) != null) {
			errorMsg = "This primary e-mail address has already been registered by technician " + duplicateUser.fullName() + ". Please choose another.";
			
		} else if ((duplicateUser = _userWithDuplicateValueForAttributeWithinSubscriberForEntityType(aTech.email(), "secondaryEmail", aTech, TECH_USER)) != null) {
			errorMsg = "This primary e-mail address has already been registered by technician " + duplicateUser.fullName() + ". Please choose another.";
			
		} else if ((duplicateUser = _conflictingSecondaryEmailUserForUserAndEntityType(aTech, TECH_USER, objectWrapper)) != null) {
			errorMsg = "The secondary e-mail address \"" + objectWrapper.object() + "\" has already been registered by technician " + duplicateUser.fullName() + ". Please choose another.";
			
		} else if (MDSUtils.isEmptyOrNullString(aTech.userName())) {
			errorMsg = "You must provide a user name.";
			
		} else if ((duplicateUser = _userWithDuplicateAttributeWithinSubscriberForEntityType("userName", aTech, TECH_USER)) != null) {
			errorMsg = "This user name has already been registered by technician " + duplicateUser.fullName() + ". Please choose another.";
			
		} else if (MDSUtils.isEmptyOrNullString(aTech.password())) {
			errorMsg = "You must provide a password.";
			
		} else if (MDSUtils.isEmptyOrNullString(aTech.passwordConfirm())) {
			errorMsg = "Please confirm your password.";
			
		} else if (!aTech.password().equals(aTech.passwordConfirm())){
			errorMsg = "Password and confirmation did not match. Please re-type.";
			
		} else if (aTech.clienttype().clientTypeId().intValue() == ClientType.TECH && aTech.supervisor() == null) {
			errorMsg = "This technician must have a Supervising Administrator assigned.";
		}
		
		// Warnings compare the tech against clients, the opposite entity type from the error
		// checks above.
		if (errorMsg == null) {
			warningMsg = "";
			duplicateUser = _userWithDuplicateAttributeWithinSubscriberForEntityType("userName", aTech, CLIENT_USER);
			if (duplicateUser != null) {
				warningMsg += "Client " + duplicateUser.fullName() + " has already registered this user name."
										+ " When using user name as the login attribute, the client will no longer be able to log in.<br><br>";
			}

			// This else-if chain yields at most one e-mail warning; secondary addresses are
			// checked only when the primary address has no client conflict.
			duplicateUser = _userWithDuplicateAttributeWithinSubscriberForEntityType("email", aTech, CLIENT_USER);
			if (duplicateUser != null) {
				warningMsg += "Client " + duplicateUser.fullName() + " has already registered this primary e-mail address.<br><br>";
			} else if ((duplicateUser = _userWithDuplicateValueForAttributeWithinSubscriberForEntityType(aTech.email(), "secondaryEmail", aTech, CLIENT_USER)) != null) {
				warningMsg += "Client " + duplicateUser.fullName() + " has already registered this primary e-mail address.<br><br>";
			} else if (!MDSUtils.isEmptyOrNullString(aTech.secondaryEmail())) {
				duplicateUser = _conflictingSecondaryEmailUserForUserAndEntityType(aTech, CLIENT_USER, objectWrapper);
				if (duplicateUser != null) {
					warningMsg += "Client " + duplicateUser.fullName() + " has already registered the secondary e-mail address \"" + objectWrapper.object() + "\".<br><br>";
				}
			}
			
			// Calling equals on a fresh Integer treats a null useLdapAuthentication as "not LDAP"
			// without throwing.
			if (new Integer(1).equals(aTech.useLdapAuthentication()) && aTech.rdn() == null) {
				warningMsg += "You must synchronize the " + aTech.ldapConnection().displayName() + " LDAP connection before attempting to authenticate this Tech.";
			}
		}

		if (aTech.email() != null) {
			aTech.setEmail(aTech.email().toLowerCase());
		}
		_logger.debug("Validating tech. Error msg = " + errorMsg + "\nWarning msg = " + warningMsg);
		// Same precedence rule as for clients: the error wins, and an empty warning string lets
		// the save go ahead.
		if (!MDSUtils.isEmptyOrNullString(errorMsg)) {
			throw new ErrorException(errorMsg);
		} else if (!MDSUtils.isEmptyOrNullString(warningMsg)) {
			throw new WarningException(warningMsg);
		}
		
	} // end of _validateTech() method
	
/**
 * Splits the secondary e-mail string into addresses and checks each one against the primary and
 * then the secondary e-mails of the given entity type. It stops at the first clash; for example,
 * if the second of two addresses equals another tech's primary e-mail, that tech is returned and
 * the wrapper holds the second address. It returns null when secondaryEmail is empty or nothing
 * clashes.
 */
private static HelpdeskUser _conflictingSecondaryEmailUserForUserAndEntityType(HelpdeskUser user, int entityType, ObjectWrapper conflictingAddressWrapper) {
	HelpdeskUser conflictingSecondaryEmailUser = null;
	if (!MDSUtils.isEmptyOrNullString(user.secondaryEmail())) {
		NSArray secondaryEmails = MDSUtils.parseValuesFromDelimitedString(user.secondaryEmail(), null);
		Enumeration objEnum = secondaryEmails.objectEnumerator();
		// The null test in the loop condition ends the scan as soon as one conflict is found.
		while(conflictingSecondaryEmailUser == null && objEnum.hasMoreElements()) {
			String address = (String) objEnum.nextElement();
			conflictingSecondaryEmailUser = _userWithDuplicateValueForAttributeWithinSubscriberForEntityType(address, "email", user, entityType);
			if (conflictingSecondaryEmailUser == null) {
				conflictingSecondaryEmailUser = _userWithDuplicateValueForAttributeWithinSubscriberForEntityType(address, "secondaryEmail", user, entityType);
			}
			if (conflictingSecondaryEmailUser != null && conflictingAddressWrapper != null) {
				conflictingAddressWrapper.setObject(address);
			}
		}
	}
	return conflictingSecondaryEmailUser;
}

/**
 * Returns another non-deleted user of the same subscriber and entity type whose attribute matches
 * value, or null. The bindings dictionary is used only in the debug log.
 */
private static HelpdeskUser _userWithDuplicateValueForAttributeWithinSubscriberForEntityType(
		Object value, String attributeName, HelpdeskUser aUser, int entityType) {
	
	HelpdeskUser duplicateUser = null;
	
	EOEnterpriseObject userEO = (EOEnterpriseObject) aUser;
	Subscriber subscriber = (Subscriber) userEO.valueForKey("subscriber");
	EOEnterpriseObject existingUserWithAttribute = null;
	
   NSMutableDictionary bindings = new NSMutableDictionary();
    bindings.setObjectForKey(value, attributeName);
   	bindings.setObjectForKey(subscriber.id(), "subscriberId");
    // A user with no editing context is queried through a new auto-locking context, so the fetch
    // can still run.
    EOEditingContext ec = userEO.editingContext();
    if (ec== null) {
    	ec = new MDSAutoLockingEditingContext();
    } 

    boolean isUnique = false;
   	String userEntity = (entityType == CLIENT_USER) ? "Client" : "Tech";
    NSMutableArray andQuals = new NSMutableArray();
    andQuals.addObject(EOQualifier.qualifierWithQualifierFormat("subscriberId = " + subscriber.id(), null));
    String opStr = "=";
    if ("email".equals(attributeName) || "secondaryEmail".equals(attributeName)) {
    	opStr = "caseInsensitiveLike";
    }
    
    String valueStr = value.toString();
    // No attribute qualifier is added for secondaryEmail, so every active user of the subscriber
    // is fetched and the exact match is done in memory below.
    if ("secondaryEmail".equals(attributeName)) {
    	valueStr = "*" + value + "*";
    } else {           	
        andQuals.addObject(EOQualifier.qualifierWithQualifierFormat(attributeName + " " + opStr + " %@", new NSArray(valueStr)));
    }
    // A null deleted flag counts as not deleted, the same as 0.
    andQuals.addObject(EOQualifier.qualifierWithQualifierFormat("(deleted = 0) or (deleted = nil)", null));
    EOQualifier qual = new EOAndQualifier(andQuals);
   	EOFetchSpecification fetchSpec = new EOFetchSpecification(userEntity, qual, null);
   	NSArray existingUsersWithAttribute = ec.objectsWithFetchSpecification(fetchSpec);

    if ("secondaryEmail".equals(attributeName)) { // keep only users whose secondary e-mail list contains the exact value
    	NSMutableArray filteredUsers = new NSMutableArray();
    	Enumeration objEnum = existingUsersWithAttribute.objectEnumerator();
    	while (objEnum.hasMoreElements()) {
    		HelpdeskUser aFetchedUser = (HelpdeskUser) objEnum.nextElement();
    		if (HelpdeskUserUtils.userHasSecondaryEmail(aFetchedUser, (String) value)) {
    			filteredUsers.addObject(aFetchedUser);
    		}
    	}
    	existingUsersWithAttribute = filteredUsers;
    }
    
    _logger.debug("Found " + existingUsersWithAttribute.count() + " records in " + userEntity + " for bindings: " + bindings);
    if (existingUsersWithAttribute.count() == 0) { // Attribute is not found, so no violation occurred
    	isUnique = true;
    	
    } else if (existingUsersWithAttribute.count() != 1) { // Several records found; take the first one that is not us
    	isUnique = false; 
    	Enumeration objEnum = existingUsersWithAttribute.objectEnumerator();
    	while (objEnum.hasMoreElements()) {
    		existingUserWithAttribute = (EOEnterpriseObject) objEnum.nextElement();
    		if (ec.globalIDForObject(existingUserWithAttribute) != ec.globalIDForObject(userEO)) {
    			duplicateUser = (HelpdeskUser) existingUserWithAttribute;
    			break;
    		}
    	}
    	
    } else {
    	existingUserWithAttribute = (EOEnterpriseObject) existingUsersWithAttribute.objectAtIndex(0);
    	// Global IDs are taken from the same editing context, so the user being validated can
    	// recognise itself in the fetch results.
    	if (ec.globalIDForObject(existingUserWithAttribute) == ec.globalIDForObject(userEO)) { // the only record found it is us, so no violation has occurred (yet)
    		isUnique = true;
    	} else { // the only record found is not us, so the attribute at hand is in use by another user
    		isUnique = false;
    		duplicateUser = (HelpdeskUser) existingUserWithAttribute;
    	}
    }
    // Reached only when two or more records were fetched and every one has the user's own global
    // ID.
    if (!isUnique && duplicateUser == null) {
    	throw new IllegalStateException("INTERNAL ERROR: Found duplicate user but could not retrieve the record.");
    }
    return duplicateUser;

}

private static HelpdeskUser _userWithDuplicateAttributeWithinSubscriberForEntityType(String attributeName, HelpdeskUser aUser, int entityType) {
   	// Reads the user's current value for attributeName by key-value coding and checks it for
   	// duplicates.
   	return _userWithDuplicateValueForAttributeWithinSubscriberForEntityType(((EOEnterpriseObject) aUser).valueForKey(attributeName), attributeName, aUser, entityType);
}

/**
 * True when no other user of the entity type shares the user's own value for the attribute.
 */
private static boolean _attributeOfUserIsUniqueWithinSubscriberForEntityType(String attributeName, HelpdeskUser aUser, int entityType) {
	HelpdeskUser duplicateUser = _userWithDuplicateAttributeWithinSubscriberForEntityType(attributeName, aUser, entityType);
	return (duplicateUser == null);
}
/**
 * True when no other user of the entity type holds the given value in the named attribute.
 */
private static boolean _valueForAttributeOfUserIsUniqueWithinSubscriberForEntityType(Object value, String attributeName, HelpdeskUser aUser, int entityType) {
	HelpdeskUser duplicateUser = _userWithDuplicateValueForAttributeWithinSubscriberForEntityType(value, attributeName, aUser, entityType);
	return (duplicateUser == null);
}
	
}
