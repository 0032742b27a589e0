/*
 * Edits the Part that is selected in the bound detail display group. save requires a number,
 * stamps lastUpdated and commits the editing context. saveAndNew chains save and newPart, and
 * stops if save left an error message. delete sets the part's deleted flag to 1, saves, and only
 * then removes it from the display group. Any new, unsaved part is always rendered in edit mode.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Manufacturer;
import com.bravelin.whd.Model;
import com.bravelin.whd.Part;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSTimestamp;

public class PartDetail extends DetailComponent {
	
	public Manufacturer aManufacturer;
    public Model aModel;
	
	public PartDetail(WOContext context) {
        super(context);
    }
	
	// option to not sync with bindings.  If set to true, will restore variables to the 
	//  value at the beginning of the current update cycle when those variables are changed.
	// setting to false allows the value to stay the latest value set.
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}
	
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// A freshly inserted part is forced into edit mode so its fields can be filled in right
		// away.
		if(aPart().isNew()) 
			editMode = true;
		super.appendToResponse(aResponse, aContext);
	}

	public Part aPart() {
		return (Part)detailItemDG().selectedObject();
	}
    
    public WOComponent save() {
        // The number is the only field checked before saving.
        if(aPart().number() == null) {
            dialogMessageObject().displayErrorMessage("The Part must have a number");
            return null;
        }
        aPart().setLastUpdated(new NSTimestamp());
        try {
			// saveChanges commits every pending change in this editing context, not only this
			// part.
			ec().saveChanges();
        }
        catch (Exception ex) {
			_logger.error("PartDetail.save(): Problem saving the record: ", ex);
			dialogMessageObject().displayErrorMessage("Problem saving the record: " + ex);
			return null;
        }
		dialogMessageObject().displayInfoMessage("The Part was saved successfully.");
		return null;
    }
    
    public WOComponent saveAndNew() {
        save();
        // save reports failure only through the dialog message, so its error state is the sole
        // signal to stop here.
        if(dialogMessageObject().isShowingErrorMessage()) 
            return null;
        newPart();
        // Appended rather than displayed so the preceding save-success text stays visible.
        dialogMessageObject().appendInfoMessage("<br>Editing new Part.");
		return null;
    }
    
    public WOComponent newPart() {
        Part aPart = new Part();
        ec().insertObject(aPart);
        aPart.setSubscriber(subscriber());
		// Inserting at index 0 and then selecting the part puts it first in the list and makes it
		// the part being edited.
		detailItemDG().insertObjectAtIndex(aPart, 0);
        detailItemDG().setSelectedObject(aPart);
        return null;
    }
    
    public WOComponent delete() {
		// A soft delete: the row stays in the database with deleted set to 1, which
		// PartsTabPanel.search filters out.
		aPart().setDeleted(new Integer(1));
		try {
			ec().saveChanges();
		}
		catch (Exception ex) {
			displayMessage("Problem saving the record: " + ex, 3, false);
			return null;
		}
		// The part leaves the display group only after the save succeeded; on failure it stays
		// listed.
		detailItemDG().deleteSelection();
		cancel();
        return null;
    }
	
	

}
