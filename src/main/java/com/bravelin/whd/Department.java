/*
 * Enterprise object for a department, holding stored attributes and to-many relationships such as
 * job tickets, assets, clients, admin contacts and techs, plus flags and strings derived from them
 * for display. Several numeric getters substitute a default when the stored value is null, and
 * flags such as adminTicketEdit and sendSupervisorTktUpdates are tested against an Integer 1. A
 * transient _isNew flag is raised on insertion and cleared in validateForSave. Custom fields come
 * from a CustomFieldHandler built lazily from the subscriber's preference.
 */
package com.bravelin.whd;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

public class Department extends MDSGenericRecord implements CustomFieldsContainer {

	/**
	 * Not read or written through storedValueForKey like the other attributes; it holds only what
	 * setOpenTotal or direct access put there.
	 */
	public String openTotal;

	// CustomFieldsContainer methods

	private CustomFieldHandler _customFieldHandler = null;

	/**
	 * Builds the handler on the first call and reuses it afterwards. That first call needs
	 * subscriber() and its preference to be non-null, or a NullPointerException is thrown and
	 * nothing is cached.
	 */
	public CustomFieldHandler customFieldHandler() {
		if (_customFieldHandler == null) {

			_customFieldHandler = new CustomFieldHandler(this, CustomField.DEPARTMENT_TYPE, subscriber().preference(),
					Preference.customFieldDefsAttributeForType(CustomField.DEPARTMENT_TYPE));
		}
		return _customFieldHandler;
	}

	// END CustomFieldsContainer methods

	private boolean _isNew = false;

	/**
	 * Runs when a new department is inserted into an editing context: it marks the record not
	 * deleted (0) and raises _isNew until the next validateForSave.
	 */
	public void awakeFromInsertion(EOEditingContext ec) {
		super.awakeFromInsertion(ec);

		setDeleted(new Integer(0));

		_isNew = true;

	}

	public void validateForSave() {
		super.validateForSave();

		// A null name becomes "Undefined"; an empty string is left as it is.
		if (this.name() == null)
			setName("Undefined");

		// Clearing the flag here means isNew is true only from insertion up to the first
		// validation for save; fetched departments never have it set unless setIsNew is called.
		_isNew = false;
	}

	public boolean isNew() {
		return _isNew;
	}

	public void setIsNew(boolean newIsNew) {
		_isNew = newIsNew;
	}

	public Department() {
		super();
	}

	public Number departmentId() {
		return (Number) storedValueForKey("departmentId");
	}

	public void setDepartmentId(Number value) {
		takeStoredValueForKey(value, "departmentId");

	}

	public String name() {
		return (String) storedValueForKey("name");
	}

	public void setName(String value) {
		takeStoredValueForKey(value, "name");

	}

	public String phone() {
		return (String) storedValueForKey("phone");
	}

	public void setPhone(String value) {
		takeStoredValueForKey(value, "phone");

	}

	public Number deleted() {
		return (Number) storedValueForKey("deleted");
	}

	public void setDeleted(Number value) {
		takeStoredValueForKey(value, "deleted");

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

	public NSArray jobtickets() {
		return (NSArray) storedValueForKey("jobtickets");
	}

	public void setJobtickets(NSMutableArray value) {
		takeStoredValueForKey(value, "jobtickets");

	}

	public void addToJobtickets(JobTicket object) {
		// Assumes the stored relationship array is an NSMutableArray, otherwise the cast throws
		// ClassCastException. willChange comes before the mutation so the editing context records
		// the change; the same pattern holds for every add/remove helper here, and none of them
		// touches the inverse side.
		NSMutableArray array = (NSMutableArray) jobtickets();
		willChange();
		array.addObject(object);
	}

	public void removeFromJobtickets(JobTicket object) {
		NSMutableArray array = (NSMutableArray) jobtickets();
		willChange();
		array.removeObject(object);
	}

	public NSArray assets() {
		return (NSArray) storedValueForKey("assets");
	}

	public void setAssets(NSMutableArray value) {
		takeStoredValueForKey(value, "assets");

	}

	public void addToAssets(Asset object) {
		NSMutableArray array = (NSMutableArray) assets();
		willChange();
		array.addObject(object);
	}

	public void removeFromAssets(Asset object) {
		NSMutableArray array = (NSMutableArray) assets();
		willChange();
		array.removeObject(object);
	}

	public NSArray legacyTechs() {
		return (NSArray) storedValueForKey("legacyTechs");
	}

	public NSArray techs() {
		return (NSArray) storedValueForKey("techs");
	}

	public NSArray sortedTechs() {
		// Sorts techs by lastName ascending into a new array; the stored relationship order is not
		// changed.
		EOSortOrdering nameOrder = EOSortOrdering.sortOrderingWithKey("lastName", EOSortOrdering.CompareAscending);
		NSArray orderings = new NSArray(nameOrder);

		return EOSortOrdering.sortedArrayUsingKeyOrderArray(techs(), orderings);

	}

	public NSArray clients() {
		return (NSArray) storedValueForKey("clients");
	}

	public void setClients(NSMutableArray value) {
		takeStoredValueForKey(value, "clients");

	}

	public void addToClients(Client object) {
		NSMutableArray array = (NSMutableArray) clients();
		willChange();
		array.addObject(object);
	}

	public void removeFromClients(Client object) {
		NSMutableArray array = (NSMutableArray) clients();
		willChange();
		array.removeObject(object);
	}

	public void setOpenTotal(String newOpenTotal) {
		openTotal = newOpenTotal;
	}

	public String openTotal() {
		return openTotal;
	}

	// Billing contact
	public Client billingContact() {
		return (Client) storedValueForKey("billingContact");
	}

	public void setBillingContact(Client value) {
		takeStoredValueForKey(value, "billingContact");
	}

	public boolean showClientDeleteOption() {
		// True whenever any billing contact is set.
		return (billingContact() != null);
	}

	// END Billing contact

	// adminTicketEdit

	public Number adminTicketEdit() {
		// A null stored value reads as 0. Because the String getter uses Integer.equals, only an
		// Integer 1 counts as on; a 1 held in another Number type would show "View".
		return (Number) storedValueForKey("adminTicketEdit") == null ? new Integer(0) : (Number) storedValueForKey("adminTicketEdit");
	}

	public void setAdminTicketEdit(Number value) {
		takeStoredValueForKey(value, "adminTicketEdit");
	}

	public String adminTicketEditString() {
		// For example, a stored Integer 1 gives "Edit", while null (read as 0) or 2 gives "View".
		return new Integer(1).equals(adminTicketEdit()) ? "Edit" : "View";
	}

	// END adminTicketEdit

	// sendSupervisorTktUpdates

	public boolean sendSupervisorTktUpdatesBoolean() {
		return new Integer(1).equals(sendSupervisorTktUpdates());
	}

	public void setSendSupervisorTktUpdates(boolean value) {
		// Maps true to 1 and false to 0, then delegates to the Number setter.
		setSendSupervisorTktUpdates(new Integer(value ? 1 : 0));
	}

	public Number sendSupervisorTktUpdates() {
		return (Number) storedValueForKey("sendSupervisorTktUpdates") == null ? new Integer(0) : (Number) storedValueForKey("sendSupervisorTktUpdates");
	}

	public void setSendSupervisorTktUpdates(Number value) {
		takeStoredValueForKey(value, "sendSupervisorTktUpdates");
	}

	public String sendSupervisorTktUpdatesString() {
		return sendSupervisorTktUpdatesBoolean() ? "Yes" : "No";
	}

	// END sendSupervisorTktUpdates

	// adminContacts

	public NSArray adminContacts() {
		return (NSArray) storedValueForKey("adminContacts");
	}

	public void setAdminContacts(NSMutableArray value) {
		takeStoredValueForKey(value, "adminContacts");
	}

	public void addToAdminContacts(Client object) {
		NSMutableArray array = (NSMutableArray) adminContacts();
		willChange();
		array.addObject(object);
	}

	public void removeFromAdminContacts(Client object) {
		NSMutableArray array = (NSMutableArray) adminContacts();
		willChange();
		array.removeObject(object);
	}

	public NSArray sortedAdminContacts() {
		EOSortOrdering nameOrder = EOSortOrdering.sortOrderingWithKey("lastName", EOSortOrdering.CompareAscending);
		NSArray orderings = new NSArray(nameOrder);

		return EOSortOrdering.sortedArrayUsingKeyOrderArray(adminContacts(), orderings);

	}

	/**
	 * Returns the admin contact with the first lastName in ascending order, or null when the
	 * relationship is null or empty; each call to sortedAdminContacts sorts again.
	 */
	public Client adminContact() {
		if (sortedAdminContacts() != null && sortedAdminContacts().count() > 0) {
			return (Client) sortedAdminContacts().objectAtIndex(0);
		} else {
			return null;
		}
	}

	// END adminContacts

	public NSArray faqs() {
		return (NSArray) storedValueForKey("faqs");
	}

	public Number adminReportForOthers() {
		return (Number) storedValueForKey("adminReportForOthers") == null ? new Integer(0) : (Number) storedValueForKey("adminReportForOthers");
	}

	public void setAdminReportForOthers(Number value) {

		takeStoredValueForKey(value, "adminReportForOthers");
	}

	public DepartmentGroup departmentGroup() {
		return (DepartmentGroup) storedValueForKey("departmentGroup");
	}

	public void setDepartmentGroup(DepartmentGroup aDepartmentGroup) {
		takeStoredValueForKey(aDepartmentGroup, "departmentGroup");
	}

	public boolean hasDepartmentGroup() {
		return departmentGroup() != null;
	}

	public Number costVisible() {
		// Unlike the other numeric switches, a null costVisible reads as 1 rather than 0.
		return (Number) storedValueForKey("costVisible") == null ? new Integer(1) : (Number) storedValueForKey("costVisible");
	}

	public void setCostVisible(Number value) {

		takeStoredValueForKey(value, "costVisible");
	}

}
