/*
 * Editing actions for a single department, built on the selected department and editing context
 * from DepartmentContainer. Save and delete each commit the editing context. On success they clear
 * the session's cached department array and reset the subscriber's refresh flag. On failure they
 * show the error in the dialog and return null, leaving the page as it was. Admin contacts are
 * linked or unlinked on both sides of the relationship and are only committed by a later save.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.Department;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class DepartmentDetail extends DepartmentContainer {

	protected static Logger _logger = LoggerUtils.getLogger(DepartmentDetail.class);

    public DepartmentDetail (WOContext context) {
        super(context);
    }
	
	/** @see com.webobjects.appserver.WOComponent#appendToResponse(WOResponse, WOContext) */
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// A department that is not yet saved opens straight into edit mode, so its form is
		// editable before the first render.
		if (aDepartment().isNew()) {
			editMode = true;
		}
		
		super.appendToResponse(aResponse,aContext);
	}
	
	public WOComponent save() {
		// Check to see if name was entered
		if (aDepartment().name() == null) {
			dialogMessageObject().displayErrorMessage("You must provide a Department Name.");
			return null;
		}
		
		try {
			ec().saveChanges();
		} catch (Exception ex) {
			dialogMessageObject().displayErrorMessage("Problem saving the Department: "+ex);
			return null;
		}
		
		((Session)session())._departmentArray = null;
		RefreshFlagHandler.updateRefreshFlagForSubscriberId(subscriber().id(),false);
		dialogMessageObject().displayInfoMessage("The Department was saved successfully.");

		return null;
	}
	
	public WOComponent saveAndNew() {
		// save() always returns null, so success is read from the dialog instead. If save() ended
		// with an error, the unsaved department stays selected and no new one is inserted.
		save();
		if (!dialogMessageObject().isShowingErrorMessage()) {
			newDepartment();
			dialogMessageObject().appendInfoMessage("<br>Editing new Department.");
		}
		return null;
	}
	
	public WOComponent newDepartment() {
		Department aDepartmentToEdit = new Department();
		ec().insertObject(aDepartmentToEdit);
		aDepartmentToEdit.setSubscriber(subscriber());
		detailItemDG().setSelectedObject(aDepartmentToEdit);
		return null;
	}

	public WOComponent delete() {
		// Deletion sets a flag rather than removing the row. Admin contact and group links are
		// then cut on both sides, so the related objects no longer point at this department once
		// the change is saved.
		aDepartment().setDeleted(new Integer(1));
		NSArray adminContacts = aDepartment().adminContacts();
		Enumeration adminContactEnum = adminContacts.objectEnumerator();
		while (adminContactEnum.hasMoreElements()) {
			Client aAdminContact = (Client)adminContactEnum.nextElement();
			aDepartment().removeObjectFromBothSidesOfRelationshipWithKey(aAdminContact,"adminContacts");
		}
		
		// Remove department group relationship
		if (aDepartment().departmentGroup() != null) {
			aDepartment().removeObjectFromBothSidesOfRelationshipWithKey(aDepartment().departmentGroup(),"departmentGroup");
		}
		
		try {
			ec().saveChanges();
		} catch (Exception ex) {
			dialogMessageObject().displayErrorMessage("Problem deleting the Department: "+ex);
			return null;
		}
		
		((Session)session())._departmentArray = null;
		RefreshFlagHandler.updateRefreshFlagForSubscriberId(subscriber().id(),false);
		cancel();
		
		return null;
	} // End delete()
	
	public WOComponent removeAdminContact() {
		aDepartment().removeObjectFromBothSidesOfRelationshipWithKey(aClient,"adminContacts");
		
		return null;
	} // End removeAdminContact()
	
	public WOComponent assignAdminContact() {
		try {
			aDepartment().addObjectToBothSidesOfRelationshipWithKey(aClient,"adminContacts");
		} catch (Exception ex) {
			dialogMessageObject().displayErrorMessage("Problem adding the Admin Contact: "+ex);
			return null;
		}
		clientResults = false;
		
		return null;
	} // End assignAdminContact()
	
	public String lastName;
	public boolean clientResults;
	public Client aClient;

} // End DepartmentDetail class definition
