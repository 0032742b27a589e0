package com.bravelin.whd;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSAutoLockingEditingContext;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.MessageDisplayer;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * A utility class used for validating a user's profile, in particular its username and
 * email address information. Currently only works with tech and client accounts.
 *<p>
 * Missing required values and values already used by another user of the same type
 * within the subscriber are reported as errors. Values already used by a user of the
 * other type (client vs. tech) are reported as warnings.
 *
 * @see MDSUtils 
 */
public class ClientValidator {

    /*==========================================================================================*/
    /* ---------------------------------        Error Types        ------------------------------ */
    /*==========================================================================================*/

    public static class WarningException extends Exception {
        public WarningException(String msg) {
            super(msg);
        }
    }

    public static class ErrorException extends Exception {
        public ErrorException(String msg) {
            super(msg);
        }
    }


    /*==========================================================================================*/
    /* ---------------------------------        Constants        -------------------------------- */
    /*==========================================================================================*/

    static Class clientValidatorClass;
    /**
     * clientValidatorClass is declared above, so it is still null here. It gets assigned once
     * while the logger is created.
     */
    protected static Logger _logger = LoggerUtils.getLogger(
                                        (clientValidatorClass == null
                                            ? (clientValidatorClass = classForName("com.bravelin.whd.ClientValidator"))
                                            : clientValidatorClass ));

    /**
     * Only these two values are used for entityType. Anything other than CLIENT_USER is treated as
     * a tech lookup.
     */
    public static final int CLIENT_USER = 1;
    public static final int TECH_USER = 2;



    /*==========================================================================================*/
    /* ---------------------------------          Methods         ------------------------------ */
    /*==========================================================================================*/


/*==========================================================================================*/
    /** 
     * Will return <code>false</code> if no errors found, <code>true</code> if an error was found.
     * 
     * @param aUser a HelpdeskUser subclass.
     * @param dialogMessageObject DialogMessage object used to display error or warning to the user.
     * @param translationDict Dictionary containing correct strings for the component's language. 
     */
public static boolean isErrorWhileHandlingUserValidation(HelpdeskUser aUser, 
													 DialogMessage dialogMessageObject,
													 NSDictionary translationDict) {
    // Warnings do not count as errors. The warning is shown, but false is returned so the caller
    // can go on and save.
    boolean errorOccurred = false;
    try {
        validateUser(aUser, translationDict);
    } catch (ClientValidator.ErrorException e) {
        dialogMessageObject.displayErrorMessage(e.getMessage());
        errorOccurred = true;
    } catch (ClientValidator.WarningException e) {
        dialogMessageObject.displayWarningMessage(e.getMessage());
    }

    return errorOccurred;
}

/*==========================================================================================*/
    /** 
     * Will return <code>false</code> if no errors found, <code>true</code> if an error was found.
     * 
     * @param aUser a HelpdeskUser subclass.
     * @param messageDisplayer used to display Error or Warning to the user.
     * @param translationDict Dictionary containing correct strings for the component's language. 
     */

public static boolean isErrorWhileHandlingUserValidation(HelpdeskUser aUser, 
													 MessageDisplayer messageDisplayer,
													 NSDictionary translationDict) {
    boolean errorOccurred = false;
    try {
        validateUser(aUser, translationDict);
    } catch (ClientValidator.ErrorException e) {
        // 3 = error message type
        messageDisplayer.displayMessage(e.getMessage(), 3, false);
        errorOccurred = true;
    } catch (ClientValidator.WarningException e) {
        // 2 = warning message type
        messageDisplayer.displayMessage(e.getMessage(), 2, false);
    }
    return errorOccurred;
}

/*==========================================================================================*/
    /** 
     * Determines if user is a client or a tech, then performs validation based on their
     * type of account.
     *
     * @param aUser a HelpdeskUser subclass.
     * @param translationDict Dictionary containing correct strings for the component's language. 
     */
    public static void validateUser(HelpdeskUser aUser, NSDictionary translationDict) throws ClientValidator.ErrorException, ClientValidator.WarningException {
        // Any user that is not a client is cast to Tech. A third subclass would fail here with
        // ClassCastException.
        if(aUser.isClientUser()) {
            _validateClient((Client)aUser, translationDict);
        } else {
            _validateTech((Tech)aUser, translationDict);
        }
    }

/*==========================================================================================*/
    /** 
     * Throws an ErrorException or a WarningException carrying the message (if any),
     * else returns normally.
     *
     * @param aClient Client EO instance to validate.
     * @param translationDict Dictionary containing correct strings for the component's language. 
     */
    private static void _validateClient(Client aClient, NSDictionary translationDict) throws ClientValidator.ErrorException, ClientValidator.WarningException {
        
       // Fetching the subscriber preference up front means the login-attribute rule is read once
       // for both the error and the warning checks.
       _logger.debug("Checking validity of client " + aClient.fullName() + "...");

        // At most one error message is kept. The if/else chain stops at the first failing check,
        // in the order last name, email, email duplicate, secondary email duplicate, then user
        // name.
        String errorMsg = null;
        String warningMsg = null;
        Preference preference = aClient.subscriber().preference();
            
        /* ERROR Checks */
        if(aClient.isLdapClient() == false) {
            
            /* last name */
            if (MDSUtils.isEmptyOrNullString(aClient.lastName())) {
                errorMsg = (String)translationDict.objectForKey("profile.msg.lastNameEmpty");
            }
            /* e-mail missing or already in use */
            else if (MDSUtils.isEmptyOrNullString(aClient.email())) {
                errorMsg = (String)translationDict.objectForKey("profile.msg.emailEmpty");
            }
            else if(!_attributeOfUserIsUniqueWithinSubscriberForEntityType("email", aClient, ClientValidator.CLIENT_USER)) {
                errorMsg = (String)translationDict.objectForKey("profile.msg.emailInUse");
            }
            /* secondary e-mail already in use */
            else if(aClient.secondaryEmail() != null && !_valueForAttributeOfUserIsUniqueWithinSubscriberForEntityType(aClient.secondaryEmail(), "email", aClient, ClientValidator.CLIENT_USER)) {
                errorMsg = (String)translationDict.objectForKey("profile.msg.secondaryEmailInUse");
            }
            // User name checks run only when no email error was found and the subscriber does not
            // log in by email address. When email is the login attribute, an empty or repeated
            // user name is allowed. LDAP clients skip this block and every check above it.
            if (errorMsg == null && !preference.usingEmailAttribute()) {
                /* username not in use */
                _logger.debug("Checking for duplicate clients with same username...");
                if (MDSUtils.isEmptyOrNullString(aClient.userName())) {
                    errorMsg = (String)translationDict.objectForKey("profile.msg.userNameEmpty");
                }
                /* username already in use by another client */
                else if(!_attributeOfUserIsUniqueWithinSubscriberForEntityType("userName", aClient, ClientValidator.CLIENT_USER)) {
                    errorMsg = (String)translationDict.objectForKey("profile.msg.userNameInUse");
                }
            }
        }
        /* end ERROR Checks */
            
        /* WARNING Checks get done only if no errors found */
        if(errorMsg == null) {
            // Starting from an empty string lets each warning be appended with a "<br><br>"
            // separator. If nothing is appended, the empty string is treated as no warning when
            // the exception is chosen below. LDAP clients always reach this block because they
            // never set errorMsg.
            warningMsg = "";
                
            /* username/email provided by client is a match of a tech user */
            if (!MDSUtils.isEmptyOrNullString(aClient.userName()) && !preference.usingEmailAttribute() &&
                !_attributeOfUserIsUniqueWithinSubscriberForEntityType("userName", aClient, ClientValidator.TECH_USER)) {
                warningMsg += (String)translationDict.objectForKey("profile.msg.userNameInUseByTech") + "<br><br>";
            }

            // A primary email that matches a tech gives one warning. The secondary email is looked
            // at only when the primary email is empty.
            if(!MDSUtils.isEmptyOrNullString(aClient.email())) {
                if(!_attributeOfUserIsUniqueWithinSubscriberForEntityType("email", aClient, ClientValidator.TECH_USER)) {
                    warningMsg += (String)translationDict.objectForKey("profile.msg.emailInUseByTech") + "<br><br>";
                }
            /* If given secondary email instead, check that too */
            }
            else if(!MDSUtils.isEmptyOrNullString(aClient.secondaryEmail())) {
                // A non-LDAP client with an empty email has already failed with an error, so only
                // LDAP clients can reach this branch.
                if(!_valueForAttributeOfUserIsUniqueWithinSubscriberForEntityType(aClient.secondaryEmail(), "email", aClient, ClientValidator.TECH_USER)) {
                    warningMsg += (String)translationDict.objectForKey("profile.msg.secondaryEmailInUseByTech") + "<br><br>";
                }
            } 
        }
        /* end WARNING Checks */

        /* Make email address downcase */
        if(aClient.email() != null)
            aClient.setEmail(aClient.email().toLowerCase());
                
        // The email has already been lowercased at this point, even if an error is about to be
        // thrown, so the record is changed whether or not validation passes. The duplicate lookups
        // above used the email as it was entered.
        _logger.debug("Validating client. Error msg = " + errorMsg + "\nWarning msg = " + warningMsg);
            
        // An error takes precedence. At most one exception is thrown, and a warning is thrown only
        // when there is no error.
        if(!MDSUtils.isEmptyOrNullString(errorMsg)) 
            throw new ClientValidator.ErrorException(errorMsg);
        else 
            if(!MDSUtils.isEmptyOrNullString(warningMsg)) 
                throw new ClientValidator.WarningException(warningMsg);
    }

/*==========================================================================================*/
    /**
     * Throws an ErrorException or a WarningException carrying the message (if any),
     * else returns normally.
     *
     * @param aTech Tech EO instance to validate.
     * @param translationDict Dictionary containing correct strings for the component's language. 
     */
    private static void _validateTech(Tech aTech, NSDictionary translationDict) throws ClientValidator.ErrorException, ClientValidator.WarningException {
        
        // Tech messages are fixed English strings. translationDict is not read anywhere in this
        // method.
        String errorMsg = null;
        String warningMsg = null;
        HelpdeskUser duplicateUser = null;

        /* ERROR Checks */
        if (MDSUtils.isEmptyOrNullString(aTech.lastName())) {
            errorMsg = "You must enter a Last Name.";
        }
        /* e-mail */
        else if (MDSUtils.isEmptyOrNullString(aTech.email())) {
            errorMsg = "You must enter an e-mail address.";
        }
        else if((duplicateUser = _userWithDuplicateAttributeWithinSubscriberForEntityType("email", aTech, ClientValidator.TECH_USER)) != null) {
            errorMsg = "This e-mail address has already been registered by technician "+
                    duplicateUser.fullName()+". Please choose another.";
        }
        /* secondary e-mail */
        else if(!MDSUtils.isEmptyOrNullString(aTech.secondaryEmail()) && (duplicateUser = _userWithDuplicateValueForAttributeWithinSubscriberForEntityType(aTech.secondaryEmail(), "email", aTech, ClientValidator.TECH_USER)) != null) {
            errorMsg = "This secondary e-mail address has already been registered by technician "+
                    duplicateUser.fullName()+". Please choose another.";
        }
        /* username */
        else if(MDSUtils.isEmptyOrNullString(aTech.userName())) {
            errorMsg = "You must provide a user name.";
        }
        else if((duplicateUser = _userWithDuplicateAttributeWithinSubscriberForEntityType("userName", aTech, ClientValidator.TECH_USER)) != null) {
            errorMsg = "This user name has already been registered by technician "+
                    duplicateUser.fullName()+". Please choose another.";
        }
        /* password */
        else if(MDSUtils.isEmptyOrNullString(aTech.password())) {
            errorMsg = "You must provide a password.";
        }
        /* password confirm */
        else if(MDSUtils.isEmptyOrNullString(aTech.passwordConfirm())) {
            errorMsg = "Please confirm your password.";
        }
        /* password/passwordConfirm need to match */
        else if(!(aTech.password().equals(aTech.passwordConfirm()))) {
            errorMsg = "Password and confirmation did not match. Please re-type.";
        }
        /* client type 2 requires a supervisor */
        else if (aTech.clienttype().clientTypeId().intValue() == 2 && aTech.supervisor() == null) {
            errorMsg = "This technician must have a Supervising Administrator assigned.";
        }

        // Unlike the client path, the tech's user name is always compared against clients,
        // whatever the subscriber's login-attribute preference. userName is known to be non-empty
        // at this point.
        if (errorMsg == null) {
            warningMsg = "";
            /* username provided by the tech is a match of a client user */
            if ((duplicateUser = _userWithDuplicateAttributeWithinSubscriberForEntityType("userName", aTech, ClientValidator.CLIENT_USER)) != null) {
                warningMsg += "Another client ("+duplicateUser.fullName()+") has already registered this user name."+
                              " When using user name as the login attribute, the client will no longer be able to log in."+
                              "<br><br>";
            }
            /* email provided by the tech is a match of a client user */
            if((duplicateUser = _userWithDuplicateAttributeWithinSubscriberForEntityType("email", aTech, ClientValidator.CLIENT_USER)) != null) {
                warningMsg += "Another client (" + duplicateUser.fullName()+") has already registered this e-mail address.<br><br>";
            /* Otherwise check the secondary email too */
            }  else if(!MDSUtils.isEmptyOrNullString(aTech.secondaryEmail())) {
                if((duplicateUser = _userWithDuplicateValueForAttributeWithinSubscriberForEntityType(aTech.secondaryEmail(), "email", aTech, ClientValidator.CLIENT_USER)) != null) {
                    warningMsg += "Another client (" + duplicateUser.fullName()+") has already registered this secondary e-mail address.<br><br>";
                }
            } 
        }

        /* Make email address downcase */
        if(aTech.email() != null)
            aTech.setEmail(aTech.email().toLowerCase());
        
        _logger.debug("Validating tech. Error msg = " + errorMsg + "\nWarning msg = " + warningMsg);
        
        if(!MDSUtils.isEmptyOrNullString(errorMsg)) 
            throw new ClientValidator.ErrorException(errorMsg);
        else 
            if(!MDSUtils.isEmptyOrNullString(warningMsg)) 
                throw new ClientValidator.WarningException(warningMsg);
    }

/*==========================================================================================*/
    /** 
     * Retrieves another existing user of the same subscriber whose <code>attributeName</code>
     * equals <code>value</code>, or <code>null</code> if there is none. Can be either 
     * a client or a tech, depending on the value of <code>entityType</code> (see
     * <code>ClientValidator.TECH_USER</code>). Creates an EditingContext if needed.
     */
    private static HelpdeskUser _userWithDuplicateValueForAttributeWithinSubscriberForEntityType(Object value, String attributeName, HelpdeskUser aUser, int entityType) {
        // The return value is null when no other user of the given type in the same subscriber has
        // this value. Otherwise it is one such user.
        HelpdeskUser duplicateUser = null;
        EOEnterpriseObject existingUserWithAttribute = null;
        EOEnterpriseObject userEO = (EOEnterpriseObject)aUser;
        Subscriber subscriber = (Subscriber)userEO.valueForKey("subscriber");
        NSMutableDictionary bindings = new NSMutableDictionary();
        // The binding key is the attribute name, and every attribute uses the fetch specification
        // named "EmailSearch". The subscriber id binding limits the search to the user's own
        // subscriber.
        bindings.setObjectForKey(value, attributeName);
        bindings.setObjectForKey(subscriber.id(), "subscriberId");
        // A user that is not in an editing context gets a fresh one, so the fetch still works.
        EOEditingContext ec = userEO.editingContext();
        if(ec == null)
            ec = new MDSAutoLockingEditingContext();
        
        boolean isUnique = false;
        // Any entityType other than CLIENT_USER searches the Tech entity.
        String userEntity = (entityType == ClientValidator.CLIENT_USER ? "Client" : "Tech");
        NSArray existingUsersWithAttribute = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, userEntity, "EmailSearch", bindings); 
        
        _logger.debug("Found " + existingUsersWithAttribute.count() + " records in " + userEntity + " for bindings: " + bindings);

        // No match means the value is free.
        if(existingUsersWithAttribute.count() == 0) {
            isUnique = true;
        } else if(existingUsersWithAttribute.count() == 1) {
            existingUserWithAttribute = (EOEnterpriseObject)existingUsersWithAttribute.objectAtIndex(0);
            if(ec.globalIDForObject(existingUserWithAttribute) == ec.globalIDForObject(userEO)) {
                isUnique = true;
            } else {
                isUnique = false;
                duplicateUser = (HelpdeskUser)existingUserWithAttribute;
            }
        } else {
            // With several matches, the first one that is not the user being validated is
            // returned.
            isUnique = false;
            Enumeration enumeration = existingUsersWithAttribute.objectEnumerator();
            while(enumeration.hasMoreElements()) {
                existingUserWithAttribute = (EOEnterpriseObject)enumeration.nextElement();
                if(ec.globalIDForObject(existingUserWithAttribute) != ec.globalIDForObject(userEO)) {
                    duplicateUser = (HelpdeskUser)existingUserWithAttribute;
                    break;
                }
            }
        }
        
        _logger.debug("Looked for another user in '" + userEntity + "' with " + attributeName + " = " + userEO.valueForKey(attributeName));
        _logger.debug("Returning isUnique = " + isUnique + ", duplicateUser = " + duplicateUser);

        // With several matches that all map to the user's own global id, no duplicate is found and
        // isUnique stays false, so this exception is thrown.
        if(!isUnique && duplicateUser == null)
            throw new IllegalStateException("INTERNAL ERROR: Found duplicate user but could not retrieve the record.");
    
        return duplicateUser;
    }

/*==========================================================================================*/
    /** 
     * Retrieves an existing user with the same value for <code>attributeName</code> as the 
     * <code>aUser</code> HelpdeskUser subclass instance passed as parameter. Can be either 
     * a client or a tech, depending on the value of <code>entityType</code> (see
     * <code>ClientValidator.TECH_USER</code>). Creates an EditingContext if needed.
     */
    private static HelpdeskUser _userWithDuplicateAttributeWithinSubscriberForEntityType(String attributeName, HelpdeskUser aUser, int entityType) {
        // The value is read from the user through key-value coding, so it is the current, possibly
        // unsaved, value of the attribute.
        return _userWithDuplicateValueForAttributeWithinSubscriberForEntityType(((EOEnterpriseObject)aUser).valueForKey(attributeName), attributeName, aUser, entityType);
    }

/*==========================================================================================*/
    /** 
     * Determines whether the user's <code>attributeName</code> is unique within the
     * current subscriber among clients or techs, depending on the value of 
     * <code>entityType</code> (see <code>ClientValidator.TECH_USER</code>).
     * The user being validated is not counted as a duplicate of itself.
     */
    private static boolean _attributeOfUserIsUniqueWithinSubscriberForEntityType(String attributeName, HelpdeskUser aUser, int entityType) {
        HelpdeskUser duplicateUser = _userWithDuplicateAttributeWithinSubscriberForEntityType(attributeName, aUser, entityType);
        return (duplicateUser == null);
    }

/*==========================================================================================*/
    /** 
     * Determines whether <code>value</code> for <code>attributeName</code> is unique within
     * the current subscriber among clients or techs, depending on the value of 
     * <code>entityType</code> (see <code>ClientValidator.TECH_USER</code>).
     * The user being validated is not counted as a duplicate of itself.
     */
    private static boolean _valueForAttributeOfUserIsUniqueWithinSubscriberForEntityType(Object value, String attributeName, HelpdeskUser aUser, int entityType) {
        HelpdeskUser duplicateUser = _userWithDuplicateValueForAttributeWithinSubscriberForEntityType(value, attributeName, aUser, entityType);
        return (duplicateUser == null);
    }

/*==========================================================================================*/
    /**
     * @return Class with the given name if it is found, otherwise it throws a
     * NoClassDefFoundError.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
