/*
 * Edits the basic fields of the Task supplied through the "aTask" binding, saving through the
 * inherited editing context and keeping the detail display group in step. save checks the name and
 * schedule before saving; saveAndNew, deleteTask and runTask build on the same checks and
 * messages. A client picker runs alongside: clientSearch fills listDG from a qualifier list built
 * fresh on each search, and assignClient or removeClient set the task's client. Every action
 * returns null, so the same page redraws with whatever dialog message was set.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Client;
import com.bravelin.whd.Session;
import com.bravelin.whd.Task;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

public class TaskBasics extends DetailComponent {
	public Client aClient;
    public String lastName, email;
    public boolean clientResults;
    private static final String _TASK_KEY = "aTask";
    private static final String _FIRST_VIEW_KEY = "firstView";

	public TaskBasics(WOContext context) {
		super(context);
	}

	/**
	 * With binding synchronization off (see below), the task is read from the parent's binding on
	 * each call rather than held in a field.
	 */
	public Task aTask() {
		return (Task)valueForBinding(_TASK_KEY);
	}
	
	//don't automatically update the Task from the UI (this allows the edit/view toggle to work while still in the same batch)
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	//Overridden save() action.
	public WOComponent save(){
    //make sure required info was provided
	  if (aTask().name() == null){
		  dialogMessageObject().displayErrorMessage("The Task must have a name.");
      return null; //stay on the current page to display the error message
    }
	  // The schedule is checked only for a task with a start date whose scheduled flag is 1.
	  // Otherwise its next scheduled date is cleared.
	  if ((aTask().startDate() != null) && (new Integer(1).equals(aTask().scheduled()))){
		  // An interval amount of -1 is treated as a missing value. scheduleType 1 gets the
		  // repeating-task message and any other type gets the "Run In" message.
		  if (new Integer(-1).equals(aTask().scheduledIntervalPeriod().amount())){
			  if (new Integer(1).equals(aTask().scheduleType())){
				  dialogMessageObject().displayErrorMessage("A repeating task must have a frequency value.");
			  } else {
				  dialogMessageObject().displayErrorMessage("The task must have a \"Run In\" value.");
			  }
				return null; //stay on the current page to display the error message
			}
		  // The next run date is computed only after the interval has passed the check above.
		  aTask().scheduleNextRunDate();
	  } else {
		  aTask().setNextScheduledDate(null);
	  }
      //insert the new object or save changes to an existing one
	  if (aTask().isNew()){
	    try{
	      ec().saveChanges();
	      dialogMessageObject().displayInfoMessage("The Task was created successfully.  You may now add Elements.");
	    } catch (Exception ex){
	        dialogMessageObject().displayErrorMessage("Error inserting new Task: " + ex);
	        return null; //stay on the page to display the error message
	      }
       //insert the new Task into the top of the display group
	      detailItemDG().insertObjectAtIndex(aTask(), 0);

      } else {
	        ec().saveChanges();
	        dialogMessageObject().displayInfoMessage("The Task was saved successfully.");
      }
	  return null;
  }

  public WOComponent saveAndNew() {
    this.save();
    // The selection is cleared even when save failed. A null selection makes the container build a
    // fresh Task on its next access.
    detailItemDG().setSelectedObject(null);
    if (!(dialogMessageObject().isShowingErrorMessage())){
       dialogMessageObject().appendInfoMessage("<br>Editing new Task.");
    }
    return null;
  }

  public WOComponent deleteTask(){
	  // This is a soft delete through the "deleted" flag. The prior value is kept so a failed save
	  // can restore it.
	  Object oldDeleted = aTask().valueForKey("deleted");
	  aTask().setDeleted(new Integer(1));
    try{
  	  ec().saveChanges();
  	  // The selection is removed from the display group only after the save succeeded, and then
  	  // the parent view is cancelled.
  	  detailItemDG().deleteSelection();
    } catch (Exception ex){
			aTask().takeValueForKey(oldDeleted, "deleted");
			dialogMessageObject().displayErrorMessage("Problem saving the record: " + ex);
    	return null;
    }
	  parentCancel();
    return null;	
  }

  public WOComponent runTask(){
	  // A task with no elements is refused before any schedule check. The interval check repeats
	  // save's check but does not require a start date.
	  if (aTask().taskelements().count() == 0){
		    dialogMessageObject().displayWarningMessage("There are no Elements in this Task -- " +
		    		"no Tickets were created.");
		    return null;
	  }
	  if ((new Integer(1).equals(aTask().scheduled()))
			  && (new Integer(-1).equals(aTask().scheduledIntervalPeriod().amount()))){
		  if (new Integer(1).equals(aTask().scheduleType())){
			  dialogMessageObject().displayErrorMessage("A repeating task must have a frequency value.");
		  } else {
			  dialogMessageObject().displayErrorMessage("The task must have a \"Run In\" value.");
		  }
			return null; //stay on the current page to display the error message
		}
    try{
    	aTask().runTask(true, currentTech());
    } catch (Exception ex){
			dialogMessageObject().displayErrorMessage("Problem executing the Task: " + ex);
    	return null;
    }
    dialogMessageObject().displayInfoMessage("The Task was run successfully.");
    return null;	
  }

    //Client search methods
    public WOComponent clientSearch(){
      // clientResults switches the view to the search results. Clients must belong to the
      // session's subscriber and have deleted equal to 0 or nil. lastName and email filter only
      // when entered. A user whose limitTicketView is 1 sees only clients in their own locations.
      clientResults = true;
      qualifierArray = new NSMutableArray();
      addEqualsQualifierToArray("subscriber", ((Session) session()).subscriber());
      EOQualifier notDeletedQual = EOQualifier.qualifierWithQualifierFormat("(deleted=0) or (deleted=nil)", null);
      qualifierArray.addObject(notDeletedQual); //make sure the client hasn't been deleted
      if (lastName != null) addEqualsOrLikeQualifierToArray("lastName", lastName);
      if (email != null) addEqualsOrLikeQualifierToArray("email", email);
      if (currentUser.limitTicketView().intValue() == 1) addOrQualifierUsingArrayAndAttribute(currentUser.locations(), "location");
      EOAndQualifier fetchQualifier = new EOAndQualifier(qualifierArray);
      NSMutableArray orderings = new NSMutableArray();
      // Results are sorted case-insensitively by last name, then by first name, and shown 100 per
      // batch.
      EOSortOrdering lastNameOrder = new EOSortOrdering("lastName", EOSortOrdering.CompareCaseInsensitiveAscending);
      orderings.addObject(lastNameOrder);
      EOSortOrdering firstNameOrder = new EOSortOrdering("firstName", EOSortOrdering.CompareCaseInsensitiveAscending);
      orderings.addObject(firstNameOrder);
      EOFetchSpecification fetchSpec = new EOFetchSpecification("Client", fetchQualifier, orderings);
      listDG.setObjectArray(ec().objectsWithFetchSpecification(fetchSpec));
      listDG.setNumberOfObjectsPerBatch(100);
      return null;
    }
    
    public WOComponent updateDisplay(){
    	// A task marked scheduled with no start date gets the current time, so save's schedule
    	// check then applies to it.
    	if ((new Integer(1).equals(aTask().scheduled())) && (aTask().startDate() == null)){
    		aTask().setStartDate(new NSTimestamp());
    	}
    	return null;
    }

    public WOComponent assignClient(){
      aTask().setClient(aClient);      
      // Choosing a client also hides the search results.
      clientResults = false;
      return null;
    }

    public WOComponent removeClient(){
        aTask().setClient(null);
        return null;
      }

    public boolean disableSharedCheckbox(){
    	// This is true whenever the task's tech differs from the current tech.
    	return !(aTask().tech().equals(currentTech()));
    }
}
