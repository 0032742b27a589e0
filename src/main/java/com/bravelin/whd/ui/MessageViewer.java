/*
 * Shows the current tech's messages in two tabs, unread and all, and keeps the chosen tab in the
 * session's messageViewerState (1 for unread, 2 for all). initNewAndAllMessagesArrays takes a
 * snapshot of unreadMessages and visibleMessages. The tab methods only point messagesToDisplay at
 * one of these snapshots and set the button images and unreadTabSelected, so the shown lists do
 * not change until the snapshot is taken again. Before each render, appendToResponse either forces
 * the unread tab once through showUnreadMessagesOverride or restores the tab stored in the
 * session. The tech is a local instance in the viewer's own editing context.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.MultiECLockManager;
import com.bravelin.whd.Message;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

import org.apache.log4j.Logger;

public class MessageViewer extends WOComponent {

    protected static Logger _logger = LoggerUtils.getLogger(MessageViewer.class);
    private static final String _EC_KEY = "ec";
    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
    public NSArray messagesToDisplay;
    private NSArray _newMessagesAtFirstView;
    private NSArray _allMessagesAtFirstView;
    public String allMessagesButtonPath;
    public String newMessagesButtonPath;
    public boolean unreadTabSelected;

    public MessageViewer(WOContext context) {
        super(context);
    }

    /**
     * Must be called before the first render; otherwise both snapshots are null and so is
     * messagesToDisplay. Later reads or closes do not change the snapshot until this method is
     * called again.
     */
    public void initNewAndAllMessagesArrays() {
        _newMessagesAtFirstView = aTech().unreadMessages();
        _allMessagesAtFirstView = aTech().visibleMessages();
    }

    //  bindings are read explicitly through valueForBinding
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {

        // The override applies to one render only: it is reset right after use, so later renders
        // follow the tab stored in the session.
        if (showUnreadMessagesOverride) {
            goUnreadMessages();
            showUnreadMessagesOverride = false;

        } else {
            _showLastViewedTab();
        }
        super.appendToResponse(aResponse, aContext);
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }
    public boolean showUnreadMessagesOverride = false;

    public void setShowUnreadMessagesOverride(boolean value) {
        showUnreadMessagesOverride = value;
    }

    //  editing context to use;  
    //  a dedicated ec created on first use and registered with the session's lock manager
    private EOEditingContext _ecCache = null;

    /**
     * Created lazily and registered with the session's lock manager only when it is created.
     */
    public EOEditingContext ec() {
        if (_ecCache == null) {
            _ecCache = new MDSConflictResolvingEditingContext("messageViewerEc");
            ((MultiECLockManager.Session) session()).ecLockManager().registerEditingContext(_ecCache);
        }
        return _ecCache;
    }

    //	dialogMessageObject
    //	a DialogMessage object to read for error messages
    DialogMessage _dialogMessageObjectCache = null;

    public DialogMessage dialogMessageObject() {
        if (_dialogMessageObjectCache == null) {
            _dialogMessageObjectCache = (DialogMessage) valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
            if (_dialogMessageObjectCache == null) {
                _dialogMessageObjectCache = new DialogMessage();
            }
        }

        return _dialogMessageObjectCache;
    }

    public Message aMessage;
    //current tech
    //  an object
    Tech _aTech = null;

    public Tech aTech() {
        if (_aTech == null) {
            // Caches a copy of the session's current tech in this editing context for the
            // component's whole life, so a later change of the session tech is not seen.
            _aTech = (Tech) MDSUtils.localInstanceOfObject(ec(), ((Session) session()).currentTech());
        }
        return _aTech;
    }

    public WOComponent toggleMessagViewer() {
        // State 1 (unread shown) switches to all messages, and state 2 switches to unread. Null or
        // any other state changes nothing. Each go method writes the new state back to the
        // session.
        if (new Integer(1).equals(((Session) session()).messageViewerState())) {
            goReadMessages();
            return null;

        } else if (new Integer(2).equals(((Session) session()).messageViewerState())) {
            goUnreadMessages();

            return null;
        }

        return null;
    }

    public WOComponent goReadMessages() {
        ((Session) session()).setMessageViewerState(new Integer(2));
        // Points the display at the snapshot of all visible messages and sets the button images so
        // the "all" button shows as pressed.
        messagesToDisplay = _allMessagesAtFirstView;
        newMessagesButtonPath = "/helpdesk/message/new_messages_button_up.gif";
        allMessagesButtonPath = "/helpdesk/message/all_messages_button_down.gif";

        unreadTabSelected = false;
        return null;
    }

    public WOComponent goUnreadMessages() {
        ((Session) session()).setMessageViewerState(new Integer(1));
        // Points the display at the snapshot of unread messages, marks the "new" button as
        // pressed, and sets unreadTabSelected for the page.
        messagesToDisplay = _newMessagesAtFirstView;
        newMessagesButtonPath = "/helpdesk/message/new_messages_button_down.gif";
        allMessagesButtonPath = "/helpdesk/message/all_messages_button_up.gif";

        unreadTabSelected = true;

        return null;
    }

    private void _showLastViewedTab() {
        // With no stored state, the unread tab is chosen if the tech has unread messages and the
        // all tab otherwise. Both calls store a state, so the switch below then repeats the same
        // call. For example, a null state with unread messages calls goUnreadMessages, stores 1,
        // and case 1 calls it again. A stored value other than 1 or 2 leaves the previous display
        // fields as they were.
        if (((Session) session()).messageViewerState() == null && aTech().hasUnreadMessages()) {
            goUnreadMessages();
        } else if (((Session) session()).messageViewerState() == null && !aTech().hasUnreadMessages()) {
            goReadMessages();
        }

        if (((Session) session()).messageViewerState() != null) {
            switch (((Session) session()).messageViewerState().intValue()) {
                case 1:
                    goUnreadMessages();
                    break;
                case 2:
                    goReadMessages();
                    break;
            }
        }
    }
}
