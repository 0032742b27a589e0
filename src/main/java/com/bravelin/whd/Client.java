/*
 * Models a helpdesk client as an EOF enterprise object. Every persistent attribute and
 * relationship is read and written through key-value coding on its stored keys. The rest of the
 * class derives display strings, mail addresses, login ids, a locale, and filtered or sorted lists
 * from those values. Many derived values reach the subscriber's preference through subscriber(),
 * so the subscriber must be set before customFieldHandler, preference, the address builders,
 * loginId or the business-zone methods are used. Three plain fields hold in-memory state that is
 * not stored: the bulk-selection flag, the cached custom field handler, and a new-object flag
 * raised on insertion and lowered during save validation.
 */
package com.bravelin.whd;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.TranslationDictionary;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOGenericRecord;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

import java.util.Enumeration;
import java.util.Locale;

import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

public class Client extends MDSGenericRecord implements HelpdeskUser, CustomFieldsContainer, BulkActionTarget {
	
	/**
	 * Shared by every instance; the address builders, setLocale and the survey sort write to it
	 * when they recover from or report a problem.
	 */
	protected static Logger _logger = LoggerUtils.getLogger(Client.class);

	/**
	 * A plain Java field, not a stored key, so it lives only on this in-memory instance, starts
	 * false and never reaches the database.
	 */
	private boolean _selectedForBulkAction = false;
	public boolean selectedForBulkAction() { return _selectedForBulkAction; }
	public void setSelectedForBulkAction(boolean value) { _selectedForBulkAction = value; }

	/**
	 * Built on the first call to customFieldHandler() and kept afterwards; nothing in this class
	 * clears it, so the handler keeps the preference it was built with.
	 */
	private CustomFieldHandler _customFieldHandler					= null;
	/**
	 * True only between awakeFromInsertion and the first validateForSave; an object fetched from
	 * the database starts false because nothing else sets it.
	 */
	private boolean _isNew = false;

	public Client() {
		super();
	}
	
	/**
	 * EOF calls this when a new object is inserted into an editing context, not when one is
	 * fetched, so the creation date is stamped once for a new row and never overwritten by later
	 * fetches.
	 */
	public void awakeFromInsertion(EOEditingContext ec) {
		super.awakeFromInsertion(ec);
		setCreationDate(new NSTimestamp());
		_isNew = true;
	}

	/**
	 * The flag is cleared only after the superclass validation returns; if that throws a
	 * validation exception, _isNew stays true and the object still reports itself as new.
	 */
	public void validateForSave() {
		super.validateForSave();
		_isNew = false;
	}

	public boolean isNew() {
		return _isNew;
	}
	
	// Lazily created on first access
	public CustomFieldHandler customFieldHandler() {
		// Needs subscriber() and its preference to be non-null on first use; the handler is given
		// the client custom-field type and the preference attribute that holds the definitions for
		// that type.
		if (_customFieldHandler == null) {
			_customFieldHandler = new CustomFieldHandler(this, CustomField.CLIENT_TYPE, subscriber().preference(), Preference.customFieldDefsAttributeForType(CustomField.CLIENT_TYPE));
		}
		
		return _customFieldHandler;
	}
	
	// methods to conform to HelpdeskUser
    public boolean isAdmin() { return false; }
	/**
	 * firstName() never returns null, so only its length decides the initial. For example, first
	 * "Ann" and last "Lee" give "A. Lee", an empty first name gives "Lee", and a null last name
	 * with first "Ann" gives "A. ".
	 */
	public String firstInitialAndLastName() {
		String name = "";
		if (firstName() != null && firstName().length() >= 1) {
			name += firstName().charAt(0) + ". ";
		}
		name += (lastName() == null ? "" : lastName());
		return name;
	}
	/**
	 * firstName() already maps a missing first name to an empty string, so a client with only a
	 * surname yields a leading space, such as " Lee".
	 */
	public String fullName() {
		return firstName() + " " + lastName();
	}
	/**
	 * The marker is added only when isDeleted() is true, that is, when deleted holds the integer
	 * 1; for example, "Lee, Ann [D]".
	 */
	public String lastFirst() {
		if(!isDeleted()) {
			return lastName() + ", " + firstName();
		} else {
			return lastName() + ", " + firstName() + " [D]";
		}
	}
	public String mailTo() {
		return "mailto:" + email();
	}
	/**
	 * Caps the address at 22 characters with no ellipsis, so a 30-character address keeps only its
	 * first 22 characters; a null email gives an empty string rather than null.
	 */
	public String shortMail() {
		String shortMail = "";
		if(email() != null) {
			if (email().length() <= 22) {
				shortMail = email();
			}else{
				shortMail = email().substring(0,22);
			}
		}
		return shortMail;
	}
	public String baseDN() { return (String)storedValueForKey("baseDN"); }
	public void setBaseDN(String value) {
		takeStoredValueForKey(value, "baseDN");
	}
	public String rdn() { return (String)storedValueForKey("rdn"); }
	public void setRdn(String value) {
		takeStoredValueForKey(value, "rdn");
	}
	/**
	 * Only the presence of an rdn decides this; baseDN and ldapConnection are not consulted.
	 */
	public boolean isLdapClient() {
		return (rdn() != null);
	}
	public NSTimestamp creationDate() { return (NSTimestamp)storedValueForKey("creationDate"); }
	public void setCreationDate(NSTimestamp value) {
		takeStoredValueForKey(value, "creationDate");
	}
	public NSTimestamp lastActivity() { return (NSTimestamp)storedValueForKey("lastActivity"); }
	public void setLastActivity(NSTimestamp value) {
		takeStoredValueForKey(value, "lastActivity");
	}
	public LdapConnection ldapConnection() { return (LdapConnection)storedValueForKey("ldapConnection"); }
	public void setLdapConnection(LdapConnection value) {
		takeStoredValueForKey(value, "ldapConnection");
	}
	public Location location() { return (Location)storedValueForKey("location"); }
	public void setLocation(Location value) {
		takeStoredValueForKey(value, "location");
	}
	public String locationName() { return (String)storedValueForKey("locationName"); }
	public void setLocationName(String value) {
		takeStoredValueForKey(value, "locationName");
	}
	public String roomName() { return (String)storedValueForKey("roomName"); }
	public void setRoomName(String value) {
		takeStoredValueForKey(value, "roomName");
	}
	public String departmentName() { return (String)storedValueForKey("departmentName"); }
	public void setDepartmentName(String value) {
		takeStoredValueForKey(value, "departmentName");
	}
	public Number locked() { return (Number)storedValueForKey("locked"); }
	public void setLocked(Number value) {
		takeStoredValueForKey(value, "locked");
	}
	/**
	 * isDeleted() and lastFirst() read this; only the value 1 counts as deleted, while null and 0
	 * both mean live.
	 */
	public Number deleted() { return (Number)storedValueForKey("deleted"); }
	public void setDeleted(Number value) {
		takeStoredValueForKey(value, "deleted");
	}
	public Number initializedCustomFields() { return (Number)storedValueForKey("initializedCustomFields"); }
	public void setInitializedCustomFields(Number value) {
		takeStoredValueForKey(value, "initializedCustomFields");
	}
	public String custom1() { return (String)storedValueForKey("custom1"); }
	public void setCustom1(String value) {
		takeStoredValueForKey(value, "custom1");
	}
	public String custom2() { return (String)storedValueForKey("custom2"); }
	public void setCustom2(String value) {
		takeStoredValueForKey(value, "custom2");
	}
	public String custom3() { return (String)storedValueForKey("custom3"); }
	public void setCustom3(String value) {
		takeStoredValueForKey(value, "custom3");
	}
	public String custom4() { return (String)storedValueForKey("custom4"); }
	public void setCustom4(String value) {
		takeStoredValueForKey(value, "custom4");
	}
	public Number subscriberId() { return (Number)storedValueForKey("subscriberId"); }
	public void setSubscriberId(Number value) {
		takeStoredValueForKey(value, "subscriberId");
	}
	/**
	 * Many methods below dereference this without a null check, so a client with no subscriber
	 * throws NullPointerException in preference(), loginId() and the business-zone methods.
	 */
	public Subscriber subscriber() { return (Subscriber)storedValueForKey("subscriber"); }
	public void setSubscriber(Subscriber value) {
		takeStoredValueForKey(value, "subscriber");
	}
	public String userName() { return (String)storedValueForKey("userName"); }
	public void setUserName(String value) {
		takeStoredValueForKey(value, "userName");
	}
	public Number roomId() { return (Number)storedValueForKey("roomId"); }
	public void setRoomId(Number value) {
		takeStoredValueForKey(value, "roomId");
	}
	public String phone() { return (String)storedValueForKey("phone"); }
	public void setPhone(String value) {
		takeStoredValueForKey(value, "phone");
	}
	/**
	 * Wraps a non-empty phone in parentheses, so "555 1234" becomes "(555 1234)"; null or an empty
	 * string gives an empty string, so the result can be appended without a check.
	 */
	public String phoneInParantheses() {
		return ((phone() != null && !phone().equals("")) ? "(" + phone() + ")" : "");
	}
	public String password() { return (String)storedValueForKey("password"); }
	public void setPassword(String value) {
		takeStoredValueForKey(value, "password");
	}
	public String lastName() { return (String)storedValueForKey("lastName"); }
	public void setLastName(String value) {
		takeStoredValueForKey(value, "lastName");
	}
	/**
	 * The stored value may be null, but callers get an empty string instead, which is what lets
	 * firstInitialAndLastName and fullName use it without guarding; the setter stores its argument
	 * as given.
	 */
	public String firstName() {
		String value = (String)storedValueForKey("firstName");
		return (value == null) ? "" : value; 
	}
	public void setFirstName(String value) {
		takeStoredValueForKey(value, "firstName");
	}
	public String email() { return (String)storedValueForKey("email"); }
	public void setEmail(String value) {
		takeStoredValueForKey(value, "email");
	}
	/**
	 * The personal name is fullName() encoded with the subscriber's preferred charset. Any
	 * exception, including one from a missing subscriber, is logged and answered with an empty
	 * InternetAddress, so this method returns a non-null object on both paths.
	 */
	public InternetAddress internetAddress() {
		InternetAddress internetAddress;
		try {
			internetAddress = new InternetAddress(email(), fullName(), preference().charset());
		} catch (Exception e) {
			_logger.error("Could not create Internet address object for Client: " + fullName() + " Eamil: " + email(), e);
			internetAddress = new InternetAddress();
		}
		return internetAddress;
	}
	public String secondaryEmail() { return (String)storedValueForKey("secondaryEmail"); }
	public void setSecondaryEmail(String value) {
		takeStoredValueForKey(value, "secondaryEmail");
	}
	/**
	 * Same construction as internetAddress() but from secondaryEmail(); the null start value is
	 * replaced on both the success and the failure path.
	 */
	public InternetAddress secondaryInternetAddress() {
		InternetAddress internetAddress = null;
		try {
			internetAddress = new InternetAddress(secondaryEmail(), fullName(), preference().charset());
		} catch (Exception e) {
			_logger.error("Could not create Secondary Internet address object for Client: " + fullName() + " Eamil: " + secondaryEmail(), e);
			internetAddress = new InternetAddress();
		}
		return internetAddress;
	}
	public String phone2() { return (String)storedValueForKey("phone2"); }
	public void setPhone2(String value) {
		takeStoredValueForKey(value, "phone2");
	}
	public String address() { return (String)storedValueForKey("address"); }
	public void setAddress(String value) {
		takeStoredValueForKey(value, "address");
	}
	public String city() { return (String)storedValueForKey("city"); }
	public void setCity(String value) {
		takeStoredValueForKey(value, "city");
	}
	public String state() { return (String)storedValueForKey("state"); }
	public void setState(String value) {
		takeStoredValueForKey(value, "state");
	}
	public String zip() { return (String)storedValueForKey("zip"); }
	public void setZip(String value) {
		takeStoredValueForKey(value, "zip");
	}
	public Number departmentId() { return (Number)storedValueForKey("departmentId"); }
	public void setDepartmentId(Number value) {
		takeStoredValueForKey(value, "departmentId");
	}
	public Room room() { return (Room)storedValueForKey("room"); }
	public void setRoom(Room value) {
		takeStoredValueForKey(value, "room");
	}
	public Department departmentUsers() { return (Department)storedValueForKey("departmentUsers"); }
	public void setDepartmentUsers(Department value) {
		takeStoredValueForKey(value, "departmentUsers");
	}
	public Department department() { return (Department)storedValueForKey("department"); }
	public void setDepartment(Department value) {
		takeStoredValueForKey(value, "department");
	}
	public NSArray technotes() { return (NSArray)storedValueForKey("technotes"); }
	public void setTechnotes(NSMutableArray value) {
		takeStoredValueForKey(value, "technotes");
	}
	 /**
	  * Every add/remove pair for a to-many key in this class, except those for survey responses,
	  * follows this pattern. It casts the stored array to NSMutableArray, so the stored value must
	  * be mutable. It calls willChange() before mutating so the editing context records the old
	  * state and sees the change at save time. Only this side of the relationship is changed.
	  */
	 public void addToTechnotes(TechNote object) {
	 	NSMutableArray array = (NSMutableArray)technotes();
	 	willChange();
	 	array.addObject(object);
	 }
	 public void removeFromTechnotes(TechNote object) {
	 	NSMutableArray array = (NSMutableArray)technotes();
	 	willChange();
	 	array.removeObject(object);
	 }
	public NSArray techGroups() { return (NSArray)storedValueForKey("techGroups"); }
	public void setTechGroups(NSMutableArray value) {
		takeStoredValueForKey(value, "techGroups");
	}
	 public void addToTechGroups(TechGroup object) {
	 	NSMutableArray array = (NSMutableArray)techGroups();
	 	willChange();
	 	array.addObject(object);
	 }
	 public void removeFromTechGroups(TechGroup object) {
	 	NSMutableArray array = (NSMutableArray)techGroups();
	 	willChange();
	 	array.removeObject(object);
	 }
	public NSArray techGroupClients() { return (NSArray)storedValueForKey("techGroupClients"); }
	public void setTechGroupClients(NSMutableArray value) {
		takeStoredValueForKey(value, "techGroupClients");
	}
	 /**
	  * The join-record relationships here take a plain EOGenericRecord, so no entity type is
	  * checked when a record is added or removed.
	  */
	 public void addToTechGroupClients(EOGenericRecord object) {
	 	NSMutableArray array = (NSMutableArray)techGroupClients();
	 	willChange();
	 	array.addObject(object);
	 }
	 public void removeFromTechGroupClients(EOGenericRecord object) {
	 	NSMutableArray array = (NSMutableArray)techGroupClients();
	 	willChange();
	 	array.removeObject(object);
	 }
	public NSArray purchasorderoriginator() { return (NSArray)storedValueForKey("purchasorderoriginator"); }
	public void setPurchasorderoriginator(NSMutableArray value) {
		takeStoredValueForKey(value, "purchasorderoriginator");
	}
	 public void addToPurchasorderoriginator(PurchaseOrder object) {
	 	NSMutableArray array = (NSMutableArray)purchasorderoriginator();
	 	willChange();
	 	array.addObject(object);
	 }
	 public void removeFromPurchasorderoriginator(PurchaseOrder object) {
	 	NSMutableArray array = (NSMutableArray)purchasorderoriginator();
	 	willChange();
	 	array.removeObject(object);
	 }
	public NSArray purchaseorderdelverto() { return (NSArray)storedValueForKey("purchaseorderdelverto"); }
	public void setPurchaseorderdelverto(NSMutableArray value) {
		takeStoredValueForKey(value, "purchaseorderdelverto");
	}
	 public void addToPurchaseorderdelverto(PurchaseOrder object) {
	 	NSMutableArray array = (NSMutableArray)purchaseorderdelverto();
	 	willChange();
	 	array.addObject(object);
	 }
	 public void removeFromPurchaseorderdelverto(PurchaseOrder object) {
	 	NSMutableArray array = (NSMutableArray)purchaseorderdelverto();
	 	willChange();
	 	array.removeObject(object);
	 }
	public NSArray problemtypes() { return (NSArray)storedValueForKey("problemtypes"); }
	public void setProblemtypes(NSMutableArray value) {
		takeStoredValueForKey(value, "problemtypes");
	}
	 public void addToProblemtypes(ProblemType object) {
	 	NSMutableArray array = (NSMutableArray)problemtypes();
	 	willChange();
	 	array.addObject(object);
	 }
	 public void removeFromProblemtypes(ProblemType object) {
	 	NSMutableArray array = (NSMutableArray)problemtypes();
	 	willChange();
	 	array.removeObject(object);
	 }
	public NSArray managedGroups() { return (NSArray)storedValueForKey("managedGroups"); }
	public void setManagedGroups(NSMutableArray value) {
		takeStoredValueForKey(value, "managedGroups");
	}
	 public void addToManagedGroups(TechGroup object) {
	 	NSMutableArray array = (NSMutableArray)managedGroups();
	 	willChange();
	 	array.addObject(object);
	 }
	 public void removeFromManagedGroups(TechGroup object) {
	 	NSMutableArray array = (NSMutableArray)managedGroups();
	 	willChange();
	 	array.removeObject(object);
	 }
	public NSArray locationGroups() { return (NSArray)storedValueForKey("locationGroups"); }
	public void setLocationGroups(NSMutableArray value) {
		takeStoredValueForKey(value, "locationGroups");
	}
	 public void addToLocationGroups(LocationGroup object) {
	 	NSMutableArray array = (NSMutableArray)locationGroups();
	 	willChange();
	 	array.addObject(object);
	 }
	 public void removeFromLocationGroups(LocationGroup object) {
	 	NSMutableArray array = (NSMutableArray)locationGroups();
	 	willChange();
	 	array.removeObject(object);
	 }
	public NSArray locationGroupClients() { return (NSArray)storedValueForKey("locationGroupClients"); }
	public void setLocationGroupClients(NSMutableArray value) {
		takeStoredValueForKey(value, "locationGroupClients");
	}
	 public void addToLocationGroupClients(EOGenericRecord object) {
	 	NSMutableArray array = (NSMutableArray)locationGroupClients();
	 	willChange();
	 	array.addObject(object);
	 }
	 public void removeFromLocationGroupClients(EOGenericRecord object) {
	 	NSMutableArray array = (NSMutableArray)locationGroupClients();
	 	willChange();
	 	array.removeObject(object);
	 }
	public NSArray jobticketsTech() { return (NSArray)storedValueForKey("jobticketsTech"); }
	public void setJobticketsTech(NSMutableArray value) {
		takeStoredValueForKey(value, "jobticketsTech");
	}
	 public void addToJobticketsTech(JobTicket object) {
	 	NSMutableArray array = (NSMutableArray)jobticketsTech();
	 	willChange();
	 	array.addObject(object);
	 }
	 public void removeFromJobticketsTech(JobTicket object) {
	 	NSMutableArray array = (NSMutableArray)jobticketsTech();
	 	willChange();
	 	array.removeObject(object);
	 }
	public NSArray jobticketsLoggedBy() { return (NSArray)storedValueForKey("jobticketsLoggedBy"); }
	public void setJobticketsLoggedBy(NSMutableArray value) {
		takeStoredValueForKey(value, "jobticketsLoggedBy");
	}
	 public void addToJobticketsLoggedBy(JobTicket object) {
	 	NSMutableArray array = (NSMutableArray)jobticketsLoggedBy();
	 	willChange();
	 	array.addObject(object);
	 }
	 public void removeFromJobticketsLoggedBy(JobTicket object) {
	 	NSMutableArray array = (NSMutableArray)jobticketsLoggedBy();
	 	willChange();
	 	array.removeObject(object);
	 }
	public NSArray jobticketsClient() { return (NSArray)storedValueForKey("jobticketsClient"); }
	public void setJobticketsClient(NSMutableArray value) {
		takeStoredValueForKey(value, "jobticketsClient");
	}
	 public void addToJobticketsClient(JobTicket object) {
	 	NSMutableArray array = (NSMutableArray)jobticketsClient();
	 	willChange();
	 	array.addObject(object);
	 }
	 public void removeFromJobticketsClient(JobTicket object) {
	 	NSMutableArray array = (NSMutableArray)jobticketsClient();
	 	willChange();
	 	array.removeObject(object);
	 }
	public NSArray historyentries() { return (NSArray)storedValueForKey("historyentries"); }
	public void setHistoryentries(NSMutableArray value) {
		takeStoredValueForKey(value, "historyentries");
	}
	 public void addToHistoryentries(HistoryEntry object) {
	 	NSMutableArray array = (NSMutableArray)historyentries();
	 	willChange();
	 	array.addObject(object);
	 }
	 public void removeFromHistoryentries(HistoryEntry object) {
	 	NSMutableArray array = (NSMutableArray)historyentries();
	 	willChange();
	 	array.removeObject(object);
	 }
	public NSArray departments() { return (NSArray)storedValueForKey("departments"); }
	public void setDepartments(NSMutableArray value) {
		takeStoredValueForKey(value, "departments");
	}
	 public void addToDepartments(Department object) {
	 	NSMutableArray array = (NSMutableArray)departments();
	 	willChange();
	 	array.addObject(object);
	 }
	 public void removeFromDepartments(Department object) {
	 	NSMutableArray array = (NSMutableArray)departments();
	 	willChange();
	 	array.removeObject(object);
	 }
	public NSArray departmentClients() { return (NSArray)storedValueForKey("departmentClients"); }
	public void setDepartmentClients(NSMutableArray value) {
		takeStoredValueForKey(value, "departmentClients");
	}
	 public void addToDepartmentClients(EOGenericRecord object) {
	 	NSMutableArray array = (NSMutableArray)departmentClients();
	 	willChange();
	 	array.addObject(object);
	 }
	 public void removeFromDepartmentClients(EOGenericRecord object) {
	 	NSMutableArray array = (NSMutableArray)departmentClients();
	 	willChange();
	 	array.removeObject(object);
	 }
	public NSArray clientnotes() { return (NSArray)storedValueForKey("clientnotes"); }
	public void setClientnotes(NSMutableArray value) {
		takeStoredValueForKey(value, "clientnotes");
	}
	 public void addToClientnotes(ClientNote object) {
	 	NSMutableArray array = (NSMutableArray)clientnotes();
	 	willChange();
	 	array.addObject(object);
	 }
	 public void removeFromClientnotes(ClientNote object) {
	 	NSMutableArray array = (NSMutableArray)clientnotes();
	 	willChange();
	 	array.removeObject(object);
	 }
	public NSArray assets() { return (NSArray)storedValueForKey("assets"); }
	/**
	 * Builds a new array on every call and leaves the stored relationship untouched. An asset is
	 * skipped when its deleted value is non-null and not zero, or when its status is hidden from
	 * clients. For example, assets with deleted null, 0 and 1, all visible, keep the first two.
	 */
	public NSMutableArray assetArray() { 
		
		NSMutableArray assetArray = new NSMutableArray(); 
		// get all the assets that are not marked deleted
		Enumeration enumerator = assets().objectEnumerator();
		
		while(enumerator.hasMoreElements()) {
			Asset aAsset = (Asset)enumerator.nextElement();
			// Don't let clients see assets whose status isn't visible to them
			if( (aAsset.deleted() != null && !aAsset.deleted().equals(new Integer(0))) || !aAsset.statusIsVisibleToClient() ) {
				continue;
			}
			assetArray.addObject(aAsset);
		}
	
		// The sort is done in place on the new array, comparing paddedAssetNumber values as text
		// without regard to case, in ascending order.
		EOSortOrdering assetNumberOrder = new EOSortOrdering("paddedAssetNumber", EOSortOrdering.CompareCaseInsensitiveAscending);
		NSArray orderings = new NSArray(assetNumberOrder);
	
		// order by asset number
		EOSortOrdering.sortArrayUsingKeyOrderArray(assetArray, orderings);
		return assetArray;
	 }
	/**
	 * Same filtering and ordering as assetArray(), except that assets whose status is hidden from
	 * clients are kept; only nonzero deleted values exclude an asset.
	 */
	public NSMutableArray allAssetsArray() { 
		
		NSMutableArray assetArray = new NSMutableArray(); 
		// get all the assets that are not marked deleted
		Enumeration enumerator = assets().objectEnumerator();
		
		while(enumerator.hasMoreElements()) {
			Asset aAsset = (Asset)enumerator.nextElement();
			if(aAsset.deleted() != null && !aAsset.deleted().equals(new Integer(0))){
				continue;
			}
			assetArray.addObject(aAsset);
		}
	
		EOSortOrdering assetNumberOrder = new EOSortOrdering("paddedAssetNumber", EOSortOrdering.CompareCaseInsensitiveAscending);
		NSArray orderings = new NSArray(assetNumberOrder);
	
		// order by asset number
		EOSortOrdering.sortArrayUsingKeyOrderArray(assetArray, orderings);
		return assetArray;
	 }
	public void setAssets(NSMutableArray value) {
		takeStoredValueForKey(value, "assets");
	}
	 public void addToAssets(Asset object) {
	 	NSMutableArray array = (NSMutableArray)assets();
	 	willChange();
	 	array.addObject(object);
	 }
	 public void removeFromAssets(Asset object) {
	 	NSMutableArray array = (NSMutableArray)assets();
	 	willChange();
	 	array.removeObject(object);
	 }
	public NSArray assetsToOne() { return (NSArray)storedValueForKey("assetsToOne"); }
	public void setAssetsToOne(NSMutableArray value) {
		takeStoredValueForKey(value, "assetsToOne");
	}
	 public void addToAssetsToOne(Asset object) {
	 	NSMutableArray array = (NSMutableArray)assetsToOne();
	 	willChange();
	 	array.addObject(object);
	 }
	 public void removeFromAssetsToOne(Asset object) {
	 	NSMutableArray array = (NSMutableArray)assetsToOne();
	 	willChange();
	 	array.removeObject(object);
	 }
	public NSArray secondaryRooms() { return (NSArray)storedValueForKey("secondaryRooms"); }
	public void setSecondaryRooms(NSMutableArray value) {
		takeStoredValueForKey(value, "secondaryRooms");
	}
	 public void addToSecondaryRooms(Room object) {
	 	NSMutableArray array = (NSMutableArray)secondaryRooms();
	 	willChange();
	 	array.addObject(object);
	 }
	 public void removeFromSecondaryRooms(Room object) {
	 	NSMutableArray array = (NSMutableArray)secondaryRooms();
	 	willChange();
	 	array.removeObject(object);
	 }
	public NSArray billingDepartments() { return (NSArray)storedValueForKey("billingDepartments"); }
	public void setBillingDepartments(NSMutableArray value) {
		takeStoredValueForKey(value, "billingDepartments");
	}
	 public void addToBillingDepartments(Department object) {
	 	NSMutableArray array = (NSMutableArray)billingDepartments();
	 	willChange();
	 	array.addObject(object);
	 }
	 public void removeFromBillingDepartments(Department object) {
	 	NSMutableArray array = (NSMutableArray)billingDepartments();
	 	willChange();
	 	array.removeObject(object);
	 }
	public NSArray billingLocations() { return (NSArray)storedValueForKey("billingLocations"); }
	public void setBillingLocations(NSMutableArray value) {
		takeStoredValueForKey(value, "billingLocations");
	}
	 public void addToBillingLocations(Location object) {
	 	NSMutableArray array = (NSMutableArray)billingLocations();
	 	willChange();
	 	array.addObject(object);
	 }
	 public void removeFromBillingLocations(Location object) {
	 	NSMutableArray array = (NSMutableArray)billingLocations();
	 	willChange();
	 	array.removeObject(object);
	 }
	 
	 /**
	  * A null relationship is treated like an empty one, so this is true only when at least one
	  * billing location is linked.
	  */
	 public boolean isLocationBillingContact() {
		 return ( (billingLocations() != null) && (billingLocations().count() > 0) );
	 }
	 public boolean isDepartmentBillingContact() {
		 return ( (billingDepartments() != null) && (billingDepartments().count() > 0) );
	 }
	 /**
	  * Looks up the ClientType row whose clientTypeId is ClientType.CLIENT, independent of this
	  * client's data; EOUtilities throws if no row or more than one row matches.
	  */
	 public ClientType clienttype() {
	 	return (ClientType)EOUtilities.objectMatchingKeyAndValue(editingContext(), "ClientType", "clientTypeId", new Integer(ClientType.CLIENT));
	 }
	 public boolean isClientUser() { return true; }
	 // Fetch spec ClientTickets, bound to this client
	 public NSArray tickets() {
	 	// Unlike jobticketsClient(), which reads the relationship, this goes through the named
	 	// fetch specification ClientTickets on JobTicket, binding its "client" variable to this
	 	// object; what that specification filters is defined in the model.
	 	return MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(editingContext(), "JobTicket", "ClientTickets", new NSDictionary(this, "client"));
	 }
	 public String loginAttributeName() {
	 	String loginAttribute;
	 	// Hosted installs always log clients in by e-mail; otherwise the subscriber's preference
	 	// names the attribute.
	 	if (AppProperties.isHosted()) {
	 		loginAttribute = "email";
	 	} else {
	 		loginAttribute = subscriber().preference().loginAttributeString();
	 	}
	 	return loginAttribute;
	 }
	 public String friendlyLoginAttributeName() {
	 	String loginAttribute;
	 	// Mirrors loginAttributeName(): the fixed label for hosted installs, otherwise the
	 	// preference's display name for its login attribute.
	 	if (AppProperties.isHosted()) {
	 		loginAttribute = "E-Mail";
	 	} else {
	 		loginAttribute = subscriber().preference().friendlyLoginAttributeString();
	 	}
	 	return loginAttribute;
	 }
	 public String loginId() {
	 	String id = "";
	 	// Reads the attribute named by the preference through valueForKey, without the hosted-mode
	 	// branch used by loginAttributeName(). For example, if the preference names userName and
	 	// it holds "alee", the result is "alee"; a null value gives an empty string.
	 	if(valueForKey(subscriber().preference().loginAttributeString()) != null) {
	 		id = (String)valueForKey(subscriber().preference().loginAttributeString());
	 	}
	 	return id;
	 }
	 
	 public NSArray surveyResponses() { return (NSArray)storedValueForKey("surveyResponses"); }
	 public void setSurveyResponses(NSArray value) {
	 	takeStoredValueForKey(value, "surveyResponses");
	 }
	 public void addToSurveyResponses(SurveyResponse object) {
	 	// Unlike the cast-based helpers above, this uses EOF's include and exclude helpers on the
	 	// key, which signal the change themselves.
	 	includeObjectIntoPropertyWithKey(object, "surveyResponses");
	 }
	 public void removeFromSurveyResponses(SurveyResponse object) {
	 	excludeObjectFromPropertyWithKey(object, "surveyResponses");
	 }
	 
	 public NSMutableArray surveyResponsesForSurvey(Survey survey) {
		 NSMutableArray surveyResponsesForSurvey = new NSMutableArray();
		 // A null survey, or no responses at all, gives an empty mutable array rather than null;
		 // matching uses equals on each response's survey, and the stored order is kept.
		 if(survey != null) {
			 NSArray surveyResponses = surveyResponses();
			 if(surveyResponses != null) {
				 for (Enumeration responsesEnum = surveyResponses.objectEnumerator(); responsesEnum.hasMoreElements();) {
					 SurveyResponse aResponse = (SurveyResponse)responsesEnum.nextElement();
					 if(survey.equals(aResponse.survey())) {
						 surveyResponsesForSurvey.addObject(aResponse);
					 }
				 }
			 }
		 }
		 return surveyResponsesForSurvey;
	 }

	 public NSMutableArray orderedSurveyResponsesForSurvey(Survey survey) {
		 NSMutableArray surveyResponsesForSurvey = surveyResponsesForSurvey(survey);
		 // The local is typed NSMutableArray, so this resolves to the overload that sorts the
		 // given array in place.
		 orderSurveyResponsesByTicketId(surveyResponsesForSurvey);
		 return surveyResponsesForSurvey;
	 }
	 public NSArray orderedSurveyResponses() {
		 NSArray surveyResponses = surveyResponses();
		 if(surveyResponses != null) {
			 // sort a mutable copy and hand that back
			 NSMutableArray orderedResponses = surveyResponses.mutableClone();
			 orderSurveyResponsesByTicketId(orderedResponses);
			 return orderedResponses;
		 }
		 return surveyResponses;
	 }
	 public void orderSurveyResponsesByTicketId(NSArray surveyResponses) {
		 if(surveyResponses != null) {
			 orderSurveyResponsesByTicketId(surveyResponses.mutableClone());
		 }
	 }
	 public void orderSurveyResponsesByTicketId(NSMutableArray surveyResponses) {
		 // A null array is ignored. The sort is in place using the ticket comparator from
		 // SurveyResponse. Any exception it throws is logged and not rethrown, so callers get no
		 // error signal.
		 if(surveyResponses == null) {
			 return;
		 }
		 try {
			 surveyResponses.sortUsingComparator(new SurveyResponse.SurveyResponseTicketComparator());
		 }
		 catch(Exception e) {
			 _logger.error("Caught exception while attempting to sort survey responses.", e);
		 }
	 }
	/**
	 * @return The String (IE: en_US) describing what locale to use for this client.
	 */
	public String localeString ()	   { return (String) storedValueForKey("localeString"); }
	
	/**
	 * Public mutator method for property "localeString".
	 * @param aValue The new value for localeString
	 */
	public void setLocaleString (String aValue) {	takeStoredValueForKey(aValue, "localeString");}
	
	/**
	 * @return The locale for this client
	 */
	public Locale locale() {
		String localeString = localeString();
		// With no stored locale string, the JVM's default locale is used; otherwise
		// LocalizationUtils parses the stored text, such as en_US.
		if(localeString == null) {
			return Locale.getDefault();
		}
		return LocalizationUtils.localeFromLocaleString(localeString);
	}
	
	public void setLocale(Locale newLocale) {
		// A null argument leaves the stored value unchanged. Otherwise Locale.toString() is
		// stored, so Locale.CANADA_FRENCH is saved as fr_CA.
		if(newLocale != null) {
			_logger.info("Setting locale for " + fullName() + " to " + newLocale);
			setLocaleString(newLocale.toString());
		}
	}
	/**
	 * @return the language from the last login
	 */
	// Strings for internationalization
	public TranslationDictionary translationDictFromLastLogin() {
		// Goes through locale(), so a client with no stored locale gets the dictionary for the
		// server's default locale.
		return LocalizationUtils.translationDictionaryForLocale(locale());
	}
	
	/**
	 * @return the dictionary of language from the last login
	 */
	public NSDictionary translationDictionaryFromLastLogin(){
		// The dictionary is used without a null check before asking it for its substituted
		// NSDictionary form.
		TranslationDictionary dictionary = translationDictFromLastLogin();
		return dictionary.dictWithSubstitutions();
	}
	
	public boolean isDeleted() {
		// Compares against an Integer 1, so only that value counts as deleted; null and 0 both
		// give false.
		return (new Integer(1).equals(deleted()));
	}
	
	public Preference preference() {
		// Throws NullPointerException when no subscriber is set; internetAddress,
		// resolvedBusinessZone and timeZoneProvider all go through here.
		return subscriber().preference();
	}

	public NSTimestamp passwordCacheDate() { return (NSTimestamp)storedValueForKey("passwordCacheDate"); }
	public void setPasswordCacheDate(NSTimestamp value) {
		takeStoredValueForKey(value, "passwordCacheDate");
	}
	/**
	 * Read only by createEmailTickets and createWebTickets; this class has no setter for it.
	 */
	public Number inactive() { return (Number)storedValueForKey("inactive"); }
	public Number itemsPerPageForLargeListPopups() { return (Number)storedValueForKey("itemsPerPageForLargeListPopups"); }
	public void setItemsPerPageForLargeListPopups(Number value) {
		takeStoredValueForKey(value, "itemsPerPageForLargeListPopups");
	}
	// Clients have no business zone of their own; they work in the subscriber's default one.
	public BusinessZone resolvedBusinessZone() {
		return preference().defaultBusinessZone();
	}
	public TimeZoneProvider timeZoneProvider() {
		// The client's time zone therefore follows the subscriber's default business zone.
		return resolvedBusinessZone();
	}
	/** How many tickets the client's history shows at a time; 25 when nothing is stored. */
	public Number maxTicketDisplay() {
		// The stored value is read twice, and a null value gives 25, so storing null through the
		// setter brings the default back.
		return (Number)storedValueForKey("maxTicketDisplay") == null ? new Integer(25) : (Number)storedValueForKey("maxTicketDisplay");
	}
	public void setMaxTicketDisplay(Number value) {
		takeStoredValueForKey(value, "maxTicketDisplay");
	}
	/** The CC addresses the client entered on the last request, offered again on the next. */
	public String ticketCC() { return (String)storedValueForKey("ticketCC"); }
	public void setTicketCC(String value) {
		takeStoredValueForKey(value, "ticketCC");
	}
	// An inactive (disabled) account may log in to read its tickets but not create new ones.
	public boolean createEmailTickets() {
		// Only an inactive value of integer 1 blocks ticket creation; null and 0 both allow it.
		return !new Integer(1).equals(inactive());
	}
	public boolean createWebTickets() {
		// Uses the same test as createEmailTickets, so the web and e-mail channels are always
		// allowed or blocked together.
		return !new Integer(1).equals(inactive());
	}
	/** The room and the secondary rooms, each once. */
	public NSArray rooms() {
		// The primary room comes first, then the secondary rooms in stored order, with repeats
		// dropped by containsObject. For example, room R1 with secondary rooms R2, R1, R2 gives
		// R1, R2. A new array is built on every call.
		NSMutableArray rooms = new NSMutableArray();
		if (room() != null) {
			rooms.addObject(room());
		}
		if (secondaryRooms() != null) {
			Enumeration roomEnum = secondaryRooms().objectEnumerator();
			while (roomEnum.hasMoreElements()) {
				Room aRoom = (Room)roomEnum.nextElement();
				if (!rooms.containsObject(aRoom)) {
					rooms.addObject(aRoom);
				}
			}
		}
		return rooms;
	}
	/** The location followed by the locations of the secondary rooms, each once. */
	public NSArray locations() {
		// The primary location comes first, then the location of each room from rooms(), which
		// includes the primary room. Rooms with no location and repeats are skipped. For example,
		// location L1, room R1 at L2 and secondary room R2 at L1 give L1, L2.
		NSMutableArray locations = new NSMutableArray();
		if (location() != null) {
			locations.addObject(location());
		}
		Enumeration roomEnum = rooms().objectEnumerator();
		while (roomEnum.hasMoreElements()) {
			Location aLocation = ((Room)roomEnum.nextElement()).location();
			if (aLocation != null && !locations.containsObject(aLocation)) {
				locations.addObject(aLocation);
			}
		}
		return locations;
	}
	public boolean hasLocations() {
		// Rebuilds rooms() and locations() on each call, so each of these checks walks the
		// relationships again rather than reading a cached count.
		return locations().count() > 0;
	}
	public boolean hasMultipleLocations() {
		return locations().count() > 1;
	}
	public boolean hasMultipleRooms() {
		return rooms().count() > 1;
	}
	public boolean hasDepartments() {
		return departments() != null && departments().count() > 0;
	}
	// The locations and departments whose admin contact this client is (inverse of their adminContacts)
	public NSArray adminContactLocations() { return (NSArray)storedValueForKey("adminContactLocations"); }
	public NSArray adminContactDepartments() { return (NSArray)storedValueForKey("adminContactDepartments"); }
	public boolean isLocationAdminContact() {
		return adminContactLocations() != null && adminContactLocations().count() > 0;
	}
	public boolean isDepartmentAdminContact() {
		return adminContactDepartments() != null && adminContactDepartments().count() > 0;
	}
	public boolean isAdminContact() {
		// True when the client is the admin contact of at least one location or at least one
		// department; a null relationship counts as none.
		return isLocationAdminContact() || isDepartmentAdminContact();
	}
	/** The admin contact's locations that let their admin contacts report for others. */
	public NSArray adminContactLocationsWithReportForOthersEnabled() {
		// Filters the already-loaded relationship in memory on adminReportForOthers being 1. A
		// client that is not a location admin contact gets the shared empty array without any
		// filtering.
		return isLocationAdminContact() ? EOQualifier.filteredArrayWithQualifier(adminContactLocations(),
			EOQualifier.qualifierWithQualifierFormat("adminReportForOthers = 1", null)) : NSArray.EmptyArray;
	}
	public NSArray adminContactDepartmentsWithReportForOthersEnabled() {
		// Same in-memory filter as the location variant, applied to the departments this client is
		// admin contact for.
		return isDepartmentAdminContact() ? EOQualifier.filteredArrayWithQualifier(adminContactDepartments(),
			EOQualifier.qualifierWithQualifierFormat("adminReportForOthers = 1", null)) : NSArray.EmptyArray;
	}
	public boolean reportForOthersEnabledAtLocation() {
		return adminContactLocationsWithReportForOthersEnabled().count() > 0;
	}
	public boolean reportForOthersEnabledAtDepartment() {
		return adminContactDepartmentsWithReportForOthersEnabled().count() > 0;
	}
	/** All the client's tickets but the deleted ones, private tickets included (for techs). */
	public NSArray ticketsWithPrivate() {
		// Filters the loaded jobticketsClient relationship in memory, keeping tickets whose
		// deleted value is 0 or missing; no fetch specification is involved, unlike tickets().
		return EOQualifier.filteredArrayWithQualifier(jobticketsClient(),
			EOQualifier.qualifierWithQualifierFormat("(deleted = 0) or (deleted = nil)", null));
	}
	/** The map button shows once the client has an address to look up. */
	public boolean showMapButton() {
		// Any one of address, city or zip is enough; a state alone does not show the button.
		return address() != null || city() != null || zip() != null;
	}
}
