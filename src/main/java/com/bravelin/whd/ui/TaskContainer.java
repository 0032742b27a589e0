/*
 * Hosts the Task detail view in its own editing context, which is registered with the session's
 * lock manager. The task shown is the display group's selection converted into that context. When
 * nothing is selected, a new Task is created and selected. editMode is read from the parent
 * binding before rendering and written back after each action, and the firstView binding resets
 * the tab once per navigation.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.MultiECLockManager;
import com.bravelin.whd.Session;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Task;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;

public class TaskContainer extends DetailComponent {
	public boolean taskElementsFirstView;
    private static final String _FIRST_VIEW_KEY = "firstView";

	public TaskContainer(WOContext context) {
		super(context);
	}

	private EOEditingContext _ec = null;
	public EOEditingContext ec(){
		// Created lazily once per component. The session must implement MultiECLockManager.Session
		// or the cast fails.
		if (_ec == null){
			_ec = new MDSConflictResolvingEditingContext("taskContainerEc");
			((MultiECLockManager.Session)session()).ecLockManager().registerEditingContext(_ec);
		}
		return _ec;
	}
	
    //don't automatically update the objects from the UI (this allows the edit/view toggle to work while still in the same batch)
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	public void appendToResponse(WOResponse aResponse, WOContext aContext){
		// This runs first so the tab reset is in place before anything renders.
		checkFirstView();
		//If it's a new task, set the editMode to true no matter what the binding says.
		if (aTask().isNew()) {
			editMode = true;
		} else {
			Boolean editModeBinding = (Boolean) valueForBinding("editMode");
			if (editModeBinding == null) {
				editModeBinding = Boolean.FALSE;
			}
			editMode = editModeBinding.booleanValue();
		}
		super.appendToResponse(aResponse, aContext);
	}
	
	public WOActionResults invokeAction(WORequest aRequest, WOContext aContext){
		WOActionResults results = super.invokeAction(aRequest, aContext);
		// Writing editMode back after the action keeps the parent's binding in step with toggles
		// made here.
		if (canSetValueForBinding("editMode"))
			setValueForBinding(new Boolean(editMode), "editMode");
		return results;
	}

	private Boolean _firstView;
	public Boolean firstView(){
	  	return (Boolean) valueForBinding(_FIRST_VIEW_KEY);
	}
	public void setFirstView(){
		_firstView = (Boolean) valueForBinding(_FIRST_VIEW_KEY);
	}
	public void checkFirstView(){
		// After the reset to the "Task Info" tab, firstView is set back to false so later renders
		// keep the user's tab. nextItem and previousItem set it true again.
		if (Boolean.TRUE.equals(firstView())){
			this.selectedTabName = "Task Info"; //go to the first tab
			this.taskElementsFirstView = true; //reset the task elements
			setValueForBinding(Boolean.FALSE, _FIRST_VIEW_KEY);
		}
	}

//************* task object retrieval and editing context handling ************
private Task _aTaskLocalInstance=null;
private Object _prevSelectedObject=null;

	public Task aTask(){
		Object selectedObject = detailItemDG().selectedObject();
		// When the selection is null, a new task is created and selected, so on the next call it
		// matches _prevSelectedObject and is reused.
		if (selectedObject == null){
			_aTaskLocalInstance = _createNewTask();
			_prevSelectedObject = _aTaskLocalInstance;
			editMode = true;
			selectedTabName = "Task Info";
		} else if (selectedObject != _prevSelectedObject) {
			_aTaskLocalInstance = (Task)EOUtilities.localInstanceOfObject(ec(), (Task)selectedObject);
			_prevSelectedObject = selectedObject;
		}
		return _aTaskLocalInstance;
	}

	private Task _createNewTask(){
		// The subscriber and tech are brought into this editing context so the new task's
		// relationships stay within one context.
		Subscriber localSubscriber = (Subscriber)EOUtilities.localInstanceOfObject(ec(), ((Session)session()).subscriber());
		Task newTask = new Task();
	    ec().insertObject(newTask);
	    newTask.setSubscriber(localSubscriber);
	    newTask.setTech((Tech)EOUtilities.localInstanceOfObject(ec(), currentUser));
		detailItemDG().setSelectedObject(newTask);
		return newTask;
	}

	public WOComponent deleteTask(){
		// Deletion is done by the parent's action named by deleteAction(), not here.
		performParentAction(this.deleteAction());
		return null;
	}
	
	public WOComponent nextItem(){
		detailItemDG().selectNext();
		setValueForBinding(Boolean.TRUE, _FIRST_VIEW_KEY);
		return null;
	}

	public WOComponent previousItem(){
		detailItemDG().selectPrevious();
		setValueForBinding(Boolean.TRUE, _FIRST_VIEW_KEY);
		return null;
	}

}
