/*
 * Base WebObjects component for detail and edit panels. It reads its editing context, dialog
 * message object, display group and parent action names from the parent's bindings on first use
 * and caches them. appendToResponse clears most of those caches, so each request reads them again.
 * Cancel, save, delete and navigation work by reverting or saving ec() and handing an action name
 * to the parent through performParentAction. Message fields are set by appendMessage or
 * displayMessage, lookup lists come from the Session, and the add*Qualifier helpers add to
 * qualifierArray, which must already hold a mutable array.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.MessageDisplayer;
import com.bravelin.util.MultiECLockManager;
import com.bravelin.whd.Client;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOOrQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class DetailComponent
    extends WOComponent
    implements MessageDisplayer
{

    /**
     * One logger shared by this class and every subclass, since it is static.
     */
    protected static Logger _logger = LoggerUtils.getLogger(DetailComponent.class);

    /********************************************************
     * Models the dialog display message (message text, message type, and
     * whether or not to show an OK button, etc.
     */

    public boolean       isNew;
    public String        message;
    private boolean       isAdmin;
    public int           messageType;
    public boolean       showMessage;
    public boolean       showButton;
    public boolean       editMode;
    public boolean       globalAdmin;
    public String        showList;
    public String        hideDetail;
    public String        saveAction;
    public String        insertAction;
    public String        cancelAction;
    public String        deleteAction;

    /**
     * Filled by the buildList overloads and ordered by sort; the batch size limits how many rows
     * the list shows per page.
     */
    public WODisplayGroup  listDG          = new WODisplayGroup();
    public Tech            currentUser     = (((Session)session()).currentTech());
    public Tech            currentTech     = currentUser;
    public Client          currentClient   = (((Session)session()).currentClient());
    public ListPanel       listPanel;

    public boolean         tab1;
    public boolean         tab2;
    public boolean         tab3;
    public boolean         tab4;
    public boolean         tab5;
    public boolean         tab6;
    public boolean         tab7;
    public boolean         tab8;
    public boolean         tab9;
    public boolean         tab10;

    public boolean         hasWarning;
    public boolean         hasError;

    public WODisplayGroup  detailItemDG;
    public boolean         defaultAction;

    /**
     * None of the add*Qualifier methods create this array; they call addObject on it directly, so
     * a caller must assign a mutable array before the first of them.
     */
    public NSMutableArray    qualifierArray;
    public NSMutableDictionary bindings = new NSMutableDictionary();

    /**
     * Binding names read by the lazy accessors below; each must match the binding name the parent
     * uses when it embeds this component.
     */
    protected static final   String _EC_KEY                    = "ec";
    protected static final   String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
    protected static final   String _DETAIL_ITEM_DG_KEY        = "detailItemDG";
    protected static final   String _HIDE_DETAIL_KEY           = "hideDetail";
    protected static final   String _SAVE_ACTION_KEY           = "saveAction";
    protected static final   String _CANCEL_ACTION_KEY         = "cancelAction";
    protected static final   String _DELETE_ACTION_KEY         = "deleteAction";
    protected static final   String _EDIT_MODE_KEY             = "editMode";

    public String          selectedTabName;
    public int             selectedTabIndex;

    // Cached bindings
    // See synchronizesVariablesWithBindings()

    private EOEditingContext _ecCache;
    /**
     * A null value in these cache fields means the binding has not been read yet in the current
     * request.
     */
    DialogMessage             _dialogMessageObjectCache;

    private WODisplayGroup _detailItemDG;

    private String _hideDetail;
    private String _saveAction;
    private String _cancelAction;
    private String _deleteAction;

    /**
     * All caches start as null, so the first accessor call in the first request reads the binding.
     */
    public DetailComponent(WOContext aContext)
    {
        super(aContext);
        _ecCache = null;
        _dialogMessageObjectCache = null;
        _detailItemDG = null;
        _hideDetail = null;
        _saveAction = null;
        _cancelAction = null;
        _deleteAction = null;
    }

    // Clear the cached bindings so they are read again on the next request.

    public void appendToResponse(WOResponse aResponse,
                                 WOContext aContext)
    {
        // The editing context is kept across requests only when a nested context is in use,
        // because ec() builds a new child context each time the cache is empty, and dropping it
        // would drop that child's edits.
        if ( ! usingNestedEditingContext() )
        {
            _ecCache = null;
        }

        // The remaining caches are cleared after each response, so a change the parent makes
        // between requests is picked up on the next read.
        _detailItemDG = null;
        _saveAction = null;
        _cancelAction = null;
        _deleteAction = null;
        _hideDetail = null;

        super.appendToResponse(aResponse, aContext);
    }

    /**
     * Hook that returns false here; a subclass that returns true makes ec() wrap the bound context
     * in a child context and keep it across requests.
     */
    protected boolean usingNestedEditingContext()
    {
        return false;
    }

    /**
     * Resolves the context in order: the "ec" binding, then the session's default context, then,
     * when nested mode is on, a child of whichever was found. That child is registered with the
     * session's lock manager, so the session must implement MultiECLockManager.Session.
     */
    public EOEditingContext ec()
    {
        if (_ecCache == null)
        {
            _ecCache = (EOEditingContext)valueForBinding(_EC_KEY);

            if(_ecCache == null)
            {
                _logger.debug("DetailComponent: No 'ec' binding provided; using " +
                            "session-default editing context.");
                _ecCache = session().defaultEditingContext();
            }

            if (usingNestedEditingContext())
            {
                _ecCache = new MDSConflictResolvingEditingContext(_ecCache,
                                                                  "nested from ["
                                                                  + _ecCache.toString()
                                                                  + "]");
                ((MultiECLockManager.Session)session()).ecLockManager().registerEditingContext(_ecCache);
            }

        }

        return _ecCache;
    }

    /**
     * Present so a two-way "ec" binding can push a value without failing; the value is ignored
     * because ec() reads the binding itself.
     */
    public void setEc( EOEditingContext dummy )
    {
        // No-op; the editing context is taken from the binding.
    }

    /**
     * When the parent binds no message object, a new DialogMessage is created and kept. Messages
     * put on it are then local to this component. This cache is not cleared in appendToResponse,
     * so the same object lasts across requests.
     */
    public DialogMessage dialogMessageObject()
    {
        if ( _dialogMessageObjectCache == null )
        {
            _dialogMessageObjectCache = (DialogMessage)valueForBinding( _DIALOG_MESSAGE_OBJECT_KEY );

            if ( _dialogMessageObjectCache == null )
            {
                _dialogMessageObjectCache = new DialogMessage();
            }
        }

        return _dialogMessageObjectCache;
    }

    /**
     * Returns null when the parent binds no display group, so nextItem and previousItem need this
     * binding.
     */
    public WODisplayGroup detailItemDG()
    {
        if ( _detailItemDG == null )
        {
            _detailItemDG = (WODisplayGroup)valueForBinding( _DETAIL_ITEM_DG_KEY );
        }

        return _detailItemDG;
    }

    /**
     * A binding that resolves to null is never cached, so it is read again on each call.
     */
    public String hideDetail()
    {
        if ( _hideDetail == null )
        {
            _hideDetail = (String)valueForBinding( _HIDE_DETAIL_KEY );
        }

        return _hideDetail;
    }

    public String saveAction()
    {
        if ( _saveAction == null )
        {
            _saveAction = (String)valueForBinding( _SAVE_ACTION_KEY );
        }

        return _saveAction;
    }

    public String cancelAction()
    {
        if ( _cancelAction == null )
        {
            _cancelAction = (String)valueForBinding( _CANCEL_ACTION_KEY );
        }

        return _cancelAction;
    }

    public String deleteAction()
    {
        if ( _deleteAction == null )
        {
            _deleteAction = (String)valueForBinding( _DELETE_ACTION_KEY );
        }

        return _deleteAction;
    }

    /**
     * Returning null from an action keeps the current page, so the same detail view shows the
     * newly selected item.
     */
    public WOComponent nextItem()
    {
        detailItemDG().selectNext();
        return null;
    }

    public WOComponent previousItem()
    {
        detailItemDG().selectPrevious();
        return null;
    }

    /**
     * Reverting before the parent hides the detail means the parent sees the objects without the
     * discarded edits.
     */
    public WOComponent cancel()
    {
        ec().revert();
        performParentAction( hideDetail() );

        return null;
    }

    /**
     * Clears all ten tab flags and hides the message; the caller then sets the one tab to show.
     */
    public void resetTabs ()
    {
        showMessage = false;
        tab10 = false;
        tab9  = false;
        tab8  = false;
        tab7  = false;
        tab6  = false;
        tab5  = false;
        tab4  = false;
        tab3  = false;
        tab2  = false;
        tab1  = false;
    }

    public boolean isNew ()
    {
        return isNew;
    }

    /**
     * Setting isNew to false leaves editMode unchanged, so it does not leave edit mode.
     */
    public void setIsNew (boolean newIsNew)
    {
        isNew = newIsNew;

        if ( isNew )
        {
            // When adding a new item, you're already in edit mode
            editMode = true;
        }
    }

    public String message()
    {
        return this.message;
    }

    public void setMessage(String newMessage)
    {
        this.message = newMessage;
    }

    /**
     * Returns the session's current tech as an instance in this
     * component's editing context.
     **/
    public Tech currentTech( )
    {
        // Each call fetches a local instance of the session's tech in ec(), so it can be related
        // to objects in that context without mixing editing contexts.
        return (Tech)EOUtilities.localInstanceOfObject( ec(),
                                                        ((Session)session()).currentTech() );
    }

    /**
     * Reads the flag from currentTech() on each call; the isAdmin field is not used here.
     */
    public boolean isAdmin( )
    {
        return currentTech().isAdmin();
    }

    public int messageType()
    {
        return this.messageType;
    }

    public void setMessageType(int newMessageType)
    {
        this.messageType = newMessageType;
    }

    public boolean showMessage()
    {
        return this.showMessage;
    }

    public void setShowMessage(boolean newShowMessage)
    {
        this.showMessage = newShowMessage;
    }

    public boolean showButton()
    {
        return this.showButton;
    }

    public void setShowButton (boolean newShowButton)
    {
        this.showButton = newShowButton;
    }

    public boolean editMode()
    {
        return this.editMode;
    }

    public void setEditMode(boolean newEditMode)
    {
        this.editMode = newEditMode;
    }

    /**
     * Only switches into edit mode, never out. It also writes TRUE to the parent's "editMode"
     * binding so the parent shows the same state.
     */
    public WOComponent toggleMode()
    {
        if (this.editMode)
        {
            return null;
        }
        else
        {
            setEditMode (true);
            this.setValueForBinding(Boolean.TRUE, "editMode");
            return null;
        }
    }

    /**
     * Resets to an empty message at type 1, the level dialogType reports when neither warning nor
     * error is set.
     */
    public void clearMessage()
    {
        showMessage = false;
        message = "";
        messageType = 1;
    }

    /**
     * Each call adds a space and the new text, and the type keeps the highest value seen. Example:
     * with messageType 1, appending type 3 then type 2 leaves 3. Starting from null or an empty
     * message, "Saved" becomes " Saved" with a leading space.
     */
    public void appendMessage(String message, int type, boolean showButton)
    {
        if (this.message == null)
            this.message = "";

        setMessage(this.message + " " + message);

        setMessageType( Math.max(messageType, type) );

        setShowButton(showButton);
        showMessage = true;
    }

    /**
     * Unlike appendMessage, this replaces the text and sets the type directly, even to a lower
     * value.
     */
    public void displayMessage(String message, int type, boolean showButton)
    {
        this.setShowMessage(true);
        this.setMessage(message);
        this.setMessageType(type);
        this.setShowButton(showButton);
    }

    /**
     * Writes the message to the parent's bindings instead of this component's fields, so the
     * parent's own message display shows it.
     */
    public void setDisplayMessageBindings(String message, int type, boolean showButton)
    {
        this.setValueForBinding(new Boolean(true), "showMessage");
        this.setValueForBinding(message, "message");
        this.setValueForBinding(new Integer(type), "messageType");
        this.setValueForBinding(new Boolean(showButton),"showButton");
    }

    public boolean globalAdmin()
    {
        return this.globalAdmin;
    }

    public void setGlobalAdmin(boolean newGlobalAdmin)
    {
        this.globalAdmin = newGlobalAdmin;
    }

    public String showList()
    {
        return this.showList;
    }

    public void setShowList(String newShowList)
    {
        this.showList = newShowList;
    }

    /**
     * Hides the message and leaves edit mode before asking the parent to run the action named by
     * the hideDetail field.
     */
    public WOComponent dialogAction()
    {
        this.setShowMessage(false);
        this.setEditMode(false);
        performParentAction(this.hideDetail);
        return null;
    }

    public WOComponent parentInsert()
    {
        performParentAction(this.insertAction);
        return null;
    }

    /**
     * Reverts first, like cancel, but then runs the parent's bound cancelAction instead of its
     * hideDetail action.
     */
    public WOComponent parentCancel()
    {
        ec().revert();

        performParentAction( cancelAction() );
        return null;
    }

    /**
     * Saves the edits in ec(). Subclasses override this to check their values first.
     */
    public WOComponent save()
    {
        // If saveChanges throws, the exception propagates and the info message is not shown.
        ec().saveChanges();
        dialogMessageObject().displayInfoMessage("Changes were saved.");
        return null;
    }

    /**
     * Delegates the whole save to the parent's bound saveAction; this component's save() is not
     * called here.
     */
    public WOComponent parentSave()
    {
        performParentAction( saveAction() );

        return null;
    }

    public WOComponent parentDelete ()
    {
        performParentAction( deleteAction() );

        return null;
    }

    /**
     * The fixed names "nextItem" and "previousItem" resolve to methods on the parent, for example
     * the nextItem of a parent that is itself a DetailComponent.
     */
    public WOComponent parentNext ()
    {
        performParentAction( "nextItem" );

        return null;
    }

    public WOComponent parentPrevious ()
    {
        performParentAction( "previousItem" );

        return null;
    }

    /**
     * These lookup-list accessors pass straight through to the Session. modelArray maps to
     * modelByManufacturerArray, and problemTypeArray maps to the list for the current tech.
     */
    public NSArray techArray()
    {
        return ((Session)session()).techArray();
    }

    public NSArray locationArray()
    {
        return ((Session)session()).locationArray();
    }

    public NSArray locationGroupArray()
    {
        return ((Session)session()).locationGroupArray();
    }

    public NSArray techGroupArray()
    {
        return ((Session)session()).techGroupArray();
    }

    public NSArray departmentGroupArray()
    {
        return ((Session)session()).departmentGroupArray();
    }

    public NSArray taxRateArray()
    {
        return ((Session)session()).taxRateArray();
    }

    public NSArray modelArray()
    {
        return ((Session)session()).modelByManufacturerArray();
    }

    public NSArray manufacturerArray()
    {
        return ((Session)session()).manufacturerArray();
    }

    public NSArray departmentArray()
    {
        return ((Session)session()).departmentArray();
    }

    public NSArray assetTypeArray()
    {
        return ((Session)session()).assetTypeArray();
    }

    public NSArray warrantyTypeArray()
    {
        return ((Session)session()).warrantyTypeArray();
    }

    public NSArray assetStatusArray()
    {
        return ((Session)session()).assetStatusArray();
    }

    public NSArray leaseTypeArray()
    {
        return ((Session)session()).leaseTypeArray();
    }

    public NSArray vendorArray()
    {
        return ((Session)session()).vendorArray();
    }

    public NSArray statusTypeArray()
    {
        return ((Session)session()).statusTypeArray();
    }

    public NSArray priorityTypeArray()
    {
        return ((Session)session()).priorityTypeArray();
    }

    public NSArray problemTypeArray()
    {
        return ((Session)session()).problemTypeArrayForCurrentTech();
    }

    public NSArray allProblemTypesArray()
    {
        return ((Session)session()).allProblemTypeArray();
    }

    public NSArray billingRateArray()
    {
        return ((Session)session()).billingRateArray();
    }

    public NSArray billingTermArray()
    {
        return ((Session)session()).billingTermArray();
    }

    public NSArray activeStatusTypes()
    {
        return ((Session)session()).activeStatusTypes();
    }

    public NSArray ldapConnectionArray ()
    {
        return ((Session) session()).ldapConnectionArray();
    }

    /**
     * Builds a new dictionary on each call with the key "subscriberId" and the current
     * subscriber's id. NSDictionary takes the value first and the key second. This is the binding
     * set buildList passes to the fetch specification.
     */
    public NSDictionary bindings()
    {
        return new NSDictionary( ((Session)session()).subscriber().id(),
                                 "subscriberId");
    }

    /**
    *  Fills the list display group with the given objects.
    **/
    public void buildList(NSArray objects, int batchSize)
    {
        listDG.setObjectArray(objects);
        listDG.setNumberOfObjectsPerBatch(batchSize);
    }

    /**
     * Fetches into ec() with the named fetch specification on the given entity, limited to the
     * current subscriber through bindings().
     */
    public void buildList(String entity, String fetchspec, int batchSize)
    {
        listDG.setObjectArray(MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec(), entity, fetchspec, bindings()));
        listDG.setNumberOfObjectsPerBatch(batchSize);
    }

    /**
     * With a null key the orderings become empty, which clears any earlier sort.
     * updateDisplayedObjects applies the new orderings at once.
     */
    public void sort(WODisplayGroup aDisplayGroup, String key1)
    {
        NSMutableArray orderings = new NSMutableArray();

        if (key1 != null)
        {
            EOSortOrdering s1 = new EOSortOrdering(key1, EOSortOrdering.CompareCaseInsensitiveAscending);
            orderings.addObject(s1);
        }
        aDisplayGroup.setSortOrderings(new NSArray (orderings));
        aDisplayGroup.updateDisplayedObjects();
    }

    public int dialogType()
    {
        // The error check comes first, so with both flags set the result is 3.
        if ( hasError() )
            return 3;
        else if ( hasWarning() )
            return 2;
        else
            return 1;
    }

    public void setHasWarning(boolean newHasWarning)
    {
        hasWarning = newHasWarning;
    }

    public boolean hasWarning()
    {
        return this.hasWarning;
    }

    public void setHasError(boolean newHasError)
    {
        hasError = newHasError;
    }

    public boolean hasError()
    {
        return this.hasError;
    }

    /**
     * After this call dialogType returns 1.
     */
    public void resetDialogType()
    {
        hasWarning = false;
        hasError = false;
    }

    public void setDefaultAction(boolean newDefaultAction)
    {
        defaultAction = newDefaultAction;
    }

    public boolean defaultAction()
    {
        return defaultAction;
    }

    /**
     * Builds one equality qualifier from the field and value arguments and adds it to
     * qualifierArray.
     */
    public void addEqualsQualifierToArray ( String searchField, Object value )
    {
        NSMutableArray args = new NSMutableArray();
        args.addObject( searchField );
        args.addObject( value );
        EOQualifier qual = EOQualifier.qualifierWithQualifierFormat( "%@ = %@",args );
        qualifierArray.addObject ( qual );
    }

    /**
     * The next two methods differ only in which MDSUtils call prepares the value before
     * equalsOrLikeQualifier builds the qualifier.
     */
    public void addAsteriskedEqualsOrLikeQualifierToArray ( String searchField, String value )
    {
        qualifierArray.addObject ( MDSUtils.equalsOrLikeQualifier(
                    searchField,
                    MDSUtils.wrapWithAsterisks( value )) );
    }

    public void addEqualsOrLikeQualifierToArray ( String searchField, String value )
    {
        qualifierArray.addObject ( MDSUtils.equalsOrLikeQualifier(
                searchField,
                MDSUtils.appendAsterisk( value )) );
    }

    /** addOrQualifierUsingArrayAndAttribute
        @param array contents for the OR qualifier
        @param attribute the qualified attribute
        Adds to qualifierArray an OR qualifier that matches the attribute
        against each element of the array, or against nil.
    */
    public void addOrQualifierUsingArrayAndAttribute (NSArray array, String attribute)
    {
        // Builds one equality clause per element, then adds a nil clause. Example: array [A, B]
        // gives (attribute = A) OR (attribute = B) OR (attribute = nil). An empty array leaves
        // only the nil clause, which matches rows where the attribute is null.
        NSMutableArray qualArray = new NSMutableArray();
        Object attributeObject = null;
        Enumeration enumerator = array.objectEnumerator();

        while ( enumerator.hasMoreElements() )
        {
            attributeObject = enumerator.nextElement();
            NSArray args = new NSArray(attributeObject);
            EOQualifier qual = EOQualifier.qualifierWithQualifierFormat(attribute + " = %@", args);
            qualArray.addObject(qual);
        }

        EOQualifier nilQual = EOQualifier.qualifierWithQualifierFormat(attribute + "= nil", new NSArray());
        qualArray.addObject(nilQual);
        EOOrQualifier orQual = new EOOrQualifier(qualArray);
        // The OR is added as a single entry, so a caller that ANDs qualifierArray treats it as one
        // condition.
        this.qualifierArray.addObject(orQual);
    }

    /**
     * As addOrQualifierUsingArrayAndAttribute without the nil clause, so an empty array matches
     * nothing.
     */
    public void addOrQualifierUsingArrayAndAttributeExcludeNil (NSArray array, String attribute)
    {
        NSMutableArray qualArray = new NSMutableArray();
        Enumeration enumerator = array.objectEnumerator();

        while ( enumerator.hasMoreElements() )
        {
            NSArray args = new NSArray(enumerator.nextElement());
            qualArray.addObject(EOQualifier.qualifierWithQualifierFormat(attribute + " = %@", args));
        }

        this.qualifierArray.addObject(new EOOrQualifier(qualArray));
    }

    /**
     * Pass-throughs to the Session, kept here so templates can bind to them directly.
     */
    public Preference aPreference()
    {
        return ((Session)session()).aPreference();
    }

    public Subscriber subscriber()
    {
        return ((Session)session()).subscriber();
    }

}
