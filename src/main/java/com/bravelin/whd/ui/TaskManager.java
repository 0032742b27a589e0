package com.bravelin.whd.ui;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.ResettableComponent;
import com.bravelin.whd.Session;
import com.bravelin.whd.Task;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.foundation.NSMutableDictionary;

/**
 * Lists the current tech's tasks, and acts as the resettable component so the list can be
 * refreshed after editing.
 */
public class TaskManager extends ListComponent implements ResettableComponent {
    //Object variables
    public boolean defaultAction;
    public Task aTask;
    public boolean firstView;
    public EOFetchSpecification taskFetchSpec;

	public TaskManager(WOContext context) {
		super(context);
      	listPanel = new ListPanel("TaskManager", currentTech(), listDG(), (Session)session());
      	refreshList();
	}
	
	//methods necessary for individual refresh after editing
    public void appendToResponse(WOResponse aResponse, WOContext aContext){
        // Registers this component so its resetComponent() can refresh the list after a task is
        // edited.
        if (hasBinding("currentResettableComponent")){
        	//Make sure to set the task manager as the current resettable component.
        	setValueForBinding(this, "currentResettableComponent");
        }
        super.appendToResponse(aResponse, aContext);
    }
	public boolean synchronizesVariablesWithBindings() {
		return false; //don't automatically update the objects from the UI (this allows the edit/view toggle to work while still in the same batch)
	}
    public WOComponent resetComponent(){
    	return refreshList();
    }
    
	//Methods to do the work of the component
	public WOComponent refreshList(){
		// The batch index is saved before the array is replaced and restored after batching goes
		// back to 20. This keeps the user on the same page of the list.
		int currentBatchIndex = listDG.currentBatchIndex();
		listDG.setNumberOfObjectsPerBatch(0);
		NSMutableDictionary fetchBindings = bindings().mutableClone();
		// Fetch bindings are a copy of this component's bindings, with the current tech added
		// under "tech".
		fetchBindings.setObjectForKey(currentTech(),"tech");
		listDG.setObjectArray(MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec(), "Task", "TasksForTech", fetchBindings));
	    listDG.setNumberOfObjectsPerBatch(20);
    	listDG.setCurrentBatchIndex(currentBatchIndex);
		return null;
	}

    public WOComponent filterTasks(){
    	refreshList();
    	// The list is refetched first, so the filter applies to current data.
    	listDG().qualifyDisplayGroup();
    	return null;
    }
    
    public WOComponent newTask(){
    	// With no task selected, the detail view is opened in edit mode with firstView set.
    	listDG().setSelectedObject(null);
    	setListVisible(false);
    	firstView = true;
    	editMode = true;
    	return null;
    }
    
    public WOComponent editTask(){
    	listDG().setSelectedObject(aTask);
    	setListVisible(false);
        firstView = true;
    	editMode = false;
    	return null;
    }
    
}
