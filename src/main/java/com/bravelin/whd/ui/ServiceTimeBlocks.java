/*
 * Lists and edits service time blocks for the location selected in the inherited detailItemDG, ten
 * per page. The list reads the location's blocks afresh on every call. New or edited blocks stay
 * in the component's editing context until save commits them or cancelEdit reverts them, and
 * showEditor opens or closes the editor.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Location;
import com.bravelin.whd.ServiceTimeBlock;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;

import org.apache.log4j.Logger;

public class ServiceTimeBlocks extends DetailComponent {
	protected static Logger _logger =
    LoggerUtils.getLogger(ServiceTimeBlocks.class);
    
    public ServiceTimeBlocks(WOContext context) {
        super(context);
        listDG.setNumberOfObjectsPerBatch(10);
    }
    
    public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	public void appendToResponse(WOResponse aResponse,WOContext aContext) {
		super.appendToResponse(aResponse,aContext);
	}

	public void takeValuesFromRequest(WORequest aRequest,WOContext aContext) {
		super.takeValuesFromRequest(aRequest,aContext);
	}
	
	private Location _selectedLocationLocalInstance = null;
	private Object _prevSelectedObject = null;
	/**
	 * Converts the selection into this component's editing context, recomputing only when the
	 * selected object changes by identity.
	 */
	public Location aLocation() {
		Object selectedObject = detailItemDG().selectedObject();
		if (selectedObject != _prevSelectedObject) {
			_selectedLocationLocalInstance = (Location)MDSUtils.localInstanceOfObject(ec(),
											(Location)selectedObject);
			_prevSelectedObject = selectedObject;
		}
		return _selectedLocationLocalInstance;
	}
	
	ListPanel _listPanel = null;
	public ServiceTimeBlock aServiceTimeBlock;
	public ServiceTimeBlock aServiceTimeBlockToEdit;
	public boolean showEditor;
	
	public ListPanel listPanel() {
		if (_listPanel == null) {
			_listPanel = new ListPanel(
					"ServiceTimeBlocks",
					currentTech(), listDG, (Session)session());
		}
		return _listPanel;
	}
	
	/** * * * * * * * *  Display Group * * * * * * * * */
	public WODisplayGroup listDG() {
		// The array is reset on each call, so new or deleted blocks appear without extra
		// bookkeeping.
		listDG.setObjectArray(aLocation().serviceTimeBlocks());
		return listDG;
	}
	
	public WOComponent newTimeBlock() {
		// The new block is inserted, linked both ways to the location and given the tech before
		// any save, so a revert in cancelEdit drops the whole new block.
		aServiceTimeBlockToEdit = new ServiceTimeBlock();
		
		ec().insertObject(aServiceTimeBlockToEdit);
		aServiceTimeBlockToEdit.addObjectToBothSidesOfRelationshipWithKey(aLocation(), "location");
		aServiceTimeBlockToEdit.setTech(currentTech());
		
		showEditor = true;
		return null;
	}
	
	public WOComponent editTimeBlock() {
		aServiceTimeBlockToEdit = aServiceTimeBlock;
		showEditor = true;
		return null;
	}
	
	public WOComponent delete(){
		// Deletes and commits at once, without opening the editor.
		ec().deleteObject(aServiceTimeBlock);
		ec().saveChanges();
		return null;
	}
	
	public WOComponent cancelEdit() {
		ec().revert(); //Revert changes to the editing context
		showEditor = false; //Close the editor popup 	
		return null;
	}
	
	public WOComponent save(){
		try {
			ec().saveChanges();
		} catch (Exception ex) { 
			dialogMessageObject().displayErrorMessage("Error adding Time Block: "+ex);
			return null;
		}
		showEditor = false;
		return null;
	}
	
	public WOComponent saveAndNew(){
		// A new block is started only when save reported no error, so a failed block stays open
		// for correction.
		save();
		if (!dialogMessageObject().isShowingErrorMessage()) {
			newTimeBlock();
		}
		return null;
	}
	

}
