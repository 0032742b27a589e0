/*
 * Tech is a helpdesk staff account whose properties are read and written through stored values,
 * grouped into identity, log-in, account state, permissions, notification settings and page
 * preferences. Derived answers build on these. Availability combines the vacation, inactive and
 * deleted flags and drives the walk along the backup chain. Group membership merges the groups of
 * the tech's levels with the groups fetched by manager, and message visibility filters the
 * subscriber's messages through that membership. The sort preferences are held both as a cached
 * dictionary and as the sortPrefs data; the cache is rebuilt on demand, written back in
 * validateForSave and dropped when a snapshot refresh replaces stored values. Many lookups go
 * through subscriber() and its preference, so the subscriber relationship must be set before they
 * are used.
 */
package com.bravelin.whd;

import com.bravelin.util.DictionaryDataAttributeUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.util.MDSUtils;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSPropertyListSerialization;
import com.webobjects.foundation.NSTimestamp;

import java.util.Enumeration;

import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

/**
 * Enterprise object for a technician or administrator (clienttype 1 = admin, 2 = tech). Properties
 * read and write through the stored-value methods unless noted. Permission and preference flags
 * are Numbers where 1 means on; the flags that callers use as numbers at once read as a default
 * when nothing is stored.
 */
public class Tech extends MDSGenericRecord implements HelpdeskUser {

	/**
	 * Shared by all instances; the address builders use it to report values that do not parse
	 * instead of throwing them to mail code.
	 */
	protected static Logger _logger = LoggerUtils.getLogger(Tech.class);

	/** Refresh rates of the ticket list pages, in seconds. */
	public static final Integer PAGE_REFRESH_DISABLED = new Integer(0);
	/**
	 * Each value is a count of seconds, for example 300 for five minutes. PAGE_REFRESH_DISABLED,
	 * zero, is what both refresh-rate getters return when nothing is stored.
	 */
	public static final Integer PAGE_REFRESH_1_MIN = new Integer(60);
	public static final Integer PAGE_REFRESH_5_MIN = new Integer(300);
	public static final Integer PAGE_REFRESH_10_MIN = new Integer(600);
	public static final Integer PAGE_REFRESH_30_MIN = new Integer(1800);

	/**
	 * The value a flag must equal to count as on. Integer.equals is true only for another Integer
	 * with the same value, so a null flag reads as off, and so does a 1 stored as another Number
	 * class.
	 */
	private static final Integer _ON = new Integer(1);

	public Tech() {
		super();
	}

	/** Kept in memory only: true from insertion until the first validateForSave. */
	private boolean _isNew = false;

	/**
	 * Runs once, when a new Tech is inserted into an editing context. It stores the three
	 * account-state flags as explicit zeros rather than leaving them null.
	 */
	public void awakeFromInsertion(EOEditingContext ec) {
		super.awakeFromInsertion(ec);
		setDeleted(new Integer(0));
		setInactive(new Integer(0));
		setOnVacation(new Integer(0));
		// Stays true until a save gets past validation, so editors can tell an unsaved account
		// from an existing one.
		_isNew = true;
	}

	public void validateForSave() {
		// Superclass validation runs first. If it throws, the sort preferences are not written and
		// _isNew stays true.
		super.validateForSave();
		// Writes the sortPrefsDict contents back into the sortPrefs data before saving.
		DictionaryDataAttributeUtils.updateDictionaryData(this, "sortPrefs", "sortPrefsDict", _dataSnapshots);
		// Cleared only after the sort preferences have been written back, so isNew turns false
		// only after a validation pass completes.
		_isNew = false;
	}

	public void updateFromSnapshot(NSDictionary snapshot) {
		super.updateFromSnapshot(snapshot);
		// The snapshot has just replaced the stored values, sortPrefs included. Dropping the cache
		// makes the next sortPrefsDict call rebuild it from the new data instead of returning the
		// old dictionary.
		_sortPrefsDict = null;
	}

	public boolean isNew() {
		return _isNew;
	}

	public void setIsNew(boolean newIsNew) {
		// Lets a caller override the flag that awakeFromInsertion and validateForSave maintain.
		_isNew = newIsNew;
	}

	// Transient values for the editor and the group report
	// ------------------------------------------------------------------
	private String _passwordConfirm;

	public String passwordConfirm() {
		return _passwordConfirm;
	}

	public void setPasswordConfirm(String value) {
		_passwordConfirm = value;
	}

	/**
	 * Also held only in memory; it is read and written as given, with no conversion.
	 */
	protected String openTotal;

	public String openTotal() {
		return openTotal;
	}

	public void setOpenTotal(String newOpenTotal) {
		openTotal = newOpenTotal;
	}

	/** The tech's saved tickets that are not closed, cancelled or deleted: the load that auto-assignment balances. */
	public Integer openJobsCount() {
		// Each call runs the "openJobs" fetch specification on JobTicket against the database and
		// builds the full array only to count it. Avoid calling it in loops over many techs where
		// the cost matters.
		NSMutableDictionary bindings = new NSMutableDictionary();
		bindings.setObjectForKey(subscriber().id(), "subscriberId");
		// The closed and cancelled status types come from the subscriber's preference, so each
		// subscriber's own status choices decide what counts as open.
		bindings.setObjectForKey(subscriber().preference().statusTypeClosed(), "statusTypeClosed");
		bindings.setObjectForKey(subscriber().preference().statusTypeCancelled(), "statusTypeCancelled");
		// The tech object itself is bound, not its id, so the fetch specification matches on the
		// relationship.
		bindings.setObjectForKey(this, "tech");
		return MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(editingContext(), "JobTicket", "openJobs", bindings).count();
	}

	// Names and addresses
	// ------------------------------------------------------------------
	public String firstName() {
		String value = (String) storedValueForKey("firstName");
		// An unset first name reads as "", so fullName, lastFirst and the initial built from it
		// never contain "null" for the first name. lastName has no such default.
		return (value == null) ? "" : value;
	}

	public void setFirstName(String value) {
		takeStoredValueForKey(value, "firstName");
	}

	public String lastName() {
		return (String) storedValueForKey("lastName");
	}

	public void setLastName(String value) {
		takeStoredValueForKey(value, "lastName");
	}

	public String fullName() {
		// For example, "Ann" and "Lee" give "Ann Lee"; with no first name the result is " Lee",
		// starting with a space.
		return firstName() + " " + lastName();
	}

	/** Deleted techs get " [D]" appended. */
	public String lastFirst() {
		// For example, a deleted tech "Ann Lee" gives "Lee, Ann [D]".
		return lastName() + ", " + firstName() + (isDeleted() ? " [D]" : "");
	}

	/** For example, "Ann" and "Lee" give "A. Lee". */
	public String firstInitialAndLastName() {
		String name = "";
		// The length check is needed because firstName may be "". In that case "Lee" alone is
		// returned.
		if (firstName().length() >= 1) {
			name += firstName().charAt(0) + ". ";
		}
		// A null last name adds nothing here, so an empty first name together with a null last
		// name gives "".
		return name + (lastName() == null ? "" : lastName());
	}

	public String email() {
		return (String) storedValueForKey("email");
	}

	public void setEmail(String value) {
		takeStoredValueForKey(value, "email");
	}

	public String secondaryEmail() {
		return (String) storedValueForKey("secondaryEmail");
	}

	public void setSecondaryEmail(String value) {
		takeStoredValueForKey(value, "secondaryEmail");
	}

	/** Any failure is logged and an empty address returned, so mail code always gets an object. */
	public InternetAddress internetAddress() {
		InternetAddress internetAddress;
		try {
			// The personal name is encoded in the subscriber's charset. An unknown charset, a null
			// preference or a missing subscriber all end in the catch below.
			internetAddress = new InternetAddress(email(), fullName(), preference().charset());
		} catch (Exception e) {
			_logger.error("Could not create Internet address object for Tech: " + fullName() + " Email: " + email(), e);
			// This fallback has no address set, so a message sent to it has no usable recipient.
			internetAddress = new InternetAddress();
		}
		return internetAddress;
	}

	/** One or more SMS gateway addresses, separated by commas, semicolons or spaces. */
	public String smsEmail() {
		return (String) storedValueForKey("smsEmail");
	}

	public void setSmsEmail(String value) {
		takeStoredValueForKey(value, "smsEmail");
	}

	/** The addresses in smsEmail; ones that do not parse are logged and left out. */
	public NSArray smsInternetAddresses() {
		NSMutableArray addresses = new NSMutableArray();
		// The utility splits smsEmail on its separators. Each piece is then parsed on its own, so
		// one bad address does not drop the others.
		Enumeration objEnum = MDSUtils.parseEmailAddressesFromDelimitedString(smsEmail()).objectEnumerator();
		while (objEnum.hasMoreElements()) {
			String anAddress = (String) objEnum.nextElement();
			try {
				// The true argument asks for strict parsing, so a syntactically invalid address
				// throws here and is left out of the result.
				addresses.addObject(new InternetAddress(anAddress, true));
			} catch (Exception e) {
				_logger.error("Could not create SMS Internet address object for Tech: " + fullName() + " Address: " + anAddress, e);
			}
		}
		return addresses;
	}

	// Log-in
	// ------------------------------------------------------------------
	public String userName() {
		return (String) storedValueForKey("userName");
	}

	public void setUserName(String value) {
		takeStoredValueForKey(value, "userName");
	}

	/** The stored password; UserAuthenticator replaces a plain one by its MD5 hash on log-in. */
	public String password() {
		return (String) storedValueForKey("password");
	}

	public void setPassword(String value) {
		takeStoredValueForKey(value, "password");
	}

	public NSTimestamp passwordCacheDate() {
		return (NSTimestamp) storedValueForKey("passwordCacheDate");
	}

	public void setPasswordCacheDate(NSTimestamp value) {
		takeStoredValueForKey(value, "passwordCacheDate");
	}

	public String loginAttributeName() {
		// Hosted installations always log in by email. Otherwise the subscriber's preference names
		// the attribute to use.
		return AppProperties.isHosted() ? "email" : subscriber().preference().loginAttributeString();
	}

	public String friendlyLoginAttributeName() {
		return AppProperties.isHosted() ? "E-Mail" : subscriber().preference().friendlyLoginAttributeString();
	}

	/** The value of the attribute the preference names for log-in, or "" when it is not set. */
	public String loginId() {
		// The lookup goes through key-value coding, so the name must match an accessor on this
		// class, such as email or userName, and that accessor must return a String for the cast to
		// succeed.
		Object id = valueForKey(loginAttributeName());
		return (id == null) ? "" : (String) id;
	}

	public String rdn() {
		return (String) storedValueForKey("rdn");
	}

	public void setRdn(String value) {
		takeStoredValueForKey(value, "rdn");
	}

	public Number useLdapAuthentication() {
		return (Number) storedValueForKey("useLdapAuthentication");
	}

	public void setUseLdapAuthentication(Number value) {
		takeStoredValueForKey(value, "useLdapAuthentication");
	}

	/** A tech authenticates against LDAP once LDAP is chosen and the tech has been synchronized (rdn set). */
	public boolean isLdapClient() {
		// For example, useLdapAuthentication 1 with a null rdn gives false, so a tech that has not
		// yet been synchronized keeps logging in with the stored password.
		return _ON.equals(useLdapAuthentication()) && rdn() != null;
	}

	public LdapConnection ldapConnection() {
		return (LdapConnection) storedValueForKey("ldapConnection");
	}

	public void setLdapConnection(LdapConnection value) {
		takeStoredValueForKey(value, "ldapConnection");
	}

	// Account state
	// ------------------------------------------------------------------
	public Number deleted() {
		return (Number) storedValueForKey("deleted");
	}

	public void setDeleted(Number value) {
		takeStoredValueForKey(value, "deleted");
	}

	public boolean isDeleted() {
		// A null deleted flag reads as not deleted.
		return _ON.equals(deleted());
	}

	public Number inactive() {
		return (Number) storedValueForKey("inactive");
	}

	public void setInactive(Number value) {
		takeStoredValueForKey(value, "inactive");
	}

	public Number locked() {
		// Reads 0, unlocked, when nothing is stored, so callers can call intValue on the result
		// without a null check.
		return _numberOrDefault("locked", 0);
	}

	public void setLocked(Number value) {
		takeStoredValueForKey(value, "locked");
	}

	public Number onVacation() {
		return (Number) storedValueForKey("onVacation");
	}

	public void setOnVacation(Number value) {
		takeStoredValueForKey(value, "onVacation");
	}

	/** A tech is available unless on vacation, inactivated or deleted. */
	public boolean isAvailable() {
		// A null flag counts as off, so a tech with none of the three flags stored is available.
		return !_ON.equals(onVacation()) && !_ON.equals(inactive()) && !isDeleted();
	}

	public Tech backupTech() {
		return (Tech) storedValueForKey("backupTech");
	}

	/**
	 * This tech if available, otherwise the first available tech along the chain of backups. When
	 * nobody on the chain is available, the ticket stays with this tech.
	 */
	public Tech thisTechOrFirstAvailableBackup() {
		// Records every tech already tried, so a cycle in the backup chain ends the loop instead
		// of running forever.
		NSMutableArray visited = new NSMutableArray();
		// The loop stops at the end of the chain (a null backup) or at a tech seen before. For
		// example, if A backs up to B and B back to A and neither is available, the loop tries A
		// and B, stops at A and returns this tech.
		for (Tech aTech = this; aTech != null && !visited.containsObject(aTech); aTech = aTech.backupTech()) {
			if (aTech.isAvailable()) {
				return aTech;
			}
			visited.addObject(aTech);
		}
		return this;
	}

	public Tech supervisor() {
		return (Tech) storedValueForKey("supervisor");
	}

	public Subscriber subscriber() {
		return (Subscriber) storedValueForKey("subscriber");
	}

	public void setSubscriber(Subscriber value) {
		takeStoredValueForKey(value, "subscriber");
	}

	public Number subscriberId() {
		return (Number) storedValueForKey("subscriberId");
	}

	public Preference preference() {
		// Requires the subscriber relationship to be set; otherwise the call fails.
		return subscriber().preference();
	}

	public Number clientTypeId() {
		return (Number) storedValueForKey("clientTypeId");
	}

	public void setClientTypeId(Number value) {
		takeStoredValueForKey(value, "clientTypeId");
	}

	public ClientType clienttype() {
		return (ClientType) storedValueForKey("clienttype");
	}

	public void setClienttype(ClientType value) {
		takeStoredValueForKey(value, "clienttype");
	}

	/**
	 * Answers HelpdeskUser: a Tech is never a client user.
	 */
	public boolean isClientUser() {
		return false;
	}

	/** The client type decides; a tech whose relationship is not set yet goes by clientTypeId. */
	public boolean isAdmin() {
		// When the relationship is set, its type wins over the stored clientTypeId. When neither
		// is set, the tech is not an admin.
		Number typeId = (clienttype() != null) ? clienttype().clientTypeId() : clientTypeId();
		return typeId != null && typeId.intValue() == ClientType.ADMIN;
	}

	// Time zone
	// ------------------------------------------------------------------
	public BusinessZone businessZone() {
		return (BusinessZone) storedValueForKey("businessZone");
	}

	public void setBusinessZone(BusinessZone value) {
		takeStoredValueForKey(value, "businessZone");
	}

	/** The tech's own business zone, or the subscriber's default one. */
	public BusinessZone resolvedBusinessZone() {
		// Fetched by key from the preference. The result is null when neither the tech nor the
		// subscriber has a zone.
		return (businessZone() != null) ? businessZone() : (BusinessZone) preference().valueForKey("defaultBusinessZone");
	}

	public TimeZoneProvider timeZoneProvider() {
		// The resolved zone serves as the time zone provider, so a tech without its own zone
		// follows the subscriber's default one.
		return resolvedBusinessZone();
	}

	// Permissions
	// ------------------------------------------------------------------
	public Number allowPOEdit() {
		// Permission getters that read the stored value directly can return null. The Boolean
		// variants below treat null as off.
		return (Number) storedValueForKey("allowPOEdit");
	}

	public Number allowTechAssetDelete() {
		return (Number) storedValueForKey("allowTechAssetDelete");
	}

	public boolean allowTechAssetDeleteBoolean() {
		return _ON.equals(allowTechAssetDelete());
	}

	public Number allowTechClientDelete() {
		return (Number) storedValueForKey("allowTechClientDelete");
	}

	public Number allowTechClientEdit() {
		// Reads 0, not allowed, when nothing is stored, so numeric checks never get null.
		return _numberOrDefault("allowTechClientEdit", 0);
	}

	public Number allowTechCreatePublicMessages() {
		return (Number) storedValueForKey("allowTechCreatePublicMessages");
	}

	public Number allowTechCreateTechMessages() {
		return (Number) storedValueForKey("allowTechCreateTechMessages");
	}

	public boolean allowTechCreateTechMessagesBoolean() {
		return _ON.equals(allowTechCreateTechMessages());
	}

	public Number allowTechDeptEdit() {
		return (Number) storedValueForKey("allowTechDeptEdit");
	}

	public Number allowTechLocationEdit() {
		return (Number) storedValueForKey("allowTechLocationEdit");
	}

	public Number allowTechModelEdit() {
		return (Number) storedValueForKey("allowTechModelEdit");
	}

	public Number allowTechPartEdit() {
		return (Number) storedValueForKey("allowTechPartEdit");
	}

	public Number allowTechProblemEdit() {
		return (Number) storedValueForKey("allowTechProblemEdit");
	}

	public boolean allowTechProblemEditBoolean() {
		return _ON.equals(allowTechProblemEdit());
	}

	public Number allowTechReassign() {
		return _numberOrDefault("allowTechReassign", 0);
	}

	public Number allowTechReports() {
		return (Number) storedValueForKey("allowTechReports");
	}

	public Number allowTechTicketClose() {
		return (Number) storedValueForKey("allowTechTicketClose");
	}

	public Number allowTechTicketDelete() {
		return (Number) storedValueForKey("allowTechTicketDelete");
	}

	public boolean allowTechTicketDeleteBoolean() {
		return _ON.equals(allowTechTicketDelete());
	}

	public Number allowTechVacationOption() {
		return (Number) storedValueForKey("allowTechVacationOption");
	}

	public Number allowTechViewAssets() {
		return (Number) storedValueForKey("allowTechViewAssets");
	}

	public Number allowTechViewTechs() {
		return (Number) storedValueForKey("allowTechViewTechs");
	}

	public Number allowTechApprovedFaqEdit() {
		return (Number) storedValueForKey("allowTechApprovedFaqEdit");
	}

	public Number allowTechFaqEdit() {
		return (Number) storedValueForKey("allowTechFaqEdit");
	}

	public boolean canEditApprovedFaqs() {
		// Admins pass whatever allowTechApprovedFaqEdit holds.
		return isAdmin() || _ON.equals(allowTechApprovedFaqEdit());
	}

	/** Whoever may edit approved FAQs may edit unapproved ones too. */
	public boolean canEditUnapprovedFaqs() {
		// For example, an admin with allowTechFaqEdit 0 may still edit unapproved FAQs, because
		// the first test is already true.
		return canEditApprovedFaqs() || _ON.equals(allowTechFaqEdit());
	}

	public Number createAsset() {
		return (Number) storedValueForKey("createAsset");
	}

	public Number editAsset() {
		return (Number) storedValueForKey("editAsset");
	}

	public Number editOthersTickets() {
		// Reads 0 when nothing is stored, so by default a tech may not edit other techs' tickets.
		return _numberOrDefault("editOthersTickets", 0);
	}

	public Number limitByDeptGroup() {
		return (Number) storedValueForKey("limitByDeptGroup");
	}

	public boolean limitByDeptGroupBoolean() {
		return _ON.equals(limitByDeptGroup());
	}

	public Number limitTicketByTechGroup() {
		// Reads 0 when nothing is stored, so ticket lists are not limited by tech group unless the
		// flag is stored as 1.
		return _numberOrDefault("limitTicketByTechGroup", 0);
	}

	public boolean limitTicketByTechGroupBoolean() {
		return _ON.equals(limitTicketByTechGroup());
	}

	public Number limitTicketView() {
		// Reads 0 when nothing is stored, which makes limitTicketViewBoolean false.
		return _numberOrDefault("limitTicketView", 0);
	}

	public boolean limitTicketViewBoolean() {
		return _ON.equals(limitTicketView());
	}

	// E-mail and SMS preferences
	// ------------------------------------------------------------------
	public Number emailOnTicketAssignment() {
		return (Number) storedValueForKey("emailOnTicketAssignment");
	}

	public boolean emailOnTicketAssignmentBoolean() {
		// As with the other Boolean variants, only a stored Integer 1 gives true, and null gives
		// false.
		return _ON.equals(emailOnTicketAssignment());
	}

	public Number emailOnTicketReassignment() {
		return (Number) storedValueForKey("emailOnTicketReassignment");
	}

	public boolean emailOnTicketReassignmentBoolean() {
		return _ON.equals(emailOnTicketReassignment());
	}

	public Number emailOnTicketUpdate() {
		return (Number) storedValueForKey("emailOnTicketUpdate");
	}

	public boolean emailOnTicketUpdateBoolean() {
		return _ON.equals(emailOnTicketUpdate());
	}

	public Number emailOnSupervisedTechReassignment() {
		return (Number) storedValueForKey("emailOnSupervisedTechReassignment");
	}

	public boolean emailOnSupervisedTechReassignmentBoolean() {
		return _ON.equals(emailOnSupervisedTechReassignment());
	}

	public Number useHTMLEmail() {
		return (Number) storedValueForKey("useHTMLEmail");
	}

	public void setUseHTMLEmail(Number value) {
		takeStoredValueForKey(value, "useHTMLEmail");
	}

	public boolean useHTMLEmailBoolean() {
		return _ON.equals(useHTMLEmail());
	}

	public Number sendEmailForRed() {
		return (Number) storedValueForKey("sendEmailForRed");
	}

	public void setSendEmailForRed(Number value) {
		takeStoredValueForKey(value, "sendEmailForRed");
	}

	public Number sendEmailForYellow() {
		return (Number) storedValueForKey("sendEmailForYellow");
	}

	public void setSendEmailForYellow(Number value) {
		takeStoredValueForKey(value, "sendEmailForYellow");
	}

	public Number sendSMSForRed() {
		return (Number) storedValueForKey("sendSMSForRed");
	}

	public void setSendSMSForRed(Number value) {
		takeStoredValueForKey(value, "sendSMSForRed");
	}

	public Number sendSMSForYellow() {
		return (Number) storedValueForKey("sendSMSForYellow");
	}

	public void setSendSMSForYellow(Number value) {
		takeStoredValueForKey(value, "sendSMSForYellow");
	}

	public Number smsEnabled() {
		return (Number) storedValueForKey("smsEnabled");
	}

	public void setSmsEnabled(Number value) {
		takeStoredValueForKey(value, "smsEnabled");
	}

	public Number smsRepeatingAlerts() {
		return (Number) storedValueForKey("smsRepeatingAlerts");
	}

	public void setSmsRepeatingAlerts(Number value) {
		takeStoredValueForKey(value, "smsRepeatingAlerts");
	}

	/** The lowest alert level (1 to 3) that is sent by SMS. */
	public Number smsThresholdAlertLevel() {
		return (Number) storedValueForKey("smsThresholdAlertLevel");
	}

	public void setSmsThresholdAlertLevel(Number value) {
		takeStoredValueForKey(value, "smsThresholdAlertLevel");
	}

	/** Priorities up to this one's displayOrder are sent by SMS. */
	public PriorityType smsThresholdPriority() {
		return (PriorityType) storedValueForKey("smsThresholdPriority");
	}

	// List and page preferences
	// ------------------------------------------------------------------
	public Number assetRowPref() {
		// Lists show 25 rows when no preference is stored.
		return _numberOrDefault("assetRowPref", 25);
	}

	public Number ticketRowPref() {
		return _numberOrDefault("ticketRowPref", 25);
	}

	/** Sort direction of the next list sort: 1 ascending, 0 descending. */
	public Number sortOrder() {
		// Reads 1, ascending, when nothing is stored.
		return _numberOrDefault("sortOrder", 1);
	}

	public void setSortOrder(Number value) {
		takeStoredValueForKey(value, "sortOrder");
	}

	/** How many history entries a ticket shows before collapsing; all when nothing is stored. */
	public Number historyCollapsingTreshold() {
		// Integer.MAX_VALUE means that any real count of entries stays below the threshold, so
		// nothing collapses.
		return _numberOrDefault("historyCollapsingTreshold", Integer.MAX_VALUE);
	}

	public Number noteCollapsingTreshold() {
		// Same rule for notes: with nothing stored, all notes are shown.
		return _numberOrDefault("noteCollapsingTreshold", Integer.MAX_VALUE);
	}

	public Integer myTicketsRefreshRate() {
		// Always returns an Integer, whatever Number class is stored. For example, a stored
		// BigDecimal 300 becomes Integer 300, and null becomes PAGE_REFRESH_DISABLED.
		return _integerOrDefault("myTicketsRefreshRate", PAGE_REFRESH_DISABLED);
	}

	public void setMyTicketsRefreshRate(Number value) {
		takeStoredValueForKey(value, "myTicketsRefreshRate");
	}

	public Integer groupTicketsRefreshRate() {
		return _integerOrDefault("groupTicketsRefreshRate", PAGE_REFRESH_DISABLED);
	}

	public void setGroupTicketsRefreshRate(Number value) {
		takeStoredValueForKey(value, "groupTicketsRefreshRate");
	}

	public StatusType groupTicketsStatusType() {
		return (StatusType) storedValueForKey("groupTicketsStatusType");
	}

	public void setGroupTicketsStatusType(StatusType value) {
		takeStoredValueForKey(value, "groupTicketsStatusType");
	}

	public Number recentTicketAmount() {
		return (Number) storedValueForKey("recentTicketAmount");
	}

	public void setRecentTicketAmount(Number value) {
		takeStoredValueForKey(value, "recentTicketAmount");
	}

	/** One of the MDSTimePeriod unit codes. */
	public Number recentTicketUnit() {
		return (Number) storedValueForKey("recentTicketUnit");
	}

	public void setRecentTicketUnit(Number value) {
		takeStoredValueForKey(value, "recentTicketUnit");
	}

	/** The period the recent tickets list looks back; "never" when no amount is stored. */
	public MDSTimePeriod recentTicketTimePeriod() {
		Number amount = recentTicketAmount();
		Number unit = recentTicketUnit();
		// Each stored Number is turned into an Integer, because the period is built from Integers.
		// A null passes through unchanged, so a missing amount or unit reaches MDSTimePeriod as
		// null.
		return new MDSTimePeriod(amount == null ? null : new Integer(amount.intValue()), unit == null ? null : new Integer(unit.intValue()));
	}

	public Number itemsPerPageForLargeListPopups() {
		return (Number) storedValueForKey("itemsPerPageForLargeListPopups");
	}

	public void setItemsPerPageForLargeListPopups(Number value) {
		takeStoredValueForKey(value, "itemsPerPageForLargeListPopups");
	}

	/** Property-list strings of the chosen list columns. */
	public String columnPrefs() {
		return (String) storedValueForKey("columnPrefs");
	}

	public void setColumnPrefs(String value) {
		takeStoredValueForKey(value, "columnPrefs");
	}

	public String ticketColumnPrefs() {
		return (String) storedValueForKey("ticketColumnPrefs");
	}

	public void setTicketColumnPrefs(String value) {
		takeStoredValueForKey(value, "ticketColumnPrefs");
	}

	public ColumnSet assetColumnSet() {
		return (ColumnSet) storedValueForKey("assetColumnSet");
	}

	/** The selections of the asset and client column sets, read by ColumnSelectionsHandler. */
	public String assetColumnPrefs() {
		// Null when the tech has no asset column set assigned.
		return assetColumnSet() == null ? null : assetColumnSet().selections();
	}

	public String clientColumnPrefs() {
		return clientColumnSet() == null ? null : clientColumnSet().selections();
	}

	public ColumnSet clientColumnSet() {
		return (ColumnSet) storedValueForKey("clientColumnSet");
	}

	public ColumnSet ticketColumnSet() {
		return (ColumnSet) storedValueForKey("ticketColumnSet");
	}

	public ReportGroup reportGroupFilterPref() {
		return (ReportGroup) storedValueForKey("reportGroupFilterPref");
	}

	/** A property-list string of per-page options (e.g. the selected tab); "{}" when empty. */
	public String subOptionPrefs() {
		String value = (String) storedValueForKey("subOptionPrefs");
		// "{}" is an empty property-list dictionary, so parsing the result always yields a
		// dictionary, even for a tech with nothing stored.
		return (value == null) ? "{}" : value;
	}

	public void setSubOptionPrefs(String value) {
		takeStoredValueForKey(value, "subOptionPrefs");
	}

	public void updateSubOptionPrefs(NSMutableDictionary prefsDict) {
		// Replaces the whole stored string, so the caller must pass the complete dictionary, not
		// only the entries it changed.
		setSubOptionPrefs(NSPropertyListSerialization.stringFromPropertyList(prefsDict));
	}

	// Sort preferences of the list panels, kept in the sortPrefs data
	private transient NSMutableDictionary _sortPrefsDict = null;
	/**
	 * Shared by sortPrefsDict and validateForSave and passed to the utility by both. It is marked
	 * transient, so it is excluded from Java serialization.
	 */
	private transient NSMutableDictionary _dataSnapshots = new NSMutableDictionary();

	public NSMutableDictionary sortPrefsDict() {
		// The utility is given the current cache and the snapshots and returns the dictionary to
		// use. Its result replaces the cache on every call, including when updateFromSnapshot has
		// set the cache to null.
		_sortPrefsDict = DictionaryDataAttributeUtils.updatedDataDictionary(this, "sortPrefs", _sortPrefsDict, _dataSnapshots);
		return _sortPrefsDict;
	}

	public void setSortPrefsDict(NSMutableDictionary dict) {
		// The new dictionary reaches the sortPrefs data only at the next validateForSave.
		_sortPrefsDict = dict;
	}

	public NSData sortPrefs() {
		return (NSData) storedValueForKey("sortPrefs");
	}

	public void setSortPrefs(NSData value) {
		takeStoredValueForKey(value, "sortPrefs");
	}

	// Report time range override
	public Number isReportTimeRangeOverridden() {
		return (Number) storedValueForKey("isReportTimeRangeOverridden");
	}

	public boolean isReportTimeRangeOverriddenBoolean() {
		// Only when this is true are the two overridden report dates meant to replace the normal
		// report range.
		return _ON.equals(isReportTimeRangeOverridden());
	}

	public NSTimestamp overriddenReportStartDate() {
		return (NSTimestamp) storedValueForKey("overriddenReportStartDate");
	}

	public NSTimestamp overriddenReportEndDate() {
		return (NSTimestamp) storedValueForKey("overriddenReportEndDate");
	}

	// Locations, departments and groups
	// ------------------------------------------------------------------
	public NSArray locations() {
		return (NSArray) storedValueForKey("locations");
	}

	public NSArray departments() {
		return (NSArray) storedValueForKey("departments");
	}

	public NSArray departmentGroups() {
		return (NSArray) storedValueForKey("departmentGroups");
	}

	public NSArray locationGroups() {
		return (NSArray) storedValueForKey("locationGroups");
	}

	/** A member of the location group or its manager. */
	public boolean isMemberOfLocationGroup(LocationGroup locationGroup) {
		// The locationGroup argument must not be null, because its manager is read.
		return MDSUtils.eoArrayContainsEo(locationGroups(), locationGroup) || MDSUtils.eoEqualsEo(locationGroup.manager(), this);
	}

	/** The tech group levels this tech belongs to. */
	public NSArray techGroupLevels() {
		return (NSArray) storedValueForKey("techGroupLevels");
	}

	/** The tech groups of this tech's levels, each once. */
	public NSArray techGroups() {
		NSMutableArray techGroups = new NSMutableArray();
		// A tech with no levels stored gives an empty array rather than failing.
		if (techGroupLevels() != null) {
			Enumeration objEnum = techGroupLevels().objectEnumerator();
			while (objEnum.hasMoreElements()) {
				TechGroup aTechGroup = ((TechGroupLevel) objEnum.nextElement()).techGroup();
				// Levels without a group are skipped. Several levels of one group yield that group
				// once; for example, levels 1 and 2 of one group give a single entry.
				if (aTechGroup != null && !techGroups.containsObject(aTechGroup)) {
					techGroups.addObject(aTechGroup);
				}
			}
		}
		return techGroups;
	}

	private NSArray _managedTechGroups() {
		// Queries by the manager relationship on every call, so each caller of
		// memberAndManagedTechGroups or techGroupLevelsForQuery triggers this fetch again.
		return EOUtilities.objectsMatchingKeyAndValue(editingContext(), "TechGroup", "manager", this);
	}

	/** The groups this tech belongs to, then the groups this tech manages. */
	public NSArray memberAndManagedTechGroups() {
		// The clone keeps the member groups first. Managed groups not already present are appended
		// after them.
		NSMutableArray techGroups = techGroups().mutableClone();
		MDSUtils.addUniqueObjectsToArray(_managedTechGroups(), techGroups);
		return techGroups;
	}

	public boolean isMemberOfTechGroup(TechGroup techGroup) {
		// Includes managed groups, so a manager counts as a member of every group it manages.
		return MDSUtils.eoArrayContainsEo(memberAndManagedTechGroups(), techGroup);
	}

	/** The problem types of this tech's tech groups. */
	public NSArray problemTypes() {
		// Unlike isMemberOfTechGroup, this uses only the groups the tech belongs to through its
		// levels, not the groups it manages.
		NSMutableArray problemTypes = new NSMutableArray();
		Enumeration objEnum = techGroups().objectEnumerator();
		while (objEnum.hasMoreElements()) {
			MDSUtils.addUniqueObjectsToArray(((TechGroup) objEnum.nextElement()).problemtypes(), problemTypes);
		}
		return problemTypes;
	}

	/** The levels whose tickets are this tech's group tickets: its own, and every level of a group it manages. */
	public NSArray techGroupLevelsForQuery() {
		NSMutableArray levels = new NSMutableArray();
		MDSUtils.addUniqueObjectsToArray(techGroupLevels(), levels);
		Enumeration objEnum = _managedTechGroups().objectEnumerator();
		while (objEnum.hasMoreElements()) {
			// A manager gets every level of each managed group, not just the levels it holds
			// itself.
			MDSUtils.addUniqueObjectsToArray((NSArray) ((TechGroup) objEnum.nextElement()).valueForKey("techGroupLevels"), levels);
		}
		return levels;
	}

	// Messages
	// ------------------------------------------------------------------
	public NSArray readMessages() {
		return (NSArray) storedValueForKey("readMessages");
	}

	public NSArray closedMessages() {
		return (NSArray) storedValueForKey("closedMessages");
	}

	/** The subscriber's messages that are not deleted, newest first. */
	private NSArray _subscriberMessages() {
		// "deleted = nil" keeps messages that have no deleted flag stored at all. The %@ is bound
		// to this tech's subscriber.
		EOQualifier qual = EOQualifier.qualifierWithQualifierFormat("subscriber = %@ and (deleted = 0 or deleted = nil)",
				new NSArray(subscriber()));
		EOFetchSpecification fetchSpec = new EOFetchSpecification("Message", qual,
				new NSArray(EOSortOrdering.sortOrderingWithKey("date", EOSortOrdering.CompareDescending)));
		return editingContext().objectsWithFetchSpecification(fetchSpec);
	}

	/**
	 * The messages shown to this tech and not closed by it: those for techs that have started,
	 * for all techs or for one of this tech's groups.
	 */
	public NSArray visibleMessages() {
		NSMutableArray messages = new NSMutableArray();
		// Computed once before the loop and including managed groups, so a manager sees messages
		// aimed at any group it manages.
		NSArray techGroups = memberAndManagedTechGroups();
		// Taken once, so every message is compared against the same instant.
		NSTimestamp now = new NSTimestamp();
		Enumeration objEnum = _subscriberMessages().objectEnumerator();
		while (objEnum.hasMoreElements()) {
			Message aMessage = (Message) objEnum.nextElement();
			// A message is skipped when showTechs is not 1, when this tech has closed it, or when
			// its start date is still ahead. A message with no start date shows at once.
			if (!_ON.equals(aMessage.showTechs()) || MDSUtils.eoArrayContainsEo(closedMessages(), aMessage)
					|| (aMessage.scheduledStartDate() != null && aMessage.scheduledStartDate().after(now))) {
				continue;
			}
			if (_ON.equals(aMessage.specifyTechGroups())) {
				boolean inGroup = false;
				// The loop stops at the first matching group. A message that targets groups but
				// lists none is shown to no one.
				for (Enumeration groupEnum = aMessage.techGroups().objectEnumerator(); groupEnum.hasMoreElements() && !inGroup;) {
					inGroup = MDSUtils.eoArrayContainsEo(techGroups, (TechGroup) groupEnum.nextElement());
				}
				if (!inGroup) {
					continue;
				}
			}
			messages.addObject(aMessage);
		}
		return messages;
	}

	/** The visible messages this tech has not read yet. */
	public NSArray unreadMessages() {
		NSMutableArray messages = new NSMutableArray();
		Enumeration objEnum = visibleMessages().objectEnumerator();
		while (objEnum.hasMoreElements()) {
			Message aMessage = (Message) objEnum.nextElement();
			// Read state is matched per object, so a message stays unread for this tech until it
			// appears in this tech's readMessages.
			if (!MDSUtils.eoArrayContainsEo(readMessages(), aMessage)) {
				messages.addObject(aMessage);
			}
		}
		return messages;
	}

	public boolean hasUnreadMessages() {
		// Builds the whole unread list, with its fetch and group lookups, only to test whether it
		// is empty.
		return unreadMessages().count() > 0;
	}

	/** The messages this tech may edit: all of the subscriber's for an admin, otherwise its own. */
	public NSArray messageList() {
		if (isAdmin()) {
			// An admin gets every undeleted message of the subscriber, including those other techs
			// created.
			return _subscriberMessages();
		}
		NSMutableArray messages = new NSMutableArray();
		Enumeration objEnum = _subscriberMessages().objectEnumerator();
		while (objEnum.hasMoreElements()) {
			Message aMessage = (Message) objEnum.nextElement();
			// Only messages whose creator is this tech are kept. Messages with no creator are left
			// out.
			if (MDSUtils.eoEqualsEo(aMessage.creator(), this)) {
				messages.addObject(aMessage);
			}
		}
		return messages;
	}

	// Helpers
	// ------------------------------------------------------------------
	private Number _numberOrDefault(String key, int defaultValue) {
		Number value = (Number) storedValueForKey(key);
		// A stored value is returned as it is, keeping its own Number class. Only null is
		// replaced, by a new Integer holding the default.
		return (value == null) ? new Integer(defaultValue) : value;
	}

	private Integer _integerOrDefault(String key, Integer defaultValue) {
		Number value = (Number) storedValueForKey(key);
		// A stored value is converted to an Integer, dropping any fraction. A null returns the
		// given default object itself.
		return (value == null) ? defaultValue : new Integer(value.intValue());
	}
}
