/*
 * Models a purchase order record whose columns and relationships are read and written through
 * stored-value key-value coding. Its item, asset and attachment mutators notify the editing
 * context before changing the list in place. A transient flag marks orders inserted in this
 * process until a caller clears it, and lineItemTotal sums item prices. purchaseOrderForBindings
 * fetches one order through a named fetch specification and returns null on any failure.
 */
package com.bravelin.whd;

import com.bravelin.util.MDSDatabaseUtils;
import com.webobjects.eoaccess.EOObjectNotAvailableException;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

/**
 * Purchase Order Place to store a list of items
 * ordered for a single PO.
 */
public class PurchaseOrder extends MDSGenericRecord {
	/**
	 * This is not a stored column, so it is not saved or refetched. It is true only for objects
	 * that went through awakeFromInsertion in this process and stays false for fetched orders.
	 */
	private boolean _isNew = false;
	
	/**
	 * During <code>awakeFromInsertion()</code>, set the default
	 * type and deleted values and the <code>_isNew</code> flag
	 * so we can know later whether we're just inserting it,
	 * or if we have to update it.
	 */
	public void awakeFromInsertion(EOEditingContext ec) {
		// The superclass hook runs first, then the defaults make a new order a purchase (type 1)
		// that is not deleted (0).
		super.awakeFromInsertion(ec);
		setType(new Integer(1));
		setDeleted(new Integer(0));
		_isNew = true;
	}
	
	public boolean isNew() {
		return _isNew;
	}
	
	public void setIsNew(boolean newIsNew) {
		// Lets a caller reset the flag, for example to false once the inserted order has been
		// saved, so later code treats it as an update.
		_isNew = newIsNew;
	}
	
	//    vendorId column
	public Number vendorId() {
		return (Number)storedValueForKey("vendorId");
	}
	
	public void setVendorId(Number value) {
		takeStoredValueForKey(value, "vendorId");
	}
	
	//    orderDate column
	public NSTimestamp orderDate() { 
		return (NSTimestamp)storedValueForKey("orderDate"); 
	}

	public void setOrderDate(NSTimestamp value) { 
		takeStoredValueForKey(value, "orderDate");
	}
	
	//    purchaseOrderNumber column
	public String purchaseOrderNumber() { 
		return (String)storedValueForKey("purchaseOrderNumber"); 
	}

	public void setPurchaseOrderNumber(String value) { 
		takeStoredValueForKey(value, "purchaseOrderNumber");
	}
	
	//    purchaseOrderIdColumn
	public Number purchaseOrderId() {
		return (Number)storedValueForKey("purchaseOrderId"); }

	public void setPurchaseOrderId(Number value) {
		takeStoredValueForKey(value, "purchaseOrderId");
	}
	
	//    invoiceDate column
	public NSTimestamp invoiceDate() { 
		return (NSTimestamp)storedValueForKey("invoiceDate"); 
	}

	public void setInvoiceDate(NSTimestamp value) { 
		takeStoredValueForKey(value, "invoiceDate");
	}
	
	//    notes column
	public String notes() { 
		return (String)storedValueForKey("notes");
	}

	public void setNotes(String value) { 
		takeStoredValueForKey(value, "notes");
	}
	
	//    type column
	public Number type() {
		return (Number)storedValueForKey("type"); }

	public void setType(Number value) {
		takeStoredValueForKey(value, "type");
	}
	
	public String typeString() {
		// equals compares against an Integer of 1, so any other type value, including a null type,
		// is reported as "Lease".
		return new Integer(1).equals(type()) ? "Purchase" : "Lease";
	}
	
	//    leaseTypeId column
	public Number leaseTypeId() {
		return (Number)storedValueForKey("leaseTypeId"); }

	public void setLeaseTypeId(Number value) {
		takeStoredValueForKey(value, "leaseTypeId");
	}
	
	//    deleted column
	public Number deleted() {
		return (Number)storedValueForKey("deleted"); }

	public void setDeleted(Number value) {
		takeStoredValueForKey(value, "deleted");
	}
	// subscriberId column
	public Number subscriberId() {
		return (Number)storedValueForKey("subscriberId"); }

	public void setSubscriberId(Number value) {
		takeStoredValueForKey(value, "subscriberId");
	}
	
	//    vendor relation
	public Vendor vendor() { 
		return (Vendor)storedValueForKey("vendor"); 
	}

	public void setVendor(Vendor value) { 
		takeStoredValueForKey(value, "vendor");
	}
	
	//	originatorclient relation
	public Client originatorclient() {
	  	return (Client)storedValueForKey("originatorclient"); }

  	public void setOriginatorclient(Client value) {
    	takeStoredValueForKey(value, "originatorclient");
    }
  
  	public Client delivertoclient() {
    	return (Client)storedValueForKey("delivertoclient"); 
    }

  	public void setDelivertoclient(Client value) {
   		takeStoredValueForKey(value, "delivertoclient");
    }
	
	//    leasetype relationship
	public LeaseType leasetype() { 
		return (LeaseType)storedValueForKey("leasetype");
	}

	public void setLeasetype(LeaseType value) {
		takeStoredValueForKey(value, "leasetype");
	}
  
  	//    subscriber relationship
  	public Subscriber subscriber() {
    	return (Subscriber)storedValueForKey("subscriber");
    }

  	public void setSubscriber(Subscriber value) {
    	takeStoredValueForKey(value, "subscriber");
    }

	//    poItems relation
	public NSArray poItems() { 
		return (NSArray)storedValueForKey("poItems"); 
	}

	public void setPoItems(NSMutableArray value) { 
		takeStoredValueForKey(value, "poItems");
	}

	public void addToPoItems(POItem object) {
		// The relationship array is cast to a mutable array and changed in place. willChange runs
		// before the change so the editing context records the object's prior state and treats it
		// as modified on save.
		NSMutableArray array = (NSMutableArray)poItems();
		willChange();
		array.addObject(object);
	}

	public void removeFromPoItems(POItem object) {
		NSMutableArray array = (NSMutableArray)poItems();
		willChange();
		array.removeObject(object);
	}
	
	//	assets relationship
	public NSArray assets() {
		return (NSArray)storedValueForKey("assets");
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
  
  	//    poAttachments relation
  	public NSArray poAttachments() { 
    	return (NSArray)storedValueForKey("poAttachments"); }

  	public void setPOAttachments(NSMutableArray value) {
    	takeStoredValueForKey(value, "poAttachments");
	}

  	public void addToPOAttachments(POAttachment object) {
    	NSMutableArray array = (NSMutableArray)poAttachments();
    	willChange();
    	array.addObject(object);
	}

	public void removeFromPOAttachments(POAttachment object) {
	    NSMutableArray array = (NSMutableArray)poAttachments();
		willChange();
		array.removeObject(object);
	}

	//    Return the sum of the price of all POItem's associated with this PO.
	public Number lineItemTotal() {
		// Key-value aggregate over the items, so items priced 10 and 15.5 give 25.5.
		return (Number)poItems().valueForKeyPath("@sum.price");
	}

	public static PurchaseOrder purchaseOrderForBindings(EOEditingContext ec, NSDictionary bindings) {
		// This placeholder instance is always replaced, either by the fetched order or by null in
		// the catch.
		PurchaseOrder po = new PurchaseOrder();
		try {
			// Fetches entity "PurchaseOrder" using its named fetch specification "PurchaseOrders",
			// with the bindings substituted into that specification.
			po = (PurchaseOrder)MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(ec, "PurchaseOrder", "PurchaseOrders", bindings);
			} catch (Exception ex) {
				// Any exception gives null, so callers must handle null; a failure other than
				// no matching order is printed.
				if (!(ex instanceof EOObjectNotAvailableException)) ex.printStackTrace();
				po = null;
			}
  		return po;
	}
}
