/*
 * Backs a self-registration page that fills in a new Client, validates it and saves it through the
 * component's editing context. The preference, client permission and translation lookups are
 * fetched from the session on first use and cached, and takeValuesFromRequest clears them so each
 * request reads them again. setDefaultAction is a one-shot initializer that copies the password
 * into the confirmation field and loads rooms for the client's location. insertClient runs
 * required-field checks, user validation, an optional email-domain check and the password match,
 * then saves, logs the client in and hands off to the ClientTools page with a status message;
 * cancelNewAccount reverts the editing context and goes to Main.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MessageDisplayer;
import com.bravelin.whd.Client;
import com.bravelin.whd.ClientPermission;
import com.bravelin.whd.ClientValidator;
import com.bravelin.whd.Department;
import com.bravelin.whd.Location;
import com.bravelin.whd.Permission;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Room;
import com.bravelin.whd.Session;
import com.bravelin.whd.util.EmailDomainFilter;
import com.bravelin.whd.util.EmailMessages;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WORequest;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;

import org.apache.log4j.Logger;

public class NewAccount extends DetailComponent {

    protected static Logger _logger = LoggerUtils.getLogger(NewAccount.class);
    
    public boolean defaultAction;
    public Client aClient;
    public String callBackAction;
    public Location aLocation;
    public WODisplayGroup roomDG;
    public Room aRoom;
    public String passwordConfirm;
    public Department aDepartment;
    /**
     * Read once when the component is built, unlike preference(), which is read again after each
     * takeValuesFromRequest; insertClient and charset read this field.
     */
    public Preference aPreference
        = ((Session) session()).aPreference();
    /**
     * Starts empty and stays empty until filterRooms finds a location on the client.
     */
    public NSArray roomArray
        = new NSArray();

    private Preference _preference
        = null;

    private ClientPermission _clientPermission;

    public Preference preference() {
        if (_preference == null) {
            _preference
                = ((Session) session()).aPreference();
        }
        return _preference;
    }

    /**
     * Derived from preference(); both caches are cleared together, so a new preference also yields
     * a new permission object.
     */
    public ClientPermission clientPermission() {
        if (_clientPermission == null) {
            _clientPermission
                = preference().clientPermission();
        }
        return _clientPermission;
    }

    private NSDictionary _translationDict;
    public NSDictionary translationDict() {
        if (_translationDict == null) {
            _translationDict
                = ((Session) session()).translationDict();
        }
        return _translationDict;
    }

    private NSDictionary _isHiddenDictionary;
    /**
     * Unlike the other caches, this one is not cleared in takeValuesFromRequest, so it keeps the
     * permission state from its first call for as long as the component lives.
     */
    public NSDictionary isHiddenDictionary() {
        if (_isHiddenDictionary == null) {
            boolean hideNoAttributes = false;
            _isHiddenDictionary
                = clientPermission().generateIsHiddenDictionary(hideNoAttributes);
        }
        return _isHiddenDictionary;
    }

    public NewAccount(WOContext context) {
        super(context);
    }

	/**
	 * The caches are cleared after super has pushed form values into bindings, so reads later in
	 * this request's action and render phases go back to the session.
	 */
	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {

		super.takeValuesFromRequest(aRequest, aContext);

		_preference
            = null;

        _clientPermission
            = null;

		_translationDict
			= null;

	}

    public boolean defaultAction() {
        return defaultAction;
    }

    /**
     * A true value runs the initialization once, then resets the flag through a call with false,
     * which skips the block. aClient must already be set, because its password and location are
     * read.
     */
    public void setDefaultAction(boolean newDefaultAction) {
        defaultAction = newDefaultAction;
        if (defaultAction) {
            setPasswordConfirm(aClient.password());
            filterRooms();
            setDefaultAction(false);
        }
    }

    public Client aClient() {
        return aClient;
    }

    public void setAClient(Client newAClient) {
        aClient = newAClient;
    }

    public String callBackAction() {
        return callBackAction;
    }

    public void setCallBackAction(String newCallBackAction) {
        callBackAction = newCallBackAction;
    }

    public Location aLocation() {
        return aLocation;
    }

    public void setALocation(Location newALocation) {
        aLocation = newALocation;
    }

    /**
     * When the client has no location, roomArray is left as it was, so a previously loaded room
     * list stays in place.
     */
    public void filterRooms() {
        if (aClient.location() != null) {
            roomArray = aClient.location().sortedRooms();
        }
    }

    public Room aRoom() {
        return aRoom;
    }

    public void setARoom(Room newARoom) {
        this.aRoom = newARoom;
    }

    public String passwordConfirm() {
        return this.passwordConfirm;
    }

    public void setPasswordConfirm(String newPasswordConfirm) {
        this.passwordConfirm = newPasswordConfirm;
    }

    /**
     * Returning null re-renders the current page.
     */
    public WOComponent hideMessageBox() {
        setShowMessage(false);
        return null;
    }

    public WOComponent applyRoomFilter() {
        filterRooms();
        return null;
    }

    public WOComponent insertClient() {

        ClientPermission clientPermission = aPreference.clientPermission();

        // Each failed check shows its message at level 3 and returns null, so the page re-renders
        // with the values already entered.
        try {
            clientPermission.validateRequiredFields(aClient(), aClient(), translationDict());
        } catch (Permission.RequiredAttributeNotProvidedException e) {
            displayMessage(e.getMessage(), 3, false);
            return null;
        }

        try {
            ClientValidator.validateUser(aClient(), ((Session) session()).translationDict());
        } catch (Exception e) {
            displayMessage(e.getMessage(), 3, false);
            return null;
        }

        // The domain check runs only in the location-match self-enrolment mode. An unrecognized
        // domain stops creation, while a recognized domain with no matching location keeps
        // whatever location the client chose.
        if (Preference.SELF_ENROLL_ENABLED_IF_LOC_MATCH.equals(aPreference.selfEnroll())) {
            _logger.debug("Checking whether " + aClient.email() + " has a recognized domain...");
            if (!EmailDomainFilter.isRecognizedDomain(aClient.email(), aPreference, false)) {
                _logger.debug("  Not a recognized domain.");
                String msg = (String) translationDict().objectForKey("na.msg.unauthorizedDomain");
                displayMessage(msg, 3, false);
                return null;
            } else {
                _logger.debug("Domain is recognized. Looking for matching location...");
                Location matchingLocation = EmailDomainFilter.locationForEmailAddress(ec(), aClient.email(), aPreference);
                if (matchingLocation != null) {
                    _logger.debug("  Found location '" + matchingLocation.locationName() + "'");
                    aClient.setLocation(matchingLocation);
                } else {
                    _logger.debug("  No matching location found.");
                }
            }
        }

        // Both values must be non-null, otherwise the passwordEmpty message is shown; an empty
        // string still passes this test.
        if ((aClient.password() != null) && (passwordConfirm() != null)) {
            if (!aClient.password().equals(passwordConfirm())) {
                String msg = (String) translationDict().objectForKey("profile.msg.passwordMismatch");
                displayMessage(msg, 3, false);
                return null;
            }
            try {
                // Saving commits everything pending in the editing context, including the new
                // client. On failure the exception text fills placeholder 1 of the translated
                // message.
                ec().saveChanges();
            } catch (Exception ex) {
                _logger.error("Problem inserting new client " + ex);
                String msg = (String) translationDict().objectForKey("na.msg.unknownAcctCreationProb");
                msg = LocalizationUtils.replaceVar(msg, 1, ex.toString());
                displayMessage(msg, 3, false);
                return null;
            }
            ((Session) session()).setCurrentUser(aClient);
            MessageDisplayer clientTools
                = (MessageDisplayer) pageWithName("ClientTools");
            // Email and a message on ClientTools are produced only when emailOnAccountCreation
            // equals 1. Any message showing on this page is put first; for example, with "Saved."
            // showing, the result is "Saved. " followed by the success text with the email in
            // placeholder 1.
            if (new Integer (1).equals(aPreference.emailOnAccountCreation())) {
                try {
                    EmailMessages.sendNewClientMessageIfEnabled(aPreference, aClient, translationDict());
                    String msg = "";
                    if (showMessage()) {
                        msg += message() + " ";
                    }
                    msg += (String) translationDict().objectForKey("na.msg.successfulAcctCreation");
                    msg = LocalizationUtils.replaceVar(msg, 1, aClient.email());
                    clientTools.displayMessage(msg, 1, true);
                } catch (Exception e) {
                    String msg = "";
                    if (showMessage()) {
                        msg += message() + " ";
                    }
                    msg += (String) translationDict().objectForKey("na.msg.acctCreatedButNoEmail");
                    msg = LocalizationUtils.replaceVar(msg, 1, aClient.email());
                    msg = LocalizationUtils.replaceVar(msg, 2, e.toString());
                    clientTools.displayMessage(msg, 1, true);
                }
            }
            return (WOComponent) clientTools;
        } else {
            String msg = (String) translationDict().objectForKey("na.msg.passwordEmpty");
            displayMessage(msg, 3, false);
            return null;
        }
    }

    /**
     * Returns the Client that the EmailSearch fetch specification yields for the email binding, or
     * null if the fetch throws, because the exception is ignored.
     */
    public Client checkForDuplicateEmail(String aEmail) {

        Client checkClient = null;

        try {
            checkClient
                = (Client) MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(
                                 ec(),
                                 "Client",
                                 "EmailSearch",
                                 new NSDictionary(aEmail, "email"));
        } catch (Exception ex) {
            ;
        }

        return checkClient;
    }


    /**
     * Reverting drops the unsaved client and any other pending changes in the editing context
     * before Main is shown.
     */
    public Main cancelNewAccount() {
        Main nextPage
            = (Main) pageWithName("Main");
        ec().revert();
        return nextPage;
    }

    /**
     * For a new record (isNew, inherited), name, email and user name are never hidden. Otherwise
     * each field is hidden when its permission equals Permission.HIDE. Phone, phone2, location,
     * room, department and password have no isNew exception.
     */
    public boolean hideName() {
        if (isNew) {
            return false;
        }
        return clientPermission().name().equals(Permission.HIDE);
    }

    public boolean hideEmail() {
        if (isNew) {
            return false;
        }
        return clientPermission().email().equals(Permission.HIDE);
    }

    public boolean hidePhone() {
        return clientPermission().phone().equals(Permission.HIDE);
    }

    public boolean hidePhone2() {
        return clientPermission().phone2().equals(Permission.HIDE);
    }

    public boolean hideLocation() {
        return clientPermission().location().equals(Permission.HIDE);
    }

    public boolean hideRoom() {
        return clientPermission().room().equals(Permission.HIDE);
    }

    public boolean hideDepartment() {
        return clientPermission().department().equals(Permission.HIDE);
    }

    public boolean hideUserName() {
        if (isNew) {
            return false;
        }
        return clientPermission().userName().equals(Permission.HIDE);
    }

    public boolean hidePassword() {
        return clientPermission().password().equals(Permission.HIDE);
    }

    /**
     * True when the preference's login attribute equals LOGIN_ATTRIBUTE_USER_NAME, compared as an
     * Integer.
     */
    public boolean userNameRequired() {
        return new Integer(Preference.LOGIN_ATTRIBUTE_USER_NAME).equals(preference().loginAttribute());
    }

    /**
     * Returns UTF-8 when the session has no preference; otherwise it returns the charset of the
     * aPreference field captured at construction.
     */
    public String charset() {
        String charset
            = "UTF-8";
        if (((Session) session()).aPreference() != null) {
            charset
                = aPreference.charset();
        }
        return charset;
    }

}
