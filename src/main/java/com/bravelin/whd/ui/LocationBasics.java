/*
 * Backs the edit form for the one Location selected in the inherited detail display group. It
 * validates and saves that location, saves it and starts a new one, marks it deleted, and adds or
 * removes its admin contacts. After each successful save or delete it clears the session's cached
 * location array and calls RefreshFlagHandler with the subscriber id and false. Errors go to the
 * dialog message object instead of being thrown, and saveAndNew checks that message to decide
 * whether to go on.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.BillingRate;
import com.bravelin.whd.BusinessZone;
import com.bravelin.whd.Client;
import com.bravelin.whd.Location;
import com.bravelin.whd.PriorityType;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Session;
import com.bravelin.whd.TaxRate;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class LocationBasics extends DetailComponent
{
	protected static Logger _logger = LoggerUtils.getLogger(LocationBasics.class);

	/** @TypeInfo Client */
	public Client aClient;
	public String lastName;
    public BillingRate aBillingRate;
    public BusinessZone aBusinessZone;
    public TaxRate aTaxRate;
    public boolean clientResults;
    public PriorityType aPriorityType;

	public WODisplayGroup clientListDG = new WODisplayGroup();

	public LocationBasics(WOContext context) {
		super(context);
	}

	@Override
	public void appendToResponse(WOResponse aResponse, WOContext aContext)
	{
		// A location that has never been saved opens straight in edit mode, so the record that
		// saveAndNew creates can be filled in at once.
		if (this.aLocation().isNew()) this.editMode = true;
	    super.appendToResponse(aResponse, aContext);
	}

	public boolean synchronizesVariablesWithBindings()
	{
		// Returning false stops bindings from being pushed to and pulled from these fields
		// automatically.
		return false;
	}

	/** @return object in the detail DisplayGroup */
	public Location aLocation()
	{
		return (Location)this.detailItemDG().selectedObject();
	}


	@Override
	public WOComponent save()
	{
		// The null check has to run before the demo check below, which calls equals on the name.
		if (this.aLocation().locationName() == null)
		{
			this.dialogMessageObject().displayErrorMessage("You must provide a Location Name.");
			return null;
		}

		// In demo mode the location named "Administration" cannot be saved, and its pending edits
		// are reverted so they are not saved later along with other changes.
		if (((Session)this.session()).demoMode() && this.aLocation().locationName().equals("Administration"))
		{
			this.dialogMessageObject().displayErrorMessage("You cannot edit this Demo Location.");
			this.ec().revert();
			return null;
		}
		
		try
		{
			this.ec().saveChanges();
		} catch( Exception ex) {
			this.dialogMessageObject().displayErrorMessage("Problem saving the Location: " + ex);
			// A revert discards every pending change in this editing context, not only the ones on
			// this location.
			this.ec().revert();
			return null;
		}
		((Session)this.session())._locationArray = null;
		
		// This runs only after a successful save, because each failure path has already returned.
		RefreshFlagHandler.updateRefreshFlagForSubscriberId(this.subscriber().id(), false);

		this.dialogMessageObject().displayInfoMessage("The Location was saved successfully.");
		return null;
	}

	public WOComponent saveAndNew()
	{
		// Whether the save failed is read from the dialog message, because save reports problems
		// there and always returns null.
		this.save();
		if (!this.dialogMessageObject().isShowingErrorMessage())
		{
			// The new location is inserted and linked to the subscriber before it is selected, so
			// the form edits an object the editing context already tracks.
			Location aLocation = new Location();
			this.ec().insertObject(aLocation);		
			aLocation.setSubscriber(this.subscriber());
			this.detailItemDG().setSelectedObject(aLocation);
			this.dialogMessageObject().appendInfoMessage("<br>Editing new Location.");
			this.setEditMode(true);
		}
		return null;
	}

	public WOComponent deleteLocation()
	{
		// Calling equals on the literal means a location with no name does not throw here.
		if (((Session)this.session()).demoMode() && "Administration".equals(this.aLocation().locationName()))
		{
			this.dialogMessageObject().displayErrorMessage("You cannot delete this Demo Location.");
			return null;
		}
		
		// FLAG AS DELETED
		this.aLocation().setDeleted(new Integer(1));
		
		// REMOVE ADMIN CONTACTS
		Client aAdminContact;
		// Each admin contact is unlinked on both sides, so no contact still points at the location
		// that is being flagged as deleted.
		NSArray adminContacts = this.aLocation().adminContacts();
		Enumeration adminContactEnum = adminContacts.objectEnumerator();
		
		while(adminContactEnum.hasMoreElements())
		{
			aAdminContact = (Client)adminContactEnum.nextElement();
			this.aLocation().removeObjectFromBothSidesOfRelationshipWithKey(aAdminContact, "adminContacts");
		}
		
		// REMOVE FROM LOCATIONGROUP
		if (this.aLocation().locationgroup() != null)
		{
			// The group link is removed only when one exists.
			this.aLocation().removeObjectFromBothSidesOfRelationshipWithKey(this.aLocation().locationgroup(), "locationgroup");		
		}
		
		// This save is not wrapped in a try block, so a failure here propagates to the caller and
		// the cache and refresh flag are not updated.
		this.ec().saveChanges();
		((Session)this.session())._locationArray = null;
		
		RefreshFlagHandler.updateRefreshFlagForSubscriberId(this.subscriber().id(), false);

		this.cancel();
		return null;
	}

	public WOComponent removeSupervisor()
	{
		// This removes whichever contact aClient holds when the action fires.
		this.aLocation().removeObjectFromBothSidesOfRelationshipWithKey(this.aClient, "adminContacts");
		return null;
	}

	public WOComponent assignSupervisor()
	{
		try
		{
			this.aLocation().addObjectToBothSidesOfRelationshipWithKey(this.aClient, "adminContacts");
		} catch( Exception ex) {
			this.dialogMessageObject().displayErrorMessage("Problem adding the Admin Contact: " + ex);
			return null;
		}
		// clientResults is cleared only after a successful add and stays as it was when the add
		// fails.
		this.clientResults = false;
		return null;
	}
}
