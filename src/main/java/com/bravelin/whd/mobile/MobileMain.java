/*
 * Mobile login page. It authenticates a user from cookies or from the login and password fields,
 * sets up the session, and returns MobileHome on success. authenticate is the form action: it
 * marks the call as coming from the form, delegates to authenticateForResponse, and then clears
 * the cookies the preference does not allow. Each failure shows a message, returns null so the
 * login page stays, and leaves state that bodyOnLoad uses to choose which field gets focus.
 */
package com.bravelin.whd.mobile;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.MessageDisplayer;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.Client;
import com.bravelin.whd.DateFormat;
import com.bravelin.whd.HelpDeskLicense;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.bravelin.whd.daemon.DaemonDBManager;
import com.bravelin.whd.ui.CookieAuthenticator;
import com.bravelin.whd.ui.Main;
import com.bravelin.whd.util.UserAuthenticator;
import com.bravelin.whd.util.UserAuthenticator.AuthenticationException;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSDictionary;

import org.apache.log4j.Logger;

public class MobileMain extends WOComponent implements MessageDisplayer {
    protected static Logger _logger = LoggerUtils.getLogger(Main.class);
    
    public String loginId, password;
    public boolean demoOver, selfEnroll;
    public String licenseName, licenseKey, dialogMessage;
    /**
     * Taken from the session when the component is built; every user lookup and save on this page
     * goes through it.
     */
    public EOEditingContext ec = ((Session)session()).defaultEditingContext();
    public int messageType;
    public boolean showMessage, showButton;
    public Preference aPreference;
    public boolean showSystemProps = false;
    public boolean showForgotPasswordButton = false;
    public String dbConfigCurrentStep =  "1";
    public String dbConfigMessage = ""; // Message to display at beginning of each step
    public boolean showDBConfig = false;
    
    /** Determines whether the user wants to try logging in again with the same password 
     @see #password */
    protected boolean _ignorePassword = false;
    
    public static boolean loggersInitialized = false;
    
    public boolean autoLogin = false;
    public boolean isUsingUserNameForLoginAttribute = false;
    private Number _demoDaysRemaining = null;
    /**
     * Set by field and password failures so that bodyOnLoad moves focus back to the user name.
     */
    protected boolean _authenticationFailed = false;
    /**
     * False until authenticate runs; while false, authenticateForResponse first tries cookie login
     * and does not show field errors.
     */
    protected boolean _authenticatedInInvokeMethodPhase = false;
    
    public String message = null;
    
    private boolean isValidConnection = false;
    
    public MobileMain(WOContext aContext) {
        super(aContext);    
    }
    
    /**
     * Runs at the start of each request cycle, refreshing the database check and clearing the
     * previous message.
     */
    public void awake() {
        DaemonDBManager dbManager = new DaemonDBManager();
        isValidConnection = dbManager.isOkayToUseDatabase();

        message = null;
    }
    
    public boolean isValidConnection() {
        return this.isValidConnection;
    }
    
    /**
     * Focuses the user name when it is empty, then the password when that is empty, and when both
     * are filled it picks one by whether the last attempt failed. For example, loginId "x" with no
     * password gives "password".
     */
    public String bodyOnLoad() {
        String focusField;

        if (MDSUtils.isEmptyOrNullString(loginId)) {
            focusField = "userName";
        } else if (MDSUtils.isEmptyOrNullString(password)) {
            focusField = "password";
        } else { // Entry was invalid
            focusField = _authenticationFailed ? "userName" : "password";
        }

        return "window.document.loginForm." + focusField + ".focus(); window.document.loginForm." + focusField + ".select()";

    }
    
    public WOComponent authenticate() {
        // Set before delegating, so cookie login is skipped and field errors are shown as
        // messages.
        _authenticatedInInvokeMethodPhase = true;
        _logger.debug("In authenticate()...");
        WOComponent returnComponent = authenticateForResponse(context().response());
        
        // The login ID cookie is cleared when there is no preference or it disallows that cookie,
        // and the password cookie is always cleared. Both go on the returned page's response, or
        // on the current response when login failed.
        if (!autoLogin) {
            // Clear login ID cookie if appropriate
            WOResponse returnResponse = (returnComponent == null) ? context().response() : returnComponent.context().response();
            
            if ((aPreference == null) || !aPreference.allowLoginIdCookieBoolean()) {
                _logger.debug("Main.authenticate(): Clearing login ID cookie. aPreference "+((aPreference == null) ? "==" : "!=")+" null");                
                CookieAuthenticator.clearLoginIdCookie(returnResponse);
            }
            
            // ...and password cookies
            CookieAuthenticator.clearPasswordCookie(returnResponse);
        }
        
        return returnComponent;
    }
    
    public WOComponent authenticateForResponse(WOResponse aResponse) {
        HelpdeskUser aUser = null;
        boolean ignoreClientPassword = AppProperties.ignoreClientPassword();
        // Starts as the subscriber ID the session got from a direct action; it is replaced by the
        // user's own ID before any cookie is written.
        Number subscriberId =  ((Session)session()).subscriberIdFromDirectAction;
        boolean gotUserFromCookies = false;
        
        // If authenticating for the first time, attempt to get a user from cookies if possible
        if (!_authenticatedInInvokeMethodPhase) {
            // Cookie login is tried only when no preference is loaded or it allows auto-login; a
            // failure is only logged and falls through to the fields.
            if ((aPreference == null) || aPreference.allowAutoLoginBoolean()) {
                try {
                    aUser = CookieAuthenticator.helpdeskUserForCookiesInRequest(ec, context().request(), aPreference, translationDict());
                    gotUserFromCookies = true;
                } catch (AuthenticationException e) {
                    _logger.debug(e);
                }
            }
        }
        
        if (!gotUserFromCookies) {
        
            try {
                UserAuthenticator.validateLoginAndPasswordFields(loginId, password, aPreference, translationDict());
            } catch (AuthenticationException e) {
                _logger.info("authentication exception: "+e.getMessage());
                if (_authenticatedInInvokeMethodPhase) {    // Attempt to authenticate through UI
                    showForgotPasswordButton = true;
                    displayMessage(e.getMessage(), 3, false);
                }
                _ignorePassword = false;
                _authenticationFailed = true;
                return null;
            }
    
            try {
                aUser = UserAuthenticator.helpdeskUserForLoginId(ec, loginId, aPreference, translationDict());
                // Techs always need a valid password; a client's password is checked only when
                // neither the ignoreClientPassword property nor _ignorePassword is set.
                if (!aUser.isClientUser()         // Validate password if the user is not a client...
            || (aUser.isClientUser()            // ...Or if the user IS a client and client passwords are not ignored
            && !ignoreClientPassword
            && !_ignorePassword)
        ) {
                    UserAuthenticator.validatePassword(ec, aUser, password, translationDict());
                }
            } catch (AuthenticationException e) {
                _logger.info("authentication exception: "+e.getMessage());
                showForgotPasswordButton = true;
                displayMessage(e.getMessage(), 3, false);
                _ignorePassword = false;
                _authenticationFailed = true;
                
                return null;
            }   
        }
        
        showForgotPasswordButton = false;
        
        try {
            // Inactive accounts stop here with the check's message, after the forgot-password
            // button has already been hidden.
            UserAuthenticator.verifyIsActiveAccount(aUser, translationDict());
        } catch (AuthenticationException e) {
            _logger.info(e.getMessage());
            displayMessage(e.getMessage(), 3, false);
            return null;
        }
        
        // Clients that pass every check are still turned away on this page.
        if (aUser instanceof Client) { // client login
            displayMessage("Client Login Disabled", 3, false);
            return null;
        }
        subscriberId = aUser.subscriberId();
        
        ((Session)session()).setSubscriber(aUser.subscriber());
        // The preference now comes from the user's subscriber, replacing any preference loaded
        // before login, and is stored on the session.
        aPreference = aUser.subscriber().preference();
        ((Session)session()).setAPreference(aPreference);
        
        HelpDeskLicense lk = null;
        try {
            // Any exception from the license lookup counts as an invalid license; the name and key
            // are shown and login stops.
            lk = HelpDeskLicense.licenseForNameAndKey(aPreference.licenseName(), aPreference.licenseKey());
        } catch (Exception e) {
            _logger.error("Attempt to authenticate having an invalid license: "+aPreference.licenseName()+" "+aPreference.licenseKey());
            displayMessage(
                "We're sorry, the license for this account is invalid. Please contact support@helpdesk-vendor.example for assistance."
                    +"<br><br>Name: "+aPreference.licenseName()
                    +"<br>Key: "+aPreference.licenseKey()
                , 3, false);
            return null;
        }
        
        // Set the auto-login cookie if appropriate
        if (aPreference != null && (aPreference.allowAutoLoginBoolean() || aPreference.allowLoginIdCookieBoolean())) {
            _logger.debug("Main.authenticateForResponse(): setting username cookie to '"+loginId+"'");
            // This cookie goes on the response passed in, while the authentication cookies below
            // go on the returned page's response.
            CookieAuthenticator.setUsernameCookie(aResponse, loginId, subscriberId);
        }
        
        // Session setup, which can save changes, finishes before the home page is created.
        _initSessionForUser(ec, (Session)session(), aUser);
        
        showMessage = false;
        WOComponent returnPage = (MobileHome) pageWithName("MobileHome");
        
        // Set the other authentication cookies (if appropriate) on the result page's response
        if (returnPage.context().response() != null) {
            if ((aPreference != null) && (aPreference.allowAutoLoginBoolean() || aPreference.allowLoginIdCookieBoolean())) {
                _logger.debug("Main.authenticateForResponse(): Setting authentication cookies...");
                CookieAuthenticator.setAuthenticationCookies(returnPage.context().response(), aUser);
            }
        }
        
        return returnPage;
    }
    
    /**
     * Client users never get here, because authenticateForResponse returns for them before calling
     * this.
     */
    private void _initSessionForUser(EOEditingContext ec, Session session, HelpdeskUser aUser) {
        session.setCurrentTech((Tech)aUser);
        session.bindings().setObjectForKey(aUser.subscriberId(), "subscriberId");
        // When the default business zone has no date format, the DateFormat found by its
        // displayString is assigned and saved at once.
        if (session.aPreference().defaultBusinessZone().dateformat() == null) {
            session.aPreference().defaultBusinessZone().setDateformat((DateFormat)EOUtilities.objectMatchingKeyAndValue(ec, "DateFormat", "displayString", "mm/dd/yy"));
            ec.saveChanges();
        }
        
        session.setSessionTimeout();
        // A blank saved login URL is filled from the preference's current login URL and saved.
        if (MDSUtils.isEmptyOrNullString(session.aPreference().savedLoginUrl())) {
            aPreference.setSavedLoginUrl(session.aPreference().loginUrl());
            ec.saveChanges();
        }
    }
    
    private NSDictionary _translationDict;
    
    /**
     * Fetched from the session on first use and cached for the life of this component.
     */
    public NSDictionary translationDict() {
        if (_translationDict == null) {
            _translationDict = ((Session)session()).translationDict();
        }
        return _translationDict;
    }
    
    /**
     * Stores the text and type for the page template and turns showMessage on; every failure on
     * this page passes type 3.
     */
    public void displayMessage(String message, int type, boolean showButton) {
        this.showMessage = true;
        this.dialogMessage = message;
        this.messageType = type;
        showButton = false;
    }
    
    public void clearMessage() {
        this.showMessage = false;
    }
}
