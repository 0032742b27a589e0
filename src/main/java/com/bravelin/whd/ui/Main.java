package com.bravelin.whd.ui;

import com.bravelin.util.Keyboard;
import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSApplication;
import com.bravelin.util.MDSContextExtensions;
import com.bravelin.util.MDSDatabaseConnectionDescriptors;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.MessageDisplayer;
import com.bravelin.util.NetMatcher;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.Client;
import com.bravelin.whd.DatabaseInfo;
import com.bravelin.whd.DateFormat;
import com.bravelin.whd.HelpDeskDBLoader;
import com.bravelin.whd.HelpDeskDataUpdater;
import com.bravelin.whd.HelpDeskLicense;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Location;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.bravelin.whd.util.UserAuthenticator;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;
import com.webobjects.jspservlet.WOServletContext;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class Main extends WOComponent implements com.bravelin.util.MessageDisplayer {
	protected static Logger _logger = LoggerUtils.getLogger(Main.class);

	public String password;
	public boolean demoOver;
	public boolean selfEnroll;
	public String licenseName;
	public String licenseKey;
	public String loginId = null;	//	initialize to null so we can tell when it hasn't been set
	public EOEditingContext ec = ((Session) session()).defaultEditingContext();
	public String dialogMessage;
	public int messageType;
	public boolean showMessage;
	public boolean showButton;
	public Preference aPreference;
	public boolean showSystemProps = false;
	public boolean showForgotPasswordButton = false;
	public String dbConfigCurrentStep = "1";
	public String dbConfigMessage = "";
	public boolean showDBConfig = false;
	private boolean _ignorePassword = false;
	public static boolean loggersInitialized = false;
	public boolean autoLogin = false;
	public boolean isUsingUserNameForLoginAttribute = false;
	public boolean useSecureLogin = false;
	public int securePort = 443;
	public String hostName = null;
	private Number _demoDaysRemaining = null;
	private boolean _authenticationFailed = false;
	private boolean _authenticatedInInvokeMethodPhase = false;
	private boolean _cancelSecureLoginOnly = false;
	
	/**
	 * Public constructor
	 */
	public Main(com.webobjects.appserver.WOContext context) {
		super(context);
		Keyboard.in.pause("Awaking Main...");
		
		if (Boolean.TRUE.equals(((MDSApplication) application()).globalInfo().objectForKey("isDbUpdateInProgress"))) {
			showDBConfig = true;
			dbConfigCurrentStep = "-1";
		} else {
			MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor selectedDescriptor = new MDSDatabaseConnectionDescriptors().currentlySavedDescriptor();

			if (((Application) application()).isDatabaseConnectionValidated()) {
				postDBConnectInit();
			} else if (! MDSDatabaseConnectionDescriptors.isValidDBConnection()) {
				String msg = (String) translationDict().objectForKey("login.msg.no_db_connection");
				msg = LocalizationUtils.replaceVar(msg, 1, selectedDescriptor.databaseDescription());
				dbConfigMessage = msg;
				showDBConfig = true;
				dbConfigCurrentStep = "1";
			} else if (DatabaseInfo.dbIsUpToDate()) {
				//	database is compliant, carry on
				showDBConfig = false;
				postDBConnectInit();
			} else {
				//	load models with prototype replacement so we can gather information on the state of the database
				HelpDeskDBLoader.loadModelsWithPrototypeReplacement();
				if (DatabaseInfo.isUninitializedDatabase()) {
					showDBConfig = true;
					//	uninitialized database, go ahead and initialize it
					dbConfigCurrentStep = "3";
					dbConfigMessage = (String) translationDict().objectForKey("login.msg.initNewDatabase");
					dbConfigMessage =
						LocalizationUtils.replaceVar(
							dbConfigMessage,
							1,
							selectedDescriptor.databaseDescription());
				} else {
					showDBConfig = true;
					//	prevent any save activity
					dbConfigCurrentStep = "-1";
				}
			}
		}
	}

	/**
	* Method to "ignore" the password field during login.
	* @param newIgnorePassword true if the password field is to be ignored.
	*/
	public void setIgnorePassword(boolean newIgnorePassword) {
		_ignorePassword = newIgnorePassword;
	}

	public boolean isClockSet() {
		return AppProperties.isClockAfterShipDate();
	}

	private void _setSecureLoginOnlyCancellationForRequest(WORequest request) {
		if (request != null) {
			//	Cancel-secure-login value coming from Client Main page password change form
			if ("0".equals(request.stringFormValueForKey("slogin")))
				_cancelSecureLoginOnly = true;

			//	...but secure login will also be cancelled (from Client Main page) if a password change was not "successful"
			if ("1".equals(request.stringFormValueForKey("slogin")))
				_cancelSecureLoginOnly = false;
		}

	}

	// gets username previously authenticated by HTTP server, or null if not logged in
	private String getSsoUsername() {
		String username = null;

		_logger.error("Main.authenticateForResponse(): context = " + context().getClass().getName());
		//	log header names only, the values may carry credentials
		_logger.info("request headers = " + context().request().headerKeys());

		if (context() instanceof WOServletContext) {
			WOServletContext wosc = (WOServletContext) context();
			HttpServletRequest servletRequest = wosc.httpServletRequest();
			String ssoUsername = servletRequest.getRemoteUser();
			_logger.debug("Main.authenticateForResponse(): ssoUsername = " + ssoUsername);
			if (!MDSUtils.isEmptyOrNullString(ssoUsername)) {
				username = ssoUsername;
			}
		}

		return username;
	}

	public void appendToResponse(WOResponse response, WOContext context) {

		boolean gotUserFromCookies = false;

		((Session) session()).setTranslationDictionary(LocalizationUtils.translationDictionaryForRequest(context.request()));
		
		//	be sure to handle case where secure login was turned on and then a new password was entered from the password reset page or form
		_setSecureLoginOnlyCancellationForRequest(context.request());		
		_logger.debug("authenticatedInInvokeMethodPhase = " + _authenticatedInInvokeMethodPhase);
		_logger.debug("autoLogin = " + autoLogin);

		if (! AppProperties.isHosted() && this.aPreference != null && MDSUtils.isEmptyOrNullString(this.aPreference.licenseKey())) {
			//	in trial mode, show trial period days remaining
			_demoDaysRemaining = new Integer(aPreference.demoDaysRemaining());
			if (_demoDaysRemaining.intValue() <= 0) {
				_logger.error("Demo period has expired. Please contact support@vendor.example to purchase a license.");
				showDBConfig = true;
				dbConfigCurrentStep = "-1";
			}
		} else
			_demoDaysRemaining = null;

		//	don't process cookies if logging in here
		if (! _authenticatedInInvokeMethodPhase) {
			_logger.debug("In Main.appendToResponse()...");
			HelpdeskUser aUser = null;
		
			showForgotPasswordButton = false;
			if (this.aPreference != null) {
				isUsingUserNameForLoginAttribute = new Integer(Preference.LOGIN_ATTRIBUTE_USER_NAME).equals(aPreference.loginAttribute());
				if (! _cancelSecureLoginOnly) {
					useSecureLogin = aPreference.useHttpsForLoginOnly() || aPreference.useHttpsAlways();
					securePort = aPreference.hostPortSsl().intValue();
					hostName = aPreference.hostAddressForLoginPage();
				}
			}
			_logger.info("using UserName: " + isUsingUserNameForLoginAttribute);
			_logger.info("using secure login: " + useSecureLogin);

		//	don't perform cookie-based authentication if an error has occurred during the initial login process
			if (! showDBConfig && this.aPreference != null) {
				if (this.aPreference.allowLoginIdCookieBoolean()) {
					_logger.debug("Checking for cookie login...");
					if (this.loginId == null) {
						loginId = CookieAuthenticator.usernameFromCookie(context.request());
						_logger.debug("Got login '" + loginId + "' from cookie.");
						if (loginId == null)
							loginId = "";
					}
				}

				if (this.aPreference.allowAutoLoginBoolean() || getSsoUsername() != null) {
					WOComponent nextPage = authenticateForResponse(response);
					if (nextPage != null) {
						gotUserFromCookies = true;
						WOResponse nextPageResponse = nextPage.generateResponse();
						//	Copy the contents of the next page to the current response (Main). This prevents a second download and data
						//	transmission but unfortunately retains the URL of this page in the browser location window.
						response.appendContentString(nextPageResponse.contentString());

						//	make sure to copy the refresh header from page for login-cookie-based session refresh to work
						String refreshHeader = nextPageResponse.headerForKey("Refresh");
						if (refreshHeader != null)
							response.setHeader(refreshHeader, "Refresh");
					}
				}
			}
		}
		if (! gotUserFromCookies) {
			//	check for direct action response to build page for given subscriberId
			if (((Session) session()).subscriberIdFromDirectAction == null) {
				((Session) session()).subscriberIdFromDirectAction = CookieAuthenticator.subscriberIdFromCookie(context.request());
				_logger.debug("Got subscriberId " + ((Session) session()).subscriberIdFromDirectAction + " from cookie.");
			}

			super.appendToResponse(response, context);
		}

		//	reset flag for next pass (after cancelling login)
		_authenticatedInInvokeMethodPhase = false;
	}

	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		_authenticationFailed = false;
		super.takeValuesFromRequest(aRequest, aContext);

		//	force reload from session!
		_translationDict = null;
	}

	private NSDictionary _translationDict;
	public NSDictionary translationDict() {
		if (_translationDict == null) {
			_translationDict = ((Session) session()).translationDict();
		}
		return _translationDict;
	}

	/**
	 * Sets the focus to the password field or the username
	 * field. If the username and password have both been 
	 * passed to the form (but authentication failed) the 
	 * username field gets the focus.
	 * @return
	 */
	public String bodyOnLoad() {
		//	set the focus to the password field or user name
		String focusField;

		if (! showDBConfig) {
			if (MDSUtils.isEmptyOrNullString(loginId))
				focusField = "userName";
			else if (MDSUtils.isEmptyOrNullString(password))
				focusField = "password";
			else
				focusField = (_authenticationFailed ? "userName" : "password");

			return "window.document.loginForm." + focusField + ".focus(); window.document.loginForm." + focusField + ".select()";
		}
		return "";
	}

	public void postDBConnectInit() {

		_logger.info("In postDBConnectInit...");
		showMessage = false;
		selfEnroll = false;

		Keyboard.in.pause("About to flush database caches...");

		Keyboard.in.pause("About to perform startup update...");

		//	update at startup
		new HelpDeskDataUpdater().updateAtEachStartup();

		if (! AppProperties.isHosted()) {

			if (! AppProperties.isClockAfterShipDate()) {
				_logger.error("Clock needs to be updated to correct time.");
				showDBConfig = true;
				dbConfigCurrentStep = "-1";
				return;
			}

			HelpDeskLicense lk = null;

			//	at system startup make sure we have a valid license
			try {
				_logger.info("Checking license for expiration...");
				lk = DatabaseInfo.licenseKeyObject(null);
				_logger.info("License key is: " + lk);

				//	can't proceed if license is expired
				if (lk.isExpired()) {
					throw new Exception("License has expired.");
				}
				_logger.info("License is valid.");
			} catch (Exception e) {
				_logger.error("Invalid license: " + e);
				showDBConfig = true;
				dbConfigCurrentStep = "-1";
				return;
			}

			NSDictionary bindings = new NSDictionary(new Integer(1), "subscriberId");
			EOFetchSpecification prefSpec = EOFetchSpecification.fetchSpecificationNamed("Preference", "Preference");
			prefSpec = prefSpec.fetchSpecificationWithQualifierBindings(bindings);
			prefSpec.setRefreshesRefetchedObjects(true);
			NSArray prefArray = ec.objectsWithFetchSpecification(prefSpec);
			aPreference = (Preference) prefArray.objectAtIndex(0);
			((Session) session()).setAPreference(aPreference);

			//	set session's subscriber for non-hosted system
			((Session) session()).setSubscriber(aPreference.subscriber());

			//	limit the number of techs if the license does
			if (lk.numTechs() != 0) {
				((Session) session()).setThings(lk.numTechs());
				((Session) session()).setLimited(true);
			} else {
				((Session) session()).setLimited(false);
			}

			selfEnroll = ! (Preference.SELF_ENROLL_DISABLED.equals(aPreference.selfEnroll()));
			showForgotPasswordButton = true;
		} else {
			_isRedirectNeeded = false;
			//	For hosted version, fetch the preference object of the subscriber whose id was passed
			//	to the direct action, so the login page shows that subscriber's preferences.
			aPreference = null;
			Integer subscriberIdFromDirectAction = ((Session) session()).subscriberIdFromDirectAction;
			if (subscriberIdFromDirectAction != null) {
				NSDictionary bindings = new NSDictionary(subscriberIdFromDirectAction, "subscriberId");
				try {
					EOFetchSpecification prefSpec = EOFetchSpecification.fetchSpecificationNamed("Preference", "Preference");
					prefSpec = prefSpec.fetchSpecificationWithQualifierBindings(bindings);
					prefSpec.setRefreshesRefetchedObjects(true);
					NSArray prefArray = ec.objectsWithFetchSpecification(prefSpec);
					if (prefArray.count() == 0)
						throw new NoPrefFoundException();
					aPreference = (Preference) prefArray.objectAtIndex(0);

					((Session) session()).setAPreference(aPreference);

					//	set session's subscriber for hosted system
					((Session) session()).setSubscriber(aPreference.subscriber());

					//	redirect to https if the request came in on port 80
					if (Preference.USE_HTTPS_ALWAYS.equals(aPreference.useHttps()) && "80".equals(_requestPort())) {
						_isRedirectNeeded = true;
					}

					selfEnroll = ! (Preference.SELF_ENROLL_DISABLED.equals(aPreference.selfEnroll()));
				} catch (NoPrefFoundException e) {
					_logger.error(
						"Unable to get preference object for subscriberId passed to direct action ("
							+ subscriberIdFromDirectAction
							+ "): "
							+ e);
				}
			}
		}

		if (!loggersInitialized) {
			//	set the default logger levels once
			LoggerUtils.setDefaultLoggerLevelForLoggers(ec);
			ec.saveChanges();
			loggersInitialized = true;
		}

		//	be sure to handle case where secure login was turned on and then a new password was entered from the password reset page or form
		_setSecureLoginOnlyCancellationForRequest(context().request());		
	}

	private void _initSessionForUser(EOEditingContext ec, Session session, HelpdeskUser aUser) {
		if (aUser instanceof Client) {
			session.setCurrentUser(aUser);

			//	decide if they should see a new message or not
			if (session.clientMessagesViewed()
				|| session.subscriber().clientMessages().count() == 0
				|| (session.currentClient().lastActivity() != null
				&& session.currentClient().lastActivity().getTime()
					>= session.subscriber().mostRecentClientMessageDate().getTime())) {
				session.setClientMessagesViewed(true);
			} else {
				session.setClientMessagesViewed(false);
			}

			//	update last activity date
			session.currentClient().setLastActivity(new NSTimestamp());
			ec.saveChanges();
		} else if (aUser instanceof Tech) {
			session.setCurrentTech((Tech) aUser);
		}
		session.bindings().setObjectForKey(aUser.subscriberId(), "subscriberId");
		if (session.aPreference().defaultBusinessZone().dateformat() == null) {
			session.aPreference().defaultBusinessZone().setDateformat(
				(DateFormat) EOUtilities.objectMatchingKeyAndValue(ec, "DateFormat", "displayString", "mm/dd/yy"));
			ec.saveChanges();
		}

		//	apply the session timeout
		session.setSessionTimeout();

		if (MDSUtils.isEmptyOrNullString(session.aPreference().savedLoginUrl())) {
			aPreference.setSavedLoginUrl(session.aPreference().loginUrl());
			ec.saveChanges();
		}

	}

	public WOComponent authenticate() {

		//	set flag so initial response generation (appendToResponse) does NOT attempt to reauthenticate on error,
		//	causing another error!
		_authenticatedInInvokeMethodPhase = true;

		_logger.debug("In authenticate()...");

		WOComponent returnComponent = authenticateForResponse(context().response());

		//	process normal authentication here
		if (! autoLogin) {
			//	Delete login-id and password cookies ONLY when login explicitly attempted.
			WOResponse returnResponse;

			if (returnComponent == null) {
				returnResponse = context().response();
			} else {
				returnResponse = returnComponent.context().response();
			}
			//	if aPreference is null, no way to test allowLoginIdCookie
			if (aPreference == null || ! aPreference.allowLoginIdCookieBoolean()) {
				_logger.debug(
					"Main.authenticate(): Clearing login ID cookie. aPreference "
						+ (aPreference == null ? "==" : "!=")
						+ " null");
				CookieAuthenticator.clearLoginIdCookie(returnResponse);
			}
			CookieAuthenticator.clearPasswordCookie(returnResponse);
		}

		return returnComponent;
	}

	/**
	 * 
	 * @param aResponse
	 * @return
	 */
	public WOComponent authenticateForResponse(WOResponse aResponse) {
		_logger.debug("In Main.authenticateForResponse()...");
		//	be sure to handle case where secure login was turned on and then a new password was entered from the password reset page or form
		_setSecureLoginOnlyCancellationForRequest(context().request());
		HelpdeskUser aUser = null;

		showForgotPasswordButton = false;
		boolean ignoreClientPassword = AppProperties.ignoreClientPassword();
		boolean isSsoAuthenticated = false;

		String ssoUsername = getSsoUsername();
		if (! MDSUtils.isEmptyOrNullString(ssoUsername)) {
			loginId = ssoUsername;
			isSsoAuthenticated = true;
		}

		Number subscriberId = ((Session) session()).subscriberIdFromDirectAction;

		boolean gotUserFromCookies = false;

		//	first try cookies unless this was initiated by the login button
		if (!isSsoAuthenticated && !_authenticatedInInvokeMethodPhase && (aPreference == null || aPreference.allowAutoLoginBoolean())) {
			try {
				aUser = CookieAuthenticator.helpdeskUserForCookiesInRequest(ec, context().request(), aPreference, translationDict());
				gotUserFromCookies = true;
			} catch (UserAuthenticator.AuthenticationException e) {
				_logger.debug(e);
			}
		}

		if (!gotUserFromCookies) {
			//	validate login id and password entries

			if (!isSsoAuthenticated) {
				try {
					UserAuthenticator.validateLoginAndPasswordFields(loginId, password, aPreference, translationDict());
				} catch (UserAuthenticator.AuthenticationException e) {
					_logger.info("authentication exception: " + e.getMessage());

					//	don't allow repeated infinite loop between browser and this method!
					if (_authenticatedInInvokeMethodPhase) {
						showForgotPasswordButton = true;
						displayMessage(e.getMessage(), 3, false);
					}

					_ignorePassword = false;
					_authenticationFailed = true;
					return null;
				}
			}
			//	all tests passed, get the user
			try {
				aUser = UserAuthenticator.helpdeskUserForLoginId(ec, loginId, aPreference, translationDict());

				//	Client users skip password validation when client passwords
				//	or the password field are ignored.
				if (!isSsoAuthenticated
					&& (!aUser.isClientUser()
						|| (aUser.isClientUser() && !(ignoreClientPassword || _ignorePassword)))) {
					UserAuthenticator.validatePassword(ec, aUser, password, translationDict());
				}
			} catch (UserAuthenticator.AuthenticationException e) {
				//	if this exception was thrown, the username or password was not recognized, so display message and return
				_logger.info("authentication exception: " + e.getMessage());
				showForgotPasswordButton = true;
				displayMessage(e.getMessage(), 3, false);
				_ignorePassword = false;
				_authenticationFailed = true;
				return null;
			}
		}

		//	reset
		showForgotPasswordButton = false;

		//	verify user is active
		try {
			UserAuthenticator.verifyIsActiveAccount(aUser, translationDict());
		} catch (UserAuthenticator.AuthenticationException e) {
			_logger.info(e.getMessage());
			displayMessage(e.getMessage(), 3, false);
			return null;
		}

		subscriberId = aUser.subscriberId();

		((Session) session()).setSubscriber(aUser.subscriber());
		aPreference = aUser.subscriber().preference();
		((Session) session()).setAPreference(aPreference);

		//	ensure client login is enabled if user is Client
		if (aUser instanceof Client) {
			Location clientLocation = ((Client) aUser).location();
			if (clientLocation != null) {
				if (new Integer(0).equals(clientLocation.clientLoginEnabled())) {
					displayMessage("Client login is currently disabled for your location.", 3, false);
					return null;
				}
			} else {
				if (new Integer(0).equals(aPreference.clientLoginEnabled())) {
					displayMessage("Client login is currently disabled.", 3, false);
					return null;
				}
			}
		}

		//	first verify credentials on license file and set number of techs
		HelpDeskLicense lk = null;

		try {
			lk = HelpDeskLicense.licenseForNameAndKey(aPreference.licenseName(), aPreference.licenseKey());
		} catch (Exception e) {
			_logger.error("Attempt to authenticate having an invalid license: " + aPreference.licenseName());
			displayMessage(
				"We're sorry, the license for this account is invalid. Please contact support@vendor.example for assistance."
					+ "<br><br>Name: "
					+ aPreference.licenseName()
					+ "<br>Key: "
					+ aPreference.licenseKey(),
				3,
				false);
			return null;
		}

		//	limit the number of techs if the license does
		if (lk.numTechs() != 0) {
			((Session) session()).setThings(lk.numTechs());
			((Session) session()).setLimited(true);
		} else {
			((Session) session()).setLimited(false);
		}

		//	save login ID?
		if (aPreference != null && (aPreference.allowAutoLoginBoolean() || aPreference.allowLoginIdCookieBoolean())) {
			_logger.debug("Main.authenticateForResponse(): setting username cookie to '" + loginId + "'");
			CookieAuthenticator.setUsernameCookie(aResponse, loginId, subscriberId);
		}

		try {
			UserAuthenticator.validateLicense(
				ec,
				aPreference.licenseName(),
				aPreference.licenseKey(),
				((Session) session()).limited(),
				((Session) session()).things(),
				subscriberId,
				translationDict());
		} catch (UserAuthenticator.LicenseValidationException e) {
			_logger.error(e.getMessage(), e);
			displayMessage(e.getMessage(), 3, false);
			if (!AppProperties.isHosted()) {
				showDBConfig = true;
				dbConfigCurrentStep = e.dbConfigCurrentStep;
				dbConfigMessage = e.getMessage();
			}
			return null;
		}

		//	initialize session
		_initSessionForUser(ec, (Session) session(), aUser);

		//	reset
		showMessage = false;

		//	now allow access to the application
		WOComponent returnPage;
		if (aUser instanceof Tech) {
			_logger.debug("License permits " + lk.numTechs() + " techs.");
			if (lk.numTechs() == 1) {
				//	disallow more than one login at a time
				((Application) application()).setActiveSessionId(context().session().sessionID());
			}

			if (new Integer(1).equals(aPreference.adminHasNeverLoggedIn())) {
				aPreference.setAdminHasNeverLoggedIn(null);
				aPreference.setLoginMessage(null);
				aPreference.setShowLoginMessage(new Integer(0));
			}
			Menubar adminPage = (Menubar) pageWithName("Menubar");
			adminPage.selectedTabIndex = Menubar.HOME_INDEX;

			//	set up to display a specific ticket if so notified
			if (((Session) session()).viewTicketId != null) {
				adminPage.viewSpecificTicket = true;
			}
			returnPage = adminPage;
		} else {
			ClientTools clientTools = (ClientTools) pageWithName("ClientTools");
			//	set up to display a specific ticket if so notified
			if (((Session) session()).viewTicketId != null) {
				clientTools.goHelpHistory();
				_setInitialJobTicketForClient(clientTools);
			}

			//	update locale in persistent store so it can be used next time the client logs in
			Locale currentLocale = LocalizationUtils.getLocaleFromRequest(context().request());
			Client currentClient = ((Session) session()).currentClient();
			if (currentClient != null) {
				currentClient.setLocale(currentLocale);
				ec.saveChanges();
			}
			returnPage = clientTools;
		}

		if ((returnPage.context().response() != null)
			&& (aPreference != null && (aPreference.allowAutoLoginBoolean() || aPreference.allowLoginIdCookieBoolean()))) {

			_logger.debug("Main.authenticateForResponse(): Setting authentication cookies...");
			CookieAuthenticator.setAuthenticationCookies(returnPage.context().response(), aUser);
		}

		//	upon successful login, switch back to non-secure page
		if (aPreference != null && !_cancelSecureLoginOnly && aPreference.useHttpsForLoginOnly() && returnPage.context() instanceof MDSContextExtensions) {
			((MDSContextExtensions) returnPage.context()).forceCompleteURLs(false, aPreference.hostPort().intValue());
		}

		return returnPage;
	}

	private void _setInitialJobTicketForClient(MessageDisplayer clientTools) {
		JobTicket aJobTicket = null;
		Integer viewTicketId = ((Session) session()).viewTicketId;

		boolean foundTicket = false;
		//	set up to display a specific ticket if so notified
		if (viewTicketId != null) {
			try {
				//	fetch a refreshed copy of the ticket
				aJobTicket = JobTicket.refreshedJobTicketForId(ec, viewTicketId);
				foundTicket = true;
			} catch (Exception e) {
				_logger.error("Error while fetching job ticket: " + e, e);
				String msg = (String) translationDict().objectForKey("login.msg.couldNotFindTicket");
				msg = LocalizationUtils.replaceVar(msg, 1, viewTicketId);
				clientTools.displayMessage(msg, 3, false);
				aJobTicket = null;
			}
			if (foundTicket) {
				if (new Integer(1).equals(aJobTicket.deleted())) {
					String msg = (String) translationDict().objectForKey("login.msg.ticketDeleted");
					msg = LocalizationUtils.replaceVar(msg, 1, viewTicketId);
					clientTools.displayMessage(msg, 3, false);
					aJobTicket = null;
				} else {
					//	security checks
					//	Verify ticket open by calling client (or administrative contact for same location/department
					//	if they use a "Tickets by Location/Department" format) before performing any operations.
					Client currentUser = ((Session) session()).currentClient();
					if (!currentUser.equals(aJobTicket.clientReporter())) {
						//	user not ticket originator, see if they are in appropriate administrative contact table
						boolean hasPermissionToView = false;
						if (currentUser.isLocationAdminContact()
							&& currentUser.adminContactLocations().containsObject(aJobTicket.location())) {
							hasPermissionToView = true;
						} else if (
							currentUser.isDepartmentAdminContact()
								&& currentUser.adminContactDepartments().containsObject(aJobTicket.department())) {
							hasPermissionToView = true;
						}
						//	current client user not originator or admin contact
						if (!hasPermissionToView) {
							String msg =
								(String) translationDict().objectForKey("login.msg.ticketBelongsToOtherClient");
							msg = LocalizationUtils.replaceVar(msg, 1, viewTicketId);
							clientTools.displayMessage(msg, 3, false);
							aJobTicket = null;
						}
					}
				}
			}
			//	store either valid object or null
			((Session) session()).viewTicketObject = aJobTicket;

			//	reopen 'closed' tickets on behalf of client if option enabled
			Boolean resolveTicketObj = ((Session) session()).resolveTicket;
			final int ABORT = 1, REOPEN = 2, CLOSE = 3;
			int action = -1;
			if ((aJobTicket != null) && (resolveTicketObj != null)) {

				Preference aPreference = ((Session) session()).aPreference();
				boolean reopenEnabled = new Integer(1).equals(aPreference.ticketReopenEnabled());
				boolean resolveTicket = resolveTicketObj.booleanValue();

				if (aJobTicket.isClosedOrCancelled()) {
					if (resolveTicket) {
						action = CLOSE;
						//	make sure subsequent attempts do not result in a re-close
						((Session) session()).resolveTicket = null;
					} else if (reopenEnabled)
						action = REOPEN;
					else
						action = ABORT;
				} else {
					if (resolveTicket)
						action = CLOSE;
					else
						action = REOPEN;
				}

				//	ticket exists, see if it needs to be reopened or closed
				switch (action) {
					case ABORT :
						{
							//	ticket is already in closed or cancelled status, and it cannot be reopened here
							String msg = (String) translationDict().objectForKey("login.msg.ticketStatusChangeAbort");
							msg = LocalizationUtils.replaceVar(msg, 1, aJobTicket.jobTicketId());
							msg = LocalizationUtils.replaceVar(msg, 2, aJobTicket.statustype().statusTypeName());
							clientTools.displayMessage(msg, 3, false);
							
						//	ensure client doesn't see this again if/when he comes to help history page
						((Session) session()).resolveTicket = null;
						break;
						}
					case REOPEN :
						{
							String msg = (String) translationDict().objectForKey("login.msg.ticketStatusReopened");
							msg = LocalizationUtils.replaceVar(msg, 1, aJobTicket.jobTicketId());
							msg = LocalizationUtils.replaceVar(msg, 2, aPreference.ticketReopenStatus().statusTypeName());
							clientTools.displayMessage(msg, 1, false);
							break;
						}
					case CLOSE :
						{
							String msg = (String) translationDict().objectForKey("login.msg.ticketStatusClosed");
							msg = LocalizationUtils.replaceVar(msg, 1, aJobTicket.jobTicketId());
							msg = LocalizationUtils.replaceVar(msg, 2, aPreference.statusTypeClosed().statusTypeName());
							clientTools.displayMessage(msg, 1, false);
							break;
						}
				}
			}
		}
	}

	public NewAccount goNewAccount() {
		NewAccount nextPage = (NewAccount) pageWithName("NewAccount");
		Client aClient = new Client();
		session().defaultEditingContext().insertObject(aClient);
		aClient.setSubscriber(((Session) session()).subscriber());
		aClient.setDeleted(new Integer(0));
		aClient.setLocked(new Integer(0));
		nextPage.setAClient(aClient);
		return nextPage;
	}
	public ForgotPassword forgotPassword() {
		ForgotPassword nextPage = (ForgotPassword) pageWithName("ForgotPassword");
		//	if login incorrect but user never logged in before she needs preferences!
		if (((Session) session()).aPreference() != null) {
			nextPage.setAPreference(((Session) session()).aPreference());
		}
		return nextPage;
	}

	/**
	 * Handles "demo over" error
	 */
	public WOComponent demoError() {
		String msg = (String) translationDict().objectForKey("login.msg.maxTicketsForDemo");
		displayMessage(msg, 3, false);
		return null;
	}
	/*	START MessageDisplayer INTERFACE METHODS	*/
	/**
	 * Displays a dialog message without a button
	 */
	public void displayMessage(String message, int type, boolean showButton) {
		showMessage = true;
		dialogMessage = message;
		messageType = type;
		showButton = false;		//	no button on login page, as we clear the message at next authentication attempt
	}

	/**
	 * Hides the dialog message
	 */
	public void clearMessage() {
		showMessage = false;
	}
	/*	END MessageDisplayer INTERFACE METHODS	*/

	//	DB CONFIG METHODS	****************************************************************
	/**
	 * Action method. Called once a new database connection has been verified;
	 * reinitializes the login page for it.
	 */
	public WOComponent newDBSettings() {

		_logger.info(
			"Verified new connection to "
				+ new MDSDatabaseConnectionDescriptors().currentlySavedDescriptor().databaseDescription()
				+ ".");

		showDBConfig = false;
		postDBConnectInit();

		return null;
	}

	//	UTILITY METHODS

	/**
	 * Action method. Toggles display of system properties in license form.
	 * 
	 * @return
	 */
	public WOComponent toggleShowSystemProps() {
		showSystemProps = !showSystemProps;
		return null;
	}

	private String _requestPort() {
		return context().request().headerForKey("server_port");
	}

	// allow to be set in action method
	private boolean _isRedirectNeeded = false;
	public boolean isRedirectNeeded() {
		return _isRedirectNeeded;
	}

	//	CONVENIENCE METHODS

	public boolean isApplicationUpdateInProgressHelpMessageDefined() {
		return ! MDSUtils.isEmptyOrNullString((String) translationDict().objectForKey("login.msg.applicationUpdateInProgressHelp"));
	}

	public boolean isDbConfigPermitted() {
		boolean isPermitted = false;

		if (context().request() == null) {
			_logger.info("Main.isDbConfigPermitted(): request = null");
		}
		_logger.info("Main.isDbConfigPermitted(): " + ((MDSApplication) application()).globalInfo());
		_logger.info("  sessionId = " + session().sessionID());
		//	disallow database config access while database update in progress, except for the requestor session (avoid deadlock)
		if (Boolean.TRUE.equals(((MDSApplication) application()).globalInfo().objectForKey("isDbUpdateInProgress"))) {
			if (session().sessionID().equals(((MDSApplication) application()).globalInfo().objectForKey("dbUpdateSession"))) {
				isPermitted = true;
			} else {
				_logger.info("Main.isDbConfigPermitted(): Can't access db config page because an update is in progress...");
				isPermitted = false;
			}
		} else {

			String privilegedNetworks = MDSUtils.stripEnclosingQuotes(AppProperties.privilegedNetworks());
			NSMutableArray nets = MDSUtils.parseValuesFromDelimitedString(privilegedNetworks, ",; ").mutableClone();
			String ipAddress = MDSUtils.ipAddressFromRequest(context().request());
			_logger.info("Main.isDbConfigPermitted(): ipAddress = " + ipAddress);

			if (nets.containsObject("*")) {
				// if WHDPrivilegedNetworks (PRIVILEGED_NETWORKS setting in whd.conf) includes '*' then allow dbConfig access from all clients
				_logger.info(
					"WHDPrivilegedNetworks (PRIVILEGED_NETWORKS setting in whd.conf) includes '*' so update is permitted from all clients.");
				isPermitted = true;
			} else if (ipAddress == null) {
				//	no ip address can be found, don't permit update!
				_logger.info(
					"Could not get ip address from request. '*' not included in privileged networks so update access is not granted.");
			} else {
				// always grant dbConfig access to the loopback address
				nets.addObject("127.0.0.1");
				nets.addObject("localhost");
				//	also accept the IPv6 loopback address
				nets.addObject("::1");

				_logger.info("Main.isDbConfigPermitted(): ipAddress = " + ipAddress + ", priviligedNetworks = " + nets);
				if (nets.count() > 0) {
					NetMatcher matcher = new NetMatcher();
					matcher.initInetNetworks(nets);
					if (matcher.matchInetNetwork(ipAddress)) {
						isPermitted = true;
					}
				}
				//	always allow if a new database is to be initialized
				if (!isPermitted) {
					isPermitted = "3".equals(dbConfigCurrentStep);
					if (!isPermitted) {
						_logger.warn(
							"Connection attempt made from "
								+ ipAddress
								+ " was blocked because database requires update. Privileged networks: "
								+ nets);
					}
				}
			}
		}
		_logger.info("Main.isDbConfigPermitted(): isPermitted = " + isPermitted);

		return isPermitted;
	}

	public boolean showLoginMessage() {
		boolean show = (aPreference != null && new Integer(1).equals(aPreference.showLoginMessage()));

		if (_demoDaysRemaining != null) {
			show = true;
		}

		return show;
	}

	public String loginMessage() {
		String msg = (new Integer(1).equals(aPreference.showLoginMessage()) ? aPreference.loginMessage() : null);

		if (_demoDaysRemaining != null) {
			if (!MDSUtils.isEmptyOrNullString(msg)) {
				msg += "<br><br>";
			} else {
				msg = "";
			}

			String plurality = new Integer(1).equals(_demoDaysRemaining) ? "" : "s";

			msg += "<i>" + _demoDaysRemaining + " day" + plurality + " remaining in trial period.</i>";
		}

		return msg;
	}

	public static class NoPrefFoundException extends Exception {
	}
}
