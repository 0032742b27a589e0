/*
 * Detail editor for the FAQ selected in the detail display group inherited from DetailComponent.
 * Every action reads the FAQ through aFAQ() instead of a field, so it acts on the group's current
 * selection. Rendering turns edit mode off for users without edit rights and on for unsaved FAQs.
 * save validates the FAQ, trims its location and model links, saves the editing context and
 * refreshes the FAQ. The other actions create or delete FAQs or open attachment pages, and all of
 * them report through the dialog message object.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Department;
import com.bravelin.whd.FAQ;
import com.bravelin.whd.FAQAttachment;
import com.bravelin.whd.Location;
import com.bravelin.whd.Model;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.TechGroup;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOGlobalID;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class FAQEntry extends DetailComponent {
    private static Logger _logger = LoggerUtils.getLogger(FAQEntry.class);
	public ProblemType aProblemType;
	public FAQAttachment aFAQAttachment;
    public Model aModel;
    public Location aLocation;
	public TechGroup aTechGroup;
	public Department aDepartment;
	
    public FAQEntry(WOContext context) {
        super(context);
    }
	
	/////////////////////////////////////////
	///////        Overrides         ////////
	/////////////////////////////////////////
	
	public void appendToResponse (WOResponse aResponse, WOContext aContext) {
		// The new-FAQ check runs second, so an unsaved FAQ opens in edit mode even for a user who
		// lacks edit permission.
		if (userDoesNotHavePermissionToEdit()) {
			editMode = false;
		}
		if (aFAQ().isNew()) {
			editMode = true;
		}
		super.appendToResponse(aResponse, aContext);
	}

	/**
	 * Returning false turns off WebObjects' automatic push and pull of binding values for this
	 * component.
	 */
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}
	
	/////////////////////////////////////////
	///////      Miscellaneous       ////////
	/////////////////////////////////////////
	
	public boolean userDoesNotHavePermissionToEdit () {
		// Admins can always edit. Others need the approved-FAQ right, or the unapproved-FAQ right
		// when approved() is not exactly Integer 1, so a null approved value counts as unapproved.
		boolean noPermission = true;
		
		if (currentUser.isAdmin()) {
			noPermission = false;
		} else {
			if (currentUser.canEditApprovedFaqs() || 
				(currentUser.canEditUnapprovedFaqs() && 
				 !new Integer(1).equals(aFAQ().approved()))) {
			    noPermission = false;
			}
		}

		return noPermission;
	}
	
	public FAQ aFAQ () {
		return (FAQ)detailItemDG().selectedObject();
	}
	
    /////////////////////////////////////////
	/////////////   Actions   ///////////////
	/////////////////////////////////////////
	
	public WOComponent save () {
		// Checks run in order and stop at the first gap: category, then question, then answer.
		// Returning null keeps the user on this page with the error shown.
		if (aFAQ().problemtype() == null) {
			dialogMessageObject().displayErrorMessage("Please select a category");
			return null;
		} else if (aFAQ().question() == null) {
			dialogMessageObject().displayErrorMessage("A FAQ requires a question.");
		    return null;
		} else if (aFAQ().answer() == null) {
			dialogMessageObject().displayErrorMessage("A FAQ requires an answer.");
			return null;
		}

		Location location;
		Model model;
		
		// When specificLocations is 0, each location linked to the FAQ drops it from its faqs list
		// before the save. The same is done for models below when specificModels is 0.
		if (aFAQ().specificLocations().intValue() == 0) {
			Enumeration enumerator = aFAQ().locations().objectEnumerator();
			while (enumerator.hasMoreElements()) {
				location = (Location)enumerator.nextElement();
				location.removeObjectFromPropertyWithKey(aFAQ(), "faqs");
		    }
		}
		if (aFAQ().specificModels().intValue() == 0) {
			Enumeration enumerator = aFAQ().models().objectEnumerator();
			while (enumerator.hasMoreElements()) {
				model = (Model)enumerator.nextElement();
				model.removeObjectFromPropertyWithKey(aFAQ(), "faqs");
			}
		}
			
		aFAQ().setTechUpdater(currentUser);
		
	    // On a failed save the error is logged and shown, and the method returns before the
	    // refresh step. The unsaved changes stay in the editing context.
	    try { ec().saveChanges(); } 
		catch (Exception ex) {
			_logger.error("ERROR while saving FAQ: " + ex, ex);
			dialogMessageObject().displayErrorMessage("There was a problem saving the FAQ: " + ex);
			return null; 
		}
		
		// After a successful save the FAQ's global ID is invalidated so its data is fetched fresh
		// on next use. A null ID leaves the array empty, and nothing is invalidated.
		NSMutableArray faqToInvalidate = new NSMutableArray();
		EOGlobalID faqId = ec().globalIDForObject(aFAQ());
		if ( faqId != null ) {
			faqToInvalidate.addObject(faqId);
		}
		ec().invalidateObjectsWithGlobalIDs(faqToInvalidate);
		
		dialogMessageObject().displayInfoMessage("The FAQ was saved successfully.");
		return null;
	}
	
	/**
	 * Inserts the new FAQ into the editing context and makes it the group's selection, so aFAQ()
	 * and the isNew() check in appendToResponse now see it.
	 */
	public WOComponent newFAQ () {
		FAQ aFAQToEdit = new FAQ();
        ec().insertObject(aFAQToEdit);
		aFAQToEdit.setSubscriber(subscriber());
        aFAQToEdit.setTechCreator(currentTech());
        detailItemDG().setSelectedObject(aFAQToEdit);
        return null;
	}
	
    public WOComponent saveAndNew () {
		// save reports failures only through the dialog message, so its error flag decides whether
		// a new FAQ is started. The info line is appended after the save message.
		save();
        if (!dialogMessageObject().isShowingErrorMessage()) {
            newFAQ();
            dialogMessageObject().appendInfoMessage("<br>Editing new FAQ.");
        }
	    return null;
	}
	
	public WOComponent delete () {
		// Deletion sets the deleted flag and saves, and the row itself is not deleted. Only after
		// that save succeeds is the FAQ removed from the group and cancel() called.
		aFAQ().setDeleted(new Integer(1));
		try { ec().saveChanges(); } 
		catch (Exception ex) {
			dialogMessageObject().displayErrorMessage("There was a problem deleting the FAQ: " + ex); 
			return null; 
		}
		detailItemDG().deleteSelection();
		cancel();

		return null;
    }
	
	public WOComponent showAttchmentWindow () {
		// Hands the upload page this FAQ and this component's editing context through the "ec"
		// association.
		FileUpload nextPage = (FileUpload)pageWithName("FileUpload");
		nextPage.setAFAQ(aFAQ());
		nextPage.setUploadComplete(false);
		nextPage.setDefaultAction(true);
		
		MDSUtils.setComponentAssociations(nextPage, new NSDictionary( ec(), "ec"));
		return nextPage;
	}

	public WOComponent deleteAttachment () {
		// Removes the attachment from both sides of the relationship, then deletes it in the
		// editing context. Nothing reaches the database until a later save.
		aFAQ().removeObjectFromBothSidesOfRelationshipWithKey (aFAQAttachment, "attachments");
		ec().deleteObject(aFAQAttachment);
		return null;
	}
	
    public DownloadFile downloadAttachment () {
		// Copies the attachment's file name and data into a download page that is returned as the
		// response.
		DownloadFile nextPage = (DownloadFile)pageWithName("DownloadFile");
		nextPage.setFilename(aFAQAttachment.fileName());
		nextPage.setData(aFAQAttachment.fileData());
		return nextPage;
	}
}
