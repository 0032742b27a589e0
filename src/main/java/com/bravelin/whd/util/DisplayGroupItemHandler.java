package com.bravelin.whd.util;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.MultiECLockManager;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOObjectStore;
import com.webobjects.foundation.NSArray;

import org.apache.log4j.Logger;

/**
 * Handles most of the tedium of maintaining editable records in a WODisplayGroup, including:
 * <ul>
 * <li>integration with the DisplayGroup
 * <li>providing next/prev capability
 * <li>providing edit mode for view and edit
 * <li>providing edit buttons
 * <li>performing edits on the appropriate editing context
 * </ul>
 * It is assumed the editing context is either the context used by the DisplayGroup, or one of its children.
 *
 * Bindings:
 * <ul>
 * <li>listDG :: The WODisplayGroup containing records for this DisplayGroupItemHandler
 * <li>editMode :: The mode of operation for this editor.  In Edit mode, the values of the selectedObject() can be edited.
 * <li>ec (optional) :: If supplied, the EOEditingContext the handler should use for editing records.
 *					If not supplied, the session's default editing context is used.
 * <li>dialogMessageObject :: A DialogMessage object. If supplied the handler will set the value of messageObject
 *					so you can display an appropriate message after saving.
 * <li>saveAction :: If supplied, an action to take if a save succeeds.
 * <li>cancelAction :: If supplied, an action to take if a change is canceled.
 * <li>deleteAction :: If supplied, an action to take if a deletion succeeds.
 * </ul>
 *
 * Functions:
 * <ul>
 * <li>ec() :: Returns the context used by this object
 * <li>editMode() :: Returns 'true' if edit mode is active
 * <li>setEditMode() :: Sets the edit mode
 * <li>selectedObject() :: The currently selected object
 * <li>notEditMode() :: Whether edit mode is NOT active
 * <li>setNotEditMode() :: Sets not edit mode (ie NOT editMode)
 * <li>save() :: Save changes to the object
 * <li>cancel() :: Cancel changes to the object
 * <li>delete() :: Delete the selected object
 * <li>nextItem() :: Go to next item, discarding any changes
 * <li>prevItem() :: Go to prev item, discarding any changes
 * </ul>
 *
 */

public class DisplayGroupItemHandler {

    private WOComponent _component;
    /**
     * When true, ec() wraps the bound context in a child context, and clearCaches drops that child
     * so a new one is made on next access.
     */
    private boolean _nestedEditingContext;

    // Callback actions
    private static final String _SAVE_CALLBACK_ACTION_KEY		= "saveAction";
    private static final String _CANCEL_CALLBACK_ACTION_KEY		= "cancelAction";
    private static final String _DELETE_CALLBACK_ACTION_KEY		= "deleteAction";

    // Bindings
    private static final String _LIST_DG_KEY					= "listDG";
    private static final String _EC_KEY							= "ec";
    private static final String _DIALOG_MESSAGE_OBJECT_KEY		= "dialogMessageObject";
    private static final String _EDIT_MODE_KEY					= "editMode";


    /**
     * While true, save() commits only the handler's context. With a nested context, a child save
     * pushes changes into its parent, not to the database.
     */
    private boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;	// When false, save() also saves the parent editing contexts

    protected static Logger _logger = LoggerUtils.getLogger( DisplayGroupItemHandler.class );

    private EOEditingContext _ecCache					= null;
    DialogMessage _dialogMessageObjectCache				= null;
    private WODisplayGroup _listDG						= null;
    private Boolean _editMode;
    private Object _selectedObject;
    private NSArray _localInstances;

    private DeletionProvider _deletionProvider;

    // Interface for providing deletion
    public interface DeletionProvider {
        public void deleteObject( Object objectToDelete );
    }

    public DisplayGroupItemHandler( WOComponent component, DeletionProvider deletionProvider, boolean nestedEditingContext, boolean saveChangesToCurrentEcOnly ) {
        _component					= component;
        _deletionProvider			= deletionProvider;
        _nestedEditingContext		= nestedEditingContext;
        _SAVE_CHANGES_TO_CURRENT_EC_ONLY	= saveChangesToCurrentEcOnly;
    }

    /**
     *	Clear values that might be sensitive to editing context changes
     */
    public void clearCaches() {
        // Each cleared value is read again from its binding on next access.
        _selectedObject = null;
        _localInstances	= null;
        _listDG			= null;
        _editMode		= null;
        _dialogMessageObjectCache = null;
        // A bound or session context is kept; only the handler's own nested context is discarded.
        if( _nestedEditingContext ) {
            _ecCache = null;
        }
    }

    public EOEditingContext ec() {
        if( _ecCache == null ) {
            _ecCache = (EOEditingContext) _component.valueForBinding( _EC_KEY );
            if( _ecCache == null ) {
                _logger.debug( "LdapConnectionEditor: No 'ec' binding provided; using session-default editing context." );
                _ecCache = _component.session().defaultEditingContext();
            }

            // Create a nested editing context that "should" resolve any conflicts
            if( _nestedEditingContext ) {
                // The session must implement MultiECLockManager.Session, or this cast throws.
                _ecCache = new MDSConflictResolvingEditingContext( _ecCache );
                ((MultiECLockManager.Session) _component.session()).ecLockManager().registerEditingContext( _ecCache );
            }
        }

        return _ecCache;
    }

    public DialogMessage dialogMessageObject() {
        if( _dialogMessageObjectCache == null ) {
            // Without a binding, a private DialogMessage is used, so messages set by save() and
            // delete() are not visible to the parent.
            _dialogMessageObjectCache = (DialogMessage) _component.valueForBinding( _DIALOG_MESSAGE_OBJECT_KEY );
            if( _dialogMessageObjectCache == null ) {
                _dialogMessageObjectCache = new DialogMessage();
            }
        }

        return _dialogMessageObjectCache;
    }

    public WODisplayGroup listDG() {
        if( _listDG == null ) {
            _listDG = (WODisplayGroup) _component.valueForBinding( _LIST_DG_KEY );
        }

        return _listDG;
    }

    public Boolean editMode() {
        if( _editMode == null ) {
            // State
            if( _component.hasBinding( _EDIT_MODE_KEY ) ) {
                _editMode = (Boolean) _component.valueForBinding( _EDIT_MODE_KEY );
            }
            if( _editMode == null ) {
                _editMode = Boolean.TRUE;
            }
        }

        return _editMode;
    }

    // Setter for editMode
    public void setEditMode( Boolean value ) {
        // Attempt to reset binding if possible
        setEditModeIfPossible( value.booleanValue() );
    }

    public void setEditModeIfPossible( boolean value ) {
        // If the binding cannot be set, the call is ignored and the cached mode stays as it was.
        if( _component.canSetValueForBinding( _EDIT_MODE_KEY ) ) {
            _editMode = new Boolean( value );
            _component.setValueForBinding( _editMode, _EDIT_MODE_KEY );
        }
    }

    /**
     *	Returns the selected object this handler is working on.
     *	If no object is selected, selectNext() is invoked.
     */
    public Object selectedObject() {
        // Falls back to the first object, and throws if the display group is empty. Enterprise
        // objects are moved into ec() so edits go to the handler's context.
        if( _selectedObject == null ) {
            _selectedObject = listDG().selectedObject();
            // If there isn't one, select the first one
            if( _selectedObject == null ) {
                _selectedObject = listDG().selectNext();
                if( _selectedObject == null ) {
                    throw new RuntimeException( "INTERNAL ERROR: DisplayGroupItemHandler: No objects in display group." );
                }
            }

            if( _selectedObject instanceof EOEnterpriseObject ) {
                _selectedObject = MDSUtils.localInstanceOfObject( ec(), (EOEnterpriseObject) _selectedObject );
            }
        }

        return _selectedObject;
    }

    /**
     *	Returns the local instances of the objects in the listDG, to make selection easier.
     */
    private NSArray localInstancesOfDG() {
        if( _localInstances == null ) {
            _localInstances = EOUtilities.localInstancesOfObjects( ec(), listDG().allObjects() );
        }

        return _localInstances;
    }

    public Boolean notEditMode() {
        return new Boolean( !Boolean.TRUE.equals( editMode() ) );
    }

    public void setNotEditMode( Boolean value ) {
        // A null value counts as not TRUE, so it turns edit mode on.
        setEditModeIfPossible( !Boolean.TRUE.equals( value ) );
    }

    // Methods
    public WOComponent save() {
        WOComponent nextPage = null;
        String msg = "";

        try {
            ec().saveChanges();

            if( !_SAVE_CHANGES_TO_CURRENT_EC_ONLY ) {
                // Also save any parent changes as well, if we can.
                EOEditingContext ec = ec();
                EOObjectStore parentObjectStore;
                // Walks up the parent chain, saving each editing context until the parent store is
                // no longer an editing context.
                while( ( parentObjectStore = ec.parentObjectStore() ) instanceof EOEditingContext ) {
                    ec = (EOEditingContext) parentObjectStore;
                    ec.saveChanges();
                }
            }

            // Turn off edit mode
            setEditModeIfPossible( false );

            // Refresh the displayed objects
            listDG().updateDisplayedObjects();

            msg = "Changes have been saved.";
        } catch( Exception e ) {
            msg = new StringBuffer().
            append( "An error occurred while attempting to save changes: " ).
            append( MDSUtils.beautifiedMessageForThrowable( e ) ).toString();
            _logger.error( "LdapConnectionEditor: " + msg, e );

            // Need to call revert to ensure we aren't stuck in the purgatory called a dirty EC!
            try {
                // Revert discards every unsaved change in the context, including the user's edits.
                ec().revert();
            } catch( Exception e2 ) {
                _logger.error( new StringBuffer().
                        append( "LdapConnectionEditor: An error occurred while attempting to revert editing context after save failure: " ).
                        append( MDSUtils.beautifiedMessageForThrowable( e2 ) ).toString(), e2 );
            }
        }

        dialogMessageObject().displayInfoMessage( msg );

        // The save callback runs whether or not the save succeeded.
        if( _component.hasBinding( _SAVE_CALLBACK_ACTION_KEY ) ) {
            nextPage = (WOComponent) _component.valueForBinding( _SAVE_CALLBACK_ACTION_KEY );
        }

        return nextPage;
    }

    public WOComponent cancel() {
        WOComponent nextPage = null;

        // Reverts all pending changes in the context, not only those on the selected object.
        ec().revert();

        // Turn off edit mode
        setEditModeIfPossible( false );

        if( _component.hasBinding( _CANCEL_CALLBACK_ACTION_KEY ) ) {
            nextPage = (WOComponent) _component.valueForBinding( _CANCEL_CALLBACK_ACTION_KEY );
        }

        return nextPage;
    }

    /**
     *	Cancels as cancel() does; a new object, which the revert discards, also leaves the listDG.
     */
    public WOComponent cancel( boolean isNew ) {
        if( isNew ) {
            listDG().setObjectArray( MDSUtils.eoArrayByRemovingEo( listDG().allObjects(), (EOEnterpriseObject) selectedObject() ) );
        }
        return cancel();
    }

    public WOComponent delete() {
        WOComponent nextPage = null;
        // May auto-select the first object, or throw if the list is empty.
        Object selectedObject = selectedObject();
        boolean succeeded = false;

        try {
            _deletionProvider.deleteObject( selectedObject );
            // The deletion provider's change is committed only by this save. On failure, the list
            // and edit mode are left unchanged.
            ec().saveChanges();
            succeeded = true;

            // Turn off edit mode
            setEditModeIfPossible( false );
        } catch( Exception e ) {
            _logger.error( new StringBuffer().append( "Error while deleting object: " ).append( e ).toString(), e );
            dialogMessageObject().displayErrorMessage( MDSUtils.beautifiedMessageForThrowable( e ) );
            ec().revert();
        }

        if( succeeded ) {
            // Remove object from listDG
            listDG().setObjectArray( MDSUtils.eoArrayByRemovingEo( listDG().allObjects(), (EOEnterpriseObject) selectedObject ) );
            _selectedObject = null;

            if( _component.hasBinding( _DELETE_CALLBACK_ACTION_KEY ) ) {
                nextPage = (WOComponent) _component.valueForBinding( _DELETE_CALLBACK_ACTION_KEY );
            }
        }

        return nextPage;
    }

    public WOComponent nextItem() {
        // Unsaved edits are discarded before moving. Clearing _selectedObject makes the next
        // selectedObject() read the new selection and move it into ec().
        ec().revert();
        listDG().selectNext();

        // Turn off edit mode
        setEditModeIfPossible( false );
        _selectedObject = null;

        return null;
    }

    public WOComponent prevItem() {
        ec().revert();
        listDG().selectPrevious();

        // Turn off edit mode
        setEditModeIfPossible( false );
        _selectedObject = null;

        return null;
    }
}
