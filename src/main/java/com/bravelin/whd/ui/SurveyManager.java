/*
 * Lists the subscriber's active surveys ten at a time and lets the user edit, create or clone one
 * inside a nested editing context. The edit, new and clone actions set aSurveyToEdit and flip
 * listVisible and isNewSurvey, and the first two also set the parent's hideTabs binding. Save
 * pushes changes from ec() into the session's default editing context and then saves that context.
 * Cancel reverts ec(). Each action that can change which surveys exist drops the display group, so
 * surveyDG() rebuilds it from the subscriber on the next render. ec() casts the session to
 * MultiECLockManager.Session, so the session must implement it.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.MultiECLockManager;
import com.bravelin.whd.Session;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Survey;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WORequest;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

import org.apache.log4j.Logger;

public class SurveyManager extends WOComponent {

    protected static Logger _logger = LoggerUtils.getLogger(SurveyManager.class);

    public static String confirmEditSurveyMessage = "Warning: One or more clients have already taken this survey. Making changes to it will cause reported statistics to be inaccurate.\n\nYou may want to make a copy of this survey to edit instead.";
            
    /**
     * The survey chosen in the list; editSurvey reads it directly and cloneSurvey uses it as the
     * source to copy.
     */
    public Survey aSurvey;
    /**
     * The survey shown in the editor, set by editSurvey, newSurvey or cloneSurvey.
     */
    public Survey aSurveyToEdit;
    public boolean listVisible     = true;
    public boolean isNewSurvey     = false;
    private WODisplayGroup _surveyDG  = null;
    public boolean defaultAction;
    public Survey aDefaultSurvey;
    
    /** Get the dialog message object from the binding. Typed method. */
    public DialogMessage dialogMessageObject() {
        // Reads the binding on every call with no caching, so it always reflects the parent's
        // current object.
        return (DialogMessage)valueForBinding("dialogMessageObject");
    }

    /** Override to not let bindings update component variables. */
    public boolean synchronizesVariablesWithBindings() {
        // Returning false means no field is pushed to or pulled from the parent automatically;
        // hideTabs is written explicitly with setValueForBinding.
        return false;
    }

    private EOEditingContext _ec = null;
    public EOEditingContext ec() {
        if (_ec == null) {
            // A child of the session's default editing context, so ec().saveChanges() only commits
            // into that parent, not to the database.
            _ec = new MDSConflictResolvingEditingContext(session().defaultEditingContext());
            ((MultiECLockManager.Session)session()).ecLockManager().registerEditingContext(_ec);
            _logger.debug("Acquired new nested editing context: "+_ec);
        }        
        return _ec;
    }

    public SurveyManager(WOContext context) {
        super(context);
        _logger.debug("Session ec = "+session().defaultEditingContext());
        // Calling ec() here creates and registers the nested context as soon as the component is
        // constructed.
        _logger.debug("SurveyManager ec = "+ec());
    }
    
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }
    
    public WODisplayGroup surveyDG() {
        if (_surveyDG == null) {
            _surveyDG = new WODisplayGroup();
            // The list is built once per display group, so paging keeps its batch; saving, newSurvey
            // and cloneSurvey drop the group so saved or inserted surveys appear. Objects are local
            // instances in ec() so the editor can change them there.
            NSArray activeSurveys = EOUtilities.localInstancesOfObjects(ec(), ((Session)session()).subscriber().activeSurveys());
            _surveyDG.setObjectArray(activeSurveys);
            // With 23 active surveys this gives batches of 10, 10 and 3.
            _surveyDG.setNumberOfObjectsPerBatch(10);
        }        
        return _surveyDG;
    }
    
    public WOComponent editSurvey() {                
        // The list objects already live in ec(), so edits stay in the nested context until saved
        // or reverted.
        aSurveyToEdit = aSurvey;
        listVisible = false;
        setValueForBinding(new Boolean(true), "hideTabs");
        isNewSurvey = false;        
        return null;
    }
    
    public WOComponent newSurvey() {
        aSurveyToEdit = new Survey();
        // Inserted before the relationship is set so that both sides belong to ec(); the
        // subscriber is fetched as a local instance in ec() for the same reason.
        ec().insertObject(aSurveyToEdit);        
        Subscriber subscriber = (Subscriber)EOUtilities.localInstanceOfObject(ec(), ((Session)session()).subscriber());
        subscriber.addObjectToBothSidesOfRelationshipWithKey(aSurveyToEdit, "surveys");
        listVisible = false;
        _surveyDG = null;
        setValueForBinding(new Boolean(true), "hideTabs");
        isNewSurvey = true;        
        return null;
    }
    
    public WOComponent saveChangesToSurvey() {
        _logger.debug("SurveyManager.saveChangesToSurvey: ec: "+ec()+", session ec: "+session().defaultEditingContext()+" parent ec: "+ec().parentObjectStore());
        // Order matters: the child save moves the changes into the parent, and only the parent
        // save reaches the database.
        ec().saveChanges();
        ((EOEditingContext)ec().parentObjectStore()).saveChanges();
        _surveyDG = null;
        listVisible = true;    
        setValueForBinding(new Boolean(false), "hideTabs");
        isNewSurvey = false;        
        return null;
    }
    
    public WOComponent cancelChangesToSurvey() {
        // Discards every uncommitted change in ec(), including a survey inserted by newSurvey or
        // cloneSurvey and its link to the subscriber.
        ec().revert();
        listVisible = true;    
        setValueForBinding(new Boolean(false), "hideTabs");
        isNewSurvey = false;        
        return null;
    }

    public String confirmEditSurveyMessage() {
        return confirmEditSurveyMessage;
    }
    
    public WOComponent cloneSurvey() {
        aSurveyToEdit = new Survey();
        ec().insertObject(aSurveyToEdit);        
        aSurveyToEdit.setTitle(aSurvey.titleForClone());
        Subscriber subscriber = (Subscriber)EOUtilities.localInstanceOfObject(ec(), ((Session)session()).subscriber());
        subscriber.addObjectToBothSidesOfRelationshipWithKey(aSurveyToEdit, "surveys");
        // The new survey and the subscriber are both in ec() at this point; ec() and the source
        // survey are passed for the question copy.
        aSurveyToEdit.copyQuestionsFromSurvey(ec(), aSurvey);
        isNewSurvey = true;    
        listVisible = true;
        _surveyDG   = null;
        return null;        
    }

}
