/*
 * Backs the edit form for the one LocationGroup selected in the inherited detail display group,
 * with actions to save, delete and start a new group. After a successful save or delete it clears
 * the session's cached location group array and calls RefreshFlagHandler with the subscriber id
 * and false. A group that has never been saved opens in edit mode.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.LocationGroup;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

public class LocationGroupBasics extends LocationGroupContainer
{
	public Tech aTech;

	public LocationGroupBasics(WOContext context) {
		super(context);
	}

	@Override
	public void appendToResponse(WOResponse aResponse, WOContext aContext)
	{
		// Forces edit mode for an unsaved group, such as one that newLocationGroup has just
		// selected.
		if (this.aLocationGroup().isNew()) this.editMode = true;
	    super.appendToResponse(aResponse, aContext);
	}

	public WOComponent delete()
	{
		try
		{
			// DELETE LOCATIONGROUP
			this.ec().deleteObject(this.aLocationGroup());
			// The delete is only queued until saveChanges commits it, which is why the catch block
			// reverts.
			this.ec().saveChanges();
		} catch( Exception ex) {
			// On failure the pending changes are reverted; the session cache and refresh flag are left untouched.
			this.ec().revert();
			this.dialogMessageObject().displayErrorMessage("Error deleting the Location Group: " + ex);
			return null;
		}

		// REFRESH CACHE
		((Session)this.session())._locationGroupArray = null;

		RefreshFlagHandler.updateRefreshFlagForSubscriberId(this.subscriber().id(), false);

		this.cancel();
		return null;
	} // end of delete()


	@Override
	public WOComponent save()
	{
		if (this.aLocationGroup().name() == null)
		{
			this.dialogMessageObject().displayErrorMessage("The Location Group must have a Name.");
			return null;
		}

		try
		{
			this.ec().saveChanges();
		} catch( Exception ex) {
			// Unlike delete, a failed save does not revert, so the user's edits stay pending and
			// can be corrected.
			this.dialogMessageObject().displayErrorMessage("Error saving the Location Group: " + ex);
			return null;
		}

		// REFRESH CACHE
		((Session)this.session())._locationGroupArray = null;

		RefreshFlagHandler.updateRefreshFlagForSubscriberId(this.subscriber().id(), false);

		this.dialogMessageObject().displayInfoMessage("The Location Group was saved successfully.");
		return null;
	}

	public WOComponent saveAndNew()
	{
		// Whether the save failed is read from the dialog message, because save always returns
		// null.
		this.save();
		if (!this.dialogMessageObject().isShowingErrorMessage())
		{
			this.newLocationGroup();
			this.dialogMessageObject().appendInfoMessage("<br>Editing new Location Group.");
		}
		return null;
	}


	public WOComponent newLocationGroup()
	{
		// The new group is inserted, linked to the subscriber and then selected, so the form shows
		// it.
		LocationGroup aLocationGroup = new LocationGroup();
		this.ec().insertObject(aLocationGroup);
		aLocationGroup.setSubscriber(this.subscriber());
		this.detailItemDG().setSelectedObject(aLocationGroup);
		return null;
	}
}
