/*
 * Lets a client view and edit a profile inside the component's editing context. setDefaultAction
 * resets the view by reverting edits, seeding the password confirmation, refiltering rooms and
 * checking required fields. save runs a demo-lock check, required-field and user validation, and
 * password confirmation. When the password differs from the copy taken in awake, it sends a
 * notification and stores an MD5 hash before saving. Preference, permission, hidden-field and
 * translation lookups are cached per request and cleared after each response.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MD5;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.ClientPermission;
import com.bravelin.whd.ClientValidator;
import com.bravelin.whd.Department;
import com.bravelin.whd.Location;
import com.bravelin.whd.Permission;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Room;
import com.bravelin.whd.Session;
import com.bravelin.whd.util.EmailMessages;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

import org.apache.log4j.Logger;

public class UserProfile extends DetailComponent {
	
	protected static Logger _logger = LoggerUtils.getLogger( UserProfile.class );
	
	public boolean defaultAction;
	public Client aClient;
	public String callBackAction;
	public Location aLocation;
	public Room aRoom;
	public String passwordConfirm;
	public Department aDepartment;
	public NSMutableArray employmentStatusArray = new NSMutableArray();
	/**
	 * Copied from the session's current client on every awake; save compares aClient's password
	 * with it to decide whether to notify and hash.
	 */
	private String oldPassword;
	/**
	 * Filled by filterRooms from the current client's location, not from aClient's; empty when
	 * that client has no location.
	 */
	public NSArray roomArray = new NSArray();

	
	/** Cached for the current request; cleared in appendToResponse */
	private Preference _preference = null;
	
	/** Returns the session's preference, cached until the response is generated */
	public Preference preference() {
		if ( _preference == null ) {
			_preference = ( ( Session ) session() ).aPreference();
		}
		return _preference;
	}
	private ClientPermission _clientPermission;

	public ClientPermission clientPermission() {
		if ( _clientPermission == null ) {
			_clientPermission = preference().clientPermission();
		}
		return _clientPermission;
	}
	private NSDictionary _isHiddenDictionary;
	public NSDictionary isHiddenDictionary() {
		if ( _isHiddenDictionary == null ) {
			boolean hideNoAttributes = false;
			_isHiddenDictionary = clientPermission().generateIsHiddenDictionary(hideNoAttributes);
		}
		return _isHiddenDictionary;
	}
	private NSDictionary _translationDict;
	public NSDictionary translationDict() {
		if ( _translationDict == null ) {
			_translationDict = ( ( Session ) session() ).translationDict();
		}
		return _translationDict;
	}

	public UserProfile(WOContext context) {
		super( context );
		
		// Filtered at construction so the room list exists before setDefaultAction first runs.
		filterRooms();
	}
	
	@Override
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		super.appendToResponse(aResponse, aContext);
		// Cleared only after rendering, so the next request reads fresh values from the session.
		_preference = null;
		_clientPermission = null;
		_isHiddenDictionary = null;
		_translationDict = null;
	}

	
	@Override
	public void awake() {
		if (((Session)session()).currentClient().password() != null)
			oldPassword = new String(((Session)session()).currentClient().password());
		else oldPassword = null;
	}
	
	public boolean showSaveButton() {
		return clientPermission().isClientEditableForUser( ((Session)session()).currentUser(), aClient );
	}
	
	@Override
	public boolean defaultAction() { return defaultAction; }
	
	@Override
	public void setDefaultAction(boolean newDefaultAction) {
		defaultAction = newDefaultAction;
		if (defaultAction) {
			// Reverting first drops unsaved edits, so passwordConfirm is seeded from the stored
			// password and matches until the user types a new one.
			ec().revert();
			setPasswordConfirm(aClient.password());
			filterRooms();
			// The flag is cleared before validation, so the early return below still leaves it
			// false.
			setDefaultAction(false);
			try {
				clientPermission().validateRequiredFields( ( ( Session ) session() ).currentUser(), aClient, ((Session)session()).translationDict() );
			} catch ( Permission.RequiredAttributeNotProvidedException e ) {
				// Missing required fields are shown as an error (level 3); setShowMessage(false)
				// runs only when validation passes.
				dialogMessageObject().displayMessage( e.getMessage(), 3, false );
				return;
			}
			setShowMessage(false);
		}
	}

	public Client aClient() { return aClient; }
	public void setAClient(Client newAClient) { aClient = newAClient; }

	public String callBackAction() { return callBackAction; }
	public void setCallBackAction(String newCallBackAction) { callBackAction = newCallBackAction; }

	@Override
	public WOComponent save() {
		_logger.debug( "UserProfile.save(): about to save changes..." );
		dialogMessageObject().clearMessage();
		String msg;
		
		// don't save the changes if this is the demo mode
		if ( ( ( Session ) session() ).demoMode() && new Integer( 1 ).equals( aClient.locked() ) ) {
				msg = ( String ) translationDict().objectForKey( "profile.msg.demoAcctUneditable" );
				dialogMessageObject().displayMessage( msg, 3, false );
				ec().revert();
				return null;
		}
		
		// The subscriber is set from the session first, because the permission used for validation
		// comes from that subscriber's preference.
		aClient.setSubscriber( ( ( Session ) session() ).subscriber() );
		aClient.setSubscriberId( aClient.subscriber().id() );
		ClientPermission clientPermission = aClient.subscriber().preference().clientPermission();
		try {
			clientPermission.validateRequiredFields( ( ( Session ) session() ).currentUser(), aClient, ( ( Session ) session() ).translationDict() );
		} catch ( Permission.RequiredAttributeNotProvidedException e ) {
			dialogMessageObject().displayMessage( e.getMessage(), 3, false );
			return null;
		}
		if ( ClientValidator.isErrorWhileHandlingUserValidation( aClient, dialogMessageObject(), ( ( Session ) session() ).translationDict() ) ) {
			return null;
		}
		// LDAP clients and clients with a null password skip confirmation, notification and
		// hashing.
		if ( !aClient.isLdapClient() && aClient.password() != null ) {
			if ( ! aClient.password().equals( passwordConfirm() ) ) {
				msg = ( String ) translationDict().objectForKey( "profile.msg.passwordMismatch" );
				dialogMessageObject().displayMessage( msg, 3, false );
				return null;
			}
			// now check if the password has been changed, send notification to user if it has.
			else if ( ! aClient.password().equals( oldPassword ) ) {
				Preference aPreference = ( ( Session ) session() ).aPreference();
				String msgUserName = ( String ) aClient.valueForKey( aPreference.loginAttributeString() );
				String fromAddress = aPreference.email();
				// Without a help-desk address, nothing is sent, but the password is still hashed
				// and saved.
				if ( fromAddress == null ) {
					fromAddress = "";
					_logger.error( "Attempt to e-mail new password to " + aClient.email() + " without first setting the help desk email address." );
				} else {
					// A mail failure is only logged and does not stop the save.
					try {
						EmailMessages.sendPasswordResetByClientMessage( aPreference, aClient, translationDict() );
					} catch ( Exception e ) {
						_logger.error( "An error occurred while attempting to e-mail new password to " + aClient.email() + ": " + MDSUtils.beautifiedMessageForThrowable( e ), e );
					}
				}
				String password = aClient.password();
				// Hashing comes after the email call, which therefore runs while aClient still
				// holds the plain-text password. passwordConfirm gets the same hash so a later
				// save still matches.
				String md5Password = MD5.encrypt( aClient.password() );
				aClient.setPassword( md5Password );
				setPasswordConfirm( md5Password );
			}
		}
		// Update last activity
		aClient.setLastActivity( new NSTimestamp() );
		try {
			// A failed save is not reverted, so the user's edits stay in place for another try.
			ec().saveChanges();
		} catch ( Exception ex ) {
			_logger.error( "ERROR while saving user profile: " + ex, ex );
			msg = ( String ) translationDict().objectForKey( "profile.msg.unknownErrorDuringSave" );
			msg = LocalizationUtils.replaceVar( msg, 1, ex.toString() );
			dialogMessageObject().displayMessage( msg, 3, false );
			return null;
		}
		msg = ( String ) translationDict().objectForKey( "profile.msg.successfulProfileUpdate" );
		dialogMessageObject().appendMessage( msg, 1, false );		
		return null;
	}

	public Location aLocation() { return aLocation; }
	public void setALocation(Location newALocation) {
		aLocation = newALocation;
	}

	public void filterRooms() {
		if ( currentClient.location() != null )
			roomArray = currentClient.location().sortedRooms();
		else
			roomArray = new NSArray();
	}

	public Room aRoom() { return aRoom; }
	public void setARoom(Room newARoom) { aRoom = newARoom; }

	public String passwordConfirm()
	{
		_logger.debug( "Returning passwordConfirm" );
		return passwordConfirm;
	}
	public void setPasswordConfirm( String newPasswordConfirm )
	{
		_logger.debug( "Setting passwordConfirm" );
		passwordConfirm = newPasswordConfirm;
	}
	
	public boolean hideName() {
		// Name and email are always shown for new clients, whatever the permission says.
		if ( isNew ) return false;
		return clientPermission().name().equals( Permission.HIDE );
	}
	
	public boolean hideEmail() {
		if ( isNew ) return false;
		return clientPermission().email().equals( Permission.HIDE );
	}
	
	public boolean hideUserName() {
		// For new clients the user name is forced visible only when login uses the user name.
		if ( isNew && userNameRequired() ) return false;
		return clientPermission().userName().equals( Permission.HIDE );
	}
	
	public boolean userNameRequired() {
		// A null login attribute compares unequal, giving false.
		return new Integer( Preference.LOGIN_ATTRIBUTE_USER_NAME ).equals( preference().loginAttribute() );
	}
	
}
