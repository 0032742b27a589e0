/*
 * An enterprise-object record for a department, read and written through key-value storage, with
 * its links to a subscriber, job tickets, assets, client users, techs, clients and a billing
 * contact. Each to-many relationship has a getter, a setter and add/remove methods that change the
 * stored array in place. A transient new-record flag is set when the object is inserted and
 * cleared once validation for save passes. A few derived values for display sit alongside the
 * stored attributes: a total held only in memory, a delete-option switch and an edit/view label.
 */
package com.bravelin.whd;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

public class Department extends MDSGenericRecord {

  /**
   * Held as a plain field on this object rather than through storedValueForKey, so it is not part
   * of the stored attributes the other accessors read and write.
   */
  public String openTotal;
  
  /**
   * True from insertion until the first validateForSave that completes without throwing.
   */
  private boolean _isNew = false;
  
  /**
   * Runs when the record is inserted into an editing context, so every new department starts with
   * deleted set to 0 and is flagged as new.
   */
  public void awakeFromInsertion(EOEditingContext ec) {
    super.awakeFromInsertion(ec);
    setDeleted(new Integer(0));
    _isNew = true;
  }
  
  public void validateForSave() {
    // The flag is cleared only after the superclass validation returns; if it throws, the record
    // stays marked as new.
    super.validateForSave();
    _isNew = false;
  }

  public boolean isNew() {
    return _isNew;
  }
  
  /**
   * Lets callers set or reset the flag outside the insert and save path.
   */
  public void setIsNew(boolean newIsNew) {
    _isNew = newIsNew;
  }
  
  public Number departmentId() {
    return (Number)storedValueForKey("departmentId");
  }

  public void setDepartmentId(Number value) {
    takeStoredValueForKey(value, "departmentId");
  }
  
  public String name() {
    return (String)storedValueForKey("name");
  }

  public void setName(String value) {
    takeStoredValueForKey(value, "name");
  }

  public String phone() {
    return (String)storedValueForKey("phone");
  }

  public void setPhone(String value) {
    takeStoredValueForKey(value, "phone");
  }

  public Number deleted() {
    return (Number)storedValueForKey("deleted");
  }

  public void setDeleted(Number value) {
    takeStoredValueForKey(value, "deleted");
  }

  public Number subscriberId() {
    return (Number)storedValueForKey("subscriberId");
  }

  public void setSubscriberId(Number value) {
    takeStoredValueForKey(value, "subscriberId");
  }

  public Subscriber subscriber() {
    return (Subscriber)storedValueForKey("subscriber");
  }

  public void setSubscriber(Subscriber value) {
    takeStoredValueForKey(value, "subscriber");
  }

  public NSArray jobtickets() {
    return (NSArray)storedValueForKey("jobtickets");
  }

  public void setJobtickets(NSMutableArray value) {
    takeStoredValueForKey(value, "jobtickets");
  }

  /**
   * The cast assumes the stored array is mutable. willChange is called before the mutation so the
   * editing context records the prior state. Only this side of the relationship changes here; the
   * JobTicket itself is not updated.
   */
  public void addToJobtickets(JobTicket object) {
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
    return (NSArray)storedValueForKey("assets");
  }

  public void setAssets(NSMutableArray value) {
    takeStoredValueForKey(value, "assets");
  }

  /**
   * Same in-place pattern as addToJobtickets: cast the stored array, call willChange, then mutate.
   */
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
  public NSArray clientUsers() {
    return (NSArray)storedValueForKey("clientUsers");
  }

  public void setClientUsers(NSMutableArray value) {
    takeStoredValueForKey(value, "clientUsers");
  }

  public void addToClientUsers(Client object) {
    NSMutableArray array = (NSMutableArray) clientUsers();
    willChange();
    array.addObject(object);
  }

  public void removeFromClientUsers(Client object) {
    NSMutableArray array = (NSMutableArray) clientUsers();
    willChange();
    array.removeObject(object);
  }
  public NSArray techs() {
    return (NSArray)storedValueForKey("techs");
  }

  /**
   * Sorts by lastName ascending into a new array and leaves the stored techs order untouched. For
   * example, techs Smith then Adams come back as Adams, Smith.
   */
  public NSArray sortedTechs() {
    EOSortOrdering nameOrder = EOSortOrdering.sortOrderingWithKey("lastName", EOSortOrdering.CompareAscending);
  	NSArray orderings = new NSArray(nameOrder);
  	return EOSortOrdering.sortedArrayUsingKeyOrderArray(techs(), orderings);
  }

  public void setTechs(NSMutableArray value) {
    takeStoredValueForKey(value, "techs");
  }

  public void addToTechs(Client object) {
    NSMutableArray array = (NSMutableArray) techs();
    willChange();
    array.addObject(object);
  }

  public void removeFromTechs(Client object) {
    NSMutableArray array = (NSMutableArray) techs();
    willChange();
    array.removeObject(object);
  }
  public NSArray clients() {
    return (NSArray)storedValueForKey("clients");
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
  
  /**
   * Sets only the in-memory field, so no change is recorded with the editing context.
   */
  public void setOpenTotal(String newOpenTotal) {
  	openTotal = newOpenTotal;
  }
  
  public String openTotal() {
  	return openTotal;
  }
  
  public Client billingContact() {
    return (Client)storedValueForKey("billingContact");
  }

  public void setBillingContact(Client value) {
    takeStoredValueForKey(value, "billingContact");
  }
  
  /**
   * The delete option is shown exactly when a billing contact is set.
   */
  public boolean showClientDeleteOption() {
  	return (billingContact() != null);
  }
  
  /**
   * A missing value reads as 0, so callers never get null.
   */
  public Number adminTicketEdit() {
    return ((Number)storedValueForKey("adminTicketEdit") == null) ? new Integer(0) : (Number)storedValueForKey("adminTicketEdit");
  }

  public void setAdminTicketEdit(Number value) {
    takeStoredValueForKey(value, "adminTicketEdit");
  }
  
  /**
   * Only a value equal to Integer 1 gives "Edit". A null setting reads as 0 and gives "View", as
   * does 2. Because Integer.equals is used, a 1 held in another Number type also gives "View".
   */
  public String adminTicketEditString() {
    return (new Integer(1).equals(adminTicketEdit())) ? "Edit" : "View";
   
  }
  
}
