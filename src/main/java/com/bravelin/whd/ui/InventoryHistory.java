/*
 * Shows the inventory additions of the part selected in the inherited detail display group as a
 * list paged five per batch, wrapped in a ListPanel. listDG() reloads the inherited listDG from
 * that part every time it is asked for, so the list follows the current selection.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Part;
import com.bravelin.whd.PartAdd;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;

/*************************************
 *
 * Bindings:
 *			none ( requires parent DetailComponent )
 **************************************/

public class InventoryHistory extends DetailComponent {
	public PartAdd aPartAdd;
		
//========================================================
//								CONSTRUCTOR
//--------------------------------------------------------
	public InventoryHistory(WOContext context) {
		super(context);
		// The batch size is set only once, here on the inherited display group; listDG() only
		// replaces its objects.
		listDG.setNumberOfObjectsPerBatch(5);
	}

//========================================================
//		SYNCHRONIZES VARIABLES WITH BINDINGS
//--------------------------------------------------------
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}


//========================================================
//	BINDING ACCESSORS
//--------------------------------------------------------

	// List Panel
	ListPanel _listPanel = null;
	public ListPanel listPanel() {
		if (_listPanel == null) {
			// Built on first use and then kept; it is given the display group from listDG(), which
			// has already been filled for the current part.
			_listPanel = new ListPanel("InventoryHistory", currentTech(), listDG(), (Session)session());
		}
		return _listPanel;
	}	
	
	//========================================================
	//	INVENTORY HISTORY - CUSTOM ACCESSOR
	//--------------------------------------------------------
	public Part aPart() {
		return (Part)detailItemDG().selectedObject();
	}
	

//========================================================
//									LIST DG
//--------------------------------------------------------
	public WODisplayGroup listDG() {
		// aPart() must be non-null, and the object array is replaced on every call.
		listDG.setObjectArray(aPart().sortedPartAdds());
		return listDG;
	}




	
}
