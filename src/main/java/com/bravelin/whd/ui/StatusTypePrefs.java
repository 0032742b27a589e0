/*
 * Lets a subscriber edit their status types in a list, using DetailComponent's list display group,
 * editing context and list-building helpers. edit fetches the chosen row into the editing context
 * and opens the editor, and newStatusType adds a new StatusType at the end of the display order.
 * insert and save both require a name that no other status type of the subscriber uses. After a
 * successful insert, save or delete, the session's cached status-type arrays are cleared, the
 * subscriber's refresh flag is updated and the list is rebuilt. cancel reverts the context and
 * drops an unsaved new row from the list.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Preference;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Session;
import com.bravelin.whd.StatusType;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOObjectNotAvailableException;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class StatusTypePrefs extends DetailComponent {

    /** The logger */
    protected static Logger _logger = LoggerUtils.getLogger(StatusTypePrefs.class);

    /**
     * aStatusType is the row that edit acts on; aStatusTypeToEdit is the copy in ec() that the
     * editor and the save actions work with.
     */
    public StatusType aStatusTypeToEdit, aStatusType;

    public boolean showEditor;

    public Number aDisplayOrder;

    public boolean showReminderOption;

    public boolean showCountTimeOption;

    public NSMutableArray reopenStatusTypeList;

    public DialogMessage dialogMessage;

    public Preference aPreference;

    public StatusTypePrefs(WOContext context) {
        super(context);
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // The list is built only when it is empty, so it loads on the first render and again
        // whenever it has been emptied.
        if (MDSUtils.isEmptyOrNullArray(listDG.allObjects())) {
            buildList("StatusType", "StatusTypes", 1000);
        }

        // Render
        super.appendToResponse(aResponse, aContext);
    }

    /**
     * Rebuilt on every call from all listed types, keeping those that are not closed, cancelled or
     * resolved; the public field is reassigned to the same result.
     */
    public NSMutableArray reopenStatusTypeList() {
        reopenStatusTypeList = new NSMutableArray();
        Enumeration enumerator = listDG.allObjects().objectEnumerator();
        while (enumerator.hasMoreElements()) {
            StatusType statusType = (StatusType) enumerator.nextElement();
            if (!statusType.isClosedStatusType() && !statusType.isCancelledStatusType() && !statusType.isResolvedStatusType()) {
                reopenStatusTypeList.addObject(statusType);
            }
        }
        return reopenStatusTypeList;
    }

    public int colspan() {
        return 5;
    }

    public NSArray displayOrders() {
        // With 4 existing types this gives 1 to 4 while editing, and 1 to 5 while a new type is
        // being inserted.
        int count = statusTypeArray().count();

        // If we're inserting a new record,
        // then we need to consider
        // the record that's about to be saved.
        if (isNew()) {
            count++;
        }
        NSMutableArray displayOrders = new NSMutableArray();
        for (int i = 0; i < count; i++) {
            displayOrders.addObject(new Integer(i + 1));
        }
        return displayOrders;
    }

    public StatusType aStatusTypeToEdit() {
        return aStatusTypeToEdit;
    }

    public void setAStatusTypeToEdit(StatusType newAStatusTypeToEdit) {
        this.aStatusTypeToEdit = newAStatusTypeToEdit;
    }

    public WOComponent edit() {
        // Saves and checks all go through ec(), so the row is first brought into that context.
        setAStatusTypeToEdit((StatusType) MDSUtils.localInstanceOfObject(ec(), aStatusType));

        // Determine if the reminder option should be shown
        if (aStatusTypeToEdit.isClosedStatusType() || aStatusTypeToEdit.isCancelledStatusType()) {
            showReminderOption = false;
        }
        else {
            showReminderOption = true;
        }

        // Determine if the track time option shoudl be shown
        if (aStatusTypeToEdit.isClosedStatusType() || aStatusTypeToEdit.isCancelledStatusType()) {
            showCountTimeOption = false;
        }
        else {
            showCountTimeOption = true;
        }

        setShowEditor(true);
        setIsNew(false);
        return null;
    }

    public WOComponent insert() {
        // Make sure the name was given
        if (aStatusTypeToEdit.statusTypeName() == null) {
            dialogMessage.displayErrorMessage("You must give the Status Type a name.");
            return null;
        }

        // Make sure another status type with this name doesn't exist
        NSMutableDictionary stBindings = new NSMutableDictionary();
        // The name lookup is scoped to the session subscriber's id through the
        // "StatusTypeWithName" fetch specification.
        stBindings.setObjectForKey(((Session) session()).subscriber().id(), "subscriberId");
        stBindings.setObjectForKey(aStatusTypeToEdit.statusTypeName(), "statusTypeName");
        try {
            StatusType type = (StatusType) MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(ec(), "StatusType", "StatusTypeWithName",
                    stBindings);
            // A match with the same id is this record itself and passes; an
            // EOObjectNotAvailableException means no match and also passes.
            if (!type.statusTypeId().equals(aStatusTypeToEdit.statusTypeId())) {
                dialogMessage.displayErrorMessage("Another Status Type already has this name.");
                return null;
            }

        }
        catch (EOObjectNotAvailableException eooe) {
            // no type by this name was found
            // so let's continue
        }

        try {
            ec().saveChanges();
            // After the insert is saved, the object is refreshed from the store.
            ec().refreshObject(aStatusTypeToEdit);
        }
        catch (Exception ex) {
            _logger.error("Problem inserting new Status Type: " + ex, ex);
            dialogMessage.displayErrorMessage("Problem inserting new Status Type: " + ex);
            return null;
        }
        ((Session) session())._statusTypeArray = null;
        ((Session) session())._listFilterStatusTypesArray = null;
        // The session caches are nulled just above, and then the refresh flag is updated, so other
        // views pick up the changed list of status types.
        RefreshFlagHandler.updateRefreshFlagForSubscriberId(subscriber().id(), false);
        dialogMessage.displayInfoMessage("The Status Type was added successfully.");
        setShowEditor(false);
        buildList("StatusType", "StatusTypes", 1000);
        return null;
    }

    public WOComponent newStatusType() {
        // Reverting first drops any pending edits, so a later save commits only the new type and
        // its settings.
        ec().revert();
        StatusType newType = new StatusType();
        ec().insertObject(newType);
        newType.setSubscriber(((Session) session()).subscriber());
        // With 3 existing types, the new one gets display order 4 and is inserted at index 3, the
        // end of the list.
        int maxDisplayOrder = statusTypeArray().count();
        newType.setDisplayOrder(new Integer(maxDisplayOrder + 1));
        listDG.insertObjectAtIndex(newType, maxDisplayOrder);
        listDG.setSelectedObject(newType);
        setAStatusTypeToEdit(newType);

        showReminderOption = true;
        showCountTimeOption = true;
        setShowEditor(true);
        setIsNew(true);

        return null;
    }

    /**
     * Saves whatever is pending in ec(), with no name check, no cache clearing and no list
     * rebuild.
     */
    public WOComponent savePrefs() {
        try {
            ec().saveChanges();
        }
        catch (Exception ex) {
            dialogMessage.displayErrorMessage("Problem saving the preferences: " + ex);
            return null;
        }
        dialogMessage.displayInfoMessage("Preferences saved successfully");
        return null;
    }

    public WOComponent save() {
        // Make sure the name was given
        if (aStatusTypeToEdit.statusTypeName() == null) {
            dialogMessage.displayErrorMessage("You must give the Status Type a name.");
            return null;
        }

        // Make sure another status type with this name doesn't exist
        NSMutableDictionary stBindings = new NSMutableDictionary();
        stBindings.setObjectForKey(((Session) session()).subscriber().id(), "subscriberId");
        stBindings.setObjectForKey(aStatusTypeToEdit.statusTypeName(), "statusTypeName");
        try {
            StatusType type = (StatusType) MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(ec(), "StatusType", "StatusTypeWithName",
                    stBindings);
            // The same uniqueness rule as in insert: a match with the same id is the record being
            // edited and passes.
            if (!type.statusTypeId().equals(aStatusTypeToEdit.statusTypeId())) {
                dialogMessage.displayErrorMessage("Another Status Type already has this name.");
                return null;
            }

        }
        catch (EOObjectNotAvailableException eooe) {
            // no type by this name was found
            // so let's continue
        }

        try {
            ec().saveChanges();
        }
        catch (Exception ex) {
            _logger.error("Problem saving the Status Type: " + ex, ex);
            dialogMessage.displayErrorMessage("Problem saving the Status Type: " + ex);
            return null;
        }
        ((Session) session())._statusTypeArray = null;
        ((Session) session())._listFilterStatusTypesArray = null;
        RefreshFlagHandler.updateRefreshFlagForSubscriberId(subscriber().id(), false);
        dialogMessage.displayInfoMessage("The Status Type was saved successfully.");
        setShowEditor(false);
        buildList("StatusType", "StatusTypes", 1000);
        return null;
    }

    public boolean showEditor() {
        return showEditor;
    }

    public void setShowEditor(boolean newShowEditor) {
        showEditor = newShowEditor;
    }

    public WOComponent delete() {
        try {
            // A soft delete: the deleted flag is set to 1 and saved, and the row is not removed.
            aStatusTypeToEdit.setDeleted(new Integer(1));
            ec().saveChanges();
        }
        catch (Exception ex) {
            _logger.error("Problem deleing the Status Type: " + ex, ex);
            dialogMessage.displayErrorMessage("Problem deleting the Status Type: " + ex);
            return null;
        }
        dialogMessage.displayInfoMessage("The Status Type was deleted successfully.");
        setShowEditor(false);
        ((Session) session())._statusTypeArray = null;
        ((Session) session())._listFilterStatusTypesArray = null;
        RefreshFlagHandler.updateRefreshFlagForSubscriberId(subscriber().id(), false);
        buildList("StatusType", "StatusTypes", 1000);
        return null;
    }

    public WOComponent cancel() {
        // A new type was already inserted into the list by newStatusType, so it is taken out of
        // the list before the revert discards it.
        if (aStatusTypeToEdit.isNew()) {
            listDG.deleteSelection();
        }
        ec().revert();
        setShowEditor(false);
        return null;
    }
}
