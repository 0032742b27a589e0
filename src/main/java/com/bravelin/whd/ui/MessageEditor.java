/*
 * Edits one Message supplied by the "aMessage" binding and saves it in an editing context from the
 * "ec" binding, or in the session's default context if that binding is absent. saveAction is the
 * central path: it checks the text, stamps the date, marks the message read for its creator,
 * narrows the audience when needed, saves, and reports the result through a DialogMessage taken
 * from a binding or created locally. messageAudience and setMessageAudience convert between the
 * two integer flags showTechs and showClients and a single bitmask value. cancelAction and
 * deleteAction both finish on the Menubar home tab, and deleteAction reuses saveAction after
 * flagging the message.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Message;
import com.bravelin.whd.Session;
import com.bravelin.whd.TechGroup;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOObjectStore;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimestamp;

import org.apache.log4j.Logger;

public class MessageEditor extends WOComponent {

    protected static Logger _logger = LoggerUtils.getLogger(MessageEditor.class);
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
    private static final String _EC_KEY = "ec";
    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
    //  component keys
    private static final String _MESSAGE_OBJECT_KEY = "aMessage";
    private static final String _IS_NEW_KEY = "isNew";
    private static final String _EDITOR_VISIBLE_KEY = "editorVisible";
    private static final String _TECH_GROUP_KEY = "techGroupArray";
    //  instance variables
    public TechGroup aTechGroup;

    public MessageEditor(WOContext context) {
        super(context);
    }

    //  bindings are read explicitly through valueForBinding
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    /**
     * Clears the ec and isNew caches before each render so both bindings are read again for this
     * response. The dialog message and tech group caches are not cleared and keep their first
     * value for the component's life.
     */
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        _ecCache = null;
        _isNew = null;
        super.appendToResponse(aResponse, aContext);
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }
    //  editing context to use;  
    //  if provided in a binding, uses value of the binding
    //  otherwise uses session's default ec
    private EOEditingContext _ecCache = null;

    public EOEditingContext ec() {
        if (_ecCache == null) {
            _ecCache = (EOEditingContext) valueForBinding(_EC_KEY);
            if (_ecCache == null) {
                _logger.debug("MessageEditor: No '" + _EC_KEY + "' binding provided; using session-default editing context.");
                _ecCache = session().defaultEditingContext();


            }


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
    //    message
    //    a Message Object
    Message _aMessage = null;

    public Message aMessage() {

        // Reads the binding on every call instead of caching it, so a newly bound message is seen
        // at once. The _aMessage field only keeps the most recent value.
        _aMessage = (Message) valueForBinding(_MESSAGE_OBJECT_KEY);

        return _aMessage;
    }
    //   boolean to correctly set button   
    //   a boolean
    Boolean _isNew = null;

    public Boolean isNew() {
        if (_isNew == null) {
            _isNew = (Boolean) valueForBinding(_IS_NEW_KEY);
        }
        return _isNew;
    }
    NSArray _techGroupArray = null;

    public NSArray techGroupArray() {
        if (_techGroupArray == null) {
            _techGroupArray = (NSArray) valueForBinding(_TECH_GROUP_KEY);
        }
        return _techGroupArray;
    }

    /**
     * Packs the flags as bit 1 for techs and bit 2 for clients: showTechs 1 and showClients 1 give
     * 1|2 = 3, and clients only gives 2. Any flag that is not exactly Integer 1, null included,
     * counts as off. A combined value of 0 is reported as 1, so this method never returns 0.
     */
    public Number messageAudience() {
        int showTechs = new Integer(1).equals(aMessage().showTechs()) ? 1 : 0;
        int showClients = new Integer(1).equals(aMessage().showClients()) ? 2 : 0;
        int value = showTechs | showClients;

        if (value == 0) {
            value = 1;
        }
        return new Integer(value);
    }

    /**
     * Unpacks the bitmask: 3 sets both flags to 1, and 2 sets showTechs to 0 and showClients to 1.
     * Bits above 2 are ignored. value must not be null, because intValue is called on it directly.
     */
    public void setMessageAudience(Number value) {
        int intValue = value.intValue();
        aMessage().setShowTechs(new Integer((intValue & 1) != 0 ? 1 : 0));
        aMessage().setShowClients(new Integer((intValue & 2) != 0 ? 1 : 0));
    }

    public WOComponent saveAction() {
        // A null, empty or whitespace-only text skips the whole save and shows "Please add a
        // message." Nothing on the message is changed in that case.
        if (aMessage().text() != null && !aMessage().text().trim().equalsIgnoreCase("")) {
            String msg = "";

            // The date is set on every successful pass through this branch, so re-saving an
            // existing message also moves its date to now.
            aMessage().setDate(new NSTimestamp());

            // Adds the message to the creator's readMessages so the author does not see their own
            // message as unread. This step is skipped when no creator is set.
            if(aMessage().creator() != null) aMessage().creator().addObjectToBothSidesOfRelationshipWithKey(aMessage(), "readMessages");

            //  make audience techs only if the user is not allowed to send public messages
            if (new Integer(0).equals(messageAudience()) || !new Integer(1).equals(((Session) session()).currentTech().allowTechCreatePublicMessages())) {
                // Forces the audience to techs only (1) whenever the session's current tech does
                // not have allowTechCreatePublicMessages equal to 1. This overrides whatever
                // audience was chosen in the form.
                setMessageAudience(new Integer(1));
            }

            //  save changes
            try {
                // _SAVE_CHANGES_TO_CURRENT_EC_ONLY is true, so only this editing context is saved
                // and the parent loop below is skipped.
                ec().saveChanges();

                //  save changes to parent ec as well?
                if (!_SAVE_CHANGES_TO_CURRENT_EC_ONLY) {
                    EOEditingContext ec = ec();

                    EOObjectStore parentObjectStore;
                    // Walks up the chain of parent object stores while each one is an
                    // EOEditingContext, saving each so nested changes reach the outermost context.
                    // The loop stops at the first parent that is not an editing context.
                    while ((parentObjectStore = ec.parentObjectStore()) instanceof EOEditingContext) {
                        ec = (EOEditingContext) parentObjectStore;
                        ec.saveChanges();
                    }
                }

                msg = "Changes have been saved.";
            } catch (Exception e) {
                msg = "An error occurred while attempting to save changes: " + MDSUtils.beautifiedMessageForThrowable(e);
                _logger.error("MessageEditor: " + msg, e);
                dialogMessageObject().displayErrorMessage(msg);

                //  revert ec to discard changes that could not be saved
                try {
                    // Reverting drops every unsaved change in this context, including the date,
                    // the read mark and the audience change made above. A failure during the
                    // revert is only logged, and the page then stays open with the error message.
                    ec().revert();
                } catch (Exception e2) {
                    _logger.error("MessageEditor: An error occurred while attempting to revert editing context after save failure: " + MDSUtils.beautifiedMessageForThrowable(e2), e2);
                }
                return null;
            }

            //  refetch the subscriber so other editing contexts see the change
            NSArray objectToInvalidate = new NSArray(ec().globalIDForObject(aMessage().subscriber()));
            // Reached only after a successful save, because the catch block above returns first.
            // globalIDForObject resolves the subscriber as registered in this editing context.
            ec().invalidateObjectsWithGlobalIDs(objectToInvalidate);

            dialogMessageObject().displayInfoMessage(msg);
            // The message is still saved without a scheduledStartDate. The warning is appended
            // after the info message so both appear in the dialog.
            if(aMessage().scheduledStartDate() == null) {
                dialogMessageObject().appendWarningMessage("<br><br>WARNING: Message will not be visible until it is given a start date.");
            }
            return null;
        } else {
            dialogMessageObject().displayErrorMessage("Please add a message.");
            return null;
        }
    }

    //  cancel returns to the message tab after reverting to last save
    public WOComponent cancelAction() {
        // Reverts unsaved edits, then sends FALSE back through the editorVisible binding so the
        // caller can hide the editor. A new Menubar page opened on the home tab is returned.
        ec().revert();
        setValueForBinding(Boolean.FALSE, _EDITOR_VISIBLE_KEY);

        Menubar nextPage = (Menubar) pageWithName("Menubar");
        nextPage.selectedTabIndex = Menubar.HOME_INDEX;
        return nextPage;
    }

    public WOComponent deleteAction() {
        // Deletion only sets the deleted flag and relies on saveAction to store it. The Menubar
        // page is returned whatever saveAction reports; with blank text nothing is saved, and the
        // flag stays only in the editing context.
        aMessage().setDeleted(new Integer(1));
        saveAction();

        Menubar nextPage = (Menubar) pageWithName("Menubar");
        nextPage.selectedTabIndex = Menubar.HOME_INDEX;
        return nextPage;
    }
}
