/*
 * Edits one bound survey and its questions, keeping the questions in a working list whose order
 * the user can change and which outlasts single requests. Question actions open an inline editor
 * on one question, snapshot it for cancel, and on save add or move it within that list; every
 * render then renumbers display orders from list positions. Survey-level saves, cancels and
 * deletes are handed to the parent through performParentAction, and their outcome is read back
 * from the bound DialogMessage. Moving to another survey in the bound display group reverts the
 * editing context and drops the working list.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Survey;
import com.bravelin.whd.SurveyQuestion;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSValidation;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class SurveyCreator extends WOComponent {

    protected static Logger _logger = LoggerUtils.getLogger(SurveyCreator.class);

    /**
     * Standard super.
     * @param context
     */
    public SurveyCreator(WOContext context) {
        super(context);
    } //constructor

    /**
     * Overriden from superclass. 
     * Bindings are read explicitly through valueForBinding() instead of
     * being synchronized automatically.
     */
    public boolean synchronizesVariablesWithBindings() {
        return false;
    } //synchronizesVariablesWithBindings
    
    
    /**
     * For selectedQuestionNumber, validates the value by key and then sets it
     * directly; all other key paths use the superclass behavior.
     */
    public Object validateTakeValueForKeyPath(Object value, String keyPath) throws NSValidation.ValidationException {
      // For selectedQuestionNumber the validated result is returned, but the value as given is
      // what gets stored.
      Object returnValue;
      if (keyPath.equals("selectedQuestionNumber")) {
        returnValue = super.validateValueForKey(value, keyPath);
        super.takeValueForKeyPath(value, keyPath);
      }
      else {
        returnValue = super.validateTakeValueForKeyPath(value, keyPath);
      }
      return returnValue;
    }
   
    
    /**
     * Logs this error, and then takes the offending value without calling validation.
     * #see validateTakeValueForKeyPath()
     */
    public void validationFailedWithException(Throwable t, Object value, String keyPath) {
      // Called when validation rejects a value; the value is still stored, and only an
      // IllegalArgumentException from that store is caught and logged.
      _logger.error(this.getClass().getName() + ".validationFailedWithException(): " + t + " (" + keyPath + " = " + value + ")");
      
      try {
        takeValueForKeyPath(value, keyPath);
      } catch (IllegalArgumentException e) {
        _logger.error("  " + this.getClass().getName() + ".validationFailedWithException(): After receiving validation error, attempt to call takeValueForKeyPath() failed: " + e, e);
      }
    }
    
    

    
    /**
     * Overridden from superclass to 'clear' our instance varibles between
     * requests of the same component.
     */
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Clear cached values, if needed:
        _detailItemDG = null;
        // The per-request caches are cleared, but not _orderedSurveyQuestions, so unsaved
        // reordering and additions survive between requests.
        _dialogMessage = null;
        _ec = null;
        _survey = null;
        // Runs after _survey is cleared, so if the question list has to be rebuilt it reads the
        // survey freshly from the binding; positions become display orders before rendering.
        _syncSurveyQuestionDisplayOrders();
        super.appendToResponse(aResponse, aContext);
    } //appendToResponse
    

    
    
    WODisplayGroup _detailItemDG = null;
    public WODisplayGroup detailItemDG() {
        if (_detailItemDG == null) {
            _detailItemDG = (WODisplayGroup) valueForBinding("detailItemDG");
        }
        return _detailItemDG;
    } //detailItemDG


    private DialogMessage _dialogMessage = null;
    public DialogMessage dialogMessage() {
        if (_dialogMessage == null) {
            _dialogMessage = (DialogMessage) valueForBinding("dialogMessage");
        }   
        return _dialogMessage;
    } //dialogMessage

    
    /**
     * No fallback here: the editing context is whatever the 'ec' binding holds.
     */
    private EOEditingContext _ec = null;
    public EOEditingContext ec() {
        if (_ec == null) {
            _ec = (EOEditingContext) valueForBinding("ec");
        }
        return _ec;
    } //ec
    
    /**
     * showQuestionEditor and isNew describe the inline editor; aSurveyQuestionBeforeEdit is the
     * snapshot used to undo edits, and the question numbers below are one-based positions.
     */
    private Survey _survey = null;
    public boolean showQuestionEditor;
    public boolean isNew;
    public SurveyQuestion aSurveyQuestion;  // repetition
    public SurveyQuestion aSurveyQuestionToEdit;
    public SurveyQuestion aSurveyQuestionBeforeEdit;
    public int aSurveyQuestionNumber = 0;
    public int selectedQuestionNumber = 0;
    public int selectedQuestionNumberBeforeEdit = 0;
    private NSMutableArray _orderedSurveyQuestions;

    
    /** The bound survey, cached for the current request.
    */
    public Survey survey() {
        if (_survey == null) {
            _survey = (Survey) valueForBinding("survey");
        }
        
        return _survey;
    } //survey
    
    
    /**
     * Built once from the survey and then kept until one of the navigation, cancel or save actions
     * sets it back to null.
     */
    public NSMutableArray orderedSurveyQuestions() {
        if (_orderedSurveyQuestions == null) {
            _orderedSurveyQuestions = survey().createOrderedSurveyQuestionsArray();
        }

        return _orderedSurveyQuestions;
    } //orderedSurveyQuestions
    
    
    public int surveyQuestionCount() {
        // Counts the question being created, which is not yet in the list; 3 listed questions
        // while isNew gives 4.
        return orderedSurveyQuestions().count() + (this.isNew ? 1 : 0);
    } //surveyQuestionCount
    
    
    public boolean isCurrentQuestionBeingEdited() {
        // Compares by identity, so only the exact object opened in the editor matches.
        return showQuestionEditor && (aSurveyQuestion == aSurveyQuestionToEdit);
    } //isCurrentQuestionBeingEdited


    public WOComponent nextItem() {
        detailItemDG().selectNext();
        _survey = (Survey) detailItemDG().selectedObject();
        setValueForBinding(_survey, "survey");

        // Drop unsaved changes before showing the other survey.
        _orderedSurveyQuestions = null;
        // Discards every unsaved change in the editing context, not only those to this survey.
        ec().revert();

        showQuestionEditor = false;

        return null;
    } //nextItem
    
    
  
    public WOComponent previousItem() {
        detailItemDG().selectPrevious();
        _survey = (Survey) detailItemDG().selectedObject();
        setValueForBinding(_survey, "survey");

        // Drop unsaved changes before showing the other survey.
        _orderedSurveyQuestions = null;
        ec().revert();

        showQuestionEditor = false;

        return null;
    } //previousItem
    
    

    public WOComponent editSurveyQuestion() {
        // The clone keeps the pre-edit values so cancelEditSurveyQuestion can copy them back.
        aSurveyQuestionBeforeEdit = aSurveyQuestion.cloneQuestion();
        aSurveyQuestionToEdit = aSurveyQuestion;
        // aSurveyQuestionNumber is the zero-based repetition index, so index 2 becomes question
        // number 3.
        this.selectedQuestionNumberBeforeEdit = this.selectedQuestionNumber = aSurveyQuestionNumber + 1;
        showQuestionEditor = true;
        this.isNew = false;

        return null;
    } //editSurveyQuestion


    public WOComponent newSurveyQuestion() {
        // The new question is not added to the survey or the editing context here; that happens
        // only on save, so cancelling simply drops it.
        aSurveyQuestionToEdit = new SurveyQuestion();
        aSurveyQuestionToEdit.setDeleted(new Integer(0));
        aSurveyQuestionToEdit.setExplanationLbl("Please explain:");
        showQuestionEditor = true;

        // isNew is still the previous value when the count is taken; with 3 questions and no
        // pending new one this gives 4.
        this.selectedQuestionNumberBeforeEdit = this.selectedQuestionNumber = this.surveyQuestionCount() + 1;
        this.isNew = true;

        return null;
    } //newSurveyQuestion


    public WOComponent deleteSurveyQuestion() {
        if (!isNew) {
            // Removal only drops the question from the working list and flags it deleted; the
            // object stays in the editing context.
            this._removeFromSurveyQuestions(aSurveyQuestion);
        }
        showQuestionEditor = false;
        this.isNew = false;
        
        return null;
    } //deleteSurveyQuestion
    
    
    public WOComponent cancelEditSurveyQuestion() {
        if (!isNew) {
            MDSUtils.copyAttributesAndRelationshipsFromEntityToNewEntity(aSurveyQuestionBeforeEdit, aSurveyQuestionToEdit);
        }
        showQuestionEditor = false;
        this.isNew = false;

        return null;
    } //cancelEditSurveyQuestion
    

    public WOComponent saveSurveyQuestionChanges() {
        _logger.debug("Saving survey question changes...");

        if (MDSUtils.isEmptyOrNullString(aSurveyQuestionToEdit.question())) {
            dialogMessage().displayErrorMessage("You must enter the question text.");
        }
        else {
            // A new question is appended to the end of the list first, so a reorder below can then
            // move it like any other.
            if (this.isNew) {
                this._addToSurveyQuestions(aSurveyQuestionToEdit);
            }
            if (selectedQuestionNumberBeforeEdit != selectedQuestionNumber) {
                // For [A, B, C, D] with B moved from 2 to 4, B is removed giving [A, C, D] and
                // inserted at index 3 giving [A, C, D, B]; the next render renumbers them 1 to 4.
                this._reorderQuestions()
                ;
            }

            showQuestionEditor = false;
            this.isNew = false;
        }

        return null;
    } //saveSurveyQuestionChanges
    
    
    
    public WOComponent deleteSurvey() {
        
        // Mark the survey deleted and detach it from its problem types.
        survey().setDeleted(new Integer(1));
        // Each problem type that points at this survey is detached from it before the parent
        // saves.
        Enumeration enumerator = survey().problemTypes().objectEnumerator();
        while (enumerator.hasMoreElements()) {
            ProblemType aProblemType = (ProblemType) enumerator.nextElement();
            aProblemType.setSurvey(null);
        }
        
        // Save the changes.
        performParentAction("saveChangesToSurvey");
        
        dialogMessage().displayInfoMessage("Survey has been deleted.");
        // The parent's cancel action runs after the save, returning the parent from the editing
        // view.
        performParentAction("cancelChangesToSurvey");
        
        return null;
    } //deleteSurvey

    
    public WOComponent cancelEditSurvey() {
        _orderedSurveyQuestions = null;
        performParentAction("cancelChangesToSurvey");
        
        return null;
    } //cancelEditSurvey
    
    
    public WOComponent saveAllChangesToSurvey() {

        // A missing title stops the save before any state is reset or the parent is called.
        if (MDSUtils.isEmptyOrNullString(survey().title())) {
            dialogMessage().displayErrorMessage("Survey must have a title.");
            return null;
        }

        // Reset the question list and editor state before saving.
        _orderedSurveyQuestions = null;
        aSurveyQuestionToEdit = null;
        showQuestionEditor = false;

        // The parent performs the actual save and may leave an error in the dialog, which decides
        // whether the success message is shown.
        performParentAction("saveChangesToSurvey");

        if (!dialogMessage().isShowingErrorMessage()) {
            dialogMessage().displayInfoMessage("Changes have been saved.");
        }

        return null;
    } //saveAllChangesToSurvey
    
    
    public WOComponent saveAndReturnToList() {
        // The return to the list happens only when the save left no error showing.
        this.saveAllChangesToSurvey();
        if (!dialogMessage().isShowingErrorMessage()) {
            this.cancelEditSurvey();
        }

        return null;
    } //saveAndReturnToList


    public WOComponent saveAndNew() {
        this.saveAllChangesToSurvey();
        // The parent starts a new survey even if the save left an error; only the extra info line
        // depends on it.
        performParentAction("newSurvey");
        if (!dialogMessage().isShowingErrorMessage()) {
            dialogMessage().appendInfoMessage("<BR>Editing new Survey.");
        }
        
        return null;
    } //saveAndNew
    
    
    private void _addToSurveyQuestions(SurveyQuestion aSurveyQuestion) {
        // Links both sides of the relationship, appends to the working list, then inserts into the
        // editing context so the question is saved with the survey.
        survey().addObjectToBothSidesOfRelationshipWithKey(aSurveyQuestion, "surveyQuestions");
        orderedSurveyQuestions().addObject(aSurveyQuestion);
        ec().insertObject(aSurveyQuestion);
    } //_addToSurveyQuestions
    
    
    private void _removeFromSurveyQuestions(SurveyQuestion aSurveyQuestion) {
        orderedSurveyQuestions().removeObject(aSurveyQuestion);
        aSurveyQuestion.setDeleted(new Integer(1));
    } //_removeFromSurveyQuestions
    
    
    private void _reorderQuestions() {
        orderedSurveyQuestions().removeObject(aSurveyQuestionToEdit);
        // selectedQuestionNumber is one-based, hence the minus one for the list index.
        orderedSurveyQuestions().insertObjectAtIndex(aSurveyQuestionToEdit, selectedQuestionNumber -1);
    } //_reorderQuestions
    
    
    /*
     * Renumbers the display orders of all questions to match their current order.
     */
    private void _syncSurveyQuestionDisplayOrders() {
        _logger.debug("Syncing survey question display orders...");
        
        // Position 0 gets display order 1, so orders always run 1 to n in list order.
        for (int i= 0; i < orderedSurveyQuestions().count(); i++) {
            ((SurveyQuestion) orderedSurveyQuestions().objectAtIndex(i)).setDisplayOrder(new Integer(i + 1));
        }
    }

    
} //SurveyCreator
