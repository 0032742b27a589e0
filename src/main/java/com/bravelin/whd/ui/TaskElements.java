/*
 * Component that shows a task's elements either as a list or as an edit form for one element,
 * chosen by listVisible. New and existing elements both become aTaskElementToEdit. Saving checks
 * the required fields and the asset number before committing the editing context, while cancel
 * reverts it.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.whd.Asset;
import com.bravelin.whd.Location;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Room;
import com.bravelin.whd.Session;
import com.bravelin.whd.Task;
import com.bravelin.whd.TaskElement;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableDictionary;

public class TaskElements extends DetailComponent
{
    public Task aTask;
    public TaskElement aTaskElement;
    public TaskElement aTaskElementToEdit;
    public ProblemType aProblemType;
    public Location aLocation;
    public Room aRoom;
    public NSArray roomArray = new NSArray();
    public boolean listVisible;
    public boolean defaultAction;
    public Tech aTechnician;
    /**
     * One more column is used when the session's useRooms is true (5 rather than 4).
     */
    public int colCount = ((Session)session()).useRooms() ? 5 : 4;

    public TaskElements(WOContext context)
    {
        super(context);
    }

    public WOComponent newTaskElement()
    {
	aTaskElementToEdit = new TaskElement();
	ec().insertObject(aTaskElementToEdit);
	// Sets the task relationship and its inverse, so both objects hold the link before any save.
	aTaskElementToEdit.addObjectToBothSidesOfRelationshipWithKey(aTask, "task");
	setListVisible(false);
	showMessage = false;
	return null;
    }

    public WOComponent editTaskElement()
    {
	aTaskElementToEdit = aTaskElement;
	listVisible = false;
	showMessage = false;
	// Rebuilds roomArray from the element's current location, so the form's room choices match it.
	filterSelections();
	return null;
    }

    public WOComponent filterSelections()
    {
	if (aTaskElementToEdit.location() != null)
	{
	    roomArray = aTaskElementToEdit.location().sortedRooms();
	}
	else
	{
	    roomArray = new NSArray();
	}
	return null;
    }

    public WOComponent saveTaskElement()
    {
	if (aTaskElementToEdit.subject() == null ||
	aTaskElementToEdit.problemDetail() == null)
	{
	    displayMessage("The Task Element must have both a Subject and Detail.", 3, false);
	    return null;
	}
	// The asset number is checked only when present. Any exception from the lookup is treated as
	// no such asset and stops the save, leaving the edits uncommitted.
	if (aTaskElementToEdit.assetNumber() != null)
	{
	    NSMutableDictionary assetDict = new NSMutableDictionary(bindings());
	    assetDict.setObjectForKey(aTaskElementToEdit.assetNumber(), "assetNumber");
	    try
	    {
		Asset aAsset = (Asset)MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(
		    ec(), "Asset", "Assets", assetDict);
	    }
	    catch (Exception ex)
	    {
		displayMessage("There is no Asset with Asset Number " +
		    aTaskElementToEdit.assetNumber(), 3, false);
		return null;
	    }
	}
	try
	{
	    ec().saveChanges();
	}
	catch (Exception ex)
	{
	    displayMessage("Problem saving the Task Element: " + ex, 3, false);
	    return null;
	}
	setListVisible(true);
	showMessage = false;
	return null;
    }

    public WOComponent cancel()
    {
	// Reverting discards every unsaved change in the editing context, including a newly inserted
	// element.
	ec().revert();
	setListVisible(true);
	return null;
    }

    public void setListVisible(boolean newListVisible)
    {
	listVisible = newListVisible;
    }

    public boolean defaultAction()
    {
	return defaultAction;
    }

    public void setDefaultAction(boolean newDefaultAction)
    {
	defaultAction = newDefaultAction;
	// A true value resets the view to the list and then clears the flag, so each true value acts
	// only once.
	if (defaultAction == true)
	{
	    listVisible = true;
	    showMessage = false;
	    defaultAction = false;
	}
    }

    public WOComponent deleteElement()
    {
	try
	{
	    // Deletion is recorded through the deleted flag rather than by removing the object. A
	    // failed save reverts this and every other pending change.
	    aTaskElementToEdit.setDeleted(new Integer(1));
	    ec().saveChanges();
	}
	catch (Exception ex)
	{
	    ec().revert();
	    displayMessage("Problem deleting the element: " + ex, 3, false);
	    return null;
	}
	setListVisible(true);
	return null;
    }
}
