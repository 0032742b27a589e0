/*
 * Backs the login preferences editor. The bound Preference is edited in place, saved through the
 * component's editing context, and then pushed to the session along with the limits read from its
 * license. setAPreference must run before the display methods, since they all read aPreference; it
 * also derives the self-enroll label and whether room options are visible.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.license.InvalidKeyException;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.HelpDeskLicense;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;

import org.apache.log4j.Logger;

public class LoginPref extends DetailComponent {

    protected static Logger _logger = LoggerUtils.getLogger(LoginPref.class);

	public Preference aPreference;
	public String selfEnrollString;
	public boolean defaultAction;
	public boolean licenseUnlocked;
	public boolean roomOptionsVisible;
	public NSArray charsets = MDSUtils.availableCharsets();
	public String aCharset;	

    public DialogMessage dialogMessage;
	
	public HelpDeskLicense licenseKey() {
		HelpDeskLicense lk = null;
		try {
			// Any failure in the lookup, including a bad key, is swallowed and yields null.
			lk = HelpDeskLicense.licenseForNameAndKey(aPreference.licenseName(), aPreference.licenseKey());
		} catch (Exception e) {
		}
		return lk;
	}

	public LoginPref(WOContext context) {
        super(context);
    }

    /**
     * Should we show SSL related preferences?
     */
    public boolean showSslPrefs() {
    	boolean allow = true;
    	if (AppProperties.isStandardDeployment()) {
    		// In a standard deployment the SSL options show only when a secure port is configured,
    		// that is when securePort() is not -1. Other deployments always show them.
    		allow = AppProperties.securePort() != -1;
    	}
    	return allow;
    }

    /**
     * Should we show the 'insecure port'
     */
    public boolean showInsecurePortPref() {
    	return Preference.USE_HTTPS_NEVER.equals(aPreference.useHttps()) || Preference.USE_HTTPS_FOR_LOGIN_ONLY.equals(aPreference.useHttps());
    }
    
    /**
     * Should we show the 'secure port'
     */
    public boolean showSecurePortPref() {
    	return Preference.USE_HTTPS_ALWAYS.equals(aPreference.useHttps()) || Preference.USE_HTTPS_FOR_LOGIN_ONLY.equals(aPreference.useHttps());
    }

	public Preference aPreference() { return aPreference; }
	public void setAPreference(Preference newAPreference) {
		aPreference = newAPreference;
		
		// A selfEnroll value of 1 gives "Yes", and any other value gives "No".
		if (aPreference.selfEnroll().intValue() == 1) {
			setSelfEnrollString("Yes");
		} else {
			setSelfEnrollString("No");
		}
		
		// Rooms count as enabled when useRooms is null or non-zero. Only an explicit 0 hides the
		// room options.
		roomOptionsVisible = aPreference.useRooms() == null || aPreference.useRooms().intValue() != 0;
	}

	public String selfEnrollString() { return selfEnrollString; }
	public void setSelfEnrollString(String newSelfEnrollString) {
		selfEnrollString = newSelfEnrollString;
	}

	public boolean defaultAction() { return defaultAction; }
	public void setDefaultAction(boolean newDefaultAction) {
		// Whatever value is passed in, the field ends up false.
		defaultAction = newDefaultAction;
		if (defaultAction != false) {
			defaultAction = false;
		}
	}

	public WOComponent saveChanges() {
        try {
        	aPreference.setSavedLoginUrl(null);
            aPreference.setHostAddress(aPreference.hostAddress());
            // If the save throws, the error is shown and logged, and the method returns before the
            // session or license is touched.
            ec().saveChanges();
        } catch (Exception ex) {
            dialogMessage.displayErrorMessage("Problem saving the preference: " + ex);
            _logger.error(ex, ex);
            return null;
        }
        ((Session)(session())).setAPreference(aPreference);
        
        HelpDeskLicense lk = null;
        try {
            // The license is read again after saving, so the session reflects the stored name and
            // key. An invalid key shows its message and stops here, but the preference has already
            // been saved.
            lk = HelpDeskLicense.licenseForNameAndKey(aPreference.licenseName(),aPreference.licenseKey());
        } catch (InvalidKeyException e) {
        	dialogMessage.displayErrorMessage(e.getMessage());
            return null;
        } catch (Exception e) {
        	dialogMessage.displayErrorMessage(e);
            return null;
        }

        if (lk != null) {
            // A non-zero tech count is passed to the session and marks it limited, while zero
            // clears the limit. A null license leaves the session flags as they were.
            if (lk.numTechs() != 0) {
                ((Session)(session())).setThings(lk.numTechs());
                ((Session)(session())).setLimited(true);
            } else {
                ((Session)(session())).setLimited(false);
            }
        }

        licenseUnlocked = false;
        dialogMessage.displayInfoMessage("Preferences have been updated successfully.");
        return null;
	}
	
	public WOComponent toggleLicenseLock() {
		licenseUnlocked = !licenseUnlocked;
		
		if (licenseUnlocked) {
			// Unlocking clears the last support-expiry notification date on the preference.
			aPreference.setLastSupportExpNotificationDate(null);
		}
		
		return null;
	}
	
	public WOComponent filterRoomOptions() {
		roomOptionsVisible = aPreference.useRooms() == null || aPreference.useRooms().intValue() != 0;
		return null;
	}

	public String urlForHostedLogin() {
		return aPreference.loginUrl();
	}

	public WOComponent updateDisplay() {
		return null;
	}
    
}
