/*
 * Shows the current tech's messages in a list and opens an editor for an existing or a new
 * message, working in its own conflict-resolving editing context. editorVisible switches between
 * the two modes: while it is FALSE (null counts as FALSE) each render reloads listDG from
 * currentTech().messageList(), and editMessage and newMessage set it to TRUE so the list is left
 * untouched. newMessage resets the editing context and creates a Message linked to local copies of
 * the creator and subscriber. showMessageViewer hands off to a MessageViewer whose arrays have
 * already been loaded.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.MultiECLockManager;
import com.bravelin.whd.Message;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroup;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

import org.apache.log4j.Logger;

public class MessageList extends ListComponent {

    protected static Logger _logger = LoggerUtils.getLogger(MessageList.class);
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
    private static final String _EC_KEY = "ec";

    // instance variables
    public Message aMessage;
    public TechGroup aTechGroup;
    public String audienceString;
    public Tech aTech;
    public Message aMessageToEdit;

    public MessageList(WOContext context) {
        super(context);
    }

    //  bindings are read explicitly through valueForBinding
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        if (editorVisible == null) {
            editorVisible = Boolean.FALSE;
        }
        if (Boolean.FALSE.equals(editorVisible)) {
            listDG.setObjectArray(currentTech().messageList());
        }
        super.appendToResponse(aResponse, aContext);
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    //  editing context to use;  
    //  a dedicated ec created on first use and registered with the session's lock manager
    private EOEditingContext _ecCache = null;

    /**
     * The editing context is created once, on first use, and registered with the session's lock
     * manager at that moment only, so it is never registered twice.
     */
    public EOEditingContext ec() {
        if (_ecCache == null) {
            _ecCache = new MDSConflictResolvingEditingContext("messageListEc");
            ((MultiECLockManager.Session) session()).ecLockManager().registerEditingContext(_ecCache);
        }
        return _ecCache;
    }

    public NSArray localTechGroupArray() {
        // Returns copies of techGroupArray() that live in this component's editing context, so
        // they can be used with messages edited here.
        return MDSUtils.localInstancesOfObjects(ec(), techGroupArray());
    }
    // editor boolean
    public Boolean editorVisible = null;

    public WOComponent editMessage() {
        editorVisible = Boolean.TRUE;
        aMessageToEdit = aMessage;


        return null;
    }

    public WOComponent newMessage() {
        editorVisible = Boolean.TRUE;
        // Reverting before the insert discards any earlier unsaved new message or edit in this
        // context, so it cannot be carried along by the next save.
        ec().revert();
        aMessageToEdit = new Message();
        ec().insertObject(aMessageToEdit);
        // The current tech and the subscriber are first brought into this editing context as local
        // instances, because EOF relationships must join objects that belong to the same editing
        // context.
        aMessageToEdit.addObjectToBothSidesOfRelationshipWithKey(MDSUtils.localInstanceOfObject(ec(), currentTech()), "creator");
        aMessageToEdit.addObjectToBothSidesOfRelationshipWithKey(MDSUtils.localInstanceOfObject(ec(), subscriber), "subscriber");


        return null;
    }

    public MessageViewer showMessageViewer() {
        MessageViewer nextPage = (MessageViewer) pageWithName("MessageViewer");
        // The arrays must be loaded before the viewer renders; initNewAndAllMessagesArrays fills
        // them from the viewer's own tech.
        nextPage.initNewAndAllMessagesArrays();
        return nextPage;
    }
}
