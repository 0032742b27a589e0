/*
 * Runs a setup panel for the database connection, the license and backups. On the connection step,
 * the held connection values (host, dbName, username, password) move from the form fields (aHost
 * and so on) in takeValuesFromRequest and back into them in appendToResponse. step1Submit writes
 * the values to the config file and tests the connection. It then either saves preferences or
 * moves on to the initialization, update or license checks. currentStep moves between "1"
 * (connection form), "2" (license form) and "3" (initialize or update confirmation), and results
 * reach the user through dialogMessage. When isValidConnection ends up true,
 * performComponentSuccessActions runs the parent callback and opens continuePage.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.FrontBaseBackupAgent;
import com.bravelin.util.Keyboard;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseConnectionDescriptors;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.ShellCommandBackupAgent;
import com.bravelin.util.license.InvalidKeyException;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.DatabaseInfo;
import com.bravelin.whd.HelpDeskDBLoader;
import com.bravelin.whd.HelpDeskLicense;
import com.bravelin.whd.Preference;
import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOModelGroup;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSLog;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * A reusable component for configuring the datasource for the Web Help Desk.
 *
 */
public class DBConfigPanel extends WOComponent {
    protected static Logger _logger = LoggerUtils.getLogger(DBConfigPanel.class);

    /**
     * Name of the page returned by step1Cancel; when it is null, the current page stays.
     */
    public String cancelPage = null;
    /**
     * Name of the page that performComponentSuccessActions returns after a valid submit; when it
     * is null, the panel stays on the current page.
     */
    public String continuePage = null;
    /**
     * Gates the success actions. It is set true only by the last branch of handleLicenseSubmission
     * and by the hosted, up-to-date branch of step1Submit.
     */
    public boolean isValidConnection = false;

    /**
     * Parent action run on success; a null or blank value skips it.
     */
    public String onSuccessfulSaveCallbackAction = "";
    /**
     * Chooses the branch of step1Submit: true only saves preferences, false runs the
     * initialization, update and license checks.
     */
    public boolean isInPreferencePane = true;
    /**
     * Shown once as a warning at the next render, then cleared.
     */
    public String configMessage = "";
    /**
     * Used by step1Submit and performBackupNow for backup settings, while the license check reads
     * the binding through aPreference().
     */
    public Preference aPreference;

    /**
     * The current step. If "1", then the user is currently seeing the
     * database connection settings form.
     */
    public String currentStep;

    public String message = null;

    public boolean isSysParamTableVisible = false;

    /** Displays error, warning, and info messages to the user with a modal dialog. */
    public DialogMessage dialogMessage = new DialogMessage();

    /** If true, license form should be hidden. */
    public boolean step2CannotContinue = false;

    /** The key for the {@link EOEditingContext}. */
    protected static final String _EC_KEY = "ec";
    /** The key for the {@link Preference} object. */
    protected static final String _PREFERENCE_KEY = "aPreference";

    /**
     * Builds a list of databases along with information specially tailored
     * towards display in UI elements.
     */
    public MDSDatabaseConnectionDescriptors descriptorsObj;

    /**
     * An array of {@link MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor} objects.
     * @see MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor
     */
    public NSArray descriptors;
    /** @see #descriptors */
    public MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor aDescriptor;
    /**
     * Descriptor chosen in the vendor popup; it becomes selectedDescriptor only through
     * step1UpdateFormForDBVendor.
     */
    public MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor requestedDescriptor;

    /**
     * Descriptor that step1Submit edits, saves and tests.
     */
    public MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor selectedDescriptor;
    /**
     * Each pair keeps held state across requests (host) apart from the field bound to the form
     * (aHost).
     */
    public String host, aHost;
    public String dbName, aDBName;
    public String username, aUsername;
    public String password, aPassword;

    /**
     * Values bound to the license form on step 2.
     */
    public String licenseName, licenseKey;

    /**
     * Call this whenever the current JDBC adaptor changes (ex: via the
     * popup button).
     */
    private void _resetDescriptors() {
        // Rebuilding from the saved descriptor makes selectedDescriptor and requestedDescriptor
        // the one in the config file. This drops any unsaved vendor choice and refills the held
        // connection values from that descriptor.
        descriptorsObj = new MDSDatabaseConnectionDescriptors();
        descriptors = descriptorsObj.descriptors();
        requestedDescriptor = selectedDescriptor = descriptorsObj.currentlySavedDescriptor();
        host = selectedDescriptor.host;
        dbName = selectedDescriptor.dbName;
        username = selectedDescriptor.username;
        password = selectedDescriptor.password;
    }

    public DBConfigPanel(WOContext context) {
        super(context);
        this._resetDescriptors();
        // A new panel always opens on the connection form.
        currentStep = "1";
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
        NSLog.out.appendln("DBConfigPanel.takeValuesFromRequest(): isInPreferencePane = " + isInPreferencePane);
        // Submitted form fields are copied into held state only on the connection step; on other
        // steps the a* fields are ignored.
        if (currentStep.equals("1")) {
            this.step1SaveBindings();
        }
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // "-1" and "-2" are never rendered as steps. "-1" runs the license check on the stored
        // values, which can set step 2 or 3. "-2" loads the stored values into the license form
        // and switches to step 2.
        if (currentStep.equals("1")) {
            this.step1SetBindings();
        } else if (currentStep.equals("-1")) {
        	// Use the stored license name and key.
        	licenseName = DatabaseInfo.licenseName(null);
        	licenseKey = DatabaseInfo.licenseKey(null);
        	this.handleLicenseSubmission(licenseName, licenseKey);
        } else if (currentStep.equals("-2")) {// Return to step 2.
        	// Always start with the stored license name and
        	// key values as the defaults for the form.
        	licenseName = DatabaseInfo.licenseName(null);
        	licenseKey = DatabaseInfo.licenseKey(null);
        	currentStep = "2";
        }

        /*
         * Show any pending configuration message
         */
        if (!MDSUtils.isEmptyOrNullString(configMessage)) {
            // Clearing after queuing the warning means it appears in one response only.
            this.dialogMessage.displayWarningMessage(configMessage);
            configMessage = "";
        }

        // set these transient variables to null to avoid keeping references
        // to them between actions
        _ecCache = null;

        super.appendToResponse(aResponse, aContext);
    }

    /**
     * EO editing context.
     *
     * <ul>
     * <li><b>Binded:</b> Yes
     * <li><b>Required:</b> No
     * <li><b>Udpates:</b> No
     * <li><b>Autonaming:</b> ec
     * <li><b>Type:</b> EOEditingContext
     * </ul>
     *
     * <p> If this binding is not set (or evaluates to null), then
     * the default editing context for the component's session
     * will be used.
     *
     * @see WOSession#defaultEditingContext()
     */
    private EOEditingContext _ecCache = null;
    public EOEditingContext ec() {
    	// The cache lives for one request, since appendToResponse clears it, so a changed binding
    	// is read again on the next request.
    	if (_ecCache == null) {
    		_ecCache = (EOEditingContext)valueForBinding(_EC_KEY);
    		if (_ecCache == null) {
    			_logger.debug("DBConfigPanel: No '" + _EC_KEY + "' binding provided; using session-default editing context.");
    			_ecCache = session().defaultEditingContext();
    		}
    	}
    	return _ecCache;
    }
    public void setEc(EOEditingContext ec) {
        // Do nothing. The binding is read through ec().
    }

    /**
     * Step 1. Saves field contents of db connection page to temporary state vars.
     */
    private void step1SaveBindings() {
        _logger.info("In step1SaveBindings.. aHost = " + aHost);
        this.host = aHost;
        this.dbName = aDBName;
        this.username = aUsername;
        this.password = aPassword;
    }

    /**
     * Step 1. Sets fields in db connection page.
     */
    private void step1SetBindings() {
        aHost = this.host;
        aDBName = this.dbName;
        aUsername = this.username;
        aPassword = this.password;
    }

    /**
     * Step 1. Updates form when changing the DB vendor.
     */
    public WOComponent step1UpdateFormForDBVendor() {
        // take the descriptor chosen in the popup menu as the selected one
        this.selectedDescriptor = this.requestedDescriptor;

        // Returning null re-renders this page, and appendToResponse refills the form from the held
        // values, which the vendor switch leaves unchanged.
        return null;
    }

    /**
     * Builds the HTML warning for an out-of-date database whose support has expired, with a link
     * carrying the license name and key.
     */
    private String errorMessageForExpiredSupport(String licenseName, String licenseKey) {
    	DatabaseInfo dbInfo = DatabaseInfo.latestDatabaseInfo();
    	String licenseError = "";
    	String linkString = "";
    	_logger.info("dbInfo = " + dbInfo);
    	// A positive compareVersions result against "7.0" selects the support-renewal wording. A
    	// null dbInfo or any other result selects the key-update wording.
    	if (dbInfo != null && MDSUtils.compareVersions(dbInfo.version(), "7.0") > 0) {
    		licenseError = "Your support contract has expired. It must be renewed in order to upgrade to version " + AppProperties.appVersion() + ".";
    		linkString = "Click here to renew your support contract and obtain an updated license key.";
    	} else {
    		licenseError = "Your license key must be updated in order to upgrade to version " + AppProperties.appVersion() + ".";
    		linkString = "Click here to update your license key.";
    	}
    	// Name and key are URL-encoded so spaces or symbols cannot break the query string. The
    	// onclick opens a popup and returns false to stop normal navigation.
    	String url = "https://licensing.vendor.example/support_update/wa/renew?licenseName=" + MDSUtils.urlEncode(licenseName) + "&licenseKey=" + MDSUtils.urlEncode(licenseKey);
    	licenseError += "<br><br><a href=\"" + url + "\" target=\"_blank\";" +
			" onclick='window.open( \"" + url + "\", \"_blank\", \"width=500,height=350,toolbar=no,menubar=yes,location=no,resizable=yes,scrollbars=yes\"); return false;'>" +
			linkString +
			"</a> (You must be connected to the Internet.) For assistance, contact <a href=\"mailto:sales@vendor.example?subject=Web%20Help%20Desk%20license%20update\">sales@vendor.example</a>.";
    	return licenseError;
    }

    /**
     * Parses the key and sets the dialog, currentStep and isValidConnection from the outcome;
     * step2CannotContinue is reset to false on every failing path.
     */
    private void handleLicenseSubmission(String licenseName, String licenseKey) {
		_logger.info("Handling license submission for " + licenseName);
    	HelpDeskLicense lk = null;
		boolean obtainedKey = false;
		boolean isKeyExpired = false;
		boolean isSupportExpired = false;
		String errorMessage = null;

        try {
        	// An InvalidKeyException keeps its own message, and any other failure during parsing
        	// or the expiry checks gets a generic prompt.
        	lk = HelpDeskLicense.licenseForNameAndKey(licenseName, licenseKey);
        	obtainedKey = true;
        	isKeyExpired = lk.isExpired();
        	isSupportExpired = lk.isSupportExpired();
        } catch (InvalidKeyException e) {
        	errorMessage = e.getMessage();
        } catch (Exception e) {
            errorMessage = "Please provide a valid license key.";
        }
        // After a parse failure obtainedKey stays false, so the checks below are skipped and the
        // license form is shown again.
        if (errorMessage != null) {
            this.dialogMessage.displayErrorMessage(errorMessage + " For assistance, contact " +
                "<a href=\"mailto:sales@vendor.example?subject=Web%20Help%20Desk%20license\">sales@vendor.example</a>.");
            this.isValidConnection = false;
            currentStep = "2";
            step2CannotContinue = false;
        }
        // The checks run in a fixed order and the first match wins: demo ticket limit, key expiry,
        // database out of date, demo days used up. For example, an expired key on an out-of-date
        // database reports the expiry and never offers the update.
        if (obtainedKey) {
            if (!AppProperties.isHosted() && lk.isDemo() && DatabaseInfo.isDemoExceeded(null)) {
                this.dialogMessage.displayErrorMessage("Your demo has reached the maximum number of allowed job tickets. Please contact <a href=\"mailto:sales@vendor.example?subject=Web%20Help%20Desk%20license\">sales@vendor.example</a> to obtain a license.");
                this.isValidConnection = false;
                currentStep = "2";
                step2CannotContinue = false;
            } else if (isKeyExpired) {
            	this.dialogMessage.displayErrorMessage("Your license key has expired. Please contact <a href=\"mailto:sales@vendor.example?subject=Web%20Help%20Desk%20license%20renewal\">sales@vendor.example</a> to renew your license.");
    	        this.isValidConnection = false;
    	        currentStep = "2";
    	        step2CannotContinue = false;
            } else if (!DatabaseInfo.dbIsUpToDate()) {
            	// An out-of-date database with expired support stays on step 2 with the renewal
            	// link. With support current it moves to step 3, where step3Continue starts the
            	// update.
            	if (isSupportExpired) {
            		this.dialogMessage.displayWarningMessage(errorMessageForExpiredSupport(licenseName, licenseKey));
    	            this.isValidConnection = false;
    	            currentStep = "2";
    	            step2CannotContinue = false;
            	} else {
					this.dialogMessage.displayWarningMessage(selectedDescriptor.databaseDescription() +
					  " is not up to date with Web&nbsp;Help&nbsp;Desk&nbsp;" + AppProperties.appVersion() + ".<br><br>Click 'Continue' to update the database.");
					this.isValidConnection = false;
					currentStep = "3";
					step2CannotContinue = false;
            	}
            } else if (!AppProperties.isHosted() && lk.isDemo() && aPreference() != null && aPreference().demoDaysRemaining() <= 0) {
                this.dialogMessage.displayErrorMessage("Thank you for demoing the Web Help Desk. Your trial period has expired. Please contact <a href=\"mailto:sales@vendor.example?subject=Web%20Help%20Desk%20license\">sales@vendor.example</a> for purchasing information.");
                this.isValidConnection = false;
                currentStep = "2";
                step2CannotContinue = false;
            } else {
            	// This is the only branch of the license check that sets isValidConnection to
            	// true.
            	this.dialogMessage.displayInfoMessage("Connection settings have been saved and will take effect<br>when the application is restarted. Backup settings apply to the<br>current database and take effect immediately.");
                this.isValidConnection = true;
            }
        }
    }

    public Main returnToLogin() {
        Main nextPage = (Main)pageWithName("Main");
        return nextPage;
    }

    /**
     * The settings are submitted and tested first, and the backup runs only if that left no error
     * dialog. Whatever page step1Submit returned is still the result.
     */
    public WOComponent performBackupNow() {
        WOComponent nextPage = this.step1Submit();
        if (!this.dialogMessage.isShowingErrorMessage()) {
            try {
                // Embedded databases are backed up by the agent into the preference folder, and
                // the message falls back to defaultBackupFolder when none is set. Other databases
                // need a backup shell command from the preferences.
                if (this.selectedDescriptor.isEmbedded) {
                    FrontBaseBackupAgent backupAgent = new FrontBaseBackupAgent();
                    backupAgent.setBackupFolder(aPreference.dbBackupFolder());
                    backupAgent.performBackup();
                    String backupFile = aPreference.dbBackupFolder();
                    if (MDSUtils.isEmptyOrNullString(backupFile)) {
                        backupFile = this.defaultBackupFolder();
                    }
                    this.dialogMessage.displayInfoMessage("Database was backed up to '" + backupFile + "'.");
                } else {
                    if (MDSUtils.isEmptyOrNullString(this.aPreference.dbBackupCommand())) {
                        this.dialogMessage.displayErrorMessage("Cannot backup database because no Backup Command has been provided.");
                    } else {
                        ShellCommandBackupAgent backupAgent = new ShellCommandBackupAgent(this.aPreference.dbBackupCommand());
                        backupAgent.performBackup();
                        this.dialogMessage.displayInfoMessage("Backup Command was executed.");
                    }
                }
            } catch (IOException e) {
                this.dialogMessage.displayErrorMessage("<br><br>" + MDSUtils.beautifiedMessageForThrowable(e));
            }
        }
        return nextPage;
    }

    public WOComponent step1Submit() {
		_logger.info("In step1submit()");
        _logger.info("In submitButton()");
        // Demo mode refuses to save and reverts the session's default editing context.
        if (((Application)application()).isDemoMode()) {
            this.dialogMessage.displayErrorMessage("Sorry, you cannot save the database settings in the online demo.");
            this.session().defaultEditingContext().revert();
            return null;
        }

        // The form fields are copied again before they are written into the descriptor.
        this.step1SaveBindings();

        // Only name, host, username and password are editable at this time.
        // So we only update these fields before saving.
        _logger.info("DBConfigPanel.step1Submit(): dbName = " + this.dbName);
        selectedDescriptor.dbName = this.dbName;
        selectedDescriptor.host = this.host;
        selectedDescriptor.username = this.username;
        selectedDescriptor.password = this.password;
        try {
            // After the write, _resetDescriptors rebuilds selectedDescriptor from the config file,
            // so the checks below run on the saved descriptor rather than the edited object. A
            // failed write also resets, which discards the edits.
            this.descriptorsObj.updateConfigFileWithDescriptor(selectedDescriptor);
            this._resetDescriptors();
        } catch (IOException e) {
            this._resetDescriptors();
            _logger.error(e, e);
            this.dialogMessage.displayErrorMessage(e);
            return null;
        }
        WOActionResults nextPageComponent = null;
        // Each submit starts invalid, and only a later branch can set the flag.
        isValidConnection = false;

        // Establish db connection now and see if the connection is good.
        boolean validConnectionSettings = false;

        // Check for blank dbName
        if (selectedDescriptor.requiresDBName() && MDSUtils.isEmptyOrNullString(selectedDescriptor.dbName)) {
            this.dialogMessage.displayErrorMessage("Please provide the database name.");
            return null;
        }

        try {
        	// Catching Exception and then Throwable keeps errors of any kind inside the dialog.
        	// The Throwable branch uses toString, which always yields at least the class name.
        	selectedDescriptor.assertConnection();
        	validConnectionSettings = true;
            _logger.info("Established connection with database.");
        } catch (Exception e) {
            _logger.debug(e, e);
            this.dialogMessage.displayErrorMessage("Unable to establish connection:<br>" +
            	MDSUtils.escapeHTML(e.getMessage()));
        } catch (Throwable e) {
            _logger.debug(e, e);
            this.dialogMessage.displayErrorMessage("Unable to establish connection:<br>" +
               	MDSUtils.escapeHTML(e.toString()));
		}
		_logger.info("DBConfigPanel.java.step1Submit(): isValidConnection = " + isValidConnection);

		if (validConnectionSettings) {
			_logger.info("DBConfigPanel.step1submit(): default mg = " + EOModelGroup.defaultGroup());

			// The preference pane only saves and checks the backup folder. It never sets
			// isValidConnection, so no success action follows.
			if (isInPreferencePane) {
				boolean backupFolderWriteError = false;
				// A folder not marked as default is checked. A blank folder is switched to the
				// default; otherwise it must be a writable directory. The preference is saved
				// either way, and a folder problem is appended to the info message.
				if (!new Integer(1).equals(this.aPreference.dbBackupFolderIsDefault())) {
					// check to see if it's writable!
					if (MDSUtils.isEmptyOrNullString(this.aPreference.dbBackupFolder())) {
						this.aPreference.setDbBackupFolderIsDefault(new Integer(1));
					} else {
						File aFile = new File(this.aPreference.dbBackupFolder());
						if (!aFile.canWrite() || !aFile.isDirectory()) {
							backupFolderWriteError = true;
						}
					}
				}
				ec().saveChanges();
				String msg = "Connection settings have been saved and will take effect when the application is restarted. Backup settings apply to database currently in use and take effect immediately.";
				this.dialogMessage.displayInfoMessage(msg);
				if (backupFolderWriteError) {
					this.dialogMessage.appendErrorMessage("<br><br>The backup folder '" + this.aPreference.dbBackupFolder() + "' is not writeable. Please verify that the folder exists and that the Web Help Desk has write permission.");
				}
			} else {
			// load the models against the selected database's prototypes before checking the schema
			HelpDeskDBLoader.loadModelsWithPrototypeReplacement();

			_logger.info("Checking for uninitialized db...");
			// Uninitialized databases go to step 3 for initialization. Hosted installs skip the
			// license check and only need an up-to-date schema. Other installs run the license
			// check with the stored name and key.
			if (DatabaseInfo.isUninitializedDatabase()) {
				// Offer to initialize the database.
				this.dialogMessage.displayWarningMessage(selectedDescriptor.databaseDescription() + "<br>has not been initialized for use by the Web Help Desk." +
					"<br><br>Click 'Continue' to initialize the database.");
				this.isValidConnection = false;
				currentStep = "3";
				step2CannotContinue = false;
			} else if (AppProperties.isHosted()) {
				if (!DatabaseInfo.dbIsUpToDate()) {
					this.dialogMessage.displayWarningMessage(selectedDescriptor.databaseDescription() +
					  " is not up to date with Web&nbsp;Help&nbsp;Desk&nbsp;" + AppProperties.appVersion() + ".<br><br>Click 'Continue' to update the database.");
					this.isValidConnection = false;
					currentStep = "3";
					step2CannotContinue = false;
				} else {
					this.isValidConnection = true;
				}
			} else {
				// Always start with the stored license name and
				// key values as the defaults for the form.
				licenseName = DatabaseInfo.licenseName(null);
				licenseKey = DatabaseInfo.licenseKey(null);
				this.handleLicenseSubmission(licenseName, licenseKey);
			}
			}
		}
		Keyboard.in.pause("About to leave DBConfigPanel::step1Submit...");
		// Success actions run only when a branch above set isValidConnection.
		if (this.isValidConnection) {
			return performComponentSuccessActions();
		} else {
			return null;
		}
    }

    /**
     * A null cancelPage keeps the current page.
     */
    public WOComponent step1Cancel() {
	if (this.cancelPage != null) {
	    return pageWithName(this.cancelPage);
	} else {
	    return null;
	}
    }

    public WOComponent step2Register() {
    	// The entered name and key are stored before they are checked, so a rejected key still
    	// replaces the stored one.
    	DatabaseInfo.setLicenseNameAndKey(licenseName, licenseKey);
        this.handleLicenseSubmission(licenseName, licenseKey);
        if (this.isValidConnection) {
            return performComponentSuccessActions();
        } else {
            return null;
        }
    }

    public WOComponent step2Cancel() {
        // Returning null with step "1" shows the connection form again on this page.
        currentStep = "1";
        return null;
    }

    public WOComponent step3Continue() {
		// When the clock is not after the ship date, the step drops to 2 and the exception aborts
		// the action before any update page is made.
		if (!AppProperties.isClockAfterShipDate()) {
			this.currentStep = "2";
		    throw new RuntimeException("System clock must be current in order to perform an update.");
		}
		WOComponent progressPage = pageWithName("DBUpdateProgress");
		// The progress page receives this panel as callingComponent.
		progressPage.takeValueForKey(this, "callingComponent");
	    return progressPage;
    }

    public WOComponent step3Cancel() {
        currentStep = "1";
        return null;
    }

    /**
     * The parent callback runs first and its result is dropped. Then continuePage, when set, is
     * returned as a fresh page; otherwise null keeps the current page.
     */
    public WOComponent performComponentSuccessActions() {
        if (this.onSuccessfulSaveCallbackAction != null &&
            !this.onSuccessfulSaveCallbackAction.trim().equals("")) {
            this.performParentAction(this.onSuccessfulSaveCallbackAction);
        }
        if (this.continuePage != null) {
            return pageWithName(this.continuePage);
        }
        return null;
    }

    public String defaultBackupFolder() {
        // This placeholder text is returned when the canonical path cannot be resolved.
        String folder = "<WebHelpDesk>/FrontBase4/Backups/whd.fb";
        // determine location of the WHD from the application's path
        try {
            String path = WOApplication.application().path();
            File appFile = new File(path);
            appFile = new File(appFile.getCanonicalPath());
            // The app path is made canonical to resolve links, then the result climbs five levels.
            // For example, /opt/x/a/b/c/d/App.woa gives /opt/x, and the folder becomes
            // /opt/x/FrontBase4/Backups/whd.fb.
            String whdDir = appFile.getParentFile().getParentFile().getParentFile().getParentFile().getParent();
            folder = (new File(whdDir + File.separator +
                "FrontBase4" + File.separator +
                "Backups" + File.separator +
                "whd.fb")).getCanonicalPath();
        } catch (IOException e) {
            _logger.error("Error while attempting to determine default backup location: " + e, e);
        }
        return folder;
    }

    /* ======================================================================
        Accessors
       ====================================================================== */

    public boolean authenticated() {
        // Always true for this panel.
        return true;
    }

    public Preference aPreference() {
        // Read from the binding on every call, unlike the public aPreference field used by
        // step1Submit and performBackupNow.
        return (Preference)valueForBinding(_PREFERENCE_KEY);
    }
}
