/*
 * Lets a user link and unlink parent and child assets on the asset bound as componentAsset. The
 * insert actions fetch an asset by the typed number within the session's subscriber and pass it to
 * the bound AssetModificationHandler. The delete actions edit both sides of the relationship
 * directly and record an AssetHistory entry on componentAsset. The new* actions open the inline
 * editor with an empty number. A successful insert closes the editor, while a failed one keeps it
 * open beside the error message. The componentAsset and handler bindings are cached and cleared on
 * every render.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.AssetModificationHandler;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.whd.Asset;
import com.bravelin.whd.AssetHistory;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;

import org.apache.log4j.Logger;

public class ParentChildEditor extends DetailComponent {
	
	/** logging support */
    protected static Logger _logger = LoggerUtils.getLogger(ParentChildEditor.class);
    
    /** parent/child asset attributes */
    public boolean isChildAsset;
    /**
     * The current repetition row. deleteParentAsset, deleteChildAsset and viewParentAsset all act
     * on this asset.
     */
    public Asset aAsset; /** repetition item */
    public boolean editMode, showEditor;	
    public String aAssetNumber;
    
    public Asset tempAsset;	
    /**
     * Reused fetch bindings holding the assetNumber and subscriberId keys. insertParentAsset
     * empties it before filling it.
     */
    public NSMutableDictionary bindings = new NSMutableDictionary();	
    public String currentAssetNumber;
    public boolean editable;
            
	private static final String _COMPONENT_ASSET_KEY = "componentAsset";
	private static final String _ASSET_MODIFICATION_HANDLER_KEY = "assetModificationHandler";
	private static final String _FIRST_VIEW_KEY = "firstView";
	private static final String _EDITABLE_KEY = "editable";
	
    public ParentChildEditor(WOContext context) {
        super(context);
    }

    /**
     * Returning false means bound values move only through explicit valueForBinding and
     * setValueForBinding calls, never automatically into these fields.
     */
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }
		
	/**
	 * Clearing both caches before each render makes the next request read its bindings fresh
	 * instead of reusing objects from an earlier cycle.
	 */
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// clear cache
		_componentAsset = null;
		_assetModificationHandler = null;
		
		super.appendToResponse(aResponse, aContext);
	}

	public Boolean firstView() {
		return (Boolean)valueForBinding(_FIRST_VIEW_KEY);
	}
	
	public WODisplayGroup detailItemDG() {
		return (WODisplayGroup)valueForBinding("detailItemDG");
	}

	public boolean editMode() {
		// A missing or null binding counts as edit mode; only an explicit FALSE turns it off.
		return ! Boolean.FALSE.equals(valueForBinding("editMode"));
	}

    public WOComponent newParentAsset() {
		showEditor = true;
		setAAssetNumber(null);
        return null;
    }
			
	public Boolean editable() {
		return (Boolean)valueForBinding(_EDITABLE_KEY);
	}

	// called from the parent/child component for a monitor entry
	private Asset _componentAsset = null;
	/**
	 * Read from the binding once, then reused until the next appendToResponse clears it.
	 */
	public Asset componentAsset() {
		if(_componentAsset == null)
			_componentAsset = (Asset)valueForBinding(_COMPONENT_ASSET_KEY);
		return _componentAsset;
	}
		
	private AssetModificationHandler _assetModificationHandler = null;
	private AssetModificationHandler assetModificationHandler() {
		if(_assetModificationHandler == null)
			_assetModificationHandler = (AssetModificationHandler)valueForBinding(_ASSET_MODIFICATION_HANDLER_KEY);
		return _assetModificationHandler;
	}

	public WOComponent insertParentAsset() {
		bindings.removeAllObjects();
		// this is for double security soi that even if enter is pressed it will not save
		// if the field is empty
		if ( aAssetNumber == null ) {
			showEditor = false;
			return null;
		}
		
		try {
			bindings.setObjectForKey(aAssetNumber,"assetNumber");
			bindings.setObjectForKey( ( (Session) session() ).subscriber().id(),"subscriberId" );
			// Any exception from this fetch is reported as an unknown asset ID, and the editor
			// stays open so the number can be corrected.
			tempAsset = (Asset)MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(ec(),"Asset","Assets",bindings);		
		  }
		  catch (Exception ex) { 
		  	dialogMessageObject().displayErrorMessage("There is no asset with this ID.");
			return null;
		  }
	      
	    try {
			// The handler decides whether the link is allowed; its exception message is shown
			// as-is and the editor stays open.
			assetModificationHandler().attachParentAsset(tempAsset);
	    }
		catch(AssetModificationHandler.AssetModificationException e) {
			dialogMessageObject().displayErrorMessage(e.getMessage());
			return null;
	    }
	            
		showEditor = false;
        showMessage = false;
        return null;
	}
		
    public WOComponent saveParentAsset() {
        return null;
    }
    
    public WOComponent deleteParentAsset() {
		// aAsset is the parent in a parent/child relationship 
		try {
			_logger.debug("deleting parent asset... ec = " + ec());
			// Both sides of the relationship are removed explicitly, first from componentAsset's
			// parents and then from aAsset's children. This method never calls saveChanges itself.
			componentAsset().removeFromParents(aAsset);
			aAsset.removeFromChildren(componentAsset());
			createHistoryEntry("Parent removed: " + aAsset.assetNumber());
			// Once componentAsset has no parents left, whether the relationship is null or empty,
			// its isParent flag is set to 1.
			if(componentAsset().parents() == null || componentAsset().parents().count() == 0)
				componentAsset().setIsParent(new Integer(1));
		}
		catch(Exception ex) {
			// Failures are only logged. The user sees no dialog message, and any removals done
			// before the exception remain in the editing context.
			_logger.error("Problem removing parent from the asset: " + ex);
		}
        return null;
    }

	public WOComponent insertChildAsset() {
		// Same lookup-then-attach flow as insertParentAsset, except that it calls
		// attachChildAsset. This null check also clears showMessage.
		if ( aAssetNumber == null ) {
			// this is for double security so that even if enter is pressed it 
			// will change showEditor to false
			showEditor = false;
			showMessage = false;
			return null;
		}
		
		try {
			bindings.setObjectForKey(aAssetNumber,"assetNumber");
			bindings.setObjectForKey( ( (Session) session()).subscriber().id(),"subscriberId");
			tempAsset = (Asset)MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(ec(),"Asset","Assets",bindings);
		}
		catch (Exception ex) {
			dialogMessageObject().displayErrorMessage("There is no asset with this ID.");
			return null;
		}		
		
        try {
			assetModificationHandler().attachChildAsset(tempAsset);
        }
        catch(AssetModificationHandler.AssetModificationException e) {
			dialogMessageObject().displayErrorMessage(e.getMessage());       
			return null;
        }
		
		// only if everything went ok should we close the insert dialog
		// in case of error, we want to show the error and dialog at the same time
		showEditor = false;
        showMessage = false;
		return null;
	}

    public WOComponent saveChildAsset() {
        return null;
    }
    
    public WOComponent deleteChildAsset() {
		try {
			_logger.debug("deleting child asset... ec = " + ec());
			componentAsset().removeFromChildren(aAsset);
			// This mirrors deleteParentAsset with the roles swapped: here aAsset is the child
			// being detached.
			aAsset.removeFromParents(componentAsset());
			createHistoryEntry("Child removed: " + aAsset.assetNumber());
			// The flag is tested and set on the detached child aAsset, not on componentAsset.
			if(aAsset.parents() == null || aAsset.parents().count() == 0)
				aAsset.setIsParent(new Integer(1));
		}
		catch(Exception ex) {
			_logger.error("Problem removing child from the asset: " + ex);
		}
        return null;
    }

    public WOComponent newChildAsset() {
		// setting showEditor to true makes it bind to the "insertBinding" argument.
		showEditor = true;
		setAAssetNumber(null);
        return null;
    }

	public String aAssetNumber() {
			return aAssetNumber;
		}
		
	public void setAAssetNumber(String newAAssetNumber) {
			aAssetNumber = newAAssetNumber;
		}
	
	public Asset tempAsset() {
			return tempAsset;
		}
		
	public void setTempAsset(Asset newTempAsset) {
			tempAsset = newTempAsset;
		}

	public WOComponent viewParentAsset() {
		// a Note about how this works
		// 		we set the firstiew to true so that when we set the asset into
		//		the details dg, an action happens to insert it before editing it
		setValueForBinding(Boolean.TRUE, _FIRST_VIEW_KEY);
		// Setting firstView before the selection lets the detail view handle this asset as freshly
		// opened once detailItemDG switches to it.
		detailItemDG().setSelectedObject(aAsset);
		return null;
	}

	public void createHistoryEntry(String entryText) {
		AssetHistory aAssetHistory = new AssetHistory();
		ec().insertObject(aAssetHistory);
		aAssetHistory.setHistoryEntry(entryText);
		aAssetHistory.setEntryDate(new NSTimestamp());
		// The tech is converted to an instance in ec(), because EOF requires both ends of a
		// relationship to be in the same editing context.
		aAssetHistory.setTech((Tech)EOUtilities.localInstanceOfObject(ec(), ((Session)session()).currentTech()));
		// Links the entry to both componentAsset and its historyEntries inverse, so the history is
		// saved together with the relationship change.
		componentAsset().addObjectToBothSidesOfRelationshipWithKey(aAssetHistory,"historyEntries");
	}


}
