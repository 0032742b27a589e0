/*
 * Lists the subscriber's parent problem types and opens the detail editor on one of them. The list
 * is built from the "Parents" fetch when it is empty at render time, and again when defaultAction
 * is set or the detail is hidden. newProblem() and edit() put the chosen type into listDG's
 * selection and set showEditor, so the editor works from that selection.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.ProblemType;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WOResponse;

// Prerequisites: subscriber must not be null

public class ProblemList extends ListComponent
{
   public String           callBackAction;
   public ProblemType      aProblemType;
   public ProblemType      aProblemTypeToEdit;
   public boolean          showEditor;
   public WODisplayGroup   detailItemDG;
   public DialogMessage    dialogMessage;
   
	public ProblemList(WOContext context) {
	    super(context);
	}

    /**
     * The list is fetched only while listDG is empty, so sort order and contents survive later
     * renders until something calls refreshList().
     */
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    	if (MDSUtils.isEmptyOrNullArray(listDG.allObjects())) {
            refreshList();
	    }

        super.appendToResponse(aResponse, aContext);
    }

  // Accessors ////////////////////////////////////////////////////////////////
    public void setDefaultAction(boolean newDefaultAction) {
      
      // A true value acts as a one-shot reset: the editor is hidden, the list is rebuilt and
      // sorted by name, and then the method calls itself with false. That call just stores false
      // and stops.
      defaultAction = newDefaultAction;
      
      	if (defaultAction)
        {
            showEditor = false;
            buildList("ProblemType", "Parents", 0);
            problemSort();
            setDefaultAction(false);
      }
    }

    public void refreshList() {
        buildList("ProblemType", "Parents", 0);
    }
    
    public WOComponent hideDetail() {
    	refreshList();
      showEditor = false;
      return null;
    }

    public String callBackAction() {
		return callBackAction;
	}
	
	public void setCallBackAction(String newCallBackAction)	{
		callBackAction = newCallBackAction;
	}
	
	public ProblemType aProblemType() {
		return aProblemType;
	}
	
	public void setAProblemType(ProblemType newAProblemType) {
		aProblemType = newAProblemType;
	}
	
	public ProblemType aProblemTypeToEdit() {
		return aProblemTypeToEdit;
	}
	
	public void setAProblemTypeToEdit(ProblemType newAProblemTypeToEdit) {
		aProblemTypeToEdit = newAProblemTypeToEdit;
	}

   /**
    * revert() throws away pending changes in the editing context before the new ProblemType is
    * inserted, so an abandoned edit is not saved along with it.
    */
   public WOComponent newProblem() {
        ec().revert();
        setAProblemTypeToEdit(new ProblemType());
        ec().insertObject(aProblemTypeToEdit());
        aProblemTypeToEdit().setSubscriber(subscriber);
      listDG().setSelectedObject(aProblemTypeToEdit());
       
      showEditor = true;
        
        return null;
    }

      /**
       * aProblemTypeToEdit must already be set, as through a binding, because it becomes the
       * listDG selection as it is.
       */
      public WOComponent edit() {
        listDG().setSelectedObject(aProblemTypeToEdit);
        showEditor = true;
        
        return null;
    }

    public WOComponent problemSort() {
      // Sort by name and show all results on a single page (no batching)
      resetColumnHeaders();
      col1 = true;
      sortDescending = true;
      // col1 and sortDescending mark the name column as the active header after
      // resetColumnHeaders() clears the others.
      clientSort(listDG, "problemTypeName", null, null);
      listDG.setNumberOfObjectsPerBatch(0);
      return null;
    }

    public WOComponent techSort() {
      // Sort by lead tech's last name and show all results on a single page (no batching)
      resetColumnHeaders();
      col2 = true;
      sort(listDG, "client.lastName", null, null);
      listDG.setNumberOfObjectsPerBatch(0);
      return null;
    }

}
