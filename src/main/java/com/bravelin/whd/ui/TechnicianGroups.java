package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.TechGroup;
import com.bravelin.whd.TechGroupLevel;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSMutableArray;

import org.apache.log4j.Logger;

public class TechnicianGroups extends TechEditor {
	protected static Logger _logger = LoggerUtils.getLogger(TechnicianGroups.class);
	public TechGroup aTechGroup;
	public TechGroup aTechGroupToAdd;
	public boolean showEditor;
	public NSMutableArray filteredTechGroupLevels;
	public NSMutableArray selectedTechGroups;
	
	/** 
	 *Standard constructor
	 */
	public TechnicianGroups(WOContext aContext) {
		super(aContext);
	}
  
	/**
	 * AppendToResponse:
	 * @param aResponse
	 * @param aContext
	 */
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		//reset the per-request cache flags
		_ec = null;
		super.appendToResponse(aResponse,aContext);
	}

	/**
	 * ec:
	 * @return The bound editing context, or the session's default editing context
	 */
	private EOEditingContext _ec = null;
	/**
	 * Resolved once per response: the "ec" binding is read first, and the session's default
	 * editing context is used only when that binding is null.
	 */
	public EOEditingContext ec() {
		if (_ec == null) {
			_ec = (EOEditingContext)valueForBinding("ec");
			if (_ec == null) {
				_logger.debug("TechnicianGroups: No 'ec' binding provided; using session-default editing context.");
				_ec = session().defaultEditingContext();
			}
		}
		return _ec;
	}
	
	public TechGroupLevel aTechGroupLevel;
  
	/** 
	 * addGroup:
	 * @return null to remain on this page
	 */
	public WOComponent addGroup() {
		// A new, empty selection each time the editor opens, so groups picked in an earlier add do
		// not carry over.
		selectedTechGroups = new NSMutableArray();
		showEditor = true;
		return null;
	}
	
	/**
	 * save:
	 * @return null to remain on this page
	 */
	public WOComponent save() {
		try {	
			ec().saveChanges();
		} catch (Exception ex) {
			_logger.error("Error inserting Tech Group: " + ex);
			dialogMessageObject().displayErrorMessage("Error: " + ex);
			return null;
		}
		
		// Reached only after saveChanges succeeds. On failure the editor stays open with the error
		// shown, and the list is not refreshed.
		refreshTechGroups();
		showEditor = false;
		return null;
	}
	
	/**
	 * cancelAdd:
	 * @return null to remain on this page
	 */
	public WOComponent cancelAdd() {
		showEditor = false;
		return null;
	}
}
