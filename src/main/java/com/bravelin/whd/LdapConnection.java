/*
 * Represents one stored LDAP directory connection belonging to a subscriber, holding its host,
 * port, base DN, manager credentials, attribute mappings and auto-sync schedule. The host, port
 * and base DN are turned into a connection URL and a connection dictionary, and these feed the
 * creation of an MDSLdapClient; assertConnection opens such a client and closes it again to test
 * the settings. Under the standard schema most attribute getters return fixed directory attribute
 * names, and attributesToRetrieve gathers every mapping into one list. Custom-field mappings live
 * in a transient mutable dictionary that is serialized into the persistent NSData attribute
 * customFieldAttributes: customFieldAttributesDict loads it lazily and validateForSave writes it
 * back.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSDictionaryConverter;
import com.bravelin.util.MDSLdapClient;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.ScheduleCalculator;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;
import com.webobjects.foundation.NSValidation;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class LdapConnection extends MDSGenericRecord
{
	// Class variables
	protected static Logger _logger = LoggerUtils.getLogger(LdapConnection.class);

    /**
     * Values compared against schemaId() by isCustomSchema(); only CUSTOM_SCHEMA is checked
     * explicitly, so any other value, including null, behaves as the standard schema.
     */
    public static final int DEFAULT_SCHEMA = 1;
    public static final int CUSTOM_SCHEMA = 2;
    
    /**
     * Authentication type ids stored in authenticationTypeId and clientAuthTypeId;
     * authenticationTypeForId turns them into the mechanism strings passed to MDSLdapClient.
     */
    public static final int ANONYMOUS = 0;
    public static final int SIMPLE = 1;
    public static final int DIGEST_MD5 = 2;
    public static final int CRAM_MD5 = 3;
    
    /**
     * Possible values of syncKey(); a null stored value reads as SYNC_USER_NAME.
     */
    public static final int SYNC_AUTH_ATTR = 1;
    public static final int SYNC_USER_NAME = 2;
    public static final int SYNC_EMAIL = 3;

	// Attributes
    private boolean _isNew = false;
    
    /**
     * Working copy of the custom-field mappings, keyed by custom field definition id as a string,
     * with the directory attribute name as the value; it is never persisted directly.
     */
    private transient NSMutableDictionary _customFieldAttributesDict = null;
    /**
     * The persistent NSData last loaded into, or written from, the working dictionary;
     * customFieldAttributesDict compares against it to detect that the stored data was replaced.
     */
    private transient NSData _customFieldAttributesSnapshot = null;
    
    // Life cycle methods
	public void awakeFromInsertion(EOEditingContext ec) {
		super.awakeFromInsertion(ec);
		// Stays true from insertion until the first validateForSave call, so isNew() reports
		// whether this object has been validated for saving since it was created.
		_isNew = true;		
	}
        
    public void validateForSave() throws NSValidation.ValidationException {
    	// The superclass validation runs first; if it throws, _isNew stays true and the
    	// custom-field data is not synchronized.
    	super.validateForSave();
    	_isNew = false;
    	
    	// Update custom field attributes; "customFieldAttributes" is the only persistent
    	// attribute, yet in our custom field definition methods (i.e. customFieldAttributesDict(), etc.)
    	// we're working with an otherwise transient attribute, NSDictionary customFieldAttributesDict.
    	
    	// First, determine if the customFieldAttributes persistent attribute changed--i.e.
    	// from a committed clobber.
    	NSDictionary changes = changesFromSnapshot(editingContext().committedSnapshotForObject(this));
    	// changesFromSnapshot returns only keys whose values differ from the committed snapshot,
    	// so this branch runs when the stored NSData no longer matches what was last committed.
    	if(changes.objectForKey("customFieldAttributes") != null) {
    		// If that value changed, update our customFieldAttributesDict to reflect it.
    		_logger.debug("Custom field attributes were changed in the database snaphsot; updating custom field attributes to reflect...");
    		// A fresh dictionary replaces the working copy, so mappings absent from the stored
    		// data are dropped; the snapshot field is left as it was, so a later
    		// customFieldAttributesDict() call sees a mismatch and merges the same data again.
    		_customFieldAttributesDict = new NSMutableDictionary();
    		NSDictionary dictFromDb = (NSDictionary)MDSDictionaryConverter.serializableObjectFromData(customFieldAttributes());
    		_customFieldAttributesDict.addEntriesFromDictionary(dictFromDb);
    	} else if(_customFieldAttributesDict != null) {
    		// Otherwise, if our customFieldAttributesDict changed, update the persistent value to
    		// reflect it.
    		_logger.debug("Updating customFieldAttributes to reflect customFieldAttributesDict...");
    		// Only runs when the working dictionary was loaded at some point; otherwise the
    		// persistent data is left untouched.
    		setCustomFieldAttributes(MDSDictionaryConverter.dataForSerializableObject(_customFieldAttributesDict));
    		// Recording the just-written data keeps customFieldAttributesDict from treating our
    		// own write as an outside change and reloading.
    		_customFieldAttributesSnapshot = this.customFieldAttributes();
    	}
    }
    
    // Accessors
    public boolean isNew() {
    	return _isNew;
    }
    
    public boolean ignoreBlankValuesBoolean() {
    	// Integer.equals also requires the Integer type, so only an Integer 1 yields true; a Long
    	// 1 or an Integer 2 yields false.
    	return (new Integer(1)).equals(this.ignoreBlankValues());
    }
    
    public Number ignoreBlankValues() {
    	Number value = (Number)storedValueForKey("ignoreBlankValues");
    	if(value == null)
    		value = new Integer(0);
    	return value;
    }
    
    public void setIgnoreBlankValues(Number value) {
        takeStoredValueForKey(value, "ignoreBlankValues");
    }
    
    /**
     * Falls back to 20 seconds both for a missing value and for anything below 1, so a stored 0 or
     * -5 reads as 20 while 30 reads as 30; the stored value itself is not changed.
     */
    public Number timeoutSeconds() {
    	Number value = (Number)storedValueForKey("timeoutSeconds");
    	if(value == null)
    		value = new Integer(20);
    	if(value.intValue() < 1)
    		value = new Integer(20);
    	return value;
    }
    
    public void setTimeoutSeconds(Number value) {
        takeStoredValueForKey(value, "timeoutSeconds");
    }
    
    // Static methods
    public static NSArray activeLdapConnectionsForSubscriber(
    		EOEditingContext ec,
			Subscriber subscriber) {
    	// Runs the named fetch specification "activeConnections" of the LdapConnection entity with
    	// this subscriber bound to the "subscriber" key.
    	return EOUtilities.objectsWithFetchSpecificationAndBindings(
    			ec, "LdapConnection", "activeConnections",
				new NSDictionary(subscriber, "subscriber"));
    }
    
    // Other methods

    public String normalizedBaseDN() {
    	// Builds "host:baseDN" from the normalized forms of both parts, so two connections whose
    	// host and base DN normalize alike yield the same string.
    	return new StringBuffer().append(MDSUtils.normalizedString(this.host())).append(":").append(MDSUtils.normalizedString(this.baseDN())).toString();
    }
    
    public NSArray synchronizedClients() {
        NSMutableDictionary bindings = new NSMutableDictionary();
        bindings.setObjectForKey(this, "ldapConnection");
    	// Fetches Client rows through the "ClientsForLdapConnection" fetch specification instead
    	// of reading the clients() relationship.
    	return MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(this.editingContext(), "Client", "ClientsForLdapConnection", bindings);
    }
    
    private boolean isUserNameAttributeSettingValid() {
    	boolean valid = false;
    	// Under the standard schema the name getters return fixed attribute names, so the setting
    	// counts as valid without further checks.
    	if(!this.isCustomSchema())
    		valid = true;
    	else {
	    	// A custom schema needs either a non-empty full-name attribute when full names are
	    	// used, or both a first-name and a last-name attribute otherwise.
	    	if(this.useFullNameAttributeBoolean())
	    		if(!MDSUtils.isEmptyOrNullString(this.fullNameAttribute()))
	    			valid = true;
	    		else
	    			;
	    	else
	    		if(!MDSUtils.isEmptyOrNullString(this.firstNameAttribute()) &&
	    				!MDSUtils.isEmptyOrNullString(this.lastNameAttribute()))
	    			valid = true;
	    		else
	    			;
    	}
    	return valid;
    }
    
    public void verifyRequiredAttributesProvided() throws MDSLdapClient.MDSLdapSchemaException {
    	// Under the standard schema loginAttribute and emailAttribute return fixed names and the
    	// name check always passes, so only a custom schema can make this throw, for example when
    	// its stored login attribute is an empty string.
    	if(MDSUtils.isEmptyOrNullString(this.loginAttribute()) ||
    	!this.isUserNameAttributeSettingValid() ||
    	MDSUtils.isEmptyOrNullString(this.emailAttribute()))
        	throw new MDSLdapClient.MDSLdapSchemaException(this.isCustomSchema()
        			? "Username, Name, and E-Mail attribute mappings must be provided."
        			: "Username attribute mapping must be provided.");
    	else
    		; // do nothing; we validated successfully.
    }
    
    public String displayName() {
    	String displayName = "";
    	// A non-empty friendly name wins; otherwise the name is built as "host: baseDN" with
    	// placeholders, so a missing host and base DN "dc=corp" give "[No host]: dc=corp".
    	if(!MDSUtils.isEmptyOrNullString(this.friendlyName()))
    		displayName = friendlyName();
    	else {
    		String host = "";
    		String baseDN = "";
    		if(MDSUtils.isEmptyOrNullString(this.host()))
    			host = "[No host]";
    		else
    			host = this.host();
    		if(MDSUtils.isEmptyOrNullString(this.baseDN()))
    			baseDN = "[No base DN]";
    		else
    			baseDN = this.baseDN();
    		
    		displayName = new StringBuffer().append(host).append(": ").append(baseDN).toString();
    	}
    	return displayName;
    }
    
    
    public NSArray attributesToRetrieve()
    {
    	// Order of the list: login, authentication, full name or first and last name, e-mail,
    	// phone, second phone, location, then department and room, then custom-field attributes;
    	// empty mappings are skipped and duplicate attribute names are kept.
    	NSMutableArray attrNames = new NSMutableArray();
    	if(!MDSUtils.isEmptyOrNullString(this.loginAttribute()))
    		attrNames.addObject(this.loginAttribute());
    	if(!MDSUtils.isEmptyOrNullString(this.authenticationAttribute()))
    		attrNames.addObject(this.authenticationAttribute());
    	if(this.useFullNameAttributeBoolean()) {
    		if(!MDSUtils.isEmptyOrNullString(this.fullNameAttribute()))
    			attrNames.addObject(this.fullNameAttribute());
    	} else {
    		if(!MDSUtils.isEmptyOrNullString(this.firstNameAttribute()))
    			attrNames.addObject(this.firstNameAttribute());
    		if(!MDSUtils.isEmptyOrNullString(this.lastNameAttribute()))
    			attrNames.addObject(this.lastNameAttribute());
    	}
    	
    	if(!MDSUtils.isEmptyOrNullString(this.emailAttribute()))
    		attrNames.addObject(this.emailAttribute());
    	if(!MDSUtils.isEmptyOrNullString(this.phoneAttribute()))
    		attrNames.addObject(this.phoneAttribute());
    	if(!MDSUtils.isEmptyOrNullString(this.phone2Attribute()))
    		attrNames.addObject(this.phone2Attribute());    	
    	if(!MDSUtils.isEmptyOrNullString(this.locationAttribute()))
    		attrNames.addObject(this.locationAttribute());

    	// Department and room attributes depend on the subscriber preference flags, not on
    	// syncDepartments or syncRooms; subscriber() and its preference must be non-null here.
    	if(this.subscriber().preference().useDepartmentsBoolean())
        	if(!MDSUtils.isEmptyOrNullString(this.departmentAttribute()))
        		attrNames.addObject(this.departmentAttribute());
        
    	if(this.subscriber().preference().useRoomsBoolean())
        	if(!MDSUtils.isEmptyOrNullString(this.roomAttribute()))
        		attrNames.addObject(this.roomAttribute());
        
    	// If custom attributes are defined, retrieve those too.
    	// Note: we filter the custom attributes dict for only active custom fields.
    	NSDictionary customFieldsDict = this.filteredCustomFieldAttributes();
    	// Only the attribute names are added, in whatever order allValues() returns them;
    	// custom4Attribute and the other numbered custom attributes are not part of this list.
    	attrNames.addObjectsFromArray(customFieldsDict.allValues());

        return attrNames;
    }
    
    // Custom field attributes
    public NSMutableDictionary customFieldAttributesDict() {
    	// The dictionary is (re)loaded when it was never built, or when stored data exists and
    	// differs from the snapshot; if the stored data is null and a dictionary already exists,
    	// the existing one is returned unchanged.
    	if(_customFieldAttributesDict == null ||
    			(customFieldAttributes() != null && !customFieldAttributes().equals(_customFieldAttributesSnapshot))) {
    		_logger.debug(new StringBuffer()
    				.append("Creating new customFieldAttributesDict() [_customFieldAttributesDict = null? ")
    				.append(_customFieldAttributesDict == null)
    				.append(", _customFieldAttributesSnapshot == null? ")
    				.append(_customFieldAttributesSnapshot == null)
    				.append("]...")
    				.toString());
    		
    		// Remember the persistent data so later changes to it can be detected.
    		_customFieldAttributesSnapshot = customFieldAttributes();
    		
    		// First we check if we've already created the dict.  If not, we create it here.
    		if(_customFieldAttributesDict == null) {
    			// An existing dictionary is reused rather than cleared, so on a reload keys
    			// missing from the new data keep their old values, while matching keys are
    			// overwritten by addEntriesFromDictionary.
    			_customFieldAttributesDict = new NSMutableDictionary();
    		}

    		// Load the persisted mappings into the dict.
    		NSDictionary dictFromDb = (NSDictionary)MDSDictionaryConverter.serializableObjectFromData(customFieldAttributes());
    		_customFieldAttributesDict.addEntriesFromDictionary(dictFromDb);
    	}
    	
    	// Called on every access because the caller gets the mutable dictionary and may edit it;
    	// notifying the editing context makes those edits count as a change, so validateForSave
    	// gets to serialize them.
    	this.willChange();
    	return _customFieldAttributesDict;
    }
    
    public NSData customFieldAttributes() {
    	return (NSData)storedValueForKey("customFieldAttributes");
    }
    
    public void setCustomFieldAttributes(NSData value) {
        takeStoredValueForKey(value, "customFieldAttributes");
    }
    
    public NSArray customFieldDefinitions() {
    	// Only definitions of the client custom field type under the subscriber's preference are
    	// returned; filteredCustomFieldAttributes uses these as its whitelist.
    	return CustomFieldUtils.getCustomFieldDefsForPreferenceAndType(this.subscriber().preference(), CustomField.CLIENT_TYPE);
    }
    
    /**
     * Filters the customFieldAttributesDict for only active custom field definitions.
     * @return an NSDictionary containing active custom field/attribute mappings
     */
    public NSDictionary filteredCustomFieldAttributes() {
    	NSMutableDictionary filteredDict = new NSMutableDictionary();
    	NSDictionary dict = customFieldAttributesDict();
    	NSArray defs = customFieldDefinitions();
    	// Only ids that have a definition in customFieldDefinitions() are kept; for example,
    	// mappings {"5":"title","9":"office"} with a single definition of id 5 produce
    	// {"5":"title"}.
    	for(Enumeration e = defs.objectEnumerator(); e.hasMoreElements();) {
    		CustomFieldDefinition def = (CustomFieldDefinition)e.nextElement();
    		String key = def.id().toString(); // key is the id of that custom field definition; the value
    		String attribute = (String)dict.objectForKey(key); // is the name of the attribute being mapped.
    		if(attribute != null)
    			filteredDict.setObjectForKey(attribute, key);
    	}
    	return filteredDict;
    }
    
    public String searchFilter() {
    	return (String)storedValueForKey("searchFilter");
    }
    public void setSearchFilter(String value) {
        takeStoredValueForKey(value, "searchFilter");
    }
    
    public String actualAuthenticationAttribute() {
    	String attr = this.authenticationAttribute();
    	// An empty or null setting falls back to "relativeDistinguishedName".
    	if(MDSUtils.isEmptyOrNullString(attr))
    		attr = "relativeDistinguishedName";
    	return attr;
    }
    
    public String authenticationAttribute() {
    	return (String)storedValueForKey("authenticationAttribute");
    }
    public void setAuthenticationAttribute(String value) {
        takeStoredValueForKey(value, "authenticationAttribute");
    }
    
    public boolean clearUnmappedAttributesBoolean() {
    	return (new Integer(1)).equals(this.clearUnmappedAttributes());
    }
    
    public Number clearUnmappedAttributes() {
    	// A missing value reads as 0, so clearUnmappedAttributesBoolean() is false until an
    	// Integer 1 is stored.
    	Number value = (Number)storedValueForKey("clearUnmappedAttributes");
    	if(value == null)
    		value = new Integer(0);
    	return value;
    }
    public void setClearUnmappedAttributes(Number value) {
        takeStoredValueForKey(value, "clearUnmappedAttributes");
    }
    
    public Number useSsl() {
    	return (Number)storedValueForKey("useSsl");
    }
    public void setUseSsl(Number value) {
        takeStoredValueForKey(value, "useSsl");
    }
    
    public Number clientAuthTypeId() {
    	Number value = (Number)storedValueForKey("clientAuthTypeId");
    	// Defaults to SIMPLE, so clientAuthType() yields "simple" when nothing is stored.
    	if(value == null)
    		value = new Integer(SIMPLE);
    	return value;
    }
    public void setClientAuthTypeId(Number value) {
        takeStoredValueForKey(value, "clientAuthTypeId");
    }
    
    public Number authenticationTypeId() {
    	return (Number)storedValueForKey("authenticationTypeId");
    }
    public void setAuthenticationTypeId(Number value) {
        takeStoredValueForKey(value, "authenticationTypeId");
    }
    
	public String friendlyName() {
		return (String) storedValueForKey("friendlyName");
	}
	public void setFriendlyName(String friendlyName) {
		takeStoredValueForKey(friendlyName, "friendlyName");
	}
    
	public NSTimestamp lastSyncDate() {
		return (NSTimestamp)storedValueForKey("lastSyncDate");
	}
	public void setLastSyncDate (NSTimestamp value) {
		takeStoredValueForKey(value, "lastSyncDate");
	}
	
	public boolean isDueForSync() {
    	// Delegates the decision to ScheduleCalculator using the day flags, minute of day, last
    	// sync time and the subscriber preference's time zone; subscriber and preference must be
    	// set.
    	return ScheduleCalculator.isTriggerDue(
    			autoSyncDaysFlags(),
    			autoSyncMinuteOfDay(),
    			lastSyncDate(),
    			subscriber().preference().timeZoneObject());
	}

	public Number autoSyncDaysFlags() {
		return (Number)storedValueForKey("autoSyncDaysFlags");
	}
	public void setAutoSyncDaysFlags(Number value) {
		takeStoredValueForKey(value, "autoSyncDaysFlags");
	}
	
	public Number daemonTimeoutCounter() {
		// A missing counter reads as 0.
		Number value = (Number)storedValueForKey("daemonTimeoutCounter");
		if(value == null)
			value = new Integer(0);
		return value;
	}
	public void setDaemonTimeoutCounter(Number value) {
		takeStoredValueForKey(value, "daemonTimeoutCounter");
	}
    
    public boolean detectSchemaBoolean()
    {
    	// Like the other Boolean wrappers, true only for an Integer 1; the setter stores 1 or 0
    	// accordingly.
    	return (new Integer(1)).equals(this.detectSchema());
    }
    public void setDetectSchemaBoolean(boolean value) {
    	this.setDetectSchema(new Integer(value ? 1 : 0));
    }
    
    
    public Number detectSchema() {
    	return (Number)storedValueForKey("detectSchema");
    }
    public void setDetectSchema(Number value) {
        takeStoredValueForKey(value, "detectSchema");
    }
    
    public Number autoSyncMinuteOfDay() {
    	return (Number)storedValueForKey("autoSyncMinuteOfDay");
    }
    public void setAutoSyncMinuteOfDay(Number value) {
        takeStoredValueForKey(value, "autoSyncMinuteOfDay");
    }
    
    public boolean syncLocationsBoolean()
    {
    	return (new Integer(1)).equals(this.syncLocations());
    }
    public void setSyncLocationsBoolean(boolean value) {
    	this.setSyncLocations(new Integer(value ? 1 : 0));
    }
    
    public Number syncLocations() {
    	return (Number)storedValueForKey("syncLocations");
    }
    public void setSyncLocations(Number value) {
        takeStoredValueForKey(value, "syncLocations");
    }
    
    public boolean syncDepartmentsBoolean() {
    	return (new Integer(1)).equals(this.syncDepartments());
    }
    public void setSyncDepartmentsBoolean(boolean value) {
    	this.setSyncDepartments(new Integer(value ? 1 : 0));
    }
    
    public Number syncDepartments() {
    	return (Number)storedValueForKey("syncDepartments");
    }
    public void setSyncDepartments(Number value) {
        takeStoredValueForKey(value, "syncDepartments");
    }
    
    public boolean syncRoomsBoolean() {
    	return (new Integer(1)).equals(this.syncRooms());
    }
    public void setSyncRoomsBoolean(boolean value) {
    	this.setSyncRooms(new Integer(value ? 1 : 0));
    }
    
    public Number syncRooms() {
    	return (Number)storedValueForKey("syncRooms");
    }
    public void setSyncRooms(Number value) {
        takeStoredValueForKey(value, "syncRooms");
    }
    
    // Data Import
    public String schemaName() {
    	String name = "";
    	// A custom schema returns customSchemaName as stored, which may be null; otherwise Active
    	// Directory uses the "user" object class and any other directory uses "inetOrgPerson".
    	if(this.isCustomSchema()) {
    		name = this.customSchemaName();
    	}
    	else {
    		if(this.isActiveDirectoryBoolean())
    			name = "user";
    		else
    			name = "inetOrgPerson";
    	}
    	return name; 
    }
    
    public boolean isCustomSchema()
    {
    	// A null schemaId is not equal to CUSTOM_SCHEMA, so unconfigured connections use the
    	// standard-schema defaults.
    	return (new Integer(CUSTOM_SCHEMA)).equals(this.schemaId());
    }

    public String customSchemaName() {
    	return (String)storedValueForKey("customSchemaName");
    }
    public void setCustomSchemaName(String value) {
        takeStoredValueForKey(value, "customSchemaName");
    }
    
    public Number schemaId() {
    	return (Number)storedValueForKey("schemaId");
    }
    public void setSchemaId(Number value) {
        takeStoredValueForKey(value, "schemaId");
    }
    
    public boolean isActiveConnection() {
    	// deleted() reads null as 0, so a new connection counts as active; any nonzero value means
    	// inactive, and setIsActiveConnection(true) stores 0.
    	return this.deleted().intValue() == 0;
    }
    public void setIsActiveConnection(boolean flag) {
    	this.setDeleted(new Integer(flag ? 0 : 1));
    }
    
    public NSDictionary connectionDictionary() throws MDSLdapClient.MDSLdapConnectionException {
    	// Authentication method, factory, plug-in, scope and the "3600" timeout are fixed values;
    	// the timeout here is unrelated to timeoutSeconds().
    	NSMutableDictionary dict = new NSMutableDictionary();
    	dict.setObjectForKey("Simple", "authenticationMethod");
    	dict.setObjectForKey("com.sun.jndi.ldap.LdapCtxFactory", "initialContextFactory");
    	dict.setObjectForKey("com.webobjects.jndiadaptor.LDAPPlugIn", "plugInClassName");
    	dict.setObjectForKey("Subtree", "scope");
    	dict.setObjectForKey("3600", "timeout");
    	String username = this.mgrUserName();
    	String password = this.mgrPassword();
    	// Missing manager credentials become empty strings so the dictionary never holds null for
    	// them.
    	if(username == null)
    		username = "";
    	if(password == null)
    		password = "";
    	dict.setObjectForKey(username, "username");
    	dict.setObjectForKey(password, "password");
    	// url() throws when the host or base DN is blank, so the whole method fails with the same
    	// exception in that case.
    	dict.setObjectForKey(this.url(), "serverUrl");
    	return dict;
    }
    
    public String clientAuthType() {
    	return this.authenticationTypeForId(this.clientAuthTypeId());
    }
    
    public String authenticationType() {
    	return this.authenticationTypeForId(this.authenticationTypeId());
    }
    
    public String authenticationTypeForId(Number authenticationTypeId) {
    	String type;
    	// Null is treated as SIMPLE, and the default branch also maps unknown ids to "simple"; for
    	// example 2 gives "DIGEST-MD5", 0 gives "none" and 7 gives "simple".
    	if(authenticationTypeId == null)
    		authenticationTypeId = new Integer(LdapConnection.SIMPLE);
    	switch(authenticationTypeId.intValue()) {
    	case LdapConnection.DIGEST_MD5:
    		type = "DIGEST-MD5";
    		break;
    	case LdapConnection.CRAM_MD5:
    		type = "CRAM-MD5";
    		break;
    	case LdapConnection.ANONYMOUS:
    		type = "none";
    		break;
    	case LdapConnection.SIMPLE:
    	default:
    		type = "simple";
    	}
    	return type;
    }
    
    public MDSLdapClient ldapClientForPrincipalAndPassword(
    		String userPrincipal, String password, String authenticationType) throws MDSLdapClient.MDSLdapConnectionException {
    	// SSL is on only when useSsl equals an Integer 1; the stored port is passed as is and may
    	// be null, whereas url() substitutes 389 for a null port.
    	return new MDSLdapClient(
    			userPrincipal,
    			password,
    			(String)this.connectionDictionary().objectForKey("serverUrl"),
    			this.host(),
    			this.port(),
    			this.searchFilter(),
    			new Integer(1).equals(this.useSsl()),
    			authenticationType,
    			this.isActiveDirectoryBoolean());
    }
    
    public MDSLdapClient ldapClient() throws MDSLdapClient.MDSLdapConnectionException {
    	// Uses the manager credentials from the connection dictionary together with
    	// authenticationType(), not clientAuthType(); each connectionDictionary() call rebuilds
    	// the map and calls url() again.
    	return this.ldapClientForPrincipalAndPassword(
    			(String)this.connectionDictionary().objectForKey("username"),
    			(String)this.connectionDictionary().objectForKey("password"),
    			this.authenticationType());
    }
    
    public void assertConnection() throws MDSLdapClient.MDSLdapConnectionException {
        _logger.info(new StringBuffer().append("Asserting connection dictionary with url '").append(this.url()).append("'").toString());
    	// Success is shown only by the absence of an exception: any failure while creating the
    	// client propagates before "Succeeded." is logged.
    	MDSLdapClient client = this.ldapClient();
    	client.close();
        _logger.info("Succeeded.");
    }
    
    public String url() throws MDSLdapClient.MDSLdapConnectionException {
    	// Validation happens before any string building: a blank or whitespace-only host or base
    	// DN throws, and a null port is treated as 389.
    	if(this.host() == null || "".equals(this.host().trim()))
    		throw new MDSLdapClient.MDSLdapConnectionException("No host specified.");
    	Number port = this.port();
    	if(port == null)
    		port = new Integer(389);
    	if(this.baseDN() == null || "".equals(this.baseDN().trim()))
    		throw new MDSLdapClient.MDSLdapConnectionException("No Base DN specified.");
    	// URL-encode the base DN
    	String encodedBaseDN = MDSUtils.urlEncode(this.baseDN()).trim();
    	// Replace plus signs with %20 (percent-encoding for spaces)
    	encodedBaseDN = MDSUtils.replaceTokenWithTokenInString("+", "%20", encodedBaseDN);
    	String url = new StringBuffer()
    		.append("ldap://")
    		.append(this.host()).append((port.intValue() == 389) ? "" : new StringBuffer().append(":").append(port).toString())
    		.append("/").append(encodedBaseDN)
    		.toString();
    	_logger.debug(new StringBuffer().append("Connection url: ").append(url).toString());
    	return url;
    }
    
    public Number deleted() {
    	Number value = (Number)storedValueForKey("deleted");
    	if(value == null)
    		value = new Integer(0);
    	return value;
    }
    public void setDeleted(Number value) {
        takeStoredValueForKey(value, "deleted");
    }

	public String loginAttribute() {
		// Under the standard schema the stored value is ignored; the fallback is "sAMAccountName"
		// for Active Directory and "uid" otherwise, and under a custom schema a stored empty
		// string is returned as is.
		String value = (String) storedValueForKey("loginAttribute");
		// If we are using standard schema, use the default
		if(value == null || !this.isCustomSchema()) {
			value = this.isActiveDirectoryBoolean()
					? "sAMAccountName"
					: "uid";
		}
		return value;
	}
	public void setLoginAttribute(String value) {
		takeStoredValueForKey(value, "loginAttribute");
	}

	
	public boolean useFullNameAttributeBoolean() {
		return new Integer(1).equals(this.useFullNameAttribute());
	}
	public void setUseFullNameAttributeBoolean(boolean value) {
		this.setUseFullNameAttribute(new Integer(value ? 1 : 0));
	}
	
	public Number useFullNameAttribute() {
		// The standard schema never uses a full-name attribute, whatever is stored; under a custom
		// schema a null value makes useFullNameAttributeBoolean() false.
		if(!this.isCustomSchema())
			return new Integer(0);
		else
			return (Number) storedValueForKey("useFullNameAttribute");
	}
	public void setUseFullNameAttribute(Number value) {
		takeStoredValueForKey(value, "useFullNameAttribute");
	}

	public String fullNameAttribute() {
		return (String) storedValueForKey("fullNameAttribute");
	}
	public void setFullNameAttribute(String value) {
		takeStoredValueForKey(value, "fullNameAttribute");
	}
	
	public String firstNameAttribute() {
		// Under the standard schema the first-name, last-name, e-mail and phone getters return
		// fixed attribute names; their setters still store values, which take effect only once the
		// schema is custom.
		return this.isCustomSchema()
		? (String) storedValueForKey("firstNameAttribute")
		: "givenName";
	}
	public void setFirstNameAttribute(String value) {
		takeStoredValueForKey(value, "firstNameAttribute");
	}

	public String lastNameAttribute() {
		return this.isCustomSchema()
		? (String) storedValueForKey("lastNameAttribute")
		: "sn";
	}
	public void setLastNameAttribute(String value) {
		takeStoredValueForKey(value, "lastNameAttribute");
	}

	public String emailAttribute() {
		return this.isCustomSchema()
		? (String) storedValueForKey("emailAttribute")
		: "mail";
	}
	public void setEmailAttribute(String value) {
		takeStoredValueForKey(value, "emailAttribute");
	}

	public Number syncKey() {
    	Number value = (Number)storedValueForKey("syncKey");
    	// A missing sync key reads as SYNC_USER_NAME.
    	if(value == null)
    		value = new Integer(SYNC_USER_NAME);
    	return value;
	}
	public void setSyncKey(Number value) {
		takeStoredValueForKey(value, "syncKey");
	}

	public String phoneAttribute() {
		return this.isCustomSchema()
		? (String) storedValueForKey("phoneAttribute")
		: "telephoneNumber";
	}
	public void setPhoneAttribute(String value) {
		takeStoredValueForKey(value, "phoneAttribute");
	}

	public String locationAttribute() {
		return (String) storedValueForKey("locationAttribute");
	}
	public void setLocationAttribute(String value) {
		takeStoredValueForKey(value, "locationAttribute");
	}
    
	public String roomAttribute() {
		return (String) storedValueForKey("roomAttribute");
	}
	public void setRoomAttribute(String value) {
		takeStoredValueForKey(value, "roomAttribute");
	}

	public String departmentAttribute() {
		return (String) storedValueForKey("departmentAttribute");
	}
	public void setDepartmentAttribute(String value) {
		takeStoredValueForKey(value, "departmentAttribute");
	}

	public String host() {
		return (String) storedValueForKey("host");
	}
	public void setHost(String value) {
		takeStoredValueForKey(value, "host");
	}

	public Number port() {
		return (Number) storedValueForKey("port");
	}
	public void setPort(Number value) {
		takeStoredValueForKey(value, "port");
	}

	public boolean isActiveDirectoryBoolean() {
		boolean isAD = false;
		// Compares intValue(), so unlike the Integer.equals checks elsewhere, a Long 1 also counts
		// as Active Directory; null counts as not Active Directory.
		if(this.isActiveDirectory() != null)
			if(this.isActiveDirectory().intValue() == 1)
				isAD = true;
		return isAD;
	}
	
	public boolean isAnonymous() {
		// A null type id returns false here, which matches authenticationTypeForId treating null
		// as simple.
		return new Integer(LdapConnection.ANONYMOUS).equals(this.authenticationTypeId());
	}

	public Number isActiveDirectory() {
		return (Number) storedValueForKey("isActiveDirectory");
	}

	public void setIsActiveDirectory(Number value) {
		takeStoredValueForKey(value, "isActiveDirectory");
	}

	public String mgrUserName() {
		return (String) storedValueForKey("mgrUserName");
	}
	public void setMgrUserName(String value) {
		takeStoredValueForKey(value, "mgrUserName");
	}

	public String mgrPassword() {
		return (String) storedValueForKey("mgrPassword");
	}
	public void setMgrPassword(String value) {
		takeStoredValueForKey(value, "mgrPassword");
	}

	public String baseDN() {
		return (String) storedValueForKey("baseDN");
	}
	public void setBaseDN(String value) {
		takeStoredValueForKey(value, "baseDN");
	}

	public Preference preference() {
		// Shortcut through subscriber(), which must be non-null.
		return this.subscriber().preference();
	}
	
	public Number subscriberId() {
		return (Number) storedValueForKey("subscriberId");
	}
	public void setSubscriberId(Number value) {
		takeStoredValueForKey(value, "subscriberId");
	}
	
	public Subscriber subscriber() {
		return (Subscriber) storedValueForKey("subscriber");
	}
	public void setSubscriber(Subscriber value) {
		takeStoredValueForKey(value, "subscriber");
	}
	
	public NSArray clients() {
		return (NSArray)storedValueForKey("clients");
	}
    public void setClients(NSArray value) {
        takeStoredValueForKey(value, "clients");
    }
    
    public void addToClients(Client object) {
    	// Assumes the relationship array is an NSMutableArray, since the cast throws
    	// ClassCastException otherwise; willChange() is called before mutating so the editing
    	// context records the prior state, and the inverse side is not set here.
    	NSMutableArray array = (NSMutableArray)this.clients();
    	this.willChange();
    	array.addObject(object);
    }
    
    public void removeFromClients(Client object) {
    	NSMutableArray array = (NSMutableArray)this.clients();
    	// Same precondition as addToClients: the relationship array must be mutable, and
    	// willChange() precedes the removal.
    	this.willChange();
    	array.removeObject(object);
    }

   
	public String phone2Attribute() {
		return (String) storedValueForKey("phone2Attribute");
	}
	public void setPhone2Attribute(String value) {
		takeStoredValueForKey(value, "phone2Attribute");
	}

	/**
	 * The numbered custom attributes are stored and returned as is; attributesToRetrieve does not
	 * include them, and it takes custom mappings only from customFieldAttributesDict.
	 */
	public String custom1Attribute() {
		return (String)storedValueForKey("custom1Attribute");
	}
    public void setCustom1Attribute(String value) {
        takeStoredValueForKey(value, "custom1Attribute");
    }
    
	public String custom2Attribute() {
		return (String)storedValueForKey("custom2Attribute");
	}
    public void setCustom2Attribute(String value) {
        takeStoredValueForKey(value, "custom2Attribute");
    }
    
	public String custom3Attribute() {
		return (String)storedValueForKey("custom3Attribute");
	}
    public void setCustom3Attribute(String value) {
        takeStoredValueForKey(value, "custom3Attribute");
    }
    
	public String custom4Attribute() {
		return (String)storedValueForKey("custom4Attribute");
	}
    public void setCustom4Attribute(String value) {
        takeStoredValueForKey(value, "custom4Attribute");
    }
}
