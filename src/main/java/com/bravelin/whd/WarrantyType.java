/*
 * Holds one warranty type record and stores each attribute through the inherited key-value
 * storage. It has a to-one subscriber and to-many lists of assets and models. A new record gets
 * deleted set to 0 and an in-memory new flag, which a passing save validation clears. The warranty
 * length is stored in days and is also exposed as a generic period amount.
 */
package com.bravelin.whd;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

public class WarrantyType extends MDSGenericRecord
{
	
	/**
	 * Not persisted; it is true from insertion until validateForSave returns normally.
	 */
	private boolean _isNew = false;

	public void awakeFromInsertion(EOEditingContext ec)
	{
		super.awakeFromInsertion(ec);
		// Gives a fresh warranty type 0 in deleted instead of null.
		setDeleted(new Integer(0));
		_isNew = true;
	}

	public void validateForSave()
	{
		super.validateForSave();
		// Reached only if the inherited validation does not throw, so a failed save leaves the
		// record flagged as new.
		_isNew = false;
	}

  /**
	 * Flags whether this warranty object is new or not.
	 */
	public boolean isNew()
	{
	  return _isNew;
	}

	public void setIsNew(boolean newIsNew)
	{
	  _isNew = newIsNew;
	}

  public Number warrantyTypeId()
	{
		return (Number)storedValueForKey("warrantyTypeId");
	}

  public void setWarrantyTypeId(Number value)
	{
		takeStoredValueForKey(value, "warrantyTypeId");
	}

  public Number lengthInDays()
	{
		return (Number)storedValueForKey("lengthInDays");
	}

  public void setLengthInDays(Number value)
	{
		takeStoredValueForKey(value, "lengthInDays");
	}

  /** The amount of the warranty period the editor asks for; the period is kept in days. */
  public Number timePeriodAmount()
	{
		return lengthInDays();
	}

  public String warrantyName()
	{
		return (String)storedValueForKey("warrantyName");
	}

  public void setWarrantyName(String value)
	{
		takeStoredValueForKey(value, "warrantyName");
	}

  public Number displayOrder()
	{
		return (Number)storedValueForKey("displayOrder");
	}

  public void setDisplayOrder(Number value)
	{
		takeStoredValueForKey(value, "displayOrder");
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

  public Subscriber subscriber()
	{
		return (Subscriber)storedValueForKey("subscriber");
	}

  public void setSubscriber(Subscriber value)
	{
		takeStoredValueForKey(value, "subscriber");
	}

  public NSArray assets()
	{
		return (NSArray)storedValueForKey("assets");
	}

  public void setAssets(NSMutableArray value)
	{
		takeStoredValueForKey(value, "assets");
	}

  public void addToAssets(Asset object)
	{
		// Relies on the stored assets value being an NSMutableArray; willChange comes before the
		// mutation so the editing context captures the prior state.
		NSMutableArray array = (NSMutableArray)assets();
		willChange();
		array.addObject(object);
	}

  public void removeFromAssets(Asset object)
	{
		NSMutableArray array = (NSMutableArray)assets();
		willChange();
		array.removeObject(object);
	}

  public NSArray models()
	{
		return (NSArray)storedValueForKey("models");
	}

  public void setModels(NSMutableArray value)
	{
		takeStoredValueForKey(value, "models");
	}

  public void addToModels(Model object)
	{
		// Uses the same pattern as addToAssets, applied to the models relationship.
		NSMutableArray array = (NSMutableArray)models();
		willChange();
		array.addObject(object);
	}

  public void removeFromModels(Model object)
	{
		NSMutableArray array = (NSMutableArray)models();
		willChange();
		array.removeObject(object);
  }
}
