/*
 * Searches the current subscriber's parts and loads the results into the bound listDG. search
 * joins with AND a subscriber match, a not-deleted test, and optional criteria for number,
 * description, manufacturer and model. Parts are fetched into this panel's own conflict-resolving
 * editing context, which is registered with the session lock manager. searchInitiated is then set
 * for the list to pick up. Messages go to the bound dialog object, or to a private one when none
 * is bound.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.MultiECLockManager;
import com.bravelin.whd.Manufacturer;
import com.bravelin.whd.Model;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import org.apache.log4j.Logger;

public class PartsTabPanel  extends ListComponent {
    
  public String selectedTabName;
  public int selectedTabIndex;
  public Manufacturer aManufacturer;
  public Model aModel;
  public boolean searchInitiated;
  public boolean hideTabs;
  
  public String partNumber;
  public String partDescription;
  public Manufacturer selectedManufacturer;	
  public Model selectedModel;
  
	/** logging support */
	protected static Logger _logger = LoggerUtils.getLogger(PartsTabPanel.class);

	private final static String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
   
  public PartsTabPanel(WOContext context) {
      super(context);
  }

	public boolean synchronizesVariablesWithBindings() {
		return false;
    }

	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		
		super.appendToResponse(aResponse, aContext);
		// important to have at end
	}

	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		
		super.takeValuesFromRequest(aRequest, aContext);
	}       
	
	private EOEditingContext _ecCache = null;
    public EOEditingContext ec() {
        // Created once per component and registered with the session's lock manager, so the
        // session manages this context's locking.
        if (_ecCache == null) {
            _ecCache = new MDSConflictResolvingEditingContext("partsSearchEc");
            ((MultiECLockManager.Session)session()).ecLockManager().registerEditingContext(_ecCache);
        }
        return _ecCache;
    }
	
	DialogMessage _dialogMessageObjectCache = null;
	public DialogMessage dialogMessageObject() {
			if(_dialogMessageObjectCache == null) {
					_dialogMessageObjectCache = (DialogMessage) valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
					// When no dialog object is bound, a private one keeps message calls working,
					// but its messages are not shared with the parent page.
					if(_dialogMessageObjectCache == null)
							_dialogMessageObjectCache = new DialogMessage();
				}
			return _dialogMessageObjectCache;
		}
	
  public WOComponent  search() {
 
      // A fresh array for each search keeps criteria from earlier searches from accumulating.
      qualifierArray = new NSMutableArray();
      
      // restrict to the current subscriber
      addEqualsQualifierToArray("subscriber", ((Session)session()).subscriber());
	  // Matches a deleted value of 0 or nil, so parts soft-deleted with 1 are excluded.
	  EOQualifier notDeletedQual = EOQualifier.qualifierWithQualifierFormat("(deleted=0) or (deleted=nil)", null) ;
	  qualifierArray.addObject(notDeletedQual);
		  
	  // Text criteria are added only when entered; a null field places no restriction on the
	  // result.
	  if(partNumber != null)
			addEqualsOrLikeQualifierToArray("number", partNumber);
      if(partDescription != null)
			addEqualsOrLikeQualifierToArray("partDescription",partDescription);
      
	  if(selectedManufacturer != null)
			addEqualsQualifierToArray("manufacturer",selectedManufacturer);
	  if(selectedModel != null)
			addEqualsQualifierToArray("model",selectedModel);
      
	  EOAndQualifier fetchQualifier = new EOAndQualifier(qualifierArray);
	  EOFetchSpecification partsFetchSpec =
		  new EOFetchSpecification("Part", fetchQualifier,null,true,false,null);
		  
	  NSArray fetchResults = ec().objectsWithFetchSpecification(partsFetchSpec);
	  // The results replace whatever the list group held before.
	  listDG().setObjectArray(fetchResults);
	  updateBatching();
	  searchInitiated = true;
      return null;
	
  }
	
	public void updateBatching(){
		// With 50 per batch, 120 results are shown as three batches of 50, 50 and 20.
		listDG().setNumberOfObjectsPerBatch(50);
	}
	

	
}
