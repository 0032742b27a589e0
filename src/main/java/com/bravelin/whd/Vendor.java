/*
 * Holds one vendor record and reads and writes each attribute through the inherited key-value
 * storage, using a key that matches the accessor name. It has a to-one subscriber and a to-many
 * list of purchase orders. A newly inserted record starts with deleted set to 0 and an in-memory
 * new flag that stays true until a save validation passes. The remaining methods build display
 * text for mail links and address lines from the stored fields, and fall back to empty or
 * label-only text when a field is null.
 */
package com.bravelin.whd;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

public class Vendor extends MDSGenericRecord
{
	
	/**
	 * Not a stored attribute, so it is not kept with the record's saved data; it is set true on
	 * insertion and cleared by validateForSave.
	 */
	private boolean _isNew = false;

	/**
	 * Runs when the record is inserted into an editing context; super runs first so the inherited
	 * setup is done before deleted is given 0 rather than left null.
	 */
	public void awakeFromInsertion(EOEditingContext ec)
	{
		super.awakeFromInsertion(ec);
		setDeleted(new Integer(0));
		_isNew = true;
	}

	public void validateForSave()
	{
		// The flag is cleared only after the inherited validation returns normally; if that
		// throws, the record keeps reporting itself as new.
		super.validateForSave();
		_isNew = false;
	}
	public Number vendorId()
	{
		return (Number)storedValueForKey("vendorId");
	}

  public void setVendorId(Number value)
	{
		takeStoredValueForKey(value, "vendorId");
	}

  public String vendorName()
	{
		return (String)storedValueForKey("vendorName");
	}

  public void setVendorName(String value)
	{
		takeStoredValueForKey(value, "vendorName");
	}

  public String contact()
	{
		return (String)storedValueForKey("contact");
	}

  public void setContact(String value)
	{
		takeStoredValueForKey(value, "contact");
	}

  public String email()
	{
		return (String)storedValueForKey("email");
	}

  public void setEmail(String value)
	{
		takeStoredValueForKey(value, "email");
	}

  public String url()
	{
		return (String)storedValueForKey("url");
	}

  public void setUrl(String value)
	{
		takeStoredValueForKey(value, "url");
	}

  public String notes()
	{
		return (String)storedValueForKey("notes");
	}

  public void setNotes(String value)
	{
		takeStoredValueForKey(value, "notes");
	}

  public String address()
	{
		return (String)storedValueForKey("address");
	}

  public void setAddress(String value)
	{
		takeStoredValueForKey(value, "address");
	}

  public String city()
	{
		return (String)storedValueForKey("city");
	}

  public void setCity(String value)
	{
		takeStoredValueForKey(value, "city");
	}

  public String postalCode()
	{
		return (String)storedValueForKey("postalCode");
	}

  public void setPostalCode(String value)
	{
		takeStoredValueForKey(value, "postalCode");
	}

  public String phone()
	{
		return (String)storedValueForKey("phone");
	}

  public void setPhone(String value)
	{
		takeStoredValueForKey(value, "phone");
	}

  public String fax()
	{
		return (String)storedValueForKey("fax");
	}

  public void setFax(String value)
	{
		takeStoredValueForKey(value, "fax");
	}

  public String state()
	{
		return (String)storedValueForKey("state");
	}

  public void setState(String value)
	{
		takeStoredValueForKey(value, "state");
	}

  public Number deleted()
	{
		return (Number)storedValueForKey("deleted");
	}

  public void setDeleted(Number value)
	{
		takeStoredValueForKey(value, "deleted");
	}

  public Number subscriberId()
	{
		return (Number)storedValueForKey("subscriberId");
	}

  public void setSubscriberId(Number value)
	{
		takeStoredValueForKey(value, "subscriberId");
	}

  public String contact2()
	{
		return (String)storedValueForKey("contact2");
	}

  public void setContact2(String value)
	{
		takeStoredValueForKey(value, "contact2");
	}

  public String contact3()
	{
		return (String)storedValueForKey("contact3");
	}

  public void setContact3(String value)
	{
		takeStoredValueForKey(value, "contact3");
	}

  public String contactPhone()
	{
		return (String)storedValueForKey("contactPhone");
	}

  public void setContactPhone(String value)
	{
		takeStoredValueForKey(value, "contactPhone");
	}

  public String contact2Phone()
	{
		return (String)storedValueForKey("contact2Phone");
	}

  public void setContact2Phone(String value)
	{
		takeStoredValueForKey(value, "contact2Phone");
	}

  public String contact3Phone()
	{
		return (String)storedValueForKey("contact3Phone");
	}

  public void setContact3Phone(String value)
	{
		takeStoredValueForKey(value, "contact3Phone");
	}

  public String email2()
	{
		return (String)storedValueForKey("email2");
	}

  public void setEmail2(String value)
	{
		takeStoredValueForKey(value, "email2");
	}

  public String email3()
	{
		return (String)storedValueForKey("email3");
	}

  public void setEmail3(String value)
	{
		takeStoredValueForKey(value, "email3");
	}

  public Subscriber subscriber()
	{
		return (Subscriber)storedValueForKey("subscriber");
	}

  public void setSubscriber(Subscriber value)
	{
		takeStoredValueForKey(value, "subscriber");
	}

  public NSArray purchaseorders()
	{
		return (NSArray)storedValueForKey("purchaseorders");
	}

  public void setPurchaseorders(NSMutableArray value)
	{
		takeStoredValueForKey(value, "purchaseorders");
	}

  public void addToPurchaseorders(PurchaseOrder object)
	{
		// Casts the stored relationship to a mutable array, so it relies on the stored value being
		// an NSMutableArray; willChange is called before the mutation so the editing context
		// records the state before the change.
		NSMutableArray array = (NSMutableArray)purchaseorders();
		willChange();
		array.addObject(object);
	}

  public void removeFromPurchaseorders(PurchaseOrder object)
	{
		// Mirrors addToPurchaseorders and notifies the editing context before removing the object.
		NSMutableArray array = (NSMutableArray)purchaseorders();
		willChange();
		array.removeObject(object);
  }

	public String contact1Mailto()
	{
		// String concatenation renders a null email as the text null, which gives mailto:null.
		return "mailto:" + this.email();
	}

	public String contact2Mailto()
	{
		return "mailto:" + this.email2();
	}

	public String contact3Mailto()
	{
		return "mailto:" + this.email3();
	}

	public String cityWithComma()
	{
		// Starts empty so a null city contributes nothing; for example, Springfield becomes
		// Springfield, with the comma added and no trailing space.
		String cityString = "";
		if(this.city() != null) {
			cityString = this.city() + ",";
		}
		return cityString;
	}

	public String phoneString()
	{
		// The default label has no trailing space, while the filled form adds one: a null phone
		// gives phone: and 555-0100 gives phone: 555-0100.
		String phoneString = "phone:";
		if(this.phone() != null) {
			phoneString = "phone: " + this.phone();
		}
		return phoneString;
	}

	public String faxString()
	{
		// Follows the same rule as phoneString, so a null fax yields only the label fax:.
		String faxString = "fax:";
		if(this.fax() != null) {
			faxString = "fax: " + this.fax();
		}
		return faxString;
	}

  /**
	 * Flags whether this vendor object is new or not.
	 */
	public boolean isNew()
	{
	  return _isNew;
	}

	/**
	 * Sets the flag directly, outside the insertion and validation hooks that normally drive it.
	 */
	public void setIsNew(boolean newIsNew)
	{
	  _isNew = newIsNew;
	}
}
