package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Message;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOObjectStore;
import com.webobjects.foundation.NSArray;

import org.apache.log4j.Logger;

/**
 * Shows one message and records it as read for the bound tech. Message, tech and flag bindings are
 * cached for the life of the component; only the editing context is looked up again on each
 * render.
 */
public class MessageDisplay extends WOComponent {

    protected static Logger _logger = LoggerUtils.getLogger(MessageDisplay.class);
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
    private static final String _EC_KEY = "ec";

    //  component keys
    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
    private static final String _MESSAGE_KEY = "aMessage";
    private static final String _TECH_KEY = "aTech";
    private static final String _UNREAD_TAB_SELECTED_KEY = "unreadTabSelected";
    private static final String _LIST_VIEW_KEY = "listView";
    //  instance variables
    public Message aMessage;
    public Tech aTech;

    public NSArray unreadMessages;

    public MessageDisplay(WOContext context) {
        super(context);
    }

    //  bindings are read explicitly through valueForBinding
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    /**
     * The ec cache is cleared so every render looks up the 'ec' binding again.
     */
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        _ecCache = null;
        super.appendToResponse(aResponse, aContext);
        // A missing listView binding counts as false. The message is then marked read and saved
        // after each full render, not in list view.
        if (!Boolean.TRUE.equals(listView())) {
            markRead();
        }
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }
    //  editing context to use;  
    //  if provided in a binding, uses value of the binding
    //  otherwise uses session's default ec
    private EOEditingContext _ecCache = null;

    /**
     * Falls back to the session's default editing context when no 'ec' binding is given. The
     * result is cached until the next render clears it.
     */
    public EOEditingContext ec() {
        if (_ecCache == null) {
            _ecCache = (EOEditingContext) valueForBinding(_EC_KEY);

            if (_ecCache == null) {
                _logger.debug("MessageDisplay: No '" + _EC_KEY + "' binding provided; using session-default editing context.");
                _ecCache = session().defaultEditingContext();
            }
        }

        return _ecCache;
    }

    //	dialogMessageObject
    //	a DialogMessage object to read for error messages
    DialogMessage _dialogMessageObjectCache = null;

    /**
     * With no binding, a private DialogMessage is created, and messages put on it are not seen by
     * the parent component.
     */
    public DialogMessage dialogMessageObject() {
        if (_dialogMessageObjectCache == null) {
            _dialogMessageObjectCache = (DialogMessage) valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
            if (_dialogMessageObjectCache == null) {
                _dialogMessageObjectCache = new DialogMessage();
            }
        }
        return _dialogMessageObjectCache;
    }
    //    message
    //    a message object
    Message _aMessage = null;

    /**
     * Cached after the first non-null read, so a later change to the binding is not picked up.
     */
    public Message aMessage() {
        if (_aMessage == null) {
            _aMessage = (Message) valueForBinding(_MESSAGE_KEY);
        }
        return _aMessage;
    }
    //   current tech
    //   a tech object
    Tech _aTech = null;

    public Tech aTech() {
        if (_aTech == null) {
            _aTech = (Tech) valueForBinding(_TECH_KEY);
        }
        return _aTech;
    }
    //   boolean to correctly set tab when returning from messageDisplay   
    //   a boolean
    Boolean _unreadTabSelected = null;

    public Boolean unreadTabSelected() {
        if (_unreadTabSelected == null) {
            _unreadTabSelected = (Boolean) valueForBinding(_UNREAD_TAB_SELECTED_KEY);
        }
        return _unreadTabSelected;
    }

    public void setUnreadTabSelected(boolean value) {
    }
    //   boolean to correctly navigate from component that invoked it
    //   a boolean
    Boolean _listView = null;

    public Boolean listView() {
        if (_listView == null) {
            _listView = (Boolean) valueForBinding(_LIST_VIEW_KEY);
        }
        return _listView;
    }

    /**
     * Both outcomes go to the dialog as an info message. After a failed save the ec is reverted,
     * so all unsaved edits in it are lost.
     */
    public WOComponent saveAction() {
        String msg = "";
        try {
            ec().saveChanges();

            //  save changes to parent ec as well?
            if (!_SAVE_CHANGES_TO_CURRENT_EC_ONLY) {
                EOEditingContext ec = ec();

                EOObjectStore parentObjectStore;
                while ((parentObjectStore = ec.parentObjectStore()) instanceof EOEditingContext) {
                    ec = (EOEditingContext) parentObjectStore;
                    ec.saveChanges();
                }
            }

            msg = "Changes have been saved.";
        } catch (Exception e) {
            msg = "An error occurred while attempting to save changes: " + MDSUtils.beautifiedMessageForThrowable(e);
            _logger.error("MessageDisplay: " + msg, e);

            //  revert ec to discard changes that could not be saved
            try {
                ec().revert();
            } catch (Exception e2) {
                _logger.error("MessageDisplay: An error occurred while attempting to revert editing context after save failure: " + MDSUtils.beautifiedMessageForThrowable(e2), e2);
            }
        }

        dialogMessageObject().displayInfoMessage(msg);
        return null;
    }

    //  cancel reverts to last save and stays on the current page
    public WOComponent cancelAction() {
        ec().revert();
        return null;
    }

    /**
     * The message is added to both closedMessages and readMessages, so a closed message also
     * counts as read. A failed save is shown in the dialog and the current page stays; otherwise
     * the viewer page is returned with freshly loaded arrays.
     */
    public WOComponent closeMessage() {
        aTech().addObjectToBothSidesOfRelationshipWithKey(aMessage(), "closedMessages");
        aTech().addObjectToBothSidesOfRelationshipWithKey(aMessage(), "readMessages");

        try {
            ec().saveChanges();

        } catch (Exception ex) {
            String msg = "An error occurred while attempting to save changes: " + MDSUtils.beautifiedMessageForThrowable(ex);
            _logger.error("MessageDisplay: " + msg, ex);
            dialogMessageObject().displayInfoMessage(msg);
            return null;


        }
        MessageViewer nextPage = (MessageViewer) pageWithName("MessageViewer");
        nextPage.initNewAndAllMessagesArrays();
        return nextPage;
    }

    /**
     * Runs from appendToResponse as well as from an action. A save failure is logged and not shown
     * to the user.
     */
    public WOComponent markRead() {

        aTech().addObjectToBothSidesOfRelationshipWithKey(aMessage(), "readMessages");
        try {
            ec().saveChanges();

        } catch (Exception ex) {
            String msg = "An error occurred while attempting to save changes: " + MDSUtils.beautifiedMessageForThrowable(ex);
            _logger.error("MessageDisplay: " + msg, ex);


        }

        return null;
    }
}
