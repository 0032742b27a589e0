package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSSelector;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.BulkAction;
import com.bravelin.whd.BulkActionTarget;
import com.bravelin.whd.ClientBulkAction;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * <p>If used in the context of an entity editor (i.e., it is bound to a single
 * <code>entityBeingEdited</code>), only that object is included as a target of the bulk action.</p>
 *
 * <p>If used on a search results page, the entities selected via the checkboxes are the targets
 * of the bulk action.</p>
 *
 * <p>This component is a wrapper for the user-interface elements used by clients to specify
 * and send bulk actions to the back-end.  That is, it <em>does not handle the details of
 * the bulk actions</em>.  <em>The editor reached via the
 * <code>showBulkActionEditorAction</code> binding and the
 * <code>BulkActionProgressComponent</code> page perform those tasks.</em></p>
 *
 * @see com.bravelin.whd.BulkActionTarget
 */

public class BulkActionSelector extends WOComponent {
    protected static Logger _logger = LoggerUtils.getLogger(BulkActionSelector.class);

    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

    private static final String _EC_KEY = "ec";
    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
    private static final String _DISPLAYED_ENTITIES_KEY = "displayedEntities";
    private static final String _ALL_ENTITIES_KEY = "allEntities";
    private static final String _ENTITY_BEING_EDITED_KEY = "entityBeingEdited";
    private static final String _BULK_ACTION_DG_KEY = "bulkActionDG";
    private static final String _SHOW_BULK_ACTION_EDITOR_KEY = "showBulkActionEditorAction";

    private static final String _BULK_ACTION_SELECTOR_INSTANCE_KEY =
        "bulkActionSelectorInstance";
    private static final String _FORM_SUBMIT_ACTION_KEY = "formSubmitActionMethodName";
    private static final String _ENTITIES_FOR_BULK_ACTION_KEY = "entitiesForBulkAction";
    private static final String _ALLOW_EDITING_KEY = "allowEditing";
    private static final String _LABEL_KEY = "label";
    private static final String _PROGRESS_COMPLETE_ACTION_KEY = "progressCompleteAction";
    private static final String _LABEL_HELP_MESSAGE_KEY_KEY = "labelHelpMessageKey";

    private String _labelHelpMessageKey;
    private Boolean _allowEditing;
    private String _label;

    /**
     * Standard WebObjects constructor.
     * @param aContext
     */
    public BulkActionSelector(WOContext aContext) {
        super(aContext);
    }

    /**
     * Returning false means values move only through the explicit valueForBinding and
     * setValueForBinding calls in this class.
     */
    public boolean synchronizesVariablesWithBindings() { return false; }

    /**
     * Override to clear cached values and check bindings.
     * @param aResponse
     * @param aContext*/
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Clear cached values first so that bindings will be checked
        _ecCache = null;
        _label = null;
        _displayedEntities = null;
        _allEntities = null;
        _bulkActionDG = null;
        _bulkActions = null;
        _entityBeingEdited = null;
        _allowEditing = null;
        _entitiesForBulkAction = null;
        _labelHelpMessageKey = null;

        Object association = _keyAssociations.objectForKey(_SHOW_BULK_ACTION_EDITOR_KEY);
        _logger.debug("BulkActionSelector.appendToResponse(): " +
                          "WOAssociation for '" +
                          _SHOW_BULK_ACTION_EDITOR_KEY + "' = " + association);

        // Publish this component instance through the
        //   'bulkActionSelectorInstance' binding.
        setValueForBinding(this, _BULK_ACTION_SELECTOR_INSTANCE_KEY);

        _logger.debug("BulkActionSelector.appendToRespone(): " +
                          "displayedEntities.hashCode() = " +
                          displayedEntities().hashCode() +
                          " displayedEntities.count = " +
                          displayedEntities().count());

        // Make sure each of the displayed items has been
        // unselected for a bulk action when they are displayed . . .
        _clearCheckboxSelections();
        _logger.debug(
            "BulkActionSelector.appendToRespone(): (after clearing checkbox selections) " +
                "displayedEntities.hashCode() = " + displayedEntities().hashCode() +
             " displayedEntities.count = " + displayedEntities().count());
        _logger.debug("  _entitiesSelectedForBulkAction.count() = " +
                          _entitiesSelectedForBulkAction().count());

        super.appendToResponse(aResponse, aContext);
    }

    private void _clearCheckboxSelections() {
        NSArray bulkActionTargets = displayedEntities();

        if (!MDSUtils.isEmptyOrNullArray(bulkActionTargets)) {
            for (Enumeration targetEnum =
                     bulkActionTargets.objectEnumerator();
                 targetEnum.hasMoreElements();) {
                BulkActionTarget aBulkActionTarget =
                    (BulkActionTarget) targetEnum.nextElement();
                aBulkActionTarget.setSelectedForBulkAction(false);
            }
        }
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {

        super.takeValuesFromRequest(aRequest, aContext);
    }

    public String labelHelpMessageKey() {
        // Not cached: the binding is read again on every call, and
        // "helpMsg.searchResults.bulkAction" is used when it is unbound or null.
        _labelHelpMessageKey = (String) valueForBinding(_LABEL_HELP_MESSAGE_KEY_KEY);
        if (_labelHelpMessageKey == null) {
            _labelHelpMessageKey = "helpMsg.searchResults.bulkAction";
        }
        return _labelHelpMessageKey;
    }

    public Boolean allowEditing() {
        if (_allowEditing == null) {
            // An unbound or null 'allowEditing' means editing is allowed.
            _allowEditing = (Boolean) valueForBinding(_ALLOW_EDITING_KEY);
            if (_allowEditing == null) {
                _allowEditing = Boolean.TRUE;
            }
        }
        return _allowEditing;
    }

    public String label() {
        if (_label == null) {
            // For example, with no 'label' binding, messageRunBulkAction() yields "Run Bulk Action
            // on checked items", or "Run Bulk Action on this item" in an entity editor.
            _label = (String) valueForBinding(_LABEL_KEY);
            if (_label == null) {
                _label = "Bulk Action";
            }
        }
        return _label;
    }

    private EOEditingContext _ecCache = null;
    /**
     * The editing context used to delete bulk actions and as the parent editing context
     * of the progress page.
     * @return
     */
    public EOEditingContext ec() {
        if (_ecCache == null) {
            _ecCache = (EOEditingContext) valueForBinding(_EC_KEY);
            if (_ecCache == null) {
                // Only logged here; no exception is thrown.
                _logger.error("BulkActionSelector: No 'ec' binding provided.");
            }
        }
        return _ecCache;
    }

    DialogMessage _dialogMessageObjectCache = null;

    private BulkActionTarget _entityBeingEdited;

    public DialogMessage dialogMessageObject() {
        if (_dialogMessageObjectCache == null) {
            _dialogMessageObjectCache = (DialogMessage) valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
            if (_dialogMessageObjectCache == null) {
                _logger.error("BulkActionSelector.dialogMessageObject(): No dialog message object provided.");
            }
        }
        return _dialogMessageObjectCache;
    }


    /**
     * If not null, this entity becomes the only target of the bulk action(s).
     * @return
     */
    public BulkActionTarget entityBeingEdited() {
        if (_entityBeingEdited == null) {
            // A null result is not cached, so an unbound 'entityBeingEdited' is read again on
            // every call. inEntityEditor() depends on this being null outside an editor.
            _entityBeingEdited = (BulkActionTarget) valueForBinding(_ENTITY_BEING_EDITED_KEY);
        }
        return _entityBeingEdited;
    }

    private NSArray _displayedEntities = null; // This NSArray contains items of type BulkActionTarget
    /**
     * If used on a search results page, or a page that displays some portion of such items.
     * <em>Only the displayed items which have been checked for a bulk action will be
     * the targets of that bulk action</em>.
     * @return all the (not necessarily 'selected for bulk action') objects currently displayed
     */
    public NSArray displayedEntities() {
        if (_displayedEntities == null) {
            _displayedEntities = (NSArray) valueForBinding(_DISPLAYED_ENTITIES_KEY);

            if (_displayedEntities == null) {
                // Fall back to the single entity being edited
                Object entity = valueForBinding(_ENTITY_BEING_EDITED_KEY);
                _displayedEntities = (entity == null) ? NSArray.EmptyArray : new NSArray(entity);
            }
        }
        return _displayedEntities;
    }

    private NSArray _allEntities = null; // This NSArray contains items of type BulkActionTarget
    /**
     * The complete set of <code>BulkActionTargets</code> in the data set for which the bulk action
     * in question is relevant, even on pages with pagination (i.e., where a <em>partial list</em>
     * of the complete set of objects is displayed).  Used instead of the checked items when the
     * toggle-all checkbox was shift-clicked.
     * @return the complete set of objects that could be updated by a bulk action
     */
    public NSArray allEntities() {
        if (_allEntities == null) {
            _allEntities = (NSArray) valueForBinding(_ALL_ENTITIES_KEY);
        }
        return _allEntities;
    }

    private WODisplayGroup _bulkActionDG = null;
    private NSMutableArray _entitiesForBulkAction;

    public BulkAction aBulkAction;
    public int bulkActionIndex;

    // --------------------------
    public WODisplayGroup bulkActionDG() {
        if (_bulkActionDG == null) {
            _bulkActionDG = (WODisplayGroup) valueForBinding(_BULK_ACTION_DG_KEY);
        }
        return _bulkActionDG;
    }

    /**
     * An NSMutableArray instance provided by the presentation or page object.  It is <em>set</em> by this
     * component with the entities currently selected for a bulk action whenever any of the methods that allow
     * editing of a bulk action are invoked.  If no <code>WOAssociation</code> (binding) is provided,
     * an exception will be thrown whenever any part of this class that calls <code>entitiesForBulkAction()</code>
     * will attempt to execute.
     * @return
     */
    public NSMutableArray entitiesForBulkAction() {
        if (_entitiesForBulkAction == null) {
            _entitiesForBulkAction = (NSMutableArray) valueForBinding(_ENTITIES_FOR_BULK_ACTION_KEY);
            if (_entitiesForBulkAction == null) {
                // Throws only when this method is first called, so a page that never edits or
                // creates a bulk action can leave the binding out.
                throw new RuntimeException(
                    "BulkActionSelector: 'entitiesForBulkAction' binding to an NSMutableArray is required if editing is allowed.");
            }
        }
        return _entitiesForBulkAction;
    }

    public boolean inEntityEditor() {
        // Returns true if this component is bound to a single entity being edited
        return (entityBeingEdited() != null);
    }

    public NSArray entitiesSelectedForBulkAction() {
        return _entitiesSelectedForBulkAction();
    }

    public String formSubmitActionMethodName = ""; // Default value

    public String messageEditBulkAction() {
        return "Edit " + label();
    }

    public String messageNewBulkAction() {
        return "New " + label();
    }

    public String messageRunBulkAction() {
        return "Run " + label() + " on " +
            ((inEntityEditor()) ? ("this item") : ("checked items"));
    }

    private NSMutableArray _bulkActions = null;
    public NSArray bulkActions() {
        // Sort bulk actions so that shared ones go first, then by name.
        if (_bulkActions == null) {
            // Sorting is done on a mutable clone, so the display group's own displayedObjects
            // order is left unchanged. Sorting isShared in descending order puts true before
            // false, and ties are then ordered by name without regard to case. The result is
            // cached until the next appendToResponse().
            _bulkActions = bulkActionDG().displayedObjects().mutableClone();

            NSArray sortOrderings =
                new NSArray(new EOSortOrdering[] {
                            new EOSortOrdering("isShared", EOSortOrdering.CompareDescending),
                            new EOSortOrdering("name", EOSortOrdering.CompareCaseInsensitiveAscending)});

            EOSortOrdering.sortArrayUsingKeyOrderArray(_bulkActions, sortOrderings);
        }
        return _bulkActions;
    }

    // Setting the form submit action
    public void setFormSubmitActionMethodName(String value) {
        _logger.debug("BulkActionSelector.setFormSubmitActionMethodName(): Setting submit action to " +
                          value);
        // Pushes the supplied value to the WOAssociation.
        setValueForBinding(value, _FORM_SUBMIT_ACTION_KEY);
    }
    public String aBulkActionDescription() {
        //  aBulkAction must be set in order for '-descriptionOfChanges' to work properly.
        String changes = aBulkAction.descriptionOfChanges(((Session) session()).aPreference(),
                                                          ((Session) session()).currentTech(),
                                                          ((Session) session()).translationDict());
        if (MDSUtils.isEmptyOrNullString(changes)) {
            // Text used when the selected bulk action describes no changes.
            changes = "\\n\\n[No changes]";
        }
        return changes;
    }

    // --------------------------
    // Actions
/**
 * Runs the selected bulk action on the checked items (or the entity being edited,
 * or all entities when the toggle-all checkbox was shift-clicked).
 */
    public WOComponent performBulkActionOnCheckedItems() {
        _logger.debug("BulkActionSelector.performBulkActionOnCheckedItems()...");

        BulkAction selectedBulkAction = (BulkAction) bulkActionDG().selectedObject();
        _logger.debug("  selectedBulkAction = " + selectedBulkAction);

        // Special case when editing a single entity:  Make sure selectedForBulkAction bit
        //  is (temporarily) set to true so that the subsequent processing works OK . . .
        if (inEntityEditor()) {
            entityBeingEdited().setSelectedForBulkAction(true);
        }

        BulkActionProgressComponent nextPage;
        nextPage = (BulkActionProgressComponent) pageWithName("BulkActionProgressComponent");
        // A completion listener is installed only when 'progressCompleteAction' is bound.
        // Otherwise the progress page keeps its own default.
        if (hasBinding(_PROGRESS_COMPLETE_ACTION_KEY)) {
            nextPage.setProgressCompleteListener(MDSSelector.selectorForBinding(this, _PROGRESS_COMPLETE_ACTION_KEY));
        }

        String shiftClickedToggleAll =
            context().request().stringFormValueForKey("ShiftClickedToggleAll");

        _logger.debug("shiftClickedToggleAll = " + shiftClickedToggleAll);

        // ec() can be null here, because a missing 'ec' binding is only logged.
        nextPage.setParentEditingContext(ec());

        // Only the exact form value "1" switches the target to allEntities(). A missing value or
        // any other value uses the checked items. When the 'allEntities' binding is absent,
        // allEntities() returns null, and that null is what gets passed on.
        NSArray targetEntities =
            ("1".equals(shiftClickedToggleAll)) ?
            allEntities() :
            _entitiesSelectedForBulkAction();
        return nextPage.nextPageForBulkAction(this,
                                              dialogMessageObject(),
                                              targetEntities,
                                              selectedBulkAction);
    }

    public WOComponent editSelectedBulkAction() {
        _logger.debug("BulkActionSelector.editSelectedBulkAction(): Editing selected " +
                          label() + " . . .");

        BulkAction selectedBulkAction = (BulkAction) bulkActionDG().selectedObject();

        // The "New" placeholder is always editable. An existing bulk action may be edited only by
        // an admin or by its creator, and eoEqualsEo compares the current tech with
        // bulkActionCreator().
        if (!(selectedBulkAction.isPlaceHolderForNewBulkAction()) &&
            !(((Session) session()).currentTech().isAdmin()) &&
            !(MDSUtils.eoEqualsEo(((Session) session()).currentTech(),
                                  selectedBulkAction.bulkActionCreator()))) {

            dialogMessageObject().displayErrorMessage("You cannot edit a " + label() + " you did not create.");
            return null;
          }
        if (selectedBulkAction.isPlaceHolderForNewBulkAction()) {
            System.out.println("\t\'New Bulk Action\' was selected.  Clearing selection...");
            // Leaves the display group with no selection instead of the placeholder.
            bulkActionDG().clearSelection();
        }

        // Select the entities being edited BEFORE entering the Bulk Action Editor . . .
        entitiesForBulkAction().setArray(_entitiesSelectedForBulkAction());

        return (WOComponent) valueForBinding(_SHOW_BULK_ACTION_EDITOR_KEY);
    }

    public WOComponent newBulkAction() {
        _logger.debug("BulkActionSelector.newBulkAction()...");

        _logger.debug("  displayedEntities.hashCode() = " + displayedEntities().hashCode() +
                          " displayedEntities.count() = " + displayedEntities().count());

        _logger.debug("  _entitiesSelectedForBulkAction().count = " +
                          _entitiesSelectedForBulkAction().count());

        bulkActionDG().clearSelection();

        _logger.debug("  (after bulkActionDG.clearSelection(): _entitiesSelectedForBulkAction().count = " +
                          _entitiesSelectedForBulkAction().count());

        _logger.debug("  _entitiesSelectedForBulkAction().count = " +
                          _entitiesSelectedForBulkAction().count());

        _logger.debug("BulkActionSelector.newBulkAction(): entitesForBulkAction = " +
                         entitiesForBulkAction().hashCode() + " count = " +
                         entitiesForBulkAction().count());

        // Make sure selectedForBulkAction bit is set BEFORE entering Bulk Action Editor . . .
        if (inEntityEditor()) {
            entityBeingEdited().setSelectedForBulkAction(true);
        }

        // Select the entities being edited BEFORE entering the Bulk Action Editor . . .
        entitiesForBulkAction().setArray(_entitiesSelectedForBulkAction());

        // Delegate showing the editor to the container via the
        // 'showBulkActionEditorAction' binding . . .
        return (WOComponent) valueForBinding(_SHOW_BULK_ACTION_EDITOR_KEY);
    }

    public WOComponent deleteSelectedBulkAction() {
        // Captured before deleteSelection(), because that call changes the display group's
        // selection.
        BulkAction selectedBulkAction = (BulkAction) bulkActionDG().selectedObject();

        // Unlike editing, there is no placeholder exception here. Only an admin or the creator of
        // the bulk action may delete it.
        if (!(((Session) session()).currentTech().isAdmin()) &&
            !(MDSUtils.eoEqualsEo(((Session) session()).currentTech(),
                                  selectedBulkAction.bulkActionCreator()))) {
            dialogMessageObject().displayErrorMessage("You cannot delete a " + label() + " you did not create.");
            return null;
          }

        // The object is removed from the display group, then deleted in ec() and saved. Only after
        // that are the selection cleared and the displayed objects refreshed. If saveChanges()
        // throws, the success message is never shown.
        WODisplayGroup bulkActionDG = bulkActionDG();
        bulkActionDG.deleteSelection();
        ec().deleteObject((EOEnterpriseObject) selectedBulkAction);
        ec().saveChanges();
        bulkActionDG.setSelectedObject(null);
        bulkActionDG.updateDisplayedObjects();

        dialogMessageObject().displayInfoMessage(label() + " was deleted successfully.");
        return null;
    }

    // -------- Private methods ----------------
    private NSArray _entitiesSelectedForBulkAction() {
        // Selection is read from each entity's mutable 'selectedForBulkAction' flag.
        NSMutableArray entitiesSelectedForBulkAction = new NSMutableArray();

        // In an entity editor, the entity being edited is returned whatever its
        // selectedForBulkAction flag says, and displayedEntities() is ignored. Otherwise the
        // result holds only the displayed targets whose flag is set, and it is empty when nothing
        // is displayed or nothing is checked.
        if (entityBeingEdited() != null) {
            entitiesSelectedForBulkAction.addObject(entityBeingEdited());
        } else {
            NSArray displayedEntities = displayedEntities();
            if (!MDSUtils.isEmptyOrNullArray(displayedEntities)) {
                entitiesSelectedForBulkAction = new NSMutableArray();

                for (Enumeration targetEnum =
                         displayedEntities.objectEnumerator();
                     targetEnum.hasMoreElements();) {
                    BulkActionTarget aBulkActionTarget =
                        (BulkActionTarget) targetEnum.nextElement();
                    if (aBulkActionTarget.selectedForBulkAction()) {
                        entitiesSelectedForBulkAction.addObject(aBulkActionTarget);
                    }
                }
            }
        }
        return entitiesSelectedForBulkAction;
    }

    private ClientBulkAction _dummyBulkActionCache = null;
    private ClientBulkAction _dummyBulkAction() {
        if (_dummyBulkActionCache == null) {
            _dummyBulkActionCache = new ClientBulkAction();

            _dummyBulkActionCache.setIsPlaceHolderForNewBulkAction(true);
            _dummyBulkActionCache.setName("New " + label() + "...");
        }
        return _dummyBulkActionCache;
    }

}
