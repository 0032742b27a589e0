package com.bravelin.whd;

import com.bravelin.util.MDSUtils;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

/**
 * Field-level edit rules for client profiles. Each getter maps a null setting to REQUIRED or EDIT,
 * so an unset field counts as editable.
 */
public class ClientPermission extends Permission {

	/**
	 * Checks to see if the user provided can edit any of the permissions
	 * for the client provided
	 * @param aUser The user to check permissions against (an admin, for example)
	 * @param aClient The client to check the permissions for
	 * @return True is the user can edit the fields, False otherwise
	 */
	public boolean isClientEditableForUser(HelpdeskUser aUser, Client aClient) {
		boolean nameEditable = this.isEditPermission(this.name());
		boolean emailEditable = this.isEditPermission(this.email());
		boolean phoneEditable = this.isEditPermission(this.phone());
		boolean phone2Editable = this.isEditPermission(this.phone2());
		boolean locationEditable = this.isEditPermission(this.location());
		boolean roomEditable = this.isEditPermission(this.room());
		boolean departmentEditable = this.isEditPermission(this.department());
		boolean userNameEditable = this.isEditPermission(this.userName());
		boolean passwordEditable = this.isEditPermission(this.password());
		boolean customFieldsEditable = aClient.customFieldHandler().hasEditableCustomFieldsForUser(aUser);
		
		boolean isEditable = false;
		
		// LDAP clients count only location, room, department and custom fields toward editability.
		// Name, email, phone, userName and password are ignored for them.
		if (!aClient.isLdapClient() && (nameEditable || emailEditable || phoneEditable || phone2Editable || 
			locationEditable || roomEditable || departmentEditable || userNameEditable ||
			passwordEditable || customFieldsEditable)) {
			isEditable = true;
		} else if (aClient.isLdapClient() && (locationEditable || roomEditable || departmentEditable ||
			customFieldsEditable)) {
			isEditable = true;
		}
		
		// Overrides every setting above, including the LDAP rule. A client missing an email or a
		// last name is always editable. So is one missing a userName, when usingEmailAttribute is
		// off.
		if (MDSUtils.isEmptyOrNullString(aClient.email()) || MDSUtils.isEmptyOrNullString(aClient.lastName()) ||
			(!this.preference().usingEmailAttribute() && MDSUtils.isEmptyOrNullString(aClient.userName()))) {
			isEditable = true;
		}
		
		return isEditable;
	}

	/**
	 * Returns true if the value provided indicates the field should be editable
	 * @param permission The value of a field's permission
	 * @return TRUE if the permission provided allows editing, otherwise FALSE
	 */
	public static boolean isEditPermission(Number permission) {
		// Only EDIT and REQUIRED allow editing. Any other value, null included, is read-only.
		return (Permission.EDIT.equals(permission) || Permission.REQUIRED.equals(permission));
	}

	/**
	 * Returns a user friendly names for attribute names in the Permission entity
	 * @param attrName The name of the attribute to get the user friendly name for
	 * @return The user friendly name
	 */
	protected String friendlyNameForAttributeName(String attrName) {
		// The table is rebuilt on every call. Any key not listed, such as room's caption aside,
		// comes back unchanged as attrName.
		NSMutableDictionary clientAttrLabelDict = new NSMutableDictionary();
		clientAttrLabelDict.setObjectForKey("Department", "department");
		clientAttrLabelDict.setObjectForKey("E-Mail", "email");
		clientAttrLabelDict.setObjectForKey("Location", "location");
		clientAttrLabelDict.setObjectForKey("Name", "name");
		clientAttrLabelDict.setObjectForKey("Password", "password");
		clientAttrLabelDict.setObjectForKey("Phone", "phone");
		clientAttrLabelDict.setObjectForKey("Phone 2", "phone2");
		clientAttrLabelDict.setObjectForKey("Room", "room");
		clientAttrLabelDict.setObjectForKey("User Name", "userName");
		
		String friendlyName = attrName;
		try {
			String label = (String) clientAttrLabelDict.objectForKey(attrName);
			if (label != null) {
				friendlyName = label;
			}
		} catch (NSKeyValueCoding.UnknownKeyException nkvce) {
			// do nothing, friendly name == attrName already
		}
		return friendlyName;
	}

	/**
	 * Checks client to make sure there are no missing required fields
	 * @param currentUser The currently logged in user
	 * @param anObject The object to validate (in this case, a Client)
	 * @param translationDict an NSDictionary of language translations as provided by the superclass
	 * @throws RequiredAttributeNotProvidedException if a required field has not been entered
	 */
	public void validateRequiredFields(HelpdeskUser currentUser, EOEnterpriseObject anObject, NSDictionary translationDict) throws RequiredAttributeNotProvidedException {
		Client aClient = (Client) anObject;
		
		// Name is checked first and on its own. Both first and last name must be present,
		// otherwise this throws before any other field is checked.
		if (Permission.REQUIRED.equals(this.name()) &&
			(MDSUtils.isEmptyOrNullString(aClient.lastName()) || MDSUtils.isEmptyOrNullString(aClient.firstName()))) {
			String msg = (String) translationDict.objectForKey("profile.msg.nameRequired");
			throw new RequiredAttributeNotProvidedException(msg);
		} else {
			// Fields go to the superclass in this order: userName (only when usingEmailAttribute
			// is off), email, phone, phone2, location, department, then password (non-LDAP only).
			// Room is never checked here.
			NSMutableArray attributeNamesToValidate = new NSMutableArray(new String []{"email", "phone", "phone2", "location", "department"});
			
			if (!aClient.isLdapClient()) {
				attributeNamesToValidate.addObject("password");
			}
			
			if (!this.preference().usingEmailAttribute()) {
				attributeNamesToValidate.insertObjectAtIndex("userName", 0);
			}
			
			super.validateRequiredFields(currentUser, attributeNamesToValidate, aClient, translationDict);
		}
	}

	public Number name() {
		// Name, email and userName default to REQUIRED. The other fields default to EDIT.
		return (storedValueForKey("name") == null) ? Permission.REQUIRED : (Number) storedValueForKey("name");
	}

	public void setName(Number value) {
		takeStoredValueForKey(value, "name");
	}

	public Number email() {
		return (storedValueForKey("email") == null) ? Permission.REQUIRED : (Number) storedValueForKey("email");
	}

	public void setEmail(Number value) {
		takeStoredValueForKey(value, "email");
	}

	public Number phone() {
		return (storedValueForKey("phone") == null) ? Permission.EDIT : (Number) storedValueForKey("phone");
	}

	public void setPhone(Number value) {
		takeStoredValueForKey(value, "phone");
	}

	public Number phone2() {
		return (storedValueForKey("phone2") == null) ? Permission.EDIT : (Number) storedValueForKey("phone2");
	}

	public void setPhone2(Number value) {
		takeStoredValueForKey(value, "phone2");
	}

	public Number location() {
		return (storedValueForKey("location") == null) ? Permission.EDIT : (Number) storedValueForKey("location");
	}

	public void setLocation(Number value) {
		takeStoredValueForKey(value, "location");
	}

	public Number room() {
		return (storedValueForKey("room") == null) ? Permission.EDIT : (Number) storedValueForKey("room");
	}

	public void setRoom(Number value) {
		takeStoredValueForKey(value, "room");
	}

	public Number password() {
		return (storedValueForKey("password") == null) ? Permission.EDIT : (Number) storedValueForKey("password");
	}

	public void setPassword(Number value) {
		takeStoredValueForKey(value, "password");
	}

	public Number department() {
		return (storedValueForKey("department") == null) ? Permission.EDIT : (Number) storedValueForKey("department");
	}

	public void setDepartment(Number value) {
		takeStoredValueForKey(value, "department");
	}

	public Number userName() {
		return (storedValueForKey("userName") == null) ? Permission.REQUIRED : (Number) storedValueForKey("userName");
	}

	public void setUserName(Number value) {
		takeStoredValueForKey(value, "userName");
	}
	
	public Preference preference() {
		NSArray preferences = (NSArray) storedValueForKey("preferences");
		// Takes the first related preference, so an empty preferences relationship makes this
		// fail.
		return (Preference) preferences.objectAtIndex(0);
	}
}
